/*
 * Shows one account's profile: name, email, counts of locations, followers and follows, join month
 * and year, and picture. Each resume looks the account up by id and then fills the views. Filling
 * starts three independent background counts, and each callback writes one button. The options
 * menu is enabled only once the account has loaded. Its items open the account's map or, for the
 * owner, the profile editor, using the loaded object id.
 */
package belrivel.android.placesivepooped.profilefragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.activities.EditProfileActivity;
import belrivel.android.placesivepooped.activities.PlaceholderFragmentActivity;
import belrivel.android.placesivepooped.parse.ParseMarker;
import belrivel.android.placesivepooped.parse.UserActivity;

public class UserProfileFragment extends Fragment {

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String USER_ID = "user_id";
    private static final String IS_CURRENT = "is_current";

    private String userId;
    private boolean isCurrent;
    /**
     * Set by the lookup in findUser; null until then or after a failed lookup, in which case
     * fillFields does nothing.
     */
    private ParseUser userToFill;

    private ImageView profileImageView;
    private TextView userNameTextView;
    private TextView userEmailTextView;
    private Button memberSinceButton;
    private Button numberOfLocationsButton;
    private Button numberOfFollowersButton;
    private Button numberOfFollowingButton;
    private LinearLayout currentProfileLinearLayout;
    private ProgressBar progressBar;

    public static UserProfileFragment newInstance(final String userId, final boolean isCurrent) {
        final UserProfileFragment fragment = new UserProfileFragment();
        final Bundle args = new Bundle();
        args.putString(USER_ID, userId);
        args.putBoolean(IS_CURRENT, isCurrent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave userId null and isCurrent false.
        if (getArguments() != null) {
            userId = getArguments().getString(USER_ID);
            isCurrent = getArguments().getBoolean(IS_CURRENT);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_current_user_profile,
                container, false);
        profileImageView = (ImageView) view.findViewById(R.id.profileImageView);
        userNameTextView = (TextView) view.findViewById(R.id.profileNameTextView);
        userEmailTextView = (TextView) view.findViewById(R.id.profileEmailTextView);
        numberOfLocationsButton = (Button) view.findViewById(R.id.numberOfLocationsButton);
        numberOfFollowersButton = (Button) view.findViewById(R.id.numberOfFollowersButton);
        numberOfFollowingButton = (Button) view.findViewById(R.id.numberOfFollowingButton);
        memberSinceButton = (Button) view.findViewById(R.id.memberSinceButton);
        currentProfileLinearLayout = (LinearLayout) view.findViewById(R.id.currentProfileLinearLayout);
        progressBar = (ProgressBar) view.findViewById(R.id.currentProfileProgressBar);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume shows changes made in the profile editor.
        findUser();
    }

    private void fillFields() {
        if(userToFill != null){
            // Enabled only here, after the user has loaded, because the menu actions read
            // userToFill's object id.
            setHasOptionsMenu(true);
            userNameTextView.setText((CharSequence) userToFill.get("name"));
            userEmailTextView.setText(userToFill.getEmail());

            // Three counts run in parallel, and each callback sets only its own button, so they
            // may finish in any order.
            final ParseQuery<ParseMarker> countLocationQuery = ParseQuery.getQuery("ParseMarker");
            countLocationQuery.whereEqualTo("user", userToFill);
            countLocationQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int i, ParseException e) {
                    // The label is the title, a line break, then the count; 4 markers gives
                    // Locations over 4.
                    numberOfLocationsButton.setText("Locations" + "\n" + String.valueOf(i));
                }
            });

            final ParseQuery<UserActivity> countFollowerQuery = UserActivity.getQuery();
            countFollowerQuery.whereEqualTo("toUser", userToFill);
            countFollowerQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int i, ParseException e) {
                    numberOfFollowersButton.setText("Followers" + "\n" + String.valueOf(i));
                }
            });

            final ParseQuery<UserActivity> countFollowingQuery = UserActivity.getQuery();
            countFollowingQuery.whereEqualTo("fromUser", userToFill);
            countFollowingQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int i, ParseException e) {
                    numberOfFollowingButton.setText("Following" + "\n" + String.valueOf(i));
                }
            });

            // Date.toString() parts: weekday, month, day, time, zone, year
            String[] splitDate = userToFill.getCreatedAt().toString().split("\\s+");

            // Keeps only tokens 1, 2 and 5, so the split must yield at least six tokens or the
            // last index throws.
            String memberSinceText = "Member Since" + "\n" + splitDate[1] + " " +
                    splitDate[2] + " " + splitDate[5];

            memberSinceButton.setText(memberSinceText);

            // Both branches show the profile layout and hide the spinner; with a picture, Picasso
            // loads its URL into the image view in the background, but only while the fragment
            // still has an activity.
            if(userToFill.get("profilePicture") != null) {
                final ParseFile profilePicture = (ParseFile) userToFill.get("profilePicture");
                if(getActivity() != null) {
                    Picasso.with(getActivity()).load(profilePicture.getUrl())
                            .into(profileImageView);
                }
                currentProfileLinearLayout.setVisibility(View.VISIBLE);
                hideProgressBar();
            } else {
                currentProfileLinearLayout.setVisibility(View.VISIBLE);
                hideProgressBar();
            }

        }
    }

    private void findUser() {
        final ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId", userId);
        query.getFirstInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                // On error the spinner is hidden and a toast shown, but execution continues;
                // fillFields then does nothing if the user is null.
                if(e != null && getActivity() != null) {
                    hideProgressBar();
                    Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                userToFill = parseUser;
                fillFields();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The owner and visitors get different action bar menus.
        if(isCurrent) {
            inflater.inflate(R.menu.user_profile_actionbar, menu);
        } else {
            inflater.inflate(R.menu.profile_non_current_actionbar, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_show_user_map:
                final Intent intent = new Intent(getActivity(), PlaceholderFragmentActivity.class);
                intent.putExtra("fragmentToPlace","userMap");
                // Opens the placeholder activity in map mode for this user, then returns the
                // superclass result.
                intent.putExtra("objectId", userToFill.getObjectId());
                startActivity(intent);
                return super.onOptionsItemSelected(item);

            case R.id.action_edit_profile:
                Intent i = new Intent(getActivity(), EditProfileActivity.class);
                // The editor receives the account id under the key userId.
                i.putExtra("userId", userToFill.getObjectId());
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void hideProgressBar() {
        // Guards against a call before the views exist, and changes visibility only while the bar
        // is showing.
        if(progressBar != null) {
            if(progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

}
