package belrivel.android.placesivepooped;

/**
 * Implemented by the activity that holds the profile fragments: reopens the profile at the given
 * tab (1 locations, 2 following, 3 followers) so that it shows fresh data.
 */
public interface RefreshProfileFragmentCallback {
    void refreshProfileFragment(int tab);
}
