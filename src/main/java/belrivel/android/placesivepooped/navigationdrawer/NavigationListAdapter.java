/*
 * Supplies the rows of the navigation drawer's list: each row pairs the label at a position in the
 * string array with the image resource at the same position in the int array. getCount uses only
 * the label array, so the image array must be at least as long.
 */
package belrivel.android.placesivepooped.navigationdrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import belrivel.android.placesivepooped.R;

/**
 * Custom adapter to manage the list items inside the navigation drawer
 */
public class NavigationListAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private Context mContext;
    private int[] mNavigationImages;
    private String[] mNavigationList;

    /**
     * Constructor
     * @param context Context passed in from activity
     * @param navigationList String list of all the navigation items
     * @param navigationImages Image list of all the navigation item images
     */
    public NavigationListAdapter(Context context, String[] navigationList,
                                 int[] navigationImages) {
        mContext = context;
        mNavigationImages = navigationImages;
        mNavigationList = navigationList;
        // Fetched once here and used for every row that getView builds.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mNavigationList.length;
    }

    /**
     * @return The position of the view
     */
    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, rather than the label at that
        // position.
        return position;
    }

    /**
     * @return Id of the position of the view
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change if the arrays are reordered.
        return position;
    }

    /**
     * Designates what each row looks like
     * @param position Position of the item in the navigation list
     * @param convertView The view being used
     * @param parent The ViewGroup of the parent
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = new Holder();
        View thisRow;

        // Each call inflates a new row from navigation_drawer_list_item with no parent attached.
        thisRow = mInflater.inflate(R.layout.navigation_drawer_list_item, null);
        holder.mTextView = (TextView) thisRow.findViewById(R.id.navigationDrawerText);
        holder.mImageView = (ImageView) thisRow.findViewById(R.id.navigationDrawerIcon);

        holder.mTextView.setText(mNavigationList[position]);
        // Reads the image at the same index as the label; a shorter image array throws
        // ArrayIndexOutOfBoundsException here.
        holder.mImageView.setImageResource(mNavigationImages[position]);

        return thisRow;
    }

    /**
     * Holder that contains the TextView and ImageView of the navigation list icons
     */
    public class Holder {
        /**
         * A new Holder is built on each getView call and only used while that row is filled in.
         */
        ImageView mImageView;
        TextView mTextView;
    }
}
