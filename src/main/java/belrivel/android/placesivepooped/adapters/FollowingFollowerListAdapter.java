/*
 * Shows rows from a Parse query of UserActivity records, each linking a from-user and a to-user.
 * The followingList flag, fixed at construction, picks which side of every record is displayed.
 * getItemView reuses or inflates a row, then loads the chosen user's profile picture, name and
 * email into it.
 */
package belrivel.android.placesivepooped.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.parse.UserActivity;

public class FollowingFollowerListAdapter extends ParseQueryAdapter<UserActivity> {

    /**
     * When true each row shows the record's to-user; when false it shows the from-user.
     */
    private boolean followingList;

    public FollowingFollowerListAdapter(Context context, int layout, QueryFactory<UserActivity> queryFactory, boolean followingList) {
        super(context, queryFactory, layout);

        this.followingList = followingList;
    }

    @Override
    public View getItemView(UserActivity object, View v, ViewGroup parent) {
        // A null view means there is no recycled row to reuse, so a fresh one is inflated from
        // user_list_adapter_item.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.user_list_adapter_item, null);
    }

    ParseUser userToFill;

    if(followingList) {
        userToFill = object.getToUser();
    }
    else {
        userToFill = object.getFromUser();
    }

    ImageView profilePicture = (ImageView)v.findViewById(R.id.friendListProfilePicture);

    // The picture is loaded only when the user has a "profilePicture" file; otherwise the image
    // view is left as it was.
    if(userToFill.getParseFile("profilePicture") != null) {
        Picasso.with(getContext()).load(userToFill.getParseFile("profilePicture").getUrl()).into(profilePicture);
    }

    TextView nameTextView = (TextView)v.findViewById(R.id.friendListNameText);
    TextView emailTextView = (TextView)v.findViewById(R.id.friendListEmailText);

    nameTextView.setText(userToFill.get("name").toString());
    emailTextView.setText(userToFill.getEmail());

    return v;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void addOnQueryLoadListener(OnQueryLoadListener<UserActivity> listener) {
        super.addOnQueryLoadListener(listener);
    }

}
