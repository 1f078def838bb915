/*
 * Connects the Parse backend and its Facebook helper on process start, after registering the three
 * ParseObject subclasses, using ids read from string resources. It then seeds a shared current
 * location from the freshest last-known fix of the enabled providers and subscribes to updates
 * from each of them. The location and the photo path are static, so any class reads them through
 * the static getters without a reference to the Application. onLocationChanged keeps overwriting
 * the location with whichever provider reported last.
 */
package belrivel.android.placesivepooped;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;

import belrivel.android.placesivepooped.parse.ParseComments;
import belrivel.android.placesivepooped.parse.ParseMarker;
import belrivel.android.placesivepooped.parse.UserActivity;

/**
 * The application: sets up Parse against the server named in the string resources, keeps the
 * device's current location up to date and holds the path of the photo being taken.
 */
public class GlobalApplication extends Application implements LocationListener {

    private static Location currentLocation;
    private static String mCurrentPhotoPath;

    @Override
    public void onCreate() {
        super.onCreate();

        // Subclasses are registered before Parse.initialize so that queries hand back ParseMarker,
        // UserActivity and ParseComments objects instead of plain ParseObject.
        ParseObject.registerSubclass(ParseMarker.class);
        ParseObject.registerSubclass(UserActivity.class);
        ParseObject.registerSubclass(ParseComments.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        ParseFacebookUtils.initialize(this);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                // Keeps the fix with the latest timestamp across providers; e.g. a network fix at
                // time 1000 and a GPS fix at 900 leave the network one.
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
                // Asks each provider for an update at most every 60000 ms or 50 m of movement,
                // delivered to onLocationChanged.
                locationManager.requestLocationUpdates(provider, 60000, 50, this);
            }
        } catch (SecurityException e) {
            // location permission not granted: places are added by address only
        }
        // May be null here, when no enabled provider had a fix or the first lookup was refused, so
        // callers of getCurrentLocation must allow for null.
        currentLocation = newest;
    }

    public static Location getCurrentLocation() {
        return currentLocation;
    }

    public static String getmCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    public static void setmCurrentPhotoPath(String path) {
        mCurrentPhotoPath = path;
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
