/*
 * Lists the users who follow a given user, and lets the signed-in user follow them back. Each
 * onResume runs a chain of steps. findUser fetches the user by id, then queries the follow rows
 * pointing at that user. When rows exist, populateListView builds a ListView whose adapter repeats
 * the same query. Otherwise it shows a message instead. When the list belongs to the current user,
 * an options refresh item and a "follow back" context item are offered. The context item runs
 * checkIfFollowing and, when no follow row exists, followUser. After a successful save it asks the
 * host activity, which must implement RefreshProfileFragmentCallback, to refresh.
 */
package belrivel.android.placesivepooped.profilefragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.RefreshProfileFragmentCallback;
import belrivel.android.placesivepooped.activities.PlaceholderFragmentActivity;
import belrivel.android.placesivepooped.adapters.FollowingFollowerListAdapter;
import belrivel.android.placesivepooped.parse.UserActivity;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass. Use the {@link FollowerListFragment#newInstance} factory method to create an
 * instance of this fragment.
 * <p/>
 */
public class FollowerListFragment extends Fragment
{
    // the fragment initialization parameters
    private static final String USER_ID = "user_id";
    private static final String IS_CURRENT = "is_current";

    // Member Variables
    private String userId;
    /**
     * True when the list belongs to the signed-in user; it gates the options menu, the context
     * menu and following back.
     */
    private boolean isCurrent;
    private ParseUser userToFill;
    /**
     * Result of findUser's follow query; row clicks and follow-back both index into it by list
     * position.
     */
    private List<UserActivity> activitiesList;
    private ProgressDialog progressDialog;
    /**
     * Container that holds either listView or the empty-message tv; both are removed before each
     * reload so a resume does not stack duplicates.
     */
    private LinearLayout linearLayout;
    private TextView tv = null;
    private ProgressBar progressBar;
    private ListView listView;

    private RefreshProfileFragmentCallback refreshCallback;

    // Required Constructor
    public FollowerListFragment(){/* Intentionally empty */}

    // factory method
    public static FollowerListFragment newInstance(String userId, boolean isCurrent)
    {
        // Arguments carry the target user's objectId and whether that user is the current one;
        // onCreate reads them back.
        FollowerListFragment fragment = new FollowerListFragment();
        Bundle args = new Bundle();
        args.putString(USER_ID, userId);
        args.putBoolean(IS_CURRENT, isCurrent);
        fragment.setArguments(args);
        return(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(getArguments() != null)
        {
            userId = getArguments().getString(USER_ID);
            isCurrent = getArguments().getBoolean(IS_CURRENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_follower_list, container, false);
        linearLayout = (LinearLayout) v.findViewById(R.id.followerListLinearLayout);
        progressBar = (ProgressBar) v.findViewById(R.id.followerListProgressBar);
        // Only the owner's list gets the refresh action; onCreateOptionsMenu checks isCurrent
        // again.
        if(isCurrent)
        {
            setHasOptionsMenu(true);
        }
        return(v);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on every resume, so returning from another screen refreshes the list.
        findUser();
    }

    private void findUser()
    {
        // Fetches the first user whose objectId matches userId; the nested query needs the full
        // user object to filter follow rows by toUser.
        ParseQuery<ParseUser> findUserQuery = ParseUser.getQuery();
        findUserQuery.whereEqualTo("objectId", userId);
        findUserQuery.getFirstInBackground(new GetCallback<ParseUser>()
        {
            @Override
            public void done(ParseUser parseUser, ParseException e)
            {
                if(e == null)
                {
                    userToFill = parseUser;

                    ParseQuery<UserActivity> query = UserActivity.getQuery();
                    query.whereEqualTo("toUser", userToFill);
                    // Sorted by fromUserName ascending, the same order the list adapter uses, so
                    // activitiesList positions match the rows shown.
                    query.orderByAscending("fromUserName");
                    query.include("fromUser");

                    query.findInBackground(new FindCallback<UserActivity>()
                    {
                        @Override
                        public void done(List<UserActivity> userActivities, ParseException e)
                        {
                            if(e == null)
                            {
                                // Clears whatever the previous load added before showing the new
                                // result.
                                linearLayout.removeView(listView);
                                linearLayout.removeView(tv);
                                if(userActivities.size() > 0)
                                {
                                    activitiesList = userActivities;
                                    populateListView();
                                }
                                else if(getActivity() != null)
                                {
                                    // In this branch the progress bar is hidden here; in the
                                    // non-empty branch it is hidden in onLoaded once the adapter's
                                    // own query finishes.
                                    progressBar.setVisibility(View.GONE);

                                    tv = new TextView(getActivity());

                                    // Uses the fetched user's email in the prompt.
                                    tv.setText("You have no followers yet! Tell your friends to follow \"" + parseUser.getEmail() + "\"");
                                    linearLayout.addView(tv, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                }
                            }
                            else
                            {
                                showParseError(e);
                            }
                        }
                    });
                }
                else
                {
                    showParseError(e);
                }
            }
        });
    }

    private void populateListView()
    {
        // Skipped when the fragment is detached, since a ListView needs an activity context.
        if(getActivity() != null)
        {
            listView = new ListView(getActivity());

            // the following will be used for the fetching of the data (activities). The .create() method will be called by the FollowingFollowerListAdapter
            // so that we can kind of reuse the code by providing different types of lists that will be passed through to this adapter. ParseQueryAdapter
            // and FollowingFollowerListAdapter classes will know how we organize the data from the desired ParseQuery that we create
            ParseQueryAdapter.QueryFactory<UserActivity> queryFactory = new ParseQueryAdapter.QueryFactory<UserActivity>()
            {
                @Override
                public ParseQuery<UserActivity> create()
                {
                    // Same filter, include and ordering as findUser's query; the adapter runs this
                    // itself and fills the rows, while activitiesList is kept for click handling.
                    ParseQuery<UserActivity> query = UserActivity.getQuery();
                    query.whereEqualTo("toUser", userToFill);
                    query.include("fromUser");
                    query.orderByAscending("fromUserName");
                    return(query);
                }
            };

            // The final false argument is passed through to FollowingFollowerListAdapter, which
            // builds the rows from the UserActivity results.
            FollowingFollowerListAdapter adapter = new FollowingFollowerListAdapter(getActivity(), R.layout.user_list_adapter_item, queryFactory, false);
            adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<UserActivity>()
            {
                @Override
                public void onLoading()
                {
                    // Do Nothing for now
                }

                @Override
                public void onLoaded(List<UserActivity> userActivities, Exception e)
                {
                    progressBar.setVisibility(View.GONE);
                    if(e != null && getActivity() != null)
                    {
                        Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Without pagination the whole follower list is loaded at once, so every row position
            // can line up with activitiesList.
            adapter.setPaginationEnabled(false);
            listView.setAdapter(adapter);

            float scale = getResources().getDisplayMetrics().density;
            // Converts 15 dp to pixels, rounding to nearest: at density 2.0, 15 × 2 + 0.5 = 30.5,
            // giving 30 px.
            int dpAsPixels = (int) (15 * scale + 0.5f);
            listView.setPadding(dpAsPixels, 0, dpAsPixels, 0);

            linearLayout.addView(listView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // Long-press follow-back is offered only on the signed-in user's own follower list.
            if(isCurrent)
            {
                registerForContextMenu(listView);
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if(activitiesList != null)
                    {
                        // Opens the tapped follower's profile; position indexes activitiesList on
                        // the assumption that both queries returned the same rows in the same
                        // order.
                        ParseUser userToLoad = activitiesList.get(position).getFromUser();
                        Intent i = new Intent(getActivity(), PlaceholderFragmentActivity.class);
                        i.putExtra("fragmentToPlace", "profile");
                        i.putExtra("objectId", userToLoad.getObjectId());
                        startActivity(i);
                    }

                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        if(isCurrent)
        {
            inflater.inflate(R.menu.follower_list_actionbar, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch(item.getItemId())
        {
            case R.id.action_refresh_followers:
                // Asks the host activity to refresh its profile fragment, passing 3.
                refreshCallback.refreshProfileFragment(3);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return(result);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(isCurrent)
        {
            // Inflated only for the owner; other lists were never registered for a context menu.
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.follower_list_context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result;
        // Gives the long-pressed row; its id is used below as the index into activitiesList.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch(item.getItemId())
        {
            case R.id.action_follow_back:
                // A blocking dialog that stays up until checkIfFollowing or followUser calls
                // closeProgressDialog.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Following User");
                progressDialog.setCancelable(false);
                progressDialog.show();
                checkIfFollowing((int) info.id);
                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return(result);
    }

    private void showParseError(ParseException e)
    {
        // No toast when there is no error or the fragment is no longer attached.
        if(e != null && getActivity() != null)
        {
            Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Fails fast with a clear message if the host cannot receive refresh requests, since
            // refresh and follow-back both call it.
            refreshCallback = (RefreshProfileFragmentCallback) activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException("Activity must implement RefreshProfileFragmentCallback.");
        }
    }

    private void checkIfFollowing(int locationInList)
    {
        // Looks for an existing follow row from the current user to this follower before creating
        // one, so a follow is not saved twice.
        final ParseUser userToFollow = activitiesList.get(locationInList).getFromUser();

        ParseQuery<UserActivity> checkFollowingQuery = UserActivity.getQuery();
        checkFollowingQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());
        checkFollowingQuery.whereEqualTo("toUser", userToFollow);
        checkFollowingQuery.getFirstInBackground(new GetCallback<UserActivity>()
        {
            @Override
            public void done(UserActivity userActivity, ParseException e)
            {
                if(e == null)
                {
                    // Both a null result and the OBJECT_NOT_FOUND error are treated as "not yet
                    // following" and lead to followUser.
                    if(userActivity != null)
                    {
                        closeProgressDialog();
                        Toast.makeText(getActivity(), "You are already following this user!", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        followUser(userToFollow);
                    }
                }
                else if(e.getCode() == ParseException.OBJECT_NOT_FOUND)
                {
                    followUser(userToFollow);
                }
                else
                {
                    // Any other error closes the dialog and shows the message without saving.
                    closeProgressDialog();
                    showParseError(e);
                }
            }
        });

    }

    private void followUser(ParseUser userToFollow)
    {
        // A new UserActivity from the current user to the follower is what records a follow.
        UserActivity userActivity = new UserActivity();
        userActivity.setFromUser(ParseUser.getCurrentUser());
        userActivity.setToUser(userToFollow);
        userActivity.saveInBackground(new SaveCallback()
        {
            @Override
            public void done(ParseException e)
            {
                // Closed before checking the result so the dialog goes away on success and on
                // failure.
                closeProgressDialog();
                if(e != null)
                {
                    showParseError(e);
                }
                else
                {
                    // On success the host refreshes with the same value the options refresh
                    // passes.
                    refreshCallback.refreshProfileFragment(3);
                }
            }
        });
    }

    private void closeProgressDialog()
    {
        // Guards against a dialog that was never created or is already dismissed, since several
        // callback paths call this.
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }
}// Main Class
