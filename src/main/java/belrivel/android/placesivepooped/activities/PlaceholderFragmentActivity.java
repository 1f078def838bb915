/*
 * Hosts one of three fragments, chosen by the fragmentToPlace extra, under a toolbar with a banner
 * ad below. onCreate reads the extras, places the matching fragment with the objectId extra and
 * sets its title, then creates and loads the ad view. onDestroy releases the ad view.
 */
package belrivel.android.placesivepooped.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.mapfragments.SingleMarkerFragment;
import belrivel.android.placesivepooped.mapfragments.UserMapFragment;
import belrivel.android.placesivepooped.profilefragments.UserProfileFragment;

public class PlaceholderFragmentActivity extends ActionBarActivity {

    /**
     * Kept as a field so onDestroy can release the ad that onCreate loaded.
     */
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        // get extras
        Bundle extras = getIntent().getExtras();
        // Without extras no fragment is placed, and only the toolbar and the ad appear.
        if(extras != null) {
            String fragmentToPlace = extras.getString("fragmentToPlace");
            String objectId = extras.getString("objectId");
            addFragment(fragmentToPlace, objectId);
        }

        FrameLayout containerAdView = (FrameLayout) findViewById(R.id.containerAdView);
        // The ad goes into its own container, apart from the fragment container, and starts
        // loading as soon as it is added.
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        containerAdView.addView(adView);
        adView.loadAd();
    }

    private void addFragment(String fragmentToPlace, String objectId) {
        // Names match regardless of case, so "Profile" and "USERMAP" both work. An unknown name
        // places no fragment and leaves the title unchanged.
        if(fragmentToPlace.equalsIgnoreCase("profile")) {
            getSupportActionBar().setTitle("View Profile");
            // replace removes any fragment already in the container, so only one is shown at a
            // time.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentActivityContainer, UserProfileFragment.newInstance(objectId, false))
                    .commit();
        } else if(fragmentToPlace.equalsIgnoreCase("userMap")) {
            getSupportActionBar().setTitle("View Locations");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentActivityContainer, UserMapFragment.newInstance(objectId))
                    .commit();
        } else if(fragmentToPlace.equalsIgnoreCase("markerMap")) {
            getSupportActionBar().setTitle("View Location");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentActivityContainer, SingleMarkerFragment.newInstance(objectId))
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(adView != null) {
            // Releases the ad view created in onCreate once the activity is destroyed.
            adView.destroy();
        }
    }
}
