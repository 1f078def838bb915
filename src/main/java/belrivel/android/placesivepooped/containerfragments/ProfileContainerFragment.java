/*
 * Supplies the four Profile tabs, each built for the signed-in user's object id with the flag set
 * to true. Their order, 0 Profile through 3 Followers, is what the tab number given to
 * refreshProfileFragment selects.
 */
package belrivel.android.placesivepooped.containerfragments;

import android.support.v4.app.Fragment;

import com.parse.ParseUser;

import belrivel.android.placesivepooped.profilefragments.FollowerListFragment;
import belrivel.android.placesivepooped.profilefragments.FollowingListFragment;
import belrivel.android.placesivepooped.profilefragments.UserLocationListFragment;
import belrivel.android.placesivepooped.profilefragments.UserProfileFragment;

/**
 * The Profile section of the signed-in user: profile, locations, following and followers.
 */
public class ProfileContainerFragment extends TabsContainerFragment {

    public static ProfileContainerFragment newInstance(int sectionNumber, int tab) {
        return withArguments(new ProfileContainerFragment(), sectionNumber, tab);
    }

    @Override
    protected String[] getTabTitles() {
        return new String[]{"Profile", "Locations", "Following", "Followers"};
    }

    @Override
    protected Fragment createTab(int position) {
        // Read each time a tab is created, so a user must be signed in. The container keeps every
        // tab loaded, so this runs for all four once the pager lays out.
        String userId = ParseUser.getCurrentUser().getObjectId();
        switch (position) {
            case 0:
                return UserProfileFragment.newInstance(userId, true);
            case 1:
                return UserLocationListFragment.newInstance(userId, true);
            case 2:
                return FollowingListFragment.newInstance(userId, true);
            default:
                return FollowerListFragment.newInstance(userId, true);
        }
    }
}
