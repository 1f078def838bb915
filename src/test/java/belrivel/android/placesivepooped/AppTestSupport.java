/*
 * Helpers for tests that run the app against a live local backend. Waiting works by advancing
 * Robolectric's main looper in 50 ms slices, so callbacks the app posts there run, and by checking
 * a condition between slices. The data helpers write users, places and follow links straight
 * through the Parse SDK or its REST endpoint. The screen helpers build activities, open drawer
 * sections and find tabs in the open section's child fragment manager.
 */
package belrivel.android.placesivepooped;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import belrivel.android.placesivepooped.activities.MainActivity;
import belrivel.android.placesivepooped.parse.ParseMarker;
import belrivel.android.placesivepooped.parse.UserActivity;

/**
 * Shared by the tests and the launcher: Parse calls back on the main looper, so waiting means
 * idling that looper until a condition holds.
 */
public class AppTestSupport {

    public static boolean waitFor(Callable<Boolean> condition) {
        // Gives up after 20 s and returns false instead of failing, so each caller decides whether
        // a timeout matters.
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < deadline) {
                // Runs looper tasks due within the next 50 ms; the real 20 ms sleep after each
                // check gives the SDK's background threads time to progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception from the condition or the sleep becomes a test failure.
            throw new AssertionError(e);
        }
        return false;
    }

    /** True once the latest toast tells of an error, as the app's error paths show one. */
    public static boolean errorShown() {
        // valueOf turns a missing toast into "null", which never matches the prefix.
        return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: ");
    }

    public static void idleFor(long millis) {
        // Waits in real time rather than looper time by making the clock waitFor's condition; a
        // wait past 20 s ends early at waitFor's limit.
        final long until = System.currentTimeMillis() + millis;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > until;
            }
        });
    }

    /** A REST call to the backend with the master key. */
    public static String rest(String method, String path, String body) throws Exception {
        // Always targets the backend on the loopback address at port 1337; the headers carry the
        // app id and master key that the Parse REST interface reads.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "placesivepooped");
        c.setRequestProperty("X-Parse-Master-Key", "placesivepooped-master");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
        }
        // The \A delimiter makes next() return the whole body as one token; an error status makes
        // getInputStream throw.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    public static ParseUser signUp(String name) throws ParseException {
        // The first 8 hex characters of a random UUID make each call a new account, so the same
        // name twice yields two users.
        return signUp(name, name.toLowerCase() + "-" + UUID.randomUUID().toString().substring(0, 8) + "@test.example");
    }

    /** Signs up (or, for an account left by an earlier run, logs in) and makes the user current. */
    public static ParseUser signUp(String name, String email) throws ParseException {
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret");
        user.put("name", name);
        try {
            user.signUp();
        } catch (ParseException e) {
            // Any sign-up failure, not only a taken username, is retried as a login with the fixed
            // password; if that fails too, its exception reaches the caller.
            user = ParseUser.logIn(email, "secret");
        }
        return user;
    }

    public static ParseMarker place(ParseUser user, String name, double latitude, double longitude) throws ParseException {
        ParseMarker marker = new ParseMarker();
        marker.setName(name);
        // Date and rating are the same for every place; only name, owner and position vary per
        // call.
        marker.setDate("2026-12-01");
        marker.setRating(3.5f);
        marker.setUser(user);
        marker.setLocation(new ParseGeoPoint(latitude, longitude));
        // save() blocks until the server answers, so the marker has an object id on return.
        marker.save();
        return marker;
    }

    public static UserActivity follow(ParseUser from, ParseUser to) throws ParseException {
        UserActivity activity = new UserActivity();
        // The setters also copy each user's "name" onto the record, which the follow lists sort
        // by.
        activity.setFromUser(from);
        activity.setToUser(to);
        activity.save();
        return activity;
    }

    /** Starts an activity as the system would: created, started, resumed and laid out. */
    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Half a second lets callbacks posted during creation run before the test inspects the
        // screen.
        idleFor(500);
        return activity;
    }

    /** The main screen with the given drawer section open (0 feed, 1 maps, 2 profile, 3 settings). */
    public static MainActivity startMain(int section) {
        // Starting with no saved state shows the first section, which the click below then
        // replaces.
        MainActivity main = start(MainActivity.class, null);
        ((ListView) main.findViewById(R.id.navigationDrawerList)).performItemClick(null, section, section);
        idleFor(1000);
        return main;
    }

    /** The child fragment of the open section (a tab of Maps or Profile) of the given class. */
    public static <T> T tab(MainActivity main, Class<T> fragmentClass) {
        // Only tabs of the section now in the main container are searched, and the first instance
        // of the class wins; null slots fail isInstance.
        for (Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.mainContainer).getChildFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(f)) {
                return fragmentClass.cast(f);
            }
        }
        throw new AssertionError("no tab " + fragmentClass.getSimpleName());
    }

    public static <T extends View> T byTag(Activity activity, String tag) {
        // Searches the activity's whole view tree from the decor view and returns null when no
        // view has the tag.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    public static File screenshot(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the activity must already be laid out,
        // as setup() does.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Relative to the working directory; a file with the same name from an earlier run is
        // overwritten.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
