/*
 * Lists the ParseMarker records that belong to one user. The constructor's query factory filters
 * the "ParseMarker" class on its "user" field equal to userToShow. getItemView fills each row with
 * the marker's date and rating.
 */
package belrivel.android.placesivepooped.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.parse.ParseMarker;

public class LocationParseQueryAdapter extends ParseQueryAdapter<ParseMarker> {


    public LocationParseQueryAdapter(Context context, int layout, final ParseUser userToShow) {
        // The factory captures userToShow, so every query it creates applies the same user filter.
        super(context, new QueryFactory<ParseMarker>() {
            public ParseQuery<ParseMarker> create() {
                ParseQuery query = new ParseQuery("ParseMarker");
                query.whereEqualTo("user", userToShow);
                return query;
            }
        }, layout);
    }

    @Override
    public View getItemView(ParseMarker object, View v, ViewGroup parent) {
        if (v == null) {
            v = View.inflate(getContext(), R.layout.location_adapter_item, null);
        }

        // A non-null view is passed, so the superclass works on this row rather than making its
        // own.
        super.getItemView(object, v, parent);

        TextView dateAdapterText = (TextView)v.findViewById(R.id.dateAdapterText);
        TextView ratingAdapterText = (TextView)v.findViewById(R.id.ratingAdapterText);

        dateAdapterText.setText(object.getDate());
        // Float.toString formats the rating; a rating of 4 shows as "Rating: 4.0".
        ratingAdapterText.setText("Rating: " + Float.toString(object.getRating()));

        return v;
    }

    @Override
    public void addOnQueryLoadListener(OnQueryLoadListener<ParseMarker> listener) {
        super.addOnQueryLoadListener(listener);
    }




}
