/*
 * Shows markers within ten miles of the location held by GlobalApplication. loadMarkers queries
 * Parse for up to 1000 ParseMarker rows near that point, redraws the map with one marker per
 * result and fits the camera around them. It is called from both mapReady and onCreateOptionsMenu.
 * Each call is skipped unless a map and a current location already exist.
 */
package belrivel.android.placesivepooped.mapfragments;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;

import java.util.List;

import belrivel.android.placesivepooped.GlobalApplication;
import belrivel.android.placesivepooped.parse.ParseMarker;

public class NearbyMapFragment extends MapBaseFragment {
    public static NearbyMapFragment newInstance() {
        NearbyMapFragment fragment = new NearbyMapFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called, and that callback is the second trigger for
        // loadMarkers.
        setHasOptionsMenu(true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void mapReady() {
        loadMarkers();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // No menu is inflated here; this callback only gives loadMarkers a second chance to run.
        loadMarkers();
    }

    public void loadMarkers() {
        Location location = GlobalApplication.getCurrentLocation();
        // Without a location or a map the method returns silently and never shows the progress
        // dialog.
        if (location != null && mMap != null) {
            showProgressBar();
            ParseGeoPoint currentLocation = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
            ParseQuery<ParseMarker> query = ParseQuery.getQuery("ParseMarker");
            query.whereWithinMiles("location", currentLocation, 10.0);
            query.setLimit(1000);

            query.findInBackground(new FindCallback<ParseMarker>() {
                @Override
                public void done(List<ParseMarker> parseMarkers, ParseException e) {
                    // Hidden before the error check so the dialog closes on every outcome.
                    hideProgressBar();
                    if (e == null) {
                        // An empty result leaves the existing markers on the map, since clear only
                        // runs when there is something to draw.
                        if (parseMarkers.size() > 0) {
                            mMap.clear();
                            MarkerOptions markerOptions;
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();

                            for (ParseMarker pm : parseMarkers) {
                                markerOptions = new MarkerOptions().position(new LatLng(pm.getLocation().getLatitude(), pm.getLocation().getLongitude()))
                                        .title("Name: " + pm.getName())
                                        .snippet("Rating: " + pm.getRating() + " Date: " + pm.getDate());
                                Marker marker = mMap.addMarker(markerOptions);
                                builder.include(marker.getPosition());
                            }
                            LatLngBounds bounds = builder.build();
                            int padding = 50;
                            // Bounds are used even for a single result, unlike
                            // zoomScreenToFitMarkers. One point gives zero-size bounds around it.
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                            mMap.moveCamera(cu);
                        }
                    }
                    else {
                        displayParseError(e);
                    }
                }
            });
        }
    }
}
