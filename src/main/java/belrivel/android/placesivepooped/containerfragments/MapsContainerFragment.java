/*
 * Declares the three Maps tabs for the generic tab container. The titles and the createTab
 * positions must stay in the same order, because the pager takes its count from the titles and
 * asks createTab for each index.
 */
package belrivel.android.placesivepooped.containerfragments;

import android.support.v4.app.Fragment;

import belrivel.android.placesivepooped.mapfragments.NearbyMapFragment;
import belrivel.android.placesivepooped.mapfragments.ParseCurrentUserMapFragment;
import belrivel.android.placesivepooped.mapfragments.ParseFollowingMapFragment;

/**
 * The Maps section: my places, the places of the people I follow, and the places nearby.
 */
public class MapsContainerFragment extends TabsContainerFragment {

    public static MapsContainerFragment newInstance(int sectionNumber, int tab) {
        return withArguments(new MapsContainerFragment(), sectionNumber, tab);
    }

    @Override
    protected String[] getTabTitles() {
        return new String[]{"My Places", "Following", "Nearby"};
    }

    @Override
    protected Fragment createTab(int position) {
        switch (position) {
            case 0:
                return ParseCurrentUserMapFragment.newInstance();
            case 1:
                return ParseFollowingMapFragment.newInstance();
            // Any index past 1 yields the nearby map, so the third title maps here.
            default:
                return NearbyMapFragment.newInstance();
        }
    }
}
