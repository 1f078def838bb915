/*
 * Runs Robolectric tests of following: by email from `FollowUserActivity`, through the following
 * and followers lists, and through Facebook friends. The tests create users and follow rows
 * through `AppTestSupport`. Then they drive the UI from `MainActivity`'s profile pager and check
 * both the screens and the `UserActivity` rows on the server. Static helpers find list views in
 * fragment trees and tap rows. They fake context-menu items and start the follow activity the way
 * the floating button does. One test changes class-level permissions on the `UserActivity` schema
 * and restores them in a `finally` block, so later tests can still create follows.
 */
package belrivel.android.placesivepooped;

import static belrivel.android.placesivepooped.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;

import belrivel.android.placesivepooped.activities.*;
import belrivel.android.placesivepooped.parse.UserActivity;
import belrivel.android.placesivepooped.profilefragments.*;
import bolts.Task;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    /**
     * This random six-character suffix is added to user names so that names from one run differ
     * from rows left by earlier runs.
     */
    static final String R8 = UUID.randomUUID().toString().substring(0, 6);

    /**
     * Counts the `UserActivity` rows from `from` to `to`; the tests expect 0 or 1, where 1 means
     * `from` follows `to`.
     */
    static int count(ParseUser from, ParseUser to) throws Exception {
        return UserActivity.getQuery().whereEqualTo("fromUser", from).whereEqualTo("toUser", to).count();
    }

    /**
     * Searches the view tree depth first and returns the first `ListView`, or null when the
     * subtree has none; a null `v` also returns null.
     */
    static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * Counts every `ListView` in the subtree, nested ones included, so that a duplicated list
     * inside a fragment shows up as a count above 1.
     */
    static int lists(View v) {
        int n = v instanceof ListView ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) n += lists(((ViewGroup) v).getChildAt(i));
        return n;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens the main screen on drawer section 2 and switches its pager to `tab`; the idle lets the
     * page's fragment attach before callers look it up.
     */
    static MainActivity mainOnTab(int tab) {
        MainActivity m = startMain(2);
        ((ViewPager) m.findViewById(R.id.containerViewPager)).setCurrentItem(tab);
        idleFor(500);
        return m;
    }

    // waits for n rows, checks their names, taps row i and checks the profile it opens
    static ListView rows(MainActivity m, Fragment f, int i, ParseUser expected, String... names) {
        // The wait requires exactly `names.length` child rows, so an extra or missing entry makes
        // the wait fail rather than the name checks.
        assertTrue(waitFor(() -> list(f.getView()) != null && list(f.getView()).getChildCount() == names.length));
        idleFor(500);
        ListView l = list(f.getView());
        for (int k = 0; k < names.length; k++) assertEquals(names[k], text(l.getChildAt(k), R.id.friendListNameText));
        // Taps row `i` with the adapter's own item id, as a real tap would.
        l.performItemClick(l.getChildAt(i), i, l.getItemIdAtPosition(i));
        Intent p = shadowOf(m).getNextStartedActivity();
        assertEquals(PlaceholderFragmentActivity.class.getName(), p.getComponent().getClassName());
        assertEquals("profile", p.getStringExtra("fragmentToPlace"));
        assertEquals(expected.getObjectId(), p.getStringExtra("objectId"));
        return l;
    }

    /**
     * Fakes a context-menu item whose menu info points at row `pos` of `l`, as a long press on
     * that row would supply. This lets the tests call `onContextItemSelected` directly.
     */
    static RoboMenuItem ctx(int id, ListView l, int pos) {
        return new RoboMenuItem(id) {
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(l.getChildAt(pos), pos, l.getItemIdAtPosition(pos));
            }
        };
    }

    /**
     * Taps the following-list button and checks that `FollowUserActivity` was started for a
     * result.
     */
    static ShadowActivity.IntentForResult fab(MainActivity m) {
        m.findViewById(R.id.followingListFab).performClick();
        ShadowActivity.IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(FollowUserActivity.class.getName(), r.intent.getComponent().getClassName());
        // Only the low 16 bits of the request code are compared, so any bits set above them are
        // ignored.
        assertEquals(999, r.requestCode & 0xffff);
        return r;
    }

    /**
     * Starts `FollowUserActivity` with the intent the button produced, then types the email and
     * submits it. It returns without waiting for the save, so callers wait on their own
     * conditions.
     */
    static FollowUserActivity followByEmail(ShadowActivity.IntentForResult r, String email) {
        FollowUserActivity a = start(FollowUserActivity.class, r.intent);
        ((EditText) a.findViewById(R.id.addFriendEmailText)).setText(email);
        a.findViewById(R.id.addFriendButton).performClick();
        return a;
    }

    @Test
    public void followByEmailSavesNotifiesAndListsTheUser() throws Exception {
        // This time is taken before the follow, so the push-status query below matches only pushes
        // created during this test.
        String t0 = Instant.now().toString();
        ParseUser them = signUp("Them" + R8);
        String id = UUID.randomUUID().toString();
        // Registers an installation for "them" with a random id and device token, so the follow
        // notification has a recipient and can report one send.
        rest("POST", "installations", "{\"installationId\":\"" + id + "\",\"deviceToken\":\"t" + id + "\",\"deviceType\":\"android\",\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + them.getObjectId() + "\"}}");
        ParseUser me = signUp("Me" + R8);
        MainActivity m = mainOnTab(2);
        ShadowActivity.IntentForResult r = fab(m);
        FollowUserActivity a = followByEmail(r, them.getEmail());
        boolean done = waitFor(a::isFinishing);
        // If the activity never finishes, the failure message shows the last toast, which holds
        // any error the activity reported.
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast(), done);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        UserActivity ua = UserActivity.getQuery().whereEqualTo("fromUser", me).whereEqualTo("toUser", them).getFirst();
        assertEquals(me.getString("name"), ua.getString("fromUserName"));
        assertEquals(them.getString("name"), ua.getString("toUserName"));
        // The push payload is compared as a JSON string, so the inner object is serialized with
        // `toString`. The filter also requires `numSent` equal to 1 and `createdAt` after `t0`.
        String w = new JSONObject().put("payload", new JSONObject().put("alert", "Me" + R8 + " followed you!").toString()).put("numSent", 1)
                .put("createdAt", new JSONObject().put("$gt", new JSONObject().put("__type", "Date").put("iso", t0))).toString();
        assertTrue(waitFor(() -> rest("GET", "classes/_PushStatus?where=" + URLEncoder.encode(w, "UTF-8"), null).contains("objectId")));

        // Hands the OK result back to the main screen, as if `FollowUserActivity` had returned.
        // The pager must stay on tab 2, and the following list must reload with the new user.
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
        idleFor(500);
        assertEquals(2, ((ViewPager) m.findViewById(R.id.containerViewPager)).getCurrentItem());
        FollowingListFragment f = tab(m, FollowingListFragment.class);
        assertTrue(waitFor(() -> list(f.getView()) != null && list(f.getView()).getChildCount() == 1));
        View row = list(f.getView()).getChildAt(0);
        assertEquals(them.getString("name"), text(row, R.id.friendListNameText));
        assertEquals(them.getEmail(), text(row, R.id.friendListEmailText));
    }

    @Test
    public void failedFollowSaveIsShownNotReturnedAsDone() throws Exception {
        ParseUser them = signUp("Them" + R8), me = signUp("Me" + R8);
        // This follow is created before creation is locked below, so the setup itself is not
        // blocked.
        follow(them, me);
        // The `%s` fills the `create` permission. An empty value lets nobody create `UserActivity`
        // rows, and `"*":true` lets everyone create them.
        String clp = "{\"classLevelPermissions\":{\"find\":{\"*\":true},\"count\":{\"*\":true},\"get\":{\"*\":true},"
                + "\"update\":{\"*\":true},\"delete\":{\"*\":true},\"addField\":{\"*\":true},\"create\":{%s}}}";
        rest("PUT", "schemas/UserActivity", String.format(clp, ""));
        try {
            FollowUserActivity a = followByEmail(fab(mainOnTab(2)), them.getEmail());
            // The save must fail visibly, the activity must stay open rather than return success,
            // and no row may exist.
            assertTrue(waitFor(AppTestSupport::errorShown));
            assertFalse(a.isFinishing());
            assertEquals(0, count(me, them));
        } finally {
            // Restores the create permission even if an assertion above fails, so later tests can
            // still save follows.
            rest("PUT", "schemas/UserActivity", String.format(clp, "\"*\":true"));
        }
    }

    @Test
    public void cannotFollowYourselfOrTwice() throws Exception {
        ParseUser them = signUp("Them" + R8);
        ParseUser me = signUp("Me" + R8);
        follow(me, them);
        ShadowActivity.IntentForResult r = fab(mainOnTab(2));
        FollowUserActivity a = followByEmail(r, me.getEmail());
        // The self-follow check is asserted without waiting, so the toast must be shown at once.
        assertEquals("You can't follow yourself!", ShadowToast.getTextOfLatestToast());
        // The idle gives any stray save time to finish before checking that no self-follow row
        // exists.
        idleFor(1000);
        assertEquals(0, count(me, me));
        assertFalse(a.isFinishing());
        a = followByEmail(r, them.getEmail());
        // The already-following toast arrives later, so the test waits until the toast text no
        // longer reads as the self-follow message.
        assertTrue(waitFor(() -> !"You can't follow yourself!".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("You are already following this user!", ShadowToast.getTextOfLatestToast());
        // Still exactly one row, so the second attempt created no duplicate.
        assertEquals(1, count(me, them));
        assertFalse(a.isFinishing());
    }

    @Test
    public void followingListSortsOpensProfilesAndUnfollows() throws Exception {
        ParseUser zoe = signUp("Zoe" + R8), abe = signUp("Abe" + R8), me = signUp("Me" + R8);
        follow(me, zoe);
        follow(me, abe);
        MainActivity m = mainOnTab(2);
        FollowingListFragment f = tab(m, FollowingListFragment.class);
        // Rows must be sorted by name, so Abe comes before Zoe. Tapping row 1 must open Zoe's
        // profile.
        ListView l = rows(m, f, 1, zoe, "Abe" + R8, "Zoe" + R8);
        // Unfollowing row 1 must delete only the me-to-Zoe row; the me-to-Abe row stays, as the
        // next two assertions check.
        f.onContextItemSelected(ctx(R.id.action_delete_following, l, 1));
        assertTrue(waitFor(() -> count(me, zoe) == 0));
        assertEquals(1, count(me, abe));
    }

    @Test
    public void profileListsStayOneEachWhenTheScreenResumes() throws Exception {
        ParseUser oli = signUp("Oli" + R8), me = signUp("Me" + R8);
        follow(me, oli);
        // Following in both directions, plus one place, gives each of the three profile lists data
        // to load before the pause.
        follow(oli, me);
        place(me, "Here", 1, 1);
        MainActivity m = mainOnTab(2);
        idleFor(2000);
        // Pauses and resumes the main screen after the lists have loaded. Each fragment must still
        // hold exactly one `ListView`, not a second one added on resume.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(m);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(m);
        idleFor(3000);
        for (Class<? extends Fragment> c : Arrays.asList(UserLocationListFragment.class, FollowingListFragment.class, FollowerListFragment.class))
            assertEquals(c.getSimpleName(), 1, lists(tab(m, c).getView()));
    }

    @Test
    public void followersListRefreshesOpensProfilesAndFollowsBack() throws Exception {
        ParseUser zoe = signUp("Zoe" + R8), abe = signUp("Abe" + R8), me = signUp("Me" + R8);
        MainActivity m = mainOnTab(3);
        View v = tab(m, FollowerListFragment.class).getView();
        String empty = "You have no followers yet! Tell your friends to follow \"" + me.getEmail() + "\"";
        // With no followers, the fragment root's child 1 must be a `TextView` that shows the empty
        // message with the user's email.
        assertTrue(waitFor(() -> ((ViewGroup) v).getChildAt(1) instanceof TextView
                && empty.equals(((TextView) ((ViewGroup) v).getChildAt(1)).getText().toString())));
        follow(zoe, me);
        follow(abe, me);
        // The followers are added after the empty message has shown, so only the refresh item can
        // bring them in. The pager must stay on tab 3.
        shadowOf(m).clickMenuItem(R.id.action_refresh_followers);
        idleFor(500);
        assertEquals(3, ((ViewPager) m.findViewById(R.id.containerViewPager)).getCurrentItem());
        FollowerListFragment f = tab(m, FollowerListFragment.class);
        ListView l = rows(m, f, 1, zoe, "Abe" + R8, "Zoe" + R8);
        // Following back row 1 (Zoe) must create exactly one me-to-Zoe row and none for Abe.
        f.onContextItemSelected(ctx(R.id.action_follow_back, l, 1));
        assertTrue(waitFor(() -> count(me, zoe) == 1));
        assertEquals(0, count(me, abe));
    }

    /**
     * Gets or creates a user with the given name and email and links it to Facebook only if it is
     * not already linked. It fails if linking reports an error.
     */
    static ParseUser fb(String name, String email) throws Exception {
        ParseUser u = signUp(name, email);
        if (!ParseFacebookUtils.isLinked(u)) {
            Task<Void> t = ParseFacebookUtils.linkWithReadPermissionsInBackground(u, null, null, null);
            assertTrue(waitFor(t::isCompleted));
            assertNull(t.getError());
        }
        // After the main screen starts, the test waits until the server copy of the user has a
        // `facebookId`.
        startMain(0);
        assertTrue(waitFor(() -> ParseUser.getQuery().get(u.getObjectId()).getString("facebookId") != null));
        return u;
    }

    @Test
    public void followFacebookFriends() throws Exception {
        ParseUser bob = fb("Bob Brown", "bob@example.com"), erin = fb("Erin Evans", "erin@example.com");
        ParseUser dave = fb("Dave Davis", "dave@example.com");
        // The users come from fixed emails and may persist between runs. This setup is idempotent:
        // Dave follows Bob once, and any Dave-to-Erin rows are deleted.
        if (count(dave, bob) == 0) follow(dave, bob);
        for (UserActivity ua : UserActivity.getQuery().whereEqualTo("fromUser", dave).whereEqualTo("toUser", erin).find()) ua.delete();
        MainActivity m = mainOnTab(2);
        ShadowActivity.IntentForResult r = fab(m);
        FollowUserActivity a = start(FollowUserActivity.class, r.intent);
        // The Facebook button must be enabled for a linked user. Tapping it finishes the activity
        // at once with result code 1298.
        assertTrue(a.findViewById(R.id.followFacebookFriendsButton).isEnabled());
        a.findViewById(R.id.followFacebookFriendsButton).performClick();
        assertTrue(a.isFinishing());
        assertEquals(1298, shadowOf(a).getResultCode());
        // Passing result 1298 back to the main screen must make it start
        // `FollowFacebookUserActivity` for a result, with the same request code as the button.
        shadowOf(m).receiveResult(r.intent, 1298, new Intent());
        ShadowActivity.IntentForResult r2 = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(FollowFacebookUserActivity.class.getName(), r2.intent.getComponent().getClassName());
        assertEquals(999, r2.requestCode & 0xffff);
        FollowFacebookUserActivity ff = start(FollowFacebookUserActivity.class, r2.intent);
        RecyclerView rv = ff.findViewById(R.id.facebookFriendsRecyclerView);
        // Dave's two friends are listed. Bob, already followed, shows a disabled "Following"
        // button, and Erin's button is enabled.
        assertTrue(waitFor(() -> rv.getChildCount() == 2));
        View b = rv.getChildAt(0), e = rv.getChildAt(1);
        assertEquals("Bob Brown", text(b, R.id.facebookNameTextView));
        assertEquals("Erin Evans", text(e, R.id.facebookNameTextView));
        assertFalse(b.findViewById(R.id.followFacebookUserButton).isEnabled());
        assertEquals("Following", text(b, R.id.followFacebookUserButton));
        assertTrue(e.findViewById(R.id.followFacebookUserButton).isEnabled());
        RecyclerView.Adapter ad = rv.getAdapter();
        // Binds one fresh holder first to Bob, then to Erin. The button must end up enabled, so a
        // reused holder does not keep the disabled state from an earlier bind.
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(0));
        ad.bindViewHolder(h, 0);
        ad.bindViewHolder(h, 1);
        assertTrue(h.itemView.findViewById(R.id.followFacebookUserButton).isEnabled());
        e.findViewById(R.id.followFacebookUserButton).performClick();
        // Tapping Erin's button must save exactly one Dave-to-Erin follow.
        assertTrue(waitFor(() -> count(dave, erin) == 1));
        // Starting the friend list with nobody logged in must leave no dialog showing.
        ParseUser.logOut();
        start(FollowFacebookUserActivity.class, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
