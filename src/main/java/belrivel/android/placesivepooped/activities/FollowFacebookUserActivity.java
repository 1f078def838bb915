/*
 * Lists the signed-in user's Facebook friends and lets them follow any of them through a Parse
 * record. Loading is a chain of async callbacks: onCreate starts the Graph friends request, its
 * callback fills facebookFriendList and calls getParseFriends, and that callback fills
 * parseFriendList with users already followed and calls checkIfFriends. checkIfFriends marks the
 * matches, builds the adapter and dismisses the loading dialog. A follow click finds the Parse
 * user with that Facebook id and checks for an existing UserActivity from the current user to
 * them. Only when none exists does it save one and ask a cloud function to push a notice.
 */
package belrivel.android.placesivepooped.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ribot.easyadapter.EasyRecyclerAdapter;

import belrivel.android.placesivepooped.FacebookFriend;
import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.adapters.FacebookFriendsAdapter;
import belrivel.android.placesivepooped.parse.UserActivity;

/**
 * Acts as the row listener for FacebookFriendsAdapter, so follow clicks from the list arrive in
 * followButtonClicked.
 */
public class FollowFacebookUserActivity extends ActionBarActivity implements FacebookFriendsAdapter.FacebookFriendsListListener {

    /**
     * Friends from the Graph response, in response order. This list is also the adapter's data, so
     * flags set on these objects are what the rows are bound from.
     */
    private List<FacebookFriend> facebookFriendList;
    /**
     * Users the current user already follows, taken from toUser of each UserActivity whose
     * fromUser is the current user.
     */
    private List<ParseUser> parseFriendList;
    private ParseUser currentUser;
    /**
     * Loading dialog that is not cancelable, so the screen stays blocked until checkIfFriends or
     * the no-user branch in onCreate dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Null until checkIfFriends runs, and followButtonClicked starts a lookup only once it is set.
     */
    private EasyRecyclerAdapter<FacebookFriend> adapter;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_facebook_user);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        recyclerView = (RecyclerView) findViewById(R.id.facebookFriendsRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        setSupportActionBar(toolbar);
        facebookFriendList = new ArrayList<>();
        parseFriendList = new ArrayList<>();
        // When no one is signed in, no request is made, the list stays empty and the dialog is
        // dismissed at once.
        currentUser = ParseUser.getCurrentUser();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading");
        progressDialog.setCancelable(false);
        progressDialog.show();

        if(currentUser != null) {
            getFacebookFriends();
        } else {
            progressDialog.dismiss();
        }
    }

    // Get facebook friends
    private void getFacebookFriends() {
        // Asks the Graph API for the friends of the current access token's user; the callback runs
        // when the response arrives and continues the load chain.
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(
                            JSONArray jsonArray,
                            GraphResponse response) {
                        // An error is only shown. Parsing and the Parse lookup still go on, so the
                        // list can load with no Facebook friends.
                        if(response.getError() != null) {
                            Toast.makeText(FollowFacebookUserActivity.this, "Error: " + response.getError(), Toast.LENGTH_LONG).show();
                        }
                        // The null check in the loop condition sends a null array straight on to
                        // getParseFriends. An entry missing name or id throws JSONException and is
                        // skipped, while the rest are still added.
                        for(int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                            try {
                                JSONObject jObject = jsonArray.getJSONObject(i);
                                facebookFriendList.add(new FacebookFriend(jObject.getString("name"), jObject.getString("id")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Called only after every entry is parsed, so checkIfFriends sees the
                        // complete Facebook list.
                        getParseFriends();
                    }
                });
        request.executeAsync();
    }

    // Get friends in parse
    private void getParseFriends() {
        ParseQuery<UserActivity> query = UserActivity.getQuery();
        // Each UserActivity with this fromUser is one follow. include fetches the toUser object as
        // well, so its facebookId can be read without another request.
        query.whereEqualTo("fromUser", currentUser);
        query.include("toUser");

        query.findInBackground(new FindCallback<UserActivity>() {
            @Override
            public void done(List<UserActivity> friends, ParseException error) {
                // A failed query shows the error but still calls checkIfFriends with an empty
                // followed list, so the screen is built and the dialog dismissed anyway.
                showParseError(error);
                if(friends != null) {
                    for(UserActivity friend : friends) {
                        parseFriendList.add(friend.getToUser());
                    }
                }
                checkIfFriends();
            }
        });
    }

    // check if facebook friend is already a friend on parse
    private void checkIfFriends() {
        // Compares every Facebook friend with every followed user by facebookId, so the work is
        // the product of both sizes: 50 friends and 20 follows give 1000 checks. Users without a
        // facebookId never match, and a flag once set is never cleared here.
        for(FacebookFriend facebookFriend : facebookFriendList) {
            for(int i=0; i < parseFriendList.size(); i++) {
                if(parseFriendList.get(i).getString("facebookId") != null && parseFriendList.get(i).getString("facebookId").equals(facebookFriend.getId())) {
                    facebookFriend.setAlreadyFriends(true);
                }
            }
        }

        // The adapter is created only here, after both lists are loaded and the flags are set, and
        // this activity is passed as its row listener.
        adapter = new EasyRecyclerAdapter<>(
                this,
                FacebookFriendsAdapter.class,
                facebookFriendList,
                this);
        recyclerView.setAdapter(adapter);

        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    // Handle recycler view button click follow
    @Override
    public void followButtonClicked(final FacebookFriend facebookFriend) {
        // Marks the row as followed before any lookup. Each failure branch below sets the flag
        // back to false.
        facebookFriend.setAlreadyFriends(true);
        if(adapter != null) {
            final ProgressDialog followDialog = new ProgressDialog(this);
            followDialog.setMessage("Following User");
            followDialog.setCancelable(false);
            followDialog.show();

            // Query users
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            // Finds the Parse account that stores this Facebook id; if several share it, the first
            // one returned is used.
            query.whereEqualTo("facebookId", facebookFriend.getId());
            query.getFirstInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e == null) {
                        if(user != null) {
                            final ParseUser otherUser = user;
                            // Check if users already following each other
                            ParseQuery<UserActivity> query = UserActivity.getQuery();
                            // Looks for a follow that already exists from the current user to the
                            // found user, so a duplicate UserActivity is not saved.
                            query.whereEqualTo("fromUser", currentUser);
                            query.whereEqualTo("toUser", otherUser);
                            query.getFirstInBackground(new GetCallback<UserActivity>() {
                                @Override
                                public void done(UserActivity activity, ParseException e) {
                                    if(e == null) {
                                        // A found follow leaves the row flagged as followed and
                                        // only shows a notice.
                                        if(activity != null) {
                                            Toast.makeText(FollowFacebookUserActivity.this, "You are already following this user!", Toast.LENGTH_SHORT).show();
                                            if(followDialog != null && followDialog.isShowing()) {
                                                followDialog.dismiss();
                                            }
                                        } else {
                                            followUser(facebookFriend, followDialog, otherUser);
                                        }
                                    } else {
                                        // Follow when no relationship was found
                                        if(e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                            // Parse's getFirst reports an empty result as an
                                            // OBJECT_NOT_FOUND error, so this branch is the usual
                                            // path to a new follow. Any other error undoes the
                                            // flag and is shown.
                                            followUser(facebookFriend, followDialog, otherUser);
                                        } else {
                                            if(followDialog != null && followDialog.isShowing()) {
                                                followDialog.dismiss();
                                            }
                                            facebookFriend.setAlreadyFriends(false);
                                            showParseError(e);
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        if(followDialog != null && followDialog.isShowing()) {
                            followDialog.dismiss();
                        }
                        facebookFriend.setAlreadyFriends(false);
                        showParseError(e);
                    }
                }
            });
        }
    }

    // Create new following relationship in Parse
    private void followUser(final FacebookFriend facebookFriend, final ProgressDialog followDialog, final ParseUser otherUser) {
        // Create new friend request
        if(currentUser != null && otherUser != null) {
            // set to and from users
            UserActivity activity = new UserActivity();
            // Saves one UserActivity from the current user to otherUser. This is the record that
            // getParseFriends and the duplicate check query later.
            activity.setFromUser(currentUser);
            activity.setToUser(otherUser);
            activity.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // The dialog is closed before the result is checked, so success and failure
                    // both end the wait.
                    if(followDialog != null && followDialog.isShowing()) {
                        followDialog.dismiss();
                    }

                    if (e == null) {
                        facebookFriend.setAlreadyFriends(true);
                        // notify adapter data has been updated
                        if(adapter != null) {
                            // Rebinds the whole list so rows reflect the changed flag.
                            adapter.notifyDataSetChanged();
                        }
                        // The push is requested only after the save succeeds.
                        sendPushNotification(otherUser);
                    } else {
                        facebookFriend.setAlreadyFriends(false);
                        showParseError(e);
                    }
                }
            });
        } else {
            if(followDialog != null && followDialog.isShowing()) {
                followDialog.dismiss();
            }
            // Without both users nothing is saved, and the optimistic flag set on click is undone.
            facebookFriend.setAlreadyFriends(false);
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }
    }

    // Show error message from Parse
    private void showParseError(ParseException e) {
        // A null exception means success, so callers can pass a callback's error straight in.
        if(e != null) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Send push notification to friend
    private void sendPushNotification(final ParseUser otherUser) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("recipientId", otherUser.getObjectId());
        // The message is built from the current user's name field, so a name of Sam sends "Sam
        // followed you!" to the recipient's object id.
        params.put("message", currentUser.get("name").toString() + " followed you!");
        ParseCloud.callFunctionInBackground("sendPushToUser", params, new FunctionCallback<Object>() {
            public void done(Object object, ParseException e) {
                // The result is only logged. The follow is already saved and the list is not
                // changed either way.
                Log.d("Parse Notification", e == null ? "Notification Sent" : "Error: " + e.getMessage());
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // Reports RESULT_OK to the caller whether or not anyone was followed.
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
