/*
 * Shows the users that one account follows, as follow records whose from-user is that account. The
 * owner can open a followed profile, add follows or delete one. Each resume runs a chain: the
 * account is looked up by id and its follow records are counted. On success the list view is
 * rebuilt around a query adapter, and the same records are fetched into a plain list. Rows are
 * opened through the adapter, while deletions index the fetched list by row position, so both
 * queries must filter and order the same way. For the signed-in account, the add button and the
 * delete menu are enabled, and finished add or delete work asks the host activity to refresh.
 */
package belrivel.android.placesivepooped.profilefragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.List;

import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.RefreshProfileFragmentCallback;
import belrivel.android.placesivepooped.activities.FollowFacebookUserActivity;
import belrivel.android.placesivepooped.activities.FollowUserActivity;
import belrivel.android.placesivepooped.activities.PlaceholderFragmentActivity;
import belrivel.android.placesivepooped.adapters.FollowingFollowerListAdapter;
import belrivel.android.placesivepooped.parse.UserActivity;

public class FollowingListFragment extends Fragment{

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them; both
     * must use the same strings.
     */
    private static final String USER_ID = "user_id";
    private static final String IS_CURRENT = "is_current";

    /**
     * Host activity cast in onAttach; used after a follow is added or deleted to have the profile
     * screen rebuilt.
     */
    private RefreshProfileFragmentCallback refreshCallback;

    private String userId;
    private ParseUser userToFill;
    /**
     * True when the shown account is the signed-in one; gates the add button, the context menu
     * registration and the menu inflation.
     */
    private boolean isCurrent;
    private ListView listView;
    private FloatingActionButton floatingActionButton;
    private RelativeLayout relativeLayout;
    private ProgressBar progressBar;
    private FollowingFollowerListAdapter adapter;
    /**
     * Same records as the adapter shows, fetched separately; stays null until the first fetch
     * succeeds, and deleteFollowing does nothing while it is null.
     */
    private List<UserActivity> activitiesList;

