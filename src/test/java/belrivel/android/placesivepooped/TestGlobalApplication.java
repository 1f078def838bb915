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

    /** At a test's end: Parse's requests in flight answer while this test's views still stand. */
    @Override
    public void onTerminate() {
        AppTestSupport.waitFor(ParseTestSupport::idle);
        AppTestSupport.idleFor(300);
        super.onTerminate();
    }
}
