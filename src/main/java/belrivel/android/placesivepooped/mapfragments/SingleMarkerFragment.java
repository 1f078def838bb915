/*
 * Shows one stored place on a small map. A caller builds the fragment through newInstance with an
 * objectId, and onCreate reads that id back out of the arguments. Once the base class reports the
 * map through mapReady, the fragment registers itself as the info-window listener and queries
 * Parse for that object. The query callback stores the result in markerToFill and draws it, so
 * displayMarker only runs after a successful fetch. Tapping the info window starts a second query
 * for the stored marker nearest the tapped position and, if it has an image, opens
 * ImageViewActivity with that marker's objectId.
 */
package belrivel.android.placesivepooped.mapfragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;

import belrivel.android.placesivepooped.imagehelpers.ImageViewActivity;
import belrivel.android.placesivepooped.parse.ParseMarker;

/**
 * SingleMarkerFragment is the view that shows a small map that only has one place, called
 * a marker, on it. After finding the marker in the Parse database, it displays it in the map.
 * If the user clicks on the marker, the full-size image associated with the marker is displayed.
 */
public class SingleMarkerFragment extends MapBaseFragment implements GoogleMap.OnInfoWindowClickListener {

    /**
     * Set only by the findMarker callback on success and read by displayMarker, so it is null
     * until that query returns.
     */
    private ParseMarker markerToFill;
    /**
     * Copied from the arguments in onCreate; stays null if the fragment was created without
     * arguments.
     */
    private String objectId;
    /**
     * Bundle key shared by newInstance and onCreate; both must use this same constant for the id
     * to round-trip.
     */
    private static final String OBJECT_ID = "object_id";

    /**
     * Returns a new instance of the SingleMarkerFragment class.
     * @param objectId The EXACT objectId of the ParseObject in Parse.
     */
    //Uses the factory pattern to generate a new instance with the fragment class
    public static SingleMarkerFragment newInstance(String objectId) {
        // Passing the id through setArguments instead of a constructor lets the framework keep it
        // when it recreates the fragment, because onCreate reads it back from the same Bundle.
        SingleMarkerFragment fragment = new SingleMarkerFragment();
        Bundle args = new Bundle();                 //Puts the objectId into a bundle
        args.putString(OBJECT_ID, objectId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the objectId from the fragment arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            objectId = getArguments().getString(OBJECT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void mapReady() {
        // The listener is registered before the query starts, so it is in place by the time the
        // marker is drawn.
        mMap.setOnInfoWindowClickListener(this);
        findMarker();
    }


    /**
     * Finds the marker with the given objectId in the Parse database.
     */
    private void findMarker() {
        // Paired with hideProgressBar inside displayMarker; a failed query goes to
        // displayParseError instead.
        showProgressBar();
        ParseQuery<ParseMarker> query = ParseMarker.getQuery();
        // Matches on Parse's built-in objectId column, so at most one row can match and
        // getFirstInBackground hands back that row.
        query.whereEqualTo("objectId", objectId);
        query.getFirstInBackground(new GetCallback<ParseMarker>() {
            @Override
            public void done(ParseMarker parseMarker, ParseException e) {
                // e is null on success; the marker is then kept in the field because displayMarker
                // reads it from there rather than taking a parameter.
                if (e == null) {
                    markerToFill = parseMarker;                     //Sets the retrieved marker to a local variable
                    displayMarker();
                } else {
                    displayParseError(e);
                }
            }
        });
    }

    /**
     * Displays the retrieved marker on the map as an actual Marker object in the Google API.
     * Also sets the camera around the marker.
     */
    private void displayMarker() {
        // The map may be gone by the time the background query returns; the progress bar is hidden
        // only inside this branch.
        if (mMap != null) {
            MarkerOptions options = new MarkerOptions().position(
                    new LatLng(markerToFill.getLocation().getLatitude(),        //Sets the location
                            markerToFill.getLocation().getLongitude()));
            // An empty name is replaced with a single space, so the title is never the empty
            // string.
            if (markerToFill.getName().isEmpty()) {                             //Sets the title to blank if empty name
                options.title(" ");                                             //Else sets title to marker name
            } else {
                options.title(markerToFill.getName());
            }
            // The values are concatenated as they are, e.g. a rating of 4 gives "Rating: 4 Date: "
            // followed by the string form of getDate.
            options.snippet("Rating: " + markerToFill.getRating() + " Date: " + markerToFill.getDate());
            mMap.addMarker(options);

            /**Sets the zoom on the map to the marker itself**/
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(markerToFill.getLocation().getLatitude(),
                    markerToFill.getLocation().getLongitude()), 5.0F);
            // Zoom level 5.0F puts the single marker in the centre at a fixed zoom; moveCamera
            // jumps there without animation.
            mMap.moveCamera(cu);
            hideProgressBar();
        }
    }

    /**
     * The user can click the marker on the map and bring up an InfoWindow with the marker's
     * details. If they click on that, the full-size image of the nearest marker is displayed
     * in a new activity.
     *
     * @param marker The marker on the map the user clicked on
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        // Paired with hideProgressBar at the top of the callback, which runs on every outcome.
        showProgressBar();
        // The tapped marker's position becomes a geo point because the lookup below is by
        // location, not by objectId.
        ParseGeoPoint clickedMarker = new ParseGeoPoint(marker.getPosition().latitude, marker.getPosition().longitude);
        ParseQuery<ParseMarker> query = ParseQuery.getQuery("ParseMarker");
        // whereNear orders results by distance from the point, so getFirstInBackground returns the
        // stored marker closest to the tap; the query is not limited to this fragment's objectId.
        query.whereNear("location", clickedMarker);
        query.getFirstInBackground(new GetCallback<ParseMarker>() {
            @Override
            public void done(ParseMarker parseMarker, ParseException e) {
                hideProgressBar();                                          //Always hide the progress bar

                // parseMarker is null when the query fails or finds nothing, and in both cases the
                // tap is ignored without a message.
                if (parseMarker == null) {                                  //Nothing found or query failed
                    return;
                }

                if (parseMarker.getImage() != null) {                       //If image isn't null, starts ImageViewActivity
                    Intent i = new Intent(getActivity(), ImageViewActivity.class);
                    // Only the objectId goes to the new activity, under the key markerToLoad,
                    // rather than the marker object itself.
                    i.putExtra("markerToLoad", parseMarker.getObjectId());    //Object Id is sent as extra into new activity
                    startActivity(i);
                } else {
                    // getActivity can be null if the fragment was detached while the query ran,
                    // and the toast is skipped then.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "No image found!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
