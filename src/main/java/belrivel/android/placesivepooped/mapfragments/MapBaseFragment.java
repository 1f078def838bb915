/*
 * Shared base for the map screens. It inflates a layout holding a MapView, forwards the fragment
 * lifecycle to it and requests the GoogleMap asynchronously; once the map arrives it stores it in
 * mMap and calls the subclass hook mapReady. It also provides a non-cancelable progress dialog, a
 * toast for Parse errors and camera fitting over a marker list, which subclasses use from their
 * Parse callbacks. mMap is null until onMapReady runs, so map work belongs in mapReady or later.
 */
package belrivel.android.placesivepooped.mapfragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.List;

import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.parse.ParseMarker;

public abstract class MapBaseFragment extends Fragment implements OnMapReadyCallback {
    protected GoogleMap mMap;
    protected MapView mapView;
    protected ParseUser currentUser;
    protected ProgressDialog progressDialog;
    protected View mapBaseFragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapBaseFragmentView = inflater.inflate(R.layout.fragment_map_base, container, false);
        mapView = (MapView) mapBaseFragmentView.findViewById(R.id.mapBaseMapView);
        // The MapView must get the saved state here and the lifecycle calls below, because the
        // Maps library requires the host to forward them.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading");
        progressDialog.setTitle("Places I've Pooped");
        progressDialog.setCancelable(false);

        // Read on each view creation; subclasses query Parse with this user.
        currentUser = ParseUser.getCurrentUser();

        return mapBaseFragmentView;
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * With one marker that has a location, the camera centers on it at zoom 5. With several, it
     * fits bounds over every marker that has a location, with 50 px padding; three markers, one
     * lacking a location, give counter 2 and bounds over the other two. An empty list, or a single
     * marker without a location, leaves the camera unchanged.
     */
    protected void zoomScreenToFitMarkers(List<ParseMarker> parseMarkers) {
        int counter = 0;
        CameraUpdate cu;
        if (parseMarkers.size() == 1) {
            //Single marker to show
            if (parseMarkers.get(0).getLocation() != null) {
                cu = CameraUpdateFactory.newLatLngZoom(new LatLng(parseMarkers.get(0).getLocation().getLatitude(), parseMarkers.get(0).getLocation().getLongitude()), 5.0f);
                mMap.moveCamera(cu);
            }
        }
        else if(parseMarkers.size() > 1) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (ParseMarker pm : parseMarkers) {
                if (pm.getLocation() != null) {
                    builder.include(new LatLng(pm.getLocation().getLatitude(), pm.getLocation().getLongitude()));
                    counter++;
                }
            }

            // counter guards builder.build(), which throws when no point was included.
            if (counter > 0) {
                cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
                mMap.moveCamera(cu);
            }
        }
    }

    protected void displayParseError(ParseException e) {
        // Parse callbacks can arrive after the fragment has lost its activity, so a null activity
        // suppresses the toast.
        if (e != null && getActivity() != null) {
            Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    protected void hideProgressBar() {
        // Dismisses only while attached and showing, so repeated calls from several callbacks do
        // no harm.
        if (!isDetached() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void showProgressBar() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMyLocationEnabled(true);
        // Runs before the subclass hook, so mapReady can use the map factories straight away.
        MapsInitializer.initialize(getActivity());
        mapReady();
    }

    /**
     * Called from onMapReady after mMap is set; subclasses start their Parse loading here.
     */
    public abstract void mapReady();
}
