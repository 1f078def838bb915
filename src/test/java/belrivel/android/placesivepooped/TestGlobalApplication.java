package belrivel.android.placesivepooped;

import com.parse.ParseTestSupport;

/**
 * Robolectric uses this application in tests (Test + the manifest's application class): it clears
 * Parse's static set-up left by the previous test before the app initialises Parse again.
 */
public class TestGlobalApplication extends GlobalApplication {
    @Override
    public void onCreate() {
        ParseTestSupport.reset();
        super.onCreate();
    }
}
