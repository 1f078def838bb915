/*
 * Hosts a navigation drawer whose four entries swap a section fragment into the main container. On
 * a fresh start the first section is shown, while after recreation the fragment manager restores
 * the section that was open. Each section fragment reports back through onSectionAttached, which
 * sets the toolbar title from the same string array that labels the drawer. On create the activity
 * also ties this device's installation to the current user and, for a Facebook-linked account with
 * no stored Facebook id yet, fetches that id and saves it. Profile tabs ask for a reload through
 * refreshProfileFragment.
 */
package belrivel.android.placesivepooped.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;

import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.RefreshProfileFragmentCallback;
import belrivel.android.placesivepooped.containerfragments.MapsContainerFragment;
import belrivel.android.placesivepooped.containerfragments.ProfileContainerFragment;
import belrivel.android.placesivepooped.containerfragments.SettingsFragment;
import belrivel.android.placesivepooped.navigationdrawer.NavigationListAdapter;
import belrivel.android.placesivepooped.newsfeedfragments.PoopFeedFragment;

/**
 * The main screen: a navigation drawer with the News Feed, Maps, Profile and Settings sections.
 */
public class MainActivity extends ActionBarActivity implements RefreshProfileFragmentCallback {

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private String[] sectionTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        // The array's order must match the switch in selectSection and the icon array below, and
        // onSectionAttached indexes it with the section number minus one.
        sectionTitles = getResources().getStringArray(R.array.navigation_drawer_items);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        // Syncs the toggle icon with the drawer's current open or closed state.
        drawerToggle.syncState();

        drawerList = (ListView) findViewById(R.id.navigationDrawerList);
        drawerList.setAdapter(new NavigationListAdapter(this, sectionTitles, new int[]{
                R.drawable.ic_drawer_news_feed, R.drawable.ic_drawer_maps,
                R.drawable.ic_drawer_profile, R.drawable.ic_drawer_settings}));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectSection(position);
            }
        });

        // Skipped after recreation so that the restored section is not replaced by the first one.
        if (savedInstanceState == null) {
            selectSection(0);
        }

        // lets the cloud code find this device when somebody follows the user
        final ParseUser currentUser = ParseUser.getCurrentUser();
        // Put again on every create, so the installation follows whoever is signed in now.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("user", currentUser);
        installation.saveInBackground();

        // friends are found by their Facebook id
        if (ParseFacebookUtils.isLinked(currentUser) && currentUser.getString("facebookId") == null) {
            GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    if (object != null) {
                        currentUser.put("facebookId", object.optString("id"));
                        currentUser.saveInBackground();
                    }
                }
            }).executeAsync();
        }
    }

    /**
     * Positions follow the drawer order, and the section numbers passed on are the position plus
     * one, matching onSectionAttached's minus one. Any position past 2 opens Settings. The Maps
     * and Profile containers open at tab 0.
     */
    private void selectSection(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = PoopFeedFragment.newInstance(1);
                break;
            case 1:
                fragment = MapsContainerFragment.newInstance(2, 0);
                break;
            case 2:
                fragment = ProfileContainerFragment.newInstance(3, 0);
                break;
            default:
                fragment = SettingsFragment.newInstance(4);
                break;
        }
        showFragment(fragment);
        // Marks the row as selected, also when the section is chosen in code at start.
        drawerList.setItemChecked(position, true);
        drawerLayout.closeDrawer(drawerList);
    }

    private void showFragment(Fragment fragment) {
        // replace removes the previous section fragment, and its child tabs go with it.
        getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, fragment).commit();
    }

    /**
     * Called by each section's fragment when it is attached: shows that section's title.
     *
     * @param number the section number, 1 for the first section of the drawer
     */
    public void onSectionAttached(int number) {
        // e.g. the Maps container passes 2 and gets sectionTitles[1], its drawer label.
        getSupportActionBar().setTitle(sectionTitles[number - 1]);
        // the menus of the replaced section's tabs go with it
        supportInvalidateOptionsMenu();
    }

    @Override
    public void refreshProfileFragment(int tab) {
        // Builds a new Profile container at the requested tab rather than updating the shown one,
        // so every tab loads again; e.g. tab 2 reopens on Following.
        showFragment(ProfileContainerFragment.newInstance(3, tab));
    }
}
