/*
 * Lists the map locations saved by one account and offers the signed-in owner a context menu to
 * delete or edit them. On each resume the account is looked up by id. On success the list view is
 * rebuilt around an adapter given that user, and the user's markers are fetched into a separate
 * list. Deletion indexes that fetched list by row position, while editing reads the adapter's
 * item. Both end by asking the host activity to refresh through its callback.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.CallbackManager;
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
import belrivel.android.placesivepooped.activities.EditLocationActivity;
import belrivel.android.placesivepooped.adapters.LocationParseQueryAdapter;
import belrivel.android.placesivepooped.parse.ParseMarker;

public class UserLocationListFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String USER_ID = "user_id";
    private static final String IS_CURRENT = "is_current";

    private CallbackManager callbackManager;
    private RefreshProfileFragmentCallback refreshCallback;

    private String userId;
    /**
     * Set from the arguments; only when true is the list registered for the context menu and the
     * menu inflated.
     */
    private boolean isCurrent;
    private ParseUser userToFill;
    private ListView listView;
    private LinearLayout linearLayout;
    private ProgressBar progressBar;
    private LocationParseQueryAdapter adapter;
    /**
     * Markers fetched alongside the adapter's own load; null until the fetch completes, and
     * deleteMarker ignores requests until then.
     */
    private List<ParseMarker> currentMarkers;

    public static UserLocationListFragment newInstance(final String userId,
                                                       final boolean isCurrent) {
        final UserLocationListFragment fragment = new UserLocationListFragment();
        final Bundle args = new Bundle();
        args.putString(USER_ID, userId);
        args.putBoolean(IS_CURRENT, isCurrent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the id stays null and isCurrent false.
        if (getArguments() != null) {
            userId = getArguments().getString(USER_ID);
            isCurrent = getArguments().getBoolean(IS_CURRENT);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_user_location_list,
                container, false);

        linearLayout = (LinearLayout) view.findViewById(R.id.listViewLinearLayout);
        progressBar = (ProgressBar) view.findViewById(R.id.listViewProgressBar);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the list reflects changes made in EditLocationActivity.
        findUser();
    }

    private void populateListView() {
        // Callbacks can arrive after the fragment is detached, when there is no context to build
        // views.
        if(getActivity() != null) {
            // Removes the list from an earlier resume before a new one is added, so lists do not
            // pile up.
            linearLayout.removeView(listView);
            listView = new ListView(getActivity());
            adapter = new LocationParseQueryAdapter(getActivity(),
                    R.layout.location_adapter_item, userToFill);
            adapter.setPaginationEnabled(false);

            adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseMarker>() {
                @Override
                public void onLoading() {

                }

                @Override
                public void onLoaded(List<ParseMarker> parseMarkers, Exception e) {
                    // The spinner is hidden once loading ends, whether it failed or not.
                    progressBar.setVisibility(View.GONE);
                    if(e != null && getActivity() != null) {
                        Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Names the field that ParseQueryAdapter reads for an item's text.
            adapter.setTextKey("text");

            listView.setAdapter(adapter);

            float scale = getResources().getDisplayMetrics().density;
            // Converts 15 dp to pixels with rounding: at density 3.0 this is 45.5, truncated to
            // 45.
            int dpAsPixels = (int) (15*scale + 0.5f);
            listView.setPadding(dpAsPixels, 0, dpAsPixels, 0);

            linearLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            if(isCurrent) {
                registerForContextMenu(listView);
            }
        }
    }

    private void findUser() {
        final ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId", userId);
        query.getFirstInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                // On failure the spinner is hidden and the method returns early, so no list is
                // built without a user.
                if(e != null) {
                    progressBar.setVisibility(View.GONE);
                    if(getActivity() != null) {
                        Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                userToFill = parseUser;
                populateListView();
                fetchMarkers();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(isCurrent) {
            getActivity().getMenuInflater().inflate(R.menu.location_list_context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch(item.getItemId()) {
            case R.id.action_delete_location:
                deleteMarker(info.id);
                return true;
            case R.id.action_edit_location:
                // The edit screen receives the marker's object id and is started through the
                // parent fragment with request code 32694, the value checked in onActivityResult.
                String objectId = adapter.getItem((int) info.id).getObjectId();
                Intent i = new Intent(getActivity(), EditLocationActivity.class);
                i.putExtra("objectId", objectId);
                getParentFragment().startActivityForResult(i,32694);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void fetchMarkers() {
        // Filters by the same user object given to the adapter; no order is set on this query.
        final ParseQuery<ParseMarker> query = ParseQuery.getQuery("ParseMarker");
        query.whereEqualTo("user", userToFill);
        query.findInBackground(new FindCallback<ParseMarker>() {
            @Override
            public void done(List<ParseMarker> parseMarkers, ParseException e) {
                currentMarkers = parseMarkers;
            }
        });
    }

    private void deleteMarker(long id) {
        if(currentMarkers != null) {
            // The context menu's row position is used directly as an index into currentMarkers.
            ParseMarker markerToDelete = currentMarkers.get((int) id);
            markerToDelete.deleteInBackground(new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    if(e == null) {
                        // On success the host is asked to refresh with 1.
                        refreshCallback.refreshProfileFragment(1);
                    } else if(getActivity() != null) {
                        Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit triggers the refresh with 1; other results go only to the
        // superclass.
        if(requestCode == 32694 && resultCode == Activity.RESULT_OK) {
            refreshCallback.refreshProfileFragment(1);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // Fails early with a clear message if the host activity does not implement the refresh
            // callback.
            refreshCallback = (RefreshProfileFragmentCallback) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException("Activity must implement RefreshProfileFragmentCallback.");
        }
    }

}
