/*
 * Shows every place one user has posted as markers on a map. newInstance stores the user's
 * objectId in the arguments, onCreate reads it back, and mapReady registers the info-window
 * listener before starting a chain of two background queries. findUser fetches the ParseUser into
 * userToFill, then loadMarkers fetches all markers whose user field points at it, draws them and
 * fits the camera around them. userToFill is the shared state: both loadMarkers and
 * onInfoWindowClick do nothing while it is null. Tapping an info window looks up this user's
 * stored marker nearest the tap and opens its image if it has one.
 */
package belrivel.android.placesivepooped.mapfragments;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

import belrivel.android.placesivepooped.imagehelpers.ImageViewActivity;
import belrivel.android.placesivepooped.parse.ParseMarker;

/**
 * UserMapFragment is a fragment that takes a ParseUser and finds all the locations the user has posted
 * and adds them as markers to the map. If they click on one of those markers, it brings up the
 * ImageViewActivity to display the full-size image associated with that location.
 */
public class UserMapFragment extends MapBaseFragment implements GoogleMap.OnInfoWindowClickListener {
    /**
     * Null until findUser's callback runs, and stays null if that lookup finds no user.
     */
    private ParseUser userToFill;
    private String userId;
    /**
     * Bundle key shared by newInstance and onCreate.
     */
    private static final String USER_ID = "user_id";

    /**
     * Stores the id in the arguments so it survives the framework recreating the fragment;
     * onCreate reads it back from the same key.
     */
    public static UserMapFragment newInstance(String userId) {
        UserMapFragment fragment = new UserMapFragment();
        Bundle args = new Bundle();                 //Puts the userId into a bundle
        args.putString(USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the userId from the fragment arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getString(USER_ID);
        }
    }

    @Override
    public void mapReady() {
        // Registered before the queries start; taps that arrive before userToFill is set are
        // ignored by onInfoWindowClick.
        mMap.setOnInfoWindowClickListener(this);
        findUser();
    }

    /**
     * Finds the user with the objectId passed in through the arguments.
     */
    private void findUser() {
        // Hidden again below if the lookup fails, else in the loadMarkers callback once the marker
        // query returns.
        showProgressBar();
        ParseQuery<ParseUser> findUserQuery = ParseUser.getQuery();
        findUserQuery.whereEqualTo("objectId", userId);
        findUserQuery.getFirstInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (e != null) {
                    hideProgressBar();
                    displayParseError(e);
                    return;
                }
                userToFill = parseUser;
                // Called from inside the callback so the marker query starts only after the user
                // is known.
                loadMarkers();
            }
        });
    }


    /**
     * Once the user is found from findUser(), then that ParseUser is paired with all ParseMarker
     * objects lying on the Parse Database to try to find the markers that are linked with that user.
     */
    private void loadMarkers() {
        if (userToFill != null) {
            ParseQuery<ParseMarker> findMarkerQuery = ParseMarker.getQuery();
            // Matches markers whose user pointer refers to this ParseUser object.
            findMarkerQuery.whereEqualTo("user", userToFill);
            findMarkerQuery.findInBackground(new FindCallback<ParseMarker>() {
                @Override
                public void done(List<ParseMarker> parseMarkers, ParseException e) {
                    // Hidden before the result is checked, so it goes away on both success and
                    // error.
                    hideProgressBar();
                    if (e == null) {                                        //Makes sure exception is null

                        // An empty list leaves the map as it was, and zoomScreenToFitMarkers is
                        // only ever called with at least one marker.
                        if (parseMarkers.size() > 0) {                      //Check to make sure array isn't empty
                            addMarkersToMap(parseMarkers);
                            // Runs after the markers are added, over the same list.
                            zoomScreenToFitMarkers(parseMarkers);
                        }
                    } else {
                        displayParseError(e);
                    }
                }
            });
        }
    }

    /**
     * Adds all the found markers as markers on the map.
     * @param markersToAdd Markers given from loadMarkers to add to the map
     */
    private void addMarkersToMap(List<ParseMarker> markersToAdd) {
        // The map may not be available when the callback runs; nothing is drawn then.
        if (mMap != null) {
            // Clearing first means a repeated load replaces the markers instead of adding
            // duplicates.
            mMap.clear();                                       //Clears the current map of markers
            for (ParseMarker pm : markersToAdd) {               //Cycles through the given markers

                // Entries without a location are skipped, so the map can show fewer markers than
                // the list holds.
                if (pm != null && pm.getLocation() != null) {   //Double checks to see if object isn't null
                    MarkerOptions options = new MarkerOptions().position(
                            new LatLng(pm.getLocation().getLatitude(),      //Sets the location
                                    pm.getLocation().getLongitude()))
                            .title("Name: " + pm.getName())                 //Sets the title to the name associated with
                                                                            //the location
                            .snippet("Rating: " + pm.getRating() + " Date: " + pm.getDate());
                    mMap.addMarker(options);
                }
            }
        }
    }

    /**
     * The user can click the marker on the map and bring up an InfoWindow with the marker's
     * details. If they click on that, the full-size image of the nearest marker of this user
     * is displayed in a new activity.
     *
     * @param marker The marker on the map the user clicked on
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        // Taps before the user has been loaded do nothing.
        if (userToFill != null) {
            showProgressBar();
            ParseGeoPoint clickedMarker = new ParseGeoPoint(marker.getPosition().latitude, marker.getPosition().longitude);
            ParseQuery<ParseMarker> query = ParseQuery.getQuery("ParseMarker");
            // Nearest-first ordering together with the user filter below makes
            // getFirstInBackground return this user's stored marker closest to the tapped
            // position.
            query.whereNear("location", clickedMarker);
            query.whereEqualTo("user", userToFill);
            query.getFirstInBackground(new GetCallback<ParseMarker>() {
                @Override
                public void done(ParseMarker parseMarker, ParseException e) {
                    // Hidden before any branch, so it clears whether or not a marker is found.
                    hideProgressBar();

                    // A null result, from a failure or no match, ends the tap silently.
                    if (parseMarker != null) {
                        if (parseMarker.getImage() != null) {
                            Intent i = new Intent(getActivity(), ImageViewActivity.class);
                            i.putExtra("markerToLoad", parseMarker.getObjectId());
                            startActivity(i);
                        } else {
                            // getActivity can be null after the fragment is detached, and the
                            // toast is skipped then.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "No image found!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        }
    }
}
