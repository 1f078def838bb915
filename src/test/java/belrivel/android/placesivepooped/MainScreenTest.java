/*
 * Runs Robolectric tests of the main screen: drawer navigation and titles, profile counts, and the
 * other-user profile view. They also cover profile editing with a picked picture, the settings
 * rows for Facebook linking, licences and logout, and saving comments on a place. Users and data
 * come from `AppTestSupport`. Because screens load asynchronously, most checks wait on a
 * `Callable` until a view shows the expected text before asserting the rest.
 */
package belrivel.android.placesivepooped;

import static belrivel.android.placesivepooped.AppTestSupport.follow;
import static belrivel.android.placesivepooped.AppTestSupport.idleFor;
import static belrivel.android.placesivepooped.AppTestSupport.place;
import static belrivel.android.placesivepooped.AppTestSupport.signUp;
import static belrivel.android.placesivepooped.AppTestSupport.start;
import static belrivel.android.placesivepooped.AppTestSupport.startMain;
import static belrivel.android.placesivepooped.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import belrivel.android.placesivepooped.activities.EditProfileActivity;
import belrivel.android.placesivepooped.activities.MainActivity;
import belrivel.android.placesivepooped.activities.PlaceholderFragmentActivity;
import belrivel.android.placesivepooped.containerfragments.MapsContainerFragment;
import belrivel.android.placesivepooped.containerfragments.ProfileContainerFragment;
import belrivel.android.placesivepooped.containerfragments.SettingsFragment;
import belrivel.android.placesivepooped.newsfeedfragments.PoopFeedFragment;
import belrivel.android.placesivepooped.parse.ParseComments;
import belrivel.android.placesivepooped.parse.ParseMarker;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Reads the text of the `TextView` `id` in the activity; it throws if the view is absent.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a condition that becomes true once the view exists and shows exactly `text`. The null
     * check lets it be polled before the view is inflated, without throwing.
     */
    private static Callable<Boolean> shows(final Activity activity, final int id, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(id) != null && text(activity, id).equals(text);
            }
        };
    }

    @Test
    public void drawerOpensEachSectionWithItsTitle() throws Exception {
        signUp("Nina");
        MainActivity main = startMain(0);
        ListView drawer = (ListView) main.findViewById(R.id.navigationDrawerList);
        // These arrays run in parallel with the drawer positions 0 to 3. `firstTabs` is null for
        // sections that have no tab strip to check.
        Class<?>[] sections = {PoopFeedFragment.class, MapsContainerFragment.class, ProfileContainerFragment.class, SettingsFragment.class};
        String[] titles = {"News Feed", "Maps", "Profile", "Settings"};
        String[] firstTabs = {null, "My Places", "Profile", null};
        for (int i = 0; i < sections.length; i++) {
            // The click passes the position as the row id and has no row view.
            drawer.performItemClick(null, i, i);
            idleFor(500);
            assertEquals(titles[i], main.getSupportActionBar().getTitle());
            assertEquals(sections[i], main.getSupportFragmentManager().findFragmentById(R.id.mainContainer).getClass());
            // The drawer row label must match the toolbar title for the same position.
            assertEquals(titles[i], ((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.navigationDrawerText)).getText());
            if (firstTabs[i] != null) {
                // Child 1 of the tab strip is expected to hold the current page's title.
                TextView currentTab = (TextView) ((ViewGroup) main.findViewById(R.id.containerTabStrip)).getChildAt(1);
                assertEquals(firstTabs[i], currentTab.getText().toString());
                // A height above zero shows the title was laid out and not collapsed.
                assertTrue("tab title shows", currentTab.getHeight() > 0);
            }
        }
        // The last section opened is Settings, which leaves the toolbar menu empty.
        assertEquals(0, ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().size());
    }

    @Test
    public void profileShowsNameEmailCountsAndMemberSince() throws Exception {
        ParseUser fan = signUp("Fan");
        ParseUser me = signUp("Mona");
        place(me, "Cafe", 10, 10);
        place(me, "Park", 10, 11);
        follow(fan, me);
        MainActivity main = startMain(2);
        // Counts load asynchronously, so the test waits for the followers count before reading the
        // name and email. It waits again for the locations count.
        assertTrue(waitFor(shows(main, R.id.numberOfFollowersButton, "Followers\n1")));
        assertEquals("Mona", text(main, R.id.profileNameTextView));
        assertEquals(me.getEmail(), text(main, R.id.profileEmailTextView));
        assertTrue(waitFor(shows(main, R.id.numberOfLocationsButton, "Locations\n2")));
        assertEquals("Following\n0", text(main, R.id.numberOfFollowingButton));
        // `Date.toString` gives tokens in the form weekday, month, day, time, zone, year. Tokens
        // 1, 2 and 5 are the month, day and year shown after "Member Since".
        String[] created = me.getCreatedAt().toString().split(" ");
        assertEquals("Member Since\n" + created[1] + " " + created[2] + " " + created[5], text(main, R.id.memberSinceButton));

        // Opens another user's profile through `PlaceholderFragmentActivity` with the extras the
        // app uses. Fan follows Mona, so Fan's following count is 1.
        Intent other = new Intent().putExtra("fragmentToPlace", "profile").putExtra("objectId", fan.getObjectId());
        PlaceholderFragmentActivity profile = start(PlaceholderFragmentActivity.class, other);
        assertTrue(waitFor(shows(profile, R.id.profileNameTextView, "Fan")));
        assertEquals("View Profile", profile.getSupportActionBar().getTitle());
        assertEquals("Following\n1", text(profile, R.id.numberOfFollowingButton));
    }

    @Test
    public void editProfileSavesNameAndPicture() throws Exception {
        ParseUser me = signUp("Otto");
        MainActivity main = startMain(2);
        assertTrue(waitFor(shows(main, R.id.profileNameTextView, "Otto")));
        // The edit menu item must start the edit screen with the current user's id as `userId`.
        shadowOf(main).clickMenuItem(R.id.action_edit_profile);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(me.getObjectId(), edit.getStringExtra("userId"));
        EditProfileActivity activity = start(EditProfileActivity.class, edit);

        // The picture button must launch a content picker for a result.
        activity.findViewById(R.id.editProfilePictureButton).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Writes a real 8x8 PNG to a temp file and returns its file Uri as the picker's result.
        File picture = File.createTempFile("picture", ".png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ((EditText) activity.findViewById(R.id.editProfileName)).setText("Otto Renamed");
        activity.findViewById(R.id.editProfileSaveButton).performClick();
        // The activity finishes only after saving, so the server checks come after this wait.
        assertTrue(waitFor(isFinishing(activity)));

        ParseUser saved = ParseUser.getQuery().get(me.getObjectId());
        assertEquals("Otto Renamed", saved.getString("name"));
        // The stored picture must have the same byte length as the file that was picked.
        assertEquals(picture.length(), saved.getParseFile("profilePicture").getData().length);
    }

    private static Callable<Boolean> isFinishing(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /**
     * The settings fragment's root view is itself the list. `row` is used as both position and id,
     * and `getChildAt(row)` requires that row to be laid out.
     */
    private static void clickSetting(MainActivity main, int row) {
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.mainContainer).getView();
        list.performItemClick(list.getChildAt(row), row, row);
    }

    @Test
    public void settingsLinkAndUnlinkFacebookAndShowLicences() throws Exception {
        // The email is fixed and the user may persist between runs, so the test first unlinks any
        // existing Facebook link to start from an unlinked state.
        final ParseUser me = signUp("Erin", "erin@example.com");
        if (me.isLinked("facebook")) {
            me.unlinkFromInBackground("facebook").waitForCompletion();
        }
        final MainActivity main = startMain(3);
        final ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.mainContainer).getView();
        // Row 0's label must follow the link state: "Unlink from Facebook" when linked, "Link to
        // Facebook" otherwise.
        Callable<Boolean> titled = new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText().toString()
                        .equals(me.isLinked("facebook") ? "Unlink from Facebook" : "Link to Facebook");
            }
        };
        clickSetting(main, 0);
        assertTrue(waitFor(titled));
        // Refreshes the current user from the server before checking that the first click linked
        // the account.
        ParseUser.getCurrentUser().fetch();
        assertTrue(me.isLinked("facebook"));
        clickSetting(main, 0);
        assertTrue(waitFor(titled));
        // The second click must unlink, which is checked on a freshly queried copy of the user.
        assertFalse(ParseUser.getQuery().get(me.getObjectId()).isLinked("facebook"));

        // Row 3 opens the licences dialog, whose message is expected to say the Play services are
        // not installed.
        clickSetting(main, 3);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Google Play Licenses", dialog.getTitle());
        assertTrue(dialog.getMessage().toString().contains("not installed"));
        // Row 1 logs out, leaves no current user and finishes the main screen.
        clickSetting(main, 1);
        assertNull(ParseUser.getCurrentUser());
        assertTrue(main.isFinishing());
    }

    @Test
    public void linkingWithoutAMatchingFacebookAccountFails() throws Exception {
        ParseUser me = signUp("Zed");
        MainActivity main = startMain(3);
        // Zed's email has no matching Facebook account, so linking must end in an error toast
        // naming that email and leave the user unlinked.
        clickSetting(main, 0);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }));
        assertEquals("Error: No Facebook account uses the email " + me.getEmail(), ShadowToast.getTextOfLatestToast());
        assertFalse(ParseUser.getCurrentUser().isLinked("facebook"));
    }

    @Test
    public void commentsAreSavedAndFoundByPlace() throws Exception {
        ParseUser me = signUp("Cleo");
        ParseMarker marker = place(me, "Library", 20, 20);
        ParseComments comment = new ParseComments();
        comment.setComment("Clean and quiet");
        comment.setFromUser(me);
        comment.setToMarker(marker);
        comment.save();

        // Finds the comment by its place and includes `fromUser`, so the author's name can be read
        // without a separate fetch.
        ParseComments found = ParseComments.getQuery().whereEqualTo("toMarker", marker).include("fromUser").getFirst();
        assertEquals("Clean and quiet", found.getComment());
        assertEquals("Cleo", found.getFromUser().getString("name"));
        assertEquals(marker.getObjectId(), found.getToMarker().getObjectId());
    }
}
