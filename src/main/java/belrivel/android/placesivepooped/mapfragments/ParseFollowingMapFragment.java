/*
 * Shows markers belonging to the users the current user follows. mapReady registers info-window
 * clicks and starts loadUsers, which reads UserActivity rows whose "fromUser" is the current user
 * and collects each row's "toUser". It fetches those users and hands the list to a
 * LoadFollowingMarkersTask built with this fragment. addMarkersToMap then draws markersToPlace,
 * fits the camera and, on success, closes the progress dialog. Tapping an info window opens the
 * photo of the nearest marker.
 */
package belrivel.android.placesivepooped.mapfragments;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import belrivel.android.placesivepooped.LoadFollowingMarkersTask;
import belrivel.android.placesivepooped.imagehelpers.ImageViewActivity;
import belrivel.android.placesivepooped.parse.ParseMarker;
import belrivel.android.placesivepooped.parse.UserActivity;

public class ParseFollowingMapFragment extends MapBaseFragment implements GoogleMap.OnInfoWindowClickListener {
    /**
     * Public and read by addMarkersToMap, which expects it to be assigned before it runs.
     */
    public List<ParseMarker> markersToPlace;

    public static ParseFollowingMapFragment newInstance() {
        ParseFollowingMapFragment fragment = new ParseFollowingMapFragment();
        return fragment;
    }

    //Initial request to find all the users the current user follows.
    private void loadUsers() {
        // Each failure or empty branch below hides the dialog itself; the success path leaves it
        // open until addMarkersToMap.
        showProgressBar();
        ParseQuery<UserActivity> getFollowingQuery = UserActivity.getQuery();
        getFollowingQuery.whereEqualTo("fromUser", currentUser);

        getFollowingQuery.findInBackground(new FindCallback<UserActivity>() {
            @Override
            public void done(List<UserActivity> userActivities, ParseException e) {
                if (e == null) {
                    if (userActivities.size() > 0) {
                        final ArrayList<ParseUser> followingList = new ArrayList<>();
                        //Collect the users the current user follows
                        for (int i = 0; i < userActivities.size(); i++) {
                            followingList.add(userActivities.get(i).getToUser());
                        }

                        // Users are fetched before markers load so that their fields, such as the
                        // "name" shown in marker titles, are available. The original followingList
                        // is passed on, not parseUsers.
                        ParseObject.fetchAllIfNeededInBackground(followingList, new FindCallback<ParseUser>() {
                            @Override
                            public void done(List<ParseUser> parseUsers, ParseException e) {
                                if (e == null) {
                                    loadFollowingMarkers(followingList);
                                } else {
                                    hideProgressBar();
                                    displayParseError(e);
                                }
                            }
                        });
                    } else {
                        hideProgressBar();
                        //Current user is not following any users, so there is nothing more
                        //to load.
                    }
                }
                else {
                    hideProgressBar();
                    displayParseError(e);
                }
            }
        });
    }

    private void loadFollowingMarkers(List<ParseUser> followingList) {
        // A new task is created on every call, because an AsyncTask can execute only once.
        LoadFollowingMarkersTask task = new LoadFollowingMarkersTask(this);
        task.execute(followingList);
    }

    public void addMarkersToMap() {
        // The map is not cleared here, so markers already on it remain beside the new ones.
        hideProgressBar();
        MarkerOptions markerOptions;
        for (ParseMarker pm : markersToPlace) {
            if (pm != null && pm.getLocation() != null) {
                markerOptions = new MarkerOptions().position(new LatLng(pm.getLocation().getLatitude(), pm.getLocation().getLongitude()))
                        .title("Name: " + pm.getName() + "     User: " + pm.getUser().get("name"))
                        .snippet("Rating: " + pm.getRating() + " Date: " + pm.getDate());
                mMap.addMarker(markerOptions);
            }
        }
        // Fits over the full list; entries without a location are skipped there as well.
        zoomScreenToFitMarkers(markersToPlace);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        showProgressBar();
        ParseGeoPoint clickedMarker = new ParseGeoPoint(marker.getPosition().latitude, marker.getPosition().longitude);
        ParseQuery<ParseMarker> query = ParseQuery.getQuery("ParseMarker");
        // No user filter is applied, unlike the current-user map, so the nearest marker of any
        // owner is chosen.
        query.whereNear("location", clickedMarker);
        query.getFirstInBackground(new GetCallback<ParseMarker>() {
            @Override
            public void done(ParseMarker parseMarker, ParseException e) {
                hideProgressBar();
                // A failed or empty lookup returns silently, with no error toast.
                if (parseMarker == null) {
                    return;
                }
                if (parseMarker.getImage() != null) {
                    Intent i = new Intent(getActivity(), ImageViewActivity.class);
                    i.putExtra("markerToLoad", parseMarker.getObjectId());
                    startActivity(i);
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "No image found!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void mapReady() {
        // Set before loading so that markers drawn later respond to taps.
        mMap.setOnInfoWindowClickListener(this);
        loadUsers();
    }
}
