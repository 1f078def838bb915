/*
 * Robolectric tests for the map-style screens: the my-places, following and nearby tabs of
 * MainActivity, the single-place and per-user maps hosted by PlaceholderFragmentActivity, and the
 * full-screen photo viewer. Each test creates users and places through AppTestSupport and starts
 * the screen. Because loading finishes asynchronously, the test then polls with waitFor until the
 * rendered rows match. Rows are read as the TextView children of mapBaseMapView and sorted, so the
 * asserts ignore display order. Started activities are read from the shadow's queue, which tests
 * drain before the click whose intent they check.
 */
package belrivel.android.placesivepooped;

import static belrivel.android.placesivepooped.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.parse.ParseFile;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import belrivel.android.placesivepooped.activities.MainActivity;
import belrivel.android.placesivepooped.activities.PlaceholderFragmentActivity;
import belrivel.android.placesivepooped.imagehelpers.ImageViewActivity;
import belrivel.android.placesivepooped.mapfragments.*;
import belrivel.android.placesivepooped.parse.ParseMarker;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {
    /**
     * Every expected row in shows() is a title followed by this line, so each place asserted
     * through shows() must display this rating and date.
     */
    static final String S = "\nRating: 3.5 Date: 2026-12-01";

    /**
     * Casts every child of mapBaseMapView to TextView, so the map view must hold only text rows;
     * any other child type would throw ClassCastException.
     */
    static List<TextView> rowViews(Fragment f) {
        ViewGroup m = (ViewGroup) f.getView().findViewById(R.id.mapBaseMapView);
        List<TextView> r = new ArrayList<>();
        for (int i = 0; i < m.getChildCount(); i++) r.add((TextView) m.getChildAt(i));
        return r;
    }

    /**
     * Sorted copy of the row texts, so shows() can compare them against an expectation that
     * ignores order.
     */
    static List<String> rows(Fragment f) {
        List<String> r = new ArrayList<>();
        for (TextView t : rowViews(f)) r.add(t.getText().toString());
        Collections.sort(r);
        return r;
    }

    /**
     * Appends S to each title, sorts, and polls until the rows match. The second assert turns a
     * timeout into a readable diff, since waitFor's result is ignored here. For example, shows(f,
     * "Name: Snap", "Name: Plain") expects ["Name: Plain"+S, "Name: Snap"+S].
     */
    static void shows(Fragment f, String... titles) {
        List<String> want = new ArrayList<>();
        for (String t : titles) want.add(t + S);
        Collections.sort(want);
        waitFor(() -> want.equals(rows(f)));
        assertEquals(want, rows(f));
    }

    /**
     * Fragment currently placed in the single container of PlaceholderFragmentActivity.
     */
    static Fragment shown(ActionBarActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentActivityContainer);
    }

    /**
     * Intent asking PlaceholderFragmentActivity to place the fragment named in fragmentToPlace for
     * the object in objectId; the profile test checks that the app builds these same two extras
     * itself.
     */
    static Intent with(String fragment, String id) {
        return new Intent(RuntimeEnvironment.getApplication(), PlaceholderFragmentActivity.class)
                .putExtra("fragmentToPlace", fragment).putExtra("objectId", id);
    }

    /**
     * Saves a blank w-by-h PNG as a ParseFile, then creates a place at (20, 20). The marker is
     * saved again after setImage so the image link is stored.
     */
    static ParseMarker photoPlace(ParseUser u, String name, int w, int h) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ParseFile file = new ParseFile("photo.png", png.toByteArray());
        file.save();
        ParseMarker m = place(u, name, 20, 20);
        m.setImage(file);
        m.save();
        return m;
    }

    @Test
    public void myPlacesMapRefreshesAndOpensPhotoOrSaysNoImage() throws Exception {
        // Another user's place is created first; because shows() needs an exact match, it must not
        // appear on Mia's own map.
        place(signUp("Otto"), "Theirs", 10, 10);
        ParseUser me = signUp("Mia");
        place(me, "Plain", 10, 10);
        ParseMarker snap = photoPlace(me, "Snap", 4, 3);
        MainActivity main = startMain(1);
        Fragment f = tab(main, ParseCurrentUserMapFragment.class);
        shows(f, "Name: Plain", "Name: Snap");

        // Added after the map loaded, so it appears only if the refresh menu item reloads the
        // data.
        place(me, "Later", 30, 30);
        shadowOf(main).clickMenuItem(R.id.action_refresh_locations);
        shows(f, "Name: Later", "Name: Plain", "Name: Snap");

        // Plain has no image, so clicking its row should toast instead of opening the viewer.
        for (TextView row : rowViews(f)) if (row.getText().toString().startsWith("Name: Plain")) row.performClick();
        assertTrue(waitFor(() -> "No image found!".equals(ShadowToast.getTextOfLatestToast())));
        while (shadowOf(main).getNextStartedActivity() != null) ;
        for (TextView row : rowViews(f)) if (row.getText().toString().startsWith("Name: Snap")) row.performClick();
        // One-element array lets the lambda store the intent it polls for.
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(ImageViewActivity.class.getName(), next[0].getComponent().getClassName());
        // The viewer is told which marker to load by the objectId in markerToLoad.
        assertEquals(snap.getObjectId(), next[0].getStringExtra("markerToLoad"));
    }

    @Test
    public void followingMapShowsPlacesOfFollowedUsersOnly() throws Exception {
        ParseUser fay = signUp("Fay");
        place(fay, "Cafe", 1, 2);
        place(signUp("Gus"), "Bar", 1, 2);
        ParseUser me = signUp("Max");
        follow(me, fay);
        // Only Fay is followed, so Gus's Bar is excluded; rows on this map also carry the owner's
        // name after the title.
        shows(tab(startMain(1), ParseFollowingMapFragment.class), "Name: Cafe     User: Fay");
    }

    @Test
    public void nearbyMapShowsPlacesWithinTenMilesOfTheDevice() throws Exception {
        // Each run picks a fresh centre inside a 20-degree box. Near is 0.05 degrees of latitude
        // north, about 5.6 km or 3.5 miles. Mine is 0.05 degrees of longitude west, even less at
        // these latitudes. Far is 0.3 degrees north, about 33 km or 20.7 miles, so only Far lies
        // beyond ten miles.
        double lat = -40 + Math.random() * 20, lng = -140 + Math.random() * 20;
        place(signUp("Ann"), "Near", lat + 0.05, lng);
        ParseUser me = signUp("Ben");
        place(me, "Mine", lat, lng - 0.05);
        place(me, "Far", lat + 0.3, lng);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix becomes the device location that the nearby tab searches around.
        shadowOf(lm).simulateLocation(here);
        MainActivity main = startMain(1);
        ((ViewPager) main.findViewById(R.id.containerViewPager)).setCurrentItem(2);
        // Both another user's place and the signed-in user's own place appear, so ownership does
        // not filter this map.
        shows(tab(main, NearbyMapFragment.class), "Name: Mine", "Name: Near");
    }

    @Test
    public void singlePlaceMapWithBannerAd() throws Exception {
        ParseMarker m = place(signUp("Eve"), "Spot", 5, 6);
        PlaceholderFragmentActivity a = Robolectric.buildActivity(PlaceholderFragmentActivity.class,
                with("markerMap", m.getObjectId())).setup().recreate().get();
        // Single-place rows carry the bare name, without the Name: prefix used by the list maps.
        shows(shown(a), "Spot");
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.fragmentActivityContainer)).getChildCount());
        assertEquals("View Location", a.getSupportActionBar().getTitle());
        AdView ad = (AdView) ((ViewGroup) a.findViewById(R.id.containerAdView)).getChildAt(0);
        // The banner is the first child of containerAdView.
        assertEquals("Ad", ad.getText().toString());
    }

    @Test
    public void profileMenuOpensThatUsersPlacesMap() throws Exception {
        ParseUser kim = signUp("Kim");
        place(kim, "Park", 7, 8);
        place(kim, "Pier", 7, 9);
        place(signUp("Lee"), "Lake", 7, 8);
        PlaceholderFragmentActivity profile = start(PlaceholderFragmentActivity.class, with("profile", kim.getObjectId()));
        TextView name = (TextView) profile.findViewById(R.id.profileNameTextView);
        // Waits for the profile to load before draining the queue, so the intent read after the
        // menu click comes from that click.
        assertTrue(waitFor(() -> "Kim".contentEquals(name.getText())));
        while (shadowOf(profile).getNextStartedActivity() != null) ;
        shadowOf(profile).clickMenuItem(R.id.action_show_user_map);
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(PlaceholderFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("userMap", next.getStringExtra("fragmentToPlace"));
        assertEquals(kim.getObjectId(), next.getStringExtra("objectId"));
        shows(shown(start(PlaceholderFragmentActivity.class, next)), "Name: Park", "Name: Pier");
        // An objectId that matches no user must show an error and leave no dialog showing.
        start(PlaceholderFragmentActivity.class, with("userMap", "nosuchuser"));
        assertTrue(waitFor(AppTestSupport::errorShown));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void photoIsShownScaledToTheView() throws Exception {
        // Source is 1280 by 960. The asserts expect a 320-wide view and a decoded bitmap of 640 by
        // 480: half the source in each dimension, and still twice the view's width.
        ParseMarker m = photoPlace(signUp("Ivy"), "Pic", 1280, 960);
        ImageViewActivity a = start(ImageViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class).putExtra("markerToLoad", m.getObjectId()));
        ImageView v = (ImageView) a.findViewById(R.id.fullImageView);
        assertTrue(waitFor(() -> v.getDrawable() != null));
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        assertTrue(v.getWidth() == 320 && v.getHeight() > 240);
        assertEquals(Arrays.asList(640, 480), Arrays.asList(b.getWidth(), b.getHeight()));
    }
}
