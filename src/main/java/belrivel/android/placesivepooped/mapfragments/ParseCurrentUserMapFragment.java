/*
 * Shows the signed-in user's own markers and lets the user add new ones. mapReady registers
 * info-window clicks and loads every ParseMarker whose "user" is currentUser; addMarkersToMap then
 * redraws them and the base class fits the camera. The floating button opens BombsAwayActivity
 * with request code 100. An OK result with that code carries a URI treated as a new marker's
 * objectId: it is shared through a Facebook ShareDialog unless it reads "none", and the markers
 * are reloaded. Tapping an info window finds the user's marker nearest the tapped position and
 * opens ImageViewActivity for its photo.
 */
package belrivel.android.placesivepooped.mapfragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.github.clans.fab.FloatingActionButton;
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

import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.activities.BombsAwayActivity;
import belrivel.android.placesivepooped.imagehelpers.ImageViewActivity;
import belrivel.android.placesivepooped.parse.ParseMarker;

public class ParseCurrentUserMapFragment extends MapBaseFragment implements GoogleMap.OnInfoWindowClickListener {
    private FloatingActionButton floatingActionButton;
    /**
     * Created in publishFeedDialog and read in onActivityResult for request code 64207, so it
     * holds nothing until a share dialog has been prepared.
     */
    private CallbackManager callbackManager;

    public static ParseCurrentUserMapFragment newInstance() {
        ParseCurrentUserMapFragment fragment = new ParseCurrentUserMapFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The button sits in the shared base layout and only this subclass makes it visible. This
        // runs after onCreateView, so mapBaseFragmentView is already set.
        floatingActionButton = (FloatingActionButton) mapBaseFragmentView.findViewById(R.id.currentUserMapFab);
        floatingActionButton.setVisibility(View.VISIBLE);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), BombsAwayActivity.class);
                // Started through the parent fragment, so the result is delivered there first; 100
                // is the code onActivityResult checks.
                getParentFragment().startActivityForResult(i, 100);
            }
        });

    }

    @Override
    public void mapReady() {
        // Registered before loading so that markers placed later route taps to onInfoWindowClick.
        mMap.setOnInfoWindowClickListener(this);
        loadMarkersFromCloud();
        // Shown right after the query starts; the query callback hides it.
        showProgressBar();
    }

    //Load all the Parse Markers associated with the current user
    private void loadMarkersFromCloud() {
        ParseQuery<ParseMarker> query = ParseQuery.getQuery("ParseMarker");
        query.whereEqualTo("user", currentUser);

        query.findInBackground(new FindCallback<ParseMarker>() {
            @Override
            public void done(List<ParseMarker> parseMarkers, ParseException e) {
                hideProgressBar();
                if (e == null) {
                    // An empty result leaves the previous markers and camera untouched.
                    if (parseMarkers.size() > 0) {
                        addMarkersToMap(parseMarkers);
                        zoomScreenToFitMarkers(parseMarkers);
                    }
                }
                else {
                    displayParseError(e);
                }
            }
        });
    }

    /**
     * Clears the whole map first, so a refresh replaces markers rather than stacking duplicates.
     * Null entries and entries without a location are skipped.
     */
    private void addMarkersToMap(List<ParseMarker> parseMarkers) {
        if (mMap != null) {
            mMap.clear();
            MarkerOptions markerOptions;
            for (ParseMarker pm : parseMarkers) {
                if (pm != null && pm.getLocation() != null) {
                    markerOptions = new MarkerOptions().position(new LatLng(pm.getLocation().getLatitude(), pm.getLocation().getLongitude())).title("Name: " + pm.getName()).snippet("Rating: " + pm.getRating() + " Date: " + pm.getDate());
                    mMap.addMarker(markerOptions);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the menu whose refresh item is handled below.
        inflater.inflate(R.menu.user_map_actionbar, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_refresh_locations:
                showProgressBar();
                // Redraws through addMarkersToMap, which clears the map first.
                loadMarkersFromCloud();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // An OK result must carry a data URI. Its string is compared with "none", and any
            // other value is passed on as a marker objectId.
            if (!data.getData().toString().equals("none")) {
                publishFeedDialog(data.getData().toString());
            }
            // Reload runs for every OK result of request 100, whether or not anything was shared.
            loadMarkersFromCloud();
        }

        if (requestCode == 64207) {
            // Hands the result to the Facebook callback manager prepared in publishFeedDialog.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fetches the marker by objectId and, when it is found, builds a link share whose URL carries
     * that objectId and whose description holds the marker's name. Nothing is shown if no marker
     * comes back or if the platform cannot show a link share.
     */
    private void publishFeedDialog(String objectId) {
        ParseQuery<ParseMarker> query = ParseQuery.getQuery("ParseMarker");
        query.whereEqualTo("objectId", objectId);
        query.getFirstInBackground(new GetCallback<ParseMarker>() {
            @Override
            public void done(ParseMarker parseMarker, ParseException e) {
                if (parseMarker != null) {
                    ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse("http://shared-locations.example/account/location.html?objectId=" + parseMarker.getObjectId())).setContentTitle("I added a location to Places I've Pooped").setContentDescription("I named it: " + parseMarker.getName()).build();
                    ShareDialog shareDialog = new ShareDialog(ParseCurrentUserMapFragment.this);
                    // Created before the dialog is shown so that onActivityResult has a manager to
                    // forward the share result to.
                    callbackManager = CallbackManager.Factory.create();

                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        shareDialog.show(content);
                    }
                }
            }
        });
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        showProgressBar();
        ParseGeoPoint clickedMarker = new ParseGeoPoint(marker.getPosition().latitude, marker.getPosition().longitude);
        ParseQuery<ParseMarker> query = ParseQuery.getQuery("ParseMarker");
        // whereNear orders results by distance, so getFirst returns the user's marker closest to
        // the tapped pin.
        query.whereNear("location", clickedMarker);
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.getFirstInBackground(new GetCallback<ParseMarker>() {
            @Override
            public void done(ParseMarker parseMarker, ParseException e) {
                hideProgressBar();
                // A null marker means the lookup failed or found nothing; displayParseError covers
                // the failure case.
                if (parseMarker != null) {
                    if (parseMarker.getImage() != null) {
                        Intent i = new Intent(getActivity(), ImageViewActivity.class);
                        // ImageViewActivity reads this extra to fetch the marker again.
                        i.putExtra("markerToLoad", parseMarker.getObjectId());
                        startActivity(i);
                    } else {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "No image found!", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    displayParseError(e);
                }
            }
        });
    }
}
