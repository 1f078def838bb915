/*
 * Turns a subclass's titles and tab factory into a ViewPager whose adapter keeps the tabs in this
 * fragment's child fragment manager and opens on the tab taken from the arguments. Arguments must
 * be set through withArguments before the fragment is attached, since onAttach and onCreateView
 * both read them. Results of activities started by the children arrive here and are passed on to
 * every child.
 */
package belrivel.android.placesivepooped.containerfragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.activities.MainActivity;

/**
 * A section of the main screen made of tabs, each a child fragment. Child fragments start
 * activities through this fragment, so their results arrive here and are handed on to them.
 */
public abstract class TabsContainerFragment extends Fragment {

    protected static final String ARG_SECTION_NUMBER = "section_number";
    protected static final String ARG_TAB = "tab";

    protected static <T extends TabsContainerFragment> T withArguments(T fragment, int sectionNumber, int tab) {
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putInt(ARG_TAB, tab);
        fragment.setArguments(args);
        return fragment;
    }

    protected abstract String[] getTabTitles();

    protected abstract Fragment createTab(int position);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager viewPager = (ViewPager) inflater.inflate(R.layout.fragment_tabs_container, container, false);
        // A limit equal to the tab count keeps every tab alive while swiping, so no tab is torn
        // down and rebuilt.
        viewPager.setOffscreenPageLimit(getTabTitles().length);
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls this only when the child manager holds no fragment
                // for the position yet, so tabs restored after recreation are reused.
                return createTab(position);
            }

            @Override
            public int getCount() {
                return getTabTitles().length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getTabTitles()[position];
            }
        });
        // e.g. a tab argument of 2 on Profile opens Following directly.
        viewPager.setCurrentItem(getArguments().getInt(ARG_TAB));
        return viewPager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each child receives every result, so each tab must check the request code itself; the
        // list can hold null slots, hence the check.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child != null) {
                child.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Reports the section number to the host, which must be MainActivity because of the cast,
        // so the toolbar title follows the shown section.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }
}
