/*
 * Runs end-to-end Robolectric tests of the news feed and its item view holder. The tests use
 * `AppTestSupport` helpers: they sign users up, add places and follows, and start `MainActivity`
 * on the feed page. Each then waits for the asynchronous load and checks the rendered rows, what a
 * click starts, the toast shown when the user follows nobody, and how a revoked session is
 * handled. One test binds a standalone `ParseMarkerEasyViewHolder` to markers of different ages
 * and checks the relative-time label.
 */
package belrivel.android.placesivepooped;

import static belrivel.android.placesivepooped.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.parse.ParseAge;
import com.parse.ParseUser;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belrivel.android.placesivepooped.activities.MainActivity;
import belrivel.android.placesivepooped.activities.PlaceholderFragmentActivity;
import belrivel.android.placesivepooped.newsfeedfragments.ParseMarkerEasyViewHolder;
import belrivel.android.placesivepooped.parse.ParseMarker;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Reads the visible text of the child view `id` inside a feed row; it throws if that child is
     * missing or is not a `TextView`.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void feedShowsFollowedPlacesNewestFirstWithAdsAndOpensPlace() throws Exception {
        ParseUser ann = signUp("Ann"), bob = signUp("Bob"), cal = signUp("Cal");
        // Cal is never followed, so "Cave" must not appear among the eight expected rows.
        place(cal, "Cave", 1, 1);
        List<ParseMarker> ps = new ArrayList<>();
        // Places are created in the order A1, B1, A2, B2, A3, B3, and `ps` keeps that order, so
        // `ps.get(2)` is A2.
        for (int i = 1; i <= 3; i++) {
            ps.add(place(ann, "A" + i, i, i));
            ps.add(place(bob, "B" + i, i, i));
        }
        ParseUser me = signUp("Me");
        follow(me, ann);
        follow(me, bob);
        MainActivity main = startMain(0);
        final RecyclerView rv = (RecyclerView) main.findViewById(R.id.newsFeedList);
        // Six followed places plus two ad rows make the eight adapter items waited for here.
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() == 8));
        // The list is measured and laid out 50000 px tall so that all eight positions get bound
        // view holders; `findViewHolderForAdapterPosition` returns null for positions that are not
        // laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 50000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            // A row is treated as an ad when it has a `nativeAdTitle` view; any other row is read
            // as content and time joined by "|".
            rows.add(row.findViewById(R.id.nativeAdTitle) != null ? text(row, R.id.nativeAdTitle)
                    : text(row, R.id.newsFeedContent) + "|" + text(row, R.id.newsFeedTime));
        }
        String ago = " added a new location: ";
        // Newest first: B3, A3, B2, A2, then an ad at position 4, then B1, A1 and a final ad at
        // position 7.
        assertEquals(Arrays.asList("Bob" + ago + "B3|0 minutes ago", "Ann" + ago + "A3|0 minutes ago",
                "Bob" + ago + "B2|0 minutes ago", "Ann" + ago + "A2|0 minutes ago", "Placeholder ad",
                "Bob" + ago + "B1|0 minutes ago", "Ann" + ago + "A1|0 minutes ago", "Placeholder ad"), rows);

        while (shadowOf(main).getNextStartedActivity() != null) ;
        rv.findViewHolderForAdapterPosition(4).itemView.performClick();
        // Clicking the ad row at position 4 must not start an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Position 3 is A2 in the expected list, so the opened place must be `ps.get(2)`.
        rv.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaceholderFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("markerMap", next.getStringExtra("fragmentToPlace"));
        assertEquals(ps.get(2).getObjectId(), next.getStringExtra("objectId"));
    }

    @Test
    public void feedOfARevokedSessionSaysSoAndUnblocks() throws Exception {
        ParseUser u = signUp("Revoked");
        // Builds a URL-encoded `where` filter that matches the session by this user's token.
        String w = URLEncoder.encode("{\"sessionToken\":\"" + u.getSessionToken() + "\"}", "UTF-8");
        // Deletes that session through the REST helper, so the token the app holds is revoked on
        // the server before the feed loads.
        rest("DELETE", "sessions/" + new JSONObject(rest("GET", "sessions?where=" + w, null))
                .getJSONArray("results").getJSONObject(0).getString("objectId"), null);
        startMain(0);
        assertTrue(waitFor(AppTestSupport::errorShown));
        // After the error, the latest dialog must be closed, so the screen is not left blocked.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ageTextUsesLargestUnitSingularOrPlural() {
        ParseUser u = new ParseUser();
        u.put("name", "U");
        ParseMarkerEasyViewHolder h = new ParseMarkerEasyViewHolder(RuntimeEnvironment.getApplication(),
                new FrameLayout(RuntimeEnvironment.getApplication()));
        DateTime n = new DateTime();
        // Each time sits a little past its unit boundary, and the expected labels truncate rather
        // than round. For example, 185 minutes is about 3.08 hours and reads "3 hours ago", and 50
        // hours reads "2 days ago".
        DateTime[] times = {n.minusSeconds(65), n.minusMinutes(5).minusSeconds(5), n.minusMinutes(61),
                n.minusMinutes(185), n.minusHours(25), n.minusHours(50), n.minusDays(40),
                n.minusMonths(5).minusDays(2), n.minusMonths(14), n.minusYears(3).minusDays(2), null};
        String[] want = {"1 minute ago", "5 minutes ago", "1 hour ago", "3 hours ago", "1 day ago",
                "2 days ago", "1 month ago", "5 months ago", "1 year ago", "3 years ago", " "};
        for (int i = 0; i < times.length; i++) {
            ParseMarker m = new ParseMarker();
            m.setUser(u);
            m.setName("P");
            // Only dated cases get an age; the null case leaves the marker without one.
            if (times[i] != null) ParseAge.at(m, times[i].getMillis());
            // One holder is reused for every case, so each bind must overwrite the previous label,
            // including the blank one.
            h.bindTo(m);
            assertEquals(want[i], text(h.itemView, R.id.newsFeedTime));
        }
    }

    @Test
    public void followingNobodyShowsToast() throws Exception {
        signUp("Loner");
        startMain(0);
        assertTrue(waitFor(() -> "You haven't followed anyone!".equals(ShadowToast.getTextOfLatestToast())));
    }
}
