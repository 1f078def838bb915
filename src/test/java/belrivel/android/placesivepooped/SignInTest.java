/*
 * Robolectric tests for the sign-in screen MainDispatchActivity: signing up, signing in, and
 * refusing empty or wrong credentials. The signIn helper finds each field by tag and presses a
 * button. It then waits until either the next activity starts or the error view has text.
 */
package belrivel.android.placesivepooped;

import static belrivel.android.placesivepooped.AppTestSupport.byTag;
import static belrivel.android.placesivepooped.AppTestSupport.signUp;
import static belrivel.android.placesivepooped.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.Callable;

import belrivel.android.placesivepooped.activities.MainActivity;
import belrivel.android.placesivepooped.parse.MainDispatchActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Fills in email, password and name even for login, clicks the view tagged button, and returns
     * the activity so the caller can check the outcome.
     */
    private Activity signIn(String email, String password, String button) {
        final Activity activity = Robolectric.buildActivity(MainDispatchActivity.class).setup().get();
        ((EditText) byTag(activity, "email")).setText(email);
        ((EditText) byTag(activity, "password")).setText(password);
        ((EditText) byTag(activity, "name")).setText("Newcomer");
        byTag(activity, button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the started intent queued, so callers can still take it with
                // getNextStartedActivity.
                return shadowOf(activity).peekNextStartedActivity() != null || ((TextView) byTag(activity, "error")).length() > 0;
            }
        });
        return activity;
    }

    @Test
    public void signUpThenSignInOpensTheMainScreen() throws Exception {
        // A random address keeps sign-up from running into an account left over from an earlier
        // run.
        String email = "new-" + UUID.randomUUID() + "@test.example";
        Activity activity = signIn(email, "secret", "signup");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Newcomer", ParseUser.getCurrentUser().getString("name"));
        assertEquals(email, ParseUser.getCurrentUser().getEmail());

        // Logging out forces the second signIn to authenticate against the account just created.
        ParseUser.logOut();
        activity = signIn(email, "secret", "login");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldOrWrongPasswordIsRefused() throws Exception {
        // An empty email is refused on the form, with this exact message.
        Activity activity = signIn("", "secret", "login");
        assertEquals("Please enter your email and password.", ((TextView) byTag(activity, "error")).getText().toString());

        ParseUser user = signUp("Walter");
        ParseUser.logOut();
        activity = signIn(user.getEmail(), "wrong", "login");
        // A wrong password leaves no user signed in and starts no activity; the error text only
        // has to contain invalid, ignoring case.
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(((TextView) byTag(activity, "error")).getText().toString().toLowerCase().contains("invalid"));
    }
}
