/*
 * Drives the real app in Robolectric against a live backend. It fills the launcher screen's tagged
 * fields from the email and password system properties, tries to log in, and falls back to
 * sign-up. It then opens the main screen with the intent that the sign-in screen started. From
 * there it walks every drawer section and, where the section has a pager, every tab, saving a
 * screenshot of each.
 */
package belrivel.android.placesivepooped;

import static belrivel.android.placesivepooped.AppTestSupport.byTag;
import static belrivel.android.placesivepooped.AppTestSupport.idleFor;
import static belrivel.android.placesivepooped.AppTestSupport.screenshot;
import static belrivel.android.placesivepooped.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import belrivel.android.placesivepooped.activities.MainActivity;
import belrivel.android.placesivepooped.parse.MainDispatchActivity;

/**
 * Starts the app in its host (README): the manifest's launcher activity, sign-in with
 * -Demail and -Dpassword (sign-up when the account is new), then every section and tab of the
 * main screen, each saved as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String email = System.getProperty("email"), password = System.getProperty("password");
        final Activity signIn = Robolectric.buildActivity(MainDispatchActivity.class).setup().get();
        screenshot(signIn, "00-sign-in");
        ((EditText) byTag(signIn, "email")).setText(email);
        ((EditText) byTag(signIn, "password")).setText(password);
        ((EditText) byTag(signIn, "name")).setText(email.split("@")[0]);
        // Met once the screen has either started its next activity or put text in its error view,
        // which covers both success and failure.
        Callable<Boolean> answered = new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(signIn).peekNextStartedActivity() != null || ((TextView) byTag(signIn, "error")).length() > 0;
            }
        };
        byTag(signIn, "login").performClick();
        waitFor(answered);
        // No started activity after login is taken as a new account, so sign-up is tried with the
        // same fields, using the email's local part as the name.
        if (shadowOf(signIn).peekNextStartedActivity() == null) {
            byTag(signIn, "signup").performClick();
            waitFor(answered);
        }
        screenshot(signIn, "01-signed-in");
        // getNextStartedActivity consumes the intent, unlike the peek calls above, and that intent
        // starts MainActivity.
        Intent next = shadowOf(signIn).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("Sign-in failed: " + ((TextView) byTag(signIn, "error")).getText());
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.navigationDrawerList);
        for (int section = 0; section < drawer.getCount(); section++) {
            drawer.performItemClick(null, section, section);
            idleFor(3000);
            ViewPager tabs = (ViewPager) main.findViewById(R.id.containerViewPager);
            // A section without the tab pager is saved once.
            int tabCount = tabs == null ? 1 : tabs.getAdapter().getCount();
            for (int tab = 0; tab < tabCount; tab++) {
                if (tabs != null) {
                    tabs.setCurrentItem(tab, false);
                    idleFor(1500);
                }
                // The file name is the section index plus 2 after a leading zero, then the toolbar
                // title and the tab; e.g. section 1, tab 2 gives "03-" plus the title and "-2".
                System.out.println("Saved " + screenshot(main, "0" + (section + 2) + "-" + main.getSupportActionBar().getTitle() + "-" + tab));
            }
        }
    }
}
