/*
 * Lets the signed-in user follow another user found by email address, or close this screen to open
 * the Facebook friend list instead. A click on the add button looks up a ParseUser with that email
 * and checks for an existing UserActivity from the current user to them. If none exists, it saves
 * one, calls the push cloud function and closes with RESULT_OK. The found user is held in the
 * otherUser field so that followUser and sendPushNotification can read it after the async
 * callbacks. Errors close the progress dialog and show a toast but leave the screen open.
 */
package belrivel.android.placesivepooped.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;

import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.parse.UserActivity;

public class FollowUserActivity extends ActionBarActivity {

    // Parse users
    private ParseUser currentUser, otherUser;

    // UI items
    private EditText addFriendEmail;
    private Button addFriendButton, loadFacebookFriendsButton;

    /**
     * A new dialog is created for each add attempt, and closeProgressDialog dismisses whichever
     * one is current.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_user);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        // Get current user
        currentUser = ParseUser.getCurrentUser();

        // get edittext and add friend button
        addFriendEmail = (EditText) findViewById(R.id.addFriendEmailText);
        addFriendButton = (Button) findViewById(R.id.addFriendButton);
        loadFacebookFriendsButton = (Button) findViewById(R.id.followFacebookFriendsButton);

        // Check if user has Facebook linked
        if(!ParseFacebookUtils.isLinked(currentUser)) {
            // Accounts not linked to Facebook get a disabled button whose label says why.
            loadFacebookFriendsButton.setEnabled(false);
            loadFacebookFriendsButton.setText("Not linked to Facebook");
        }

        // Follow the user with the entered email
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(addFriendEmail.getText().toString().toLowerCase().equalsIgnoreCase(currentUser.getEmail())) {
                    Toast.makeText(FollowUserActivity.this, "You can't follow yourself!", Toast.LENGTH_SHORT).show();
                } else {
                    progressDialog = new ProgressDialog(FollowUserActivity.this);
                    progressDialog.setMessage("Adding friend");
                    // Unlike the loading dialog on the Facebook screen, this one keeps the default
                    // cancelable setting.
                    progressDialog.show();

                    // search for email address
                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                    query.whereEqualTo("email", addFriendEmail.getText().toString());
                    query.getFirstInBackground(new GetCallback<ParseUser>() {
                        @Override
                        public void done(ParseUser user, ParseException e) {
                            if (e == null) {
                                if(user != null) {
                                    otherUser = user;
                                    // Check if users already following each other
                                    ParseQuery<UserActivity> query = UserActivity.getQuery();
                                    // A follow already recorded from the current user to this user
                                    // stops the save, so a second follow is not stored.
                                    query.whereEqualTo("fromUser", currentUser);
                                    query.whereEqualTo("toUser", otherUser);
                                    query.getFirstInBackground(new GetCallback<UserActivity>() {
                                        @Override
                                        public void done(UserActivity activity, ParseException e) {
                                            if(e == null) {
                                                if(activity != null) {
                                                    Toast.makeText(FollowUserActivity.this, "You are already following this user!", Toast.LENGTH_SHORT).show();
                                                    closeProgressDialog();
                                                } else {
                                                    followUser();
                                                }
                                            } else {
                                                // Parse's getFirst reports no match as
                                                // OBJECT_NOT_FOUND, so this is the usual path to a
                                                // new follow. Other errors close the dialog and are
                                                // shown.
                                                if(e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                                    followUser();
                                                } else {
                                                    closeProgressDialog();
                                                    showParseError(e);
                                                }
                                            }
                                        }
                                    });
                                }
                            } else {
                                closeProgressDialog();
                                showParseError(e);
                            }
                        }
                    });
                }
            }
        });
    }

    // Create new following relationship in Parse
    private void followUser() {
        if(currentUser != null && otherUser != null) {
            UserActivity activity = new UserActivity();
            activity.setFromUser(currentUser);
            activity.setToUser(otherUser);
            activity.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(e == null) {
                        // On success the dialog stays open through the push call, and
                        // sendPushNotification closes it.
                        sendPushNotification();
                    } else {
                        closeProgressDialog();
                        showParseError(e);
                    }
                }
            });
        } else {
            // Without both users nothing is saved, and only a generic error toast is shown.
            closeProgressDialog();
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }
    }

    // Send push notification to followed user, then close
    private void sendPushNotification() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The cloud function receives the recipient's object id and a message such as "Sam
        // followed you!" built from the current user's name field.
        params.put("recipientId", otherUser.getObjectId());
        params.put("message", currentUser.get("name").toString() + " followed you!");
        ParseCloud.callFunctionInBackground("sendPushToUser", params, new FunctionCallback<Object>() {
            public void done(Object object, ParseException e) {
                // The screen closes with RESULT_OK once the cloud call returns, whether the push
                // worked or not, because the follow is already saved.
                closeProgressDialog();
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    // Show error from Parse
    private void showParseError(ParseException e) {
        if(e != null) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Dismiss progress dialog if showing
    private void closeProgressDialog() {
        // Dismissing a dialog whose window is gone throws IllegalArgumentException. It is ignored
        // because there is nothing left to close.
        try {
            if(progressDialog != null) {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (IllegalArgumentException iae) {
            // dialog is no longer attached to a window
        }
    }

    public void followFacebookFriendsButtonClick(View v) {
        Intent returnIntent = new Intent();
        // Closes with result code 1298 rather than RESULT_OK, so the caller can tell this choice
        // apart from a completed follow.
        setResult(1298, returnIntent);
        finish();
    }
}
