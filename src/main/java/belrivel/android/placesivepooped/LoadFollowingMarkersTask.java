package belrivel.android.placesivepooped;

import android.os.AsyncTask;

import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import belrivel.android.placesivepooped.mapfragments.ParseFollowingMapFragment;
import belrivel.android.placesivepooped.parse.ParseMarker;

/**
 * Loads, in the background, the markers of the users that the current user follows (with each
 * marker's user included) and hands them to the map fragment to draw.
 */
public class LoadFollowingMarkersTask extends AsyncTask<List<ParseUser>, Void, List<ParseMarker>> {
    private final ParseFollowingMapFragment fragment;

    public LoadFollowingMarkersTask(ParseFollowingMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected List<ParseMarker> doInBackground(List<ParseUser>... followingLists) {
        try {
            return ParseMarker.getQuery()
                    .whereContainedIn("user", followingLists[0])
                    .include("user")
                    .find();
        } catch (ParseException e) {
            return new ArrayList<ParseMarker>();
        }
    }

    @Override
    protected void onPostExecute(List<ParseMarker> parseMarkers) {
        fragment.markersToPlace = parseMarkers;
        fragment.addMarkersToMap();
    }
}