    /**
     * Stores the account id and ownership flag in the arguments bundle so they are restored with
     * the fragment.
     */
    public static FollowingListFragment newInstance(final String userId,
                                                    final boolean isCurrent) {
        final FollowingListFragment fragment = new FollowingListFragment();
        final Bundle args = new Bundle();
        args.putString(USER_ID, userId);
        args.putBoolean(IS_CURRENT, isCurrent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields keep their defaults, a null id and false.
        if (getArguments() != null) {
            userId = getArguments().getString(USER_ID);
            isCurrent = getArguments().getBoolean(IS_CURRENT);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_following_list,
                container, false);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.friendListRelativeLayout);
        progressBar = (ProgressBar) view.findViewById(R.id.friendsListProgressBar);

        floatingActionButton = (FloatingActionButton) view
                .findViewById(R.id.followingListFab);

        // The button is made visible and wired only for the owner; otherwise the layout's own
        // visibility applies.
        if (isCurrent) {
            floatingActionButton.setVisibility(View.VISIBLE);
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), FollowUserActivity.class);
                    // Launched through the parent fragment with request code 999, the value
                    // onActivityResult checks.
                    getParentFragment().startActivityForResult(i, 999);
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up follows added or removed on other screens.
        findUser();
    }

    private void findUser() {
        final ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId", userId);
        query.getFirstInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if(e == null) {
                    userToFill = parseUser;
                    ParseQuery<UserActivity> followingQuery = UserActivity.getQuery();
                    followingQuery.whereEqualTo("fromUser", userToFill);
                    // The count value itself is unused; the count only has to succeed before the
                    // list is built and the records fetched, and either failure goes to
                    // showParseError.
                    followingQuery.countInBackground(new CountCallback() {
                        @Override
                        public void done(int i, ParseException e) {
                            if(e == null) {
                                populateListView();
                                fetchActivities();
                            } else {
                                showParseError(e);
                            }
                        }
                    });
                } else {
                    showParseError(e);
                }
            }
        });
    }

    private void fetchActivities() {
        final ParseQuery<UserActivity> query = UserActivity.getQuery();
        query.whereEqualTo("fromUser", userToFill);
        // include fetches the followed user with each record, so rows and clicks can read it
        // without another request.
        query.include("toUser");
        query.orderByAscending("toUserName");
        query.findInBackground(new FindCallback<UserActivity>() {
            @Override
            public void done(List<UserActivity> list, ParseException e) {
                if(e == null) {
                    activitiesList = list;
                } else {
                    showParseError(e);
                }
            }
        });
    }

    private void populateListView() {
        // The callback can run after the fragment has left its activity, and without a context no
        // views can be made.
        if(getActivity() != null) {
            // Drops the list built by an earlier resume so repeated resumes do not stack lists in
            // the layout.
            relativeLayout.removeView(listView);
            listView = new ListView(getActivity());
            // The adapter re-runs this query on each load; it must match fetchActivities' filter
            // and ordering so row positions line up with activitiesList.
            final ParseQueryAdapter.QueryFactory<UserActivity> factory = new ParseQueryAdapter.QueryFactory<UserActivity>() {
                @Override
                public ParseQuery<UserActivity> create() {
                    final ParseQuery<UserActivity> query = UserActivity.getQuery();
                    query.whereEqualTo("fromUser", userToFill);
                    query.include("toUser");
                    query.orderByAscending("toUserName");
                    return query;
                }
            };
            adapter = new FollowingFollowerListAdapter(getActivity(), R.layout.user_list_adapter_item, factory, true);
            // All records load in one page, so row positions cover the whole list.
            adapter.setPaginationEnabled(false);

            adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<UserActivity>() {
                @Override
                public void onLoading() {

                }

                @Override
                public void onLoaded(List<UserActivity> users, Exception e) {
                    // The spinner is hidden after any load, successful or not.
                    progressBar.setVisibility(View.GONE);
                    if(e != null && getActivity() != null) {
                        Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            listView.setAdapter(adapter);

            float scale = getResources().getDisplayMetrics().density;
            // Converts 15 dp to pixels with rounding: density 2.0 gives 30.5, cast to 30; density
            // 1.5 gives 23.
            int dpAsPixels = (int) (15*scale + 0.5f);
            listView.setPadding(dpAsPixels, 0, dpAsPixels, 0);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The included toUser supplies the id of the profile to open in the
                    // placeholder activity.
                    ParseUser userToLoad = adapter.getItem(position).getToUser();
                    Intent i = new Intent(getActivity(), PlaceholderFragmentActivity.class);
                    i.putExtra("fragmentToPlace", "profile");
                    i.putExtra("objectId", userToLoad.getObjectId());
                    startActivity(i);
                }
            });

            relativeLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            if(isCurrent) {
                registerForContextMenu(listView);
                // The list is added after the button, so without this it would draw over the
                // button.
                floatingActionButton.bringToFront();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the host is asked to refresh with 2; a result of 1298 instead opens the
        // Facebook follow screen with the same request code, so its result returns through this
        // same branch.
        if(requestCode == 999) {
            if(resultCode == Activity.RESULT_OK) {
                refreshCallback.refreshProfileFragment(2);
            } else if (resultCode == 1298) {
                Intent i = new Intent(getActivity(), FollowFacebookUserActivity.class);
                getParentFragment().startActivityForResult(i, 999);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Registration only happens for the owner, and this check also keeps the menu away from
        // other accounts.
        if(isCurrent) {
            getActivity().getMenuInflater().inflate(R.menu.following_list_context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch(item.getItemId()) {
            case R.id.action_delete_following:
                // info.id is the row position, passed on as an index into activitiesList.
                deleteFollowing(info.id);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void deleteFollowing(long id) {
        if(activitiesList != null) {
            try{
                // If the row position is past the end of the fetched list, the catch below reports
                // a stale list instead of letting the exception escape.
                UserActivity activityToDelete = activitiesList.get((int) id);
                activityToDelete.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e == null) {
                            // A refresh with 2 rebuilds the profile so the removed follow
                            // disappears.
                            refreshCallback.refreshProfileFragment(2);
                        } else {
                            showParseError(e);
                        }
                    }
                });
            } catch (IndexOutOfBoundsException e) {
                Toast.makeText(getActivity(), "The list is outdated. " +
                        "This user has already been deleted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showParseError(ParseException e) {
        // Skips the toast when there is no error or the fragment has no activity to show it in.
        if(e != null && getActivity() != null) {
            Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // A host that does not implement the callback fails at attach time with a clear
            // message rather than at first use.
            refreshCallback = (RefreshProfileFragmentCallback) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException("Activity must implement RefreshProfileFragmentCallback.");
        }
    }

}
