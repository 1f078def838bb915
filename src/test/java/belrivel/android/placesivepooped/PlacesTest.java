/*
 * Robolectric tests for creating, editing, listing, sharing and deleting places. New places go
 * through BombsAwayActivity, placed either at a simulated GPS fix or at an address picked from
 * autocomplete suggestions, optionally with a photo from a faked camera. Edits go through
 * EditLocationActivity, and the locations tab of MainActivity lists the user's places with a
 * context menu. Tests click menu items, take the intent the app started for a result, start that
 * activity themselves and hand its result back. They then check the stored ParseMarker objects by
 * querying for the user's places.
 */
package belrivel.android.placesivepooped;

import static android.app.Activity.RESULT_OK;
import static belrivel.android.placesivepooped.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.parse.ParseFacebookUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import belrivel.android.placesivepooped.activities.*;
import belrivel.android.placesivepooped.mapfragments.ParseCurrentUserMapFragment;
import belrivel.android.placesivepooped.parse.ParseMarker;
import belrivel.android.placesivepooped.profilefragments.UserLocationListFragment;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    /**
     * Every ParseMarker whose user field is u, fetched by query rather than read from the UI, so
     * the asserts see what was stored.
     */
    static List<ParseMarker> mine(ParseUser u) throws Exception {
        return ParseQuery.getQuery(ParseMarker.class).whereEqualTo("user", u).find();
    }

    /**
     * Flattens a view tree into its TextView texts in child order, each followed by a bar. For
     * example, a row holding a name view and a rating view gives "Loo|Rating: 3.5|". Views that
     * are neither TextView nor ViewGroup add nothing.
     */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /**
     * Fragment in MainActivity's mainContainer; tests compare it by identity to detect that the
     * app replaced it after an edit or delete.
     */
    static Fragment container(MainActivity m) {
        return m.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    /**
     * Types a query, waits for at least one suggestion, copies the first suggestion into the
     * field, then calls the item-click listener for position 0 directly. Only the position and id
     * passed are real; the parent and view are null.
     */
    static void pick(Activity a, int id, String typed) {
        final AutoCompleteTextView ac = (AutoCompleteTextView) a.findViewById(id);
        ac.setText(typed);
        assertTrue(waitFor(() -> ac.getAdapter().getCount() > 0));
        ac.setText(ac.getAdapter().getItem(0).toString());
        ac.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    static void geo(ParseMarker m, double lat, double lng) {
        // Coordinates must match within a millionth of a degree, about 11 cm of latitude.
        assertEquals(lat, m.getLocation().getLatitude(), 1e-6);
        assertEquals(lng, m.getLocation().getLongitude(), 1e-6);
    }

    /**
     * Takes the next activity started for a result, then checks its request code and, when c is
     * not null, its target class.
     */
    static IntentForResult next(Activity a, int code, Class<?> c) {
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, because a support fragment that starts an activity
        // for a result packs its own index into the upper bits of the code.
        assertEquals(code, r.requestCode & 0xffff);
        if (c != null) assertEquals(c.getName(), r.intent.getComponent().getClassName());
        return r;
    }

    /**
     * Switches the pager to index 1 and polls until the last child of listViewLinearLayout is a
     * ListView with at least one row on screen. It then idles a further 500 ms before returning
     * that list.
     */
    static ListView list(final MainActivity m) {
        ((ViewPager) m.findViewById(R.id.containerViewPager)).setCurrentItem(1);
        final ListView[] l = new ListView[1];
        assertTrue(waitFor(() -> {
            View f = tab(m, UserLocationListFragment.class).getView();
            ViewGroup g = f == null ? null : (ViewGroup) f.findViewById(R.id.listViewLinearLayout);
            View v = g == null ? null : g.getChildAt(g.getChildCount() - 1);
            l[0] = v instanceof ListView ? (ListView) v : null;
            return l[0] != null && l[0].getChildCount() > 0;
        }));
        idleFor(500);
        return l[0];
    }

    static boolean ctx(MainActivity m, ListView l, int id, final int pos) {
        // Builds the menu info that a long press on row pos would carry, since the handler is
        // called without a real context menu.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(l.getChildAt(pos), pos, l.getItemIdAtPosition(pos));
        // The anonymous RoboMenuItem returns that info; the boolean returned is the fragment's,
        // true when it handled the item id.
        return tab(m, UserLocationListFragment.class).onContextItemSelected(new RoboMenuItem(id) {
            public ContextMenu.ContextMenuInfo getMenuInfo() { return info; }
        });
    }

    /**
     * Registers a resolvable activity for ACTION_IMAGE_CAPTURE so the app finds a camera, and
     * creates the public pictures directory.
     */
    static void camera() {
        ResolveInfo cam = new ResolveInfo();
        cam.activityInfo = new ActivityInfo();
        cam.activityInfo.packageName = "com.example.camera";
        cam.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cam);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    /**
     * Acts as the camera: waits for the capture request, checks its request code and action, and
     * writes an 8-by-8 JPEG to the EXTRA_OUTPUT path. The caller then delivers the result with
     * receiveResult.
     */
    static IntentForResult shoot(Activity a, int code) throws Exception {
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null));
        IntentForResult cap = next(a, code, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cap.intent.getAction());
        File photo = new File(((Uri) cap.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The output path must equal the one GlobalApplication holds, because the assert after the
        // capture reads the photo from that path.
        assertEquals(GlobalApplication.getmCurrentPhotoPath(), photo.getAbsolutePath());
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return cap;
    }

    @Test
    public void addPlaceAtCurrentLocationFromMyPlacesMap() throws Exception {
        ParseUser u = signUp("Adder");
        final MainActivity main = startMain(1);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7128);
        here.setLongitude(-74.006);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        tab(main, ParseCurrentUserMapFragment.class).getView().findViewById(R.id.currentUserMapFab).performClick();
        // Tapping the floating action button must start BombsAwayActivity for a result with
        // request code 100.
        IntentForResult r = next(main, 100, BombsAwayActivity.class);

        // Robolectric does not run a started activity, so the test starts it itself with the same
        // intent.
        final BombsAwayActivity b = start(BombsAwayActivity.class, r.intent);
        final EditText date = (EditText) b.findViewById(R.id.bombsAwayDate);
        // The date field is prefilled with today's date in yyyy-MM-dd form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), date.getText().toString());
        date.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 0 selects January.
        d.updateDate(2026, 0, 15);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> date.getText().toString().equals("2026-01-15")));
        ((EditText) b.findViewById(R.id.bombsAwayName)).setText("Loo One");
        ((RatingBar) b.findViewById(R.id.bombsAwayRating)).setRating(4);
        shadowOf(b).clickMenuItem(R.id.action_accept_bombsAway);
        assertTrue(waitFor(b::isFinishing));
        assertEquals(RESULT_OK, shadowOf(b).getResultCode());
        // With the Facebook box unchecked, the result data is the literal string none; the sharing
        // test reads an id from this same field.
        assertEquals("none", shadowOf(b).getResultIntent().getDataString());

        List<ParseMarker> saved = mine(u);
        assertEquals(1, saved.size());
        ParseMarker m = saved.get(0);
        assertEquals("Loo One", m.getName());
        assertEquals("2026-01-15", m.getDate());
        assertEquals(4f, m.getRating(), 0);
        assertEquals(u.getObjectId(), m.getUser().getObjectId());
        geo(m, 40.7128, -74.006);

        // Handing the result back to MainActivity under the original request must make the
        // my-places map reload and show the new row, with its rating as 4.0.
        shadowOf(main).receiveResult(r.intent, RESULT_OK, shadowOf(b).getResultIntent());
        assertTrue(waitFor(() -> text(tab(main, ParseCurrentUserMapFragment.class).getView().findViewById(R.id.mapBaseMapView))
                .contains("Name: Loo One\nRating: 4.0 Date: 2026-01-15")));
    }

    @Test
    public void sharedPlaceIsPostedToFacebook() throws Exception {
        ParseUser u = signUp("Alice", "alice@example.com");
        // Links the user to Facebook unless already linked, waiting for the link task to finish.
        if (!ParseFacebookUtils.isLinked(u)) ParseFacebookUtils.linkWithReadPermissionsInBackground(u, null, null, null).waitForCompletion();
        final MainActivity main = startMain(1);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Fix left at default zero latitude and longitude; only its presence matters here.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        tab(main, ParseCurrentUserMapFragment.class).getView().findViewById(R.id.currentUserMapFab).performClick();
        IntentForResult r = next(main, 100, BombsAwayActivity.class);
        final BombsAwayActivity b = start(BombsAwayActivity.class, r.intent);
        ((EditText) b.findViewById(R.id.bombsAwayName)).setText("Shared Loo");
        ((CheckBox) b.findViewById(R.id.facebookCheckbox)).setChecked(true);
        shadowOf(b).clickMenuItem(R.id.action_accept_bombsAway);
        assertTrue(waitFor(b::isFinishing));
        final String id = shadowOf(b).getResultIntent().getDataString();
        shadowOf(main).receiveResult(r.intent, RESULT_OK, shadowOf(b).getResultIntent());
        // The post is observed through log lines tagged ShareDialog. The first one must contain
        // the place name and end with a query carrying the id returned as the result data.
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("ShareDialog").size() > 0));
        String posted = ShadowLog.getLogsForTag("ShareDialog").get(0).msg;
        assertTrue(posted, posted.contains("I named it: Shared Loo") && posted.endsWith("?objectId=" + id));
    }

    @Test
    public void addPlaceAtPickedAddressWithPhoto() throws Exception {
        ParseUser u = signUp("Snapper");
        camera();
        // Started directly with an empty intent instead of from the map.
        final BombsAwayActivity b = start(BombsAwayActivity.class, new Intent());
        ((Switch) b.findViewById(R.id.currentLocationSwitch)).setChecked(false);
        ((EditText) b.findViewById(R.id.bombsAwayName)).setText("Pier Loo");
        ((CheckBox) b.findViewById(R.id.bombsAwayImageCheckbox)).setChecked(true);
        // The first suggestion for navy pier fills the field and supplies the coordinates checked
        // at the end.
        pick(b, R.id.bombsAwayAutoComplete, "navy pier");
        assertEquals("Navy Pier, Chicago, IL", ((TextView) b.findViewById(R.id.bombsAwayAutoComplete)).getText().toString());
        shadowOf(b).clickMenuItem(R.id.action_accept_bombsAway);
        // Accepting with the image box checked must start the camera with request code 1 before
        // the activity finishes.
        IntentForResult cap = shoot(b, 1);
        // The bytes are read before the result is delivered, so the last assert can check that the
        // stored image is exactly the file the camera wrote.
        byte[] bytes = Files.readAllBytes(new File(GlobalApplication.getmCurrentPhotoPath()).toPath());
        assertTrue(bytes.length > 0);
        // The result carries no data; the photo reaches the marker only through the file at the
        // recorded path.
        shadowOf(b).receiveResult(cap.intent, RESULT_OK, null);
        assertTrue(waitFor(b::isFinishing));
        assertEquals(RESULT_OK, shadowOf(b).getResultCode());

        ParseMarker m = mine(u).get(0);
        assertEquals("Pier Loo", m.getName());
        geo(m, 41.8917, -87.6086);
        assertArrayEquals(bytes, m.getImage().getData());
    }

    @Test
    public void failedPhotoSaveIsShownNotReportedAsSaved() throws Exception {
        ParseUser u = signUp("Blur");
        camera();
        final BombsAwayActivity b = start(BombsAwayActivity.class, new Intent());
        ((Switch) b.findViewById(R.id.currentLocationSwitch)).setChecked(false);
        ((CheckBox) b.findViewById(R.id.bombsAwayImageCheckbox)).setChecked(true);
        pick(b, R.id.bombsAwayAutoComplete, "navy pier");
        shadowOf(b).clickMenuItem(R.id.action_accept_bombsAway);
        IntentForResult cap = shoot(b, 1);
        // The marker saved on accept is deleted before the camera returns, so attaching the photo
        // must fail. The activity must then show an error and stay open, not finish as if the
        // photo were saved.
        mine(u).get(0).delete();
        shadowOf(b).receiveResult(cap.intent, RESULT_OK, null);
        assertTrue(waitFor(AppTestSupport::errorShown));
        assertFalse(b.isFinishing());

        ParseMarker p = place(u, "Old Name", 1, 1);
        final EditLocationActivity e = start(EditLocationActivity.class, new Intent().putExtra("objectId", p.getObjectId()));
        assertTrue(waitFor(() -> ((EditText) e.findViewById(R.id.editLocationName)).getText().toString().equals("Old Name")));
        ((CheckBox) e.findViewById(R.id.editLocationImageCheckbox)).setChecked(true);
        shadowOf(e).clickMenuItem(R.id.action_accept_edit_location);
        // The edit screen's capture uses request code 420.
        cap = shoot(e, 420);
        p.delete();
        // Clears toasts recorded in the first half before the second error is awaited.
        ShadowToast.reset();
        shadowOf(e).receiveResult(cap.intent, RESULT_OK, null);
        assertTrue(waitFor(AppTestSupport::errorShown));
        assertFalse(e.isFinishing());
    }

    @Test
    public void editOfADeletedPlaceSaysSoAndDoesNotHang() throws Exception {
        // The place is deleted before the edit screen opens, so loading it must show an error, and
        // accepting afterwards must leave no dialog showing.
        ParseMarker p = place(signUp("Gone"), "Gone", 1, 1);
        p.delete();
        EditLocationActivity e = start(EditLocationActivity.class, new Intent().putExtra("objectId", p.getObjectId()));
        assertTrue(waitFor(AppTestSupport::errorShown));
        shadowOf(e).clickMenuItem(R.id.action_accept_edit_location);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void placeWithoutAKnownLocationSavesNothing() throws Exception {
        ParseUser u = signUp("Lost");
        // No location has been simulated in this test, so the current-location path has no fix.
        BombsAwayActivity b = start(BombsAwayActivity.class, new Intent());
        ((EditText) b.findViewById(R.id.bombsAwayName)).setText("Nowhere");
        shadowOf(b).clickMenuItem(R.id.action_accept_bombsAway);
        idleFor(1000);
        // The toast and the finishing state are checked after a fixed 1 s idle, not by polling.
        assertEquals("Error getting current location", ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
        b = start(BombsAwayActivity.class, new Intent());
        ((Switch) b.findViewById(R.id.currentLocationSwitch)).setChecked(false);
        ((EditText) b.findViewById(R.id.bombsAwayAutoComplete)).setText("navy pier");
        // Text typed without picking a suggestion leaves no coordinates, which gives a different
        // message.
        shadowOf(b).clickMenuItem(R.id.action_accept_bombsAway);
        idleFor(1000);
        assertEquals("Error getting location", ShadowToast.getTextOfLatestToast());
        // Neither failed attempt may have stored a place.
        assertTrue(mine(u).isEmpty());

        ParseMarker p = place(u, "Old Name", 1, 1);
        final EditLocationActivity e = start(EditLocationActivity.class, new Intent().putExtra("objectId", p.getObjectId()));
        final EditText name = (EditText) e.findViewById(R.id.editLocationName);
        assertTrue(waitFor(() -> name.getText().toString().equals("Old Name")));
        name.setText("New Name");
        ((Switch) e.findViewById(R.id.editCurrentLocationSwitch)).setChecked(true);
        // Turning on current location during an edit with no fix must end the edit without saving:
        // a toast appears, the activity finishes, no dialog stays up and the stored name is
        // unchanged.
        shadowOf(e).clickMenuItem(R.id.action_accept_edit_location);
        idleFor(1000);
        assertEquals("Cannot find current location", ShadowToast.getTextOfLatestToast());
        assertTrue(e.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Old Name", mine(u).get(0).getName());
    }

    @Test
    public void locationsTabListsMyPlaces() throws Exception {
        ParseUser u = signUp("Lister");
        place(u, "Alpha", 1, 1);
        place(u, "Beta", 2, 2);
        // Each flattened row holds the name, date and rating separated by bars; the order of the
        // rows is not asserted.
        ListView l = list(startMain(2));
        assertEquals(2, l.getCount());
        String rows = text(l.getChildAt(0)) + text(l.getChildAt(1));
        assertTrue(rows, rows.contains("Alpha|2026-12-01|Rating: 3.5|"));
        assertTrue(rows, rows.contains("Beta|2026-12-01|Rating: 3.5|"));
    }

    @Test
    public void editPlaceFromLocationsContextMenu() throws Exception {
        ParseUser u = signUp("Editor");
        ParseMarker p = place(u, "Old Name", 1, 1);
        final MainActivity main = startMain(2);
        // Selects the edit item on row 0 of the list; the fragment must return true.
        assertTrue(ctx(main, list(main), R.id.action_edit_location, 0));
        // This request code is compared after the 16-bit mask in next().
        IntentForResult r = next(main, 32694, EditLocationActivity.class);
        assertEquals(p.getObjectId(), r.intent.getStringExtra("objectId"));

        final EditLocationActivity e = start(EditLocationActivity.class, r.intent);
        final EditText name = (EditText) e.findViewById(R.id.editLocationName);
        assertTrue(waitFor(() -> name.getText().toString().equals("Old Name")));
        // The form is prefilled from the stored place, including its rating of 3.5.
        assertEquals("2026-12-01", ((EditText) e.findViewById(R.id.editLocationDate)).getText().toString());
        RatingBar rating = (RatingBar) e.findViewById(R.id.editLocationRating);
        assertEquals(3.5f, rating.getRating(), 0);
        name.setText("New Name");
        rating.setRating(2);
        // A suggestion for coit replaces the location, which geo() checks later.
        pick(e, R.id.editLocationAutoComplete, "coit");
        shadowOf(e).clickMenuItem(R.id.action_accept_edit_location);
        assertTrue(waitFor(e::isFinishing));
        assertEquals(RESULT_OK, shadowOf(e).getResultCode());

        ParseMarker m = mine(u).get(0);
        assertEquals("New Name", m.getName());
        assertEquals(2f, m.getRating(), 0);
        // The edit leaves the date unchanged.
        assertEquals("2026-12-01", m.getDate());
        geo(m, 37.8024, -122.4058);

        // The container fragment is kept so the wait can see that the result replaced it.
        Fragment before = container(main);
        shadowOf(main).receiveResult(r.intent, RESULT_OK, shadowOf(e).getResultIntent());
        assertTrue(waitFor(() -> container(main) != before));
        // The pager stays on page 1 after the reload.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.containerViewPager)).getCurrentItem());
    }

    @Test
    public void deletePlaceFromLocationsContextMenu() throws Exception {
        ParseUser u = signUp("Deleter");
        place(u, "Keep", 1, 1);
        place(u, "Drop", 2, 2);
        final MainActivity main = startMain(2);
        ListView l = list(main);
        // Row texts are captured before deleting, so they can be matched against the remaining
        // place by name prefix.
        String kept = text(l.getChildAt(0)), gone = text(l.getChildAt(1));
        Fragment before = container(main);
        // Deletes whichever place the list shows second, so the asserts compare the captured row
        // texts instead of assuming a name.
        assertTrue(ctx(main, l, R.id.action_delete_location, 1));
        assertTrue(waitFor(() -> container(main) != before));
        List<ParseMarker> left = mine(u);
        assertEquals(1, left.size());
        assertTrue(kept.startsWith(left.get(0).getName() + "|"));
        assertFalse(gone.startsWith(left.get(0).getName() + "|"));
        // The rebuilt list must show exactly the kept row.
        assertEquals(kept, text(list(main)));
    }
}
