// Stand-in for Parse's ParseFacebookUtils: links the stand-in Facebook account with the user's email as real "facebook" auth data.
package com.parse;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import bolts.Task;

public final class ParseFacebookUtils {
    private static final String AUTH_TYPE = "facebook";

    private ParseFacebookUtils() {
    }

    // Keeps AccessToken in step with the current user's "facebook" auth data (restored, linked, unlinked, logged out).
    public static void initialize(Context context) {
        ParseUser.registerAuthenticationCallback(AUTH_TYPE, new AuthenticationCallback() {
            public boolean onRestore(Map<String, String> authData) {
                setToken(authData);
                return true;
            }
        });
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null && isLinked(user))
            setToken(user.getAuthData().get(AUTH_TYPE));
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(AUTH_TYPE);
    }

    /**
     * No Facebook login opens here, and the fragment and permissions are ignored. Instead, the
     * account is picked by matching the user's email in the accounts file, and its id with a
     * made-up token is linked as the auth data. The real method asks the Facebook SDK to log in.
     */
    public static Task<Void> linkWithReadPermissionsInBackground(ParseUser user, Fragment fragment,
            Collection<String> permissions, SaveCallback callback) {
        Task<Void> task;
        try {
            JSONArray accounts = new JSONArray(new Scanner(
                    ParseFacebookUtils.class.getResourceAsStream("/facebook_accounts.json"), "UTF-8").useDelimiter("\\A").next());
            JSONObject account = null;
            for (int i = 0; i < accounts.length(); i++) {
                if (accounts.getJSONObject(i).getString("email").equalsIgnoreCase(user.getEmail()))
                    account = accounts.getJSONObject(i);
            }
            if (account == null) {
                task = Task.forError(new ParseException(ParseException.OTHER_CAUSE,
                        "No Facebook account uses the email " + user.getEmail()));
            } else {
                Map<String, String> authData = new HashMap<>();
                authData.put("id", account.getString("id"));
                authData.put("access_token", "stand-in-token-" + account.getString("id"));
                task = user.linkWithInBackground(AUTH_TYPE, authData);
            }
        } catch (JSONException e) {
            task = Task.forError(e);
        }
        return ParseTaskUtils.callbackOnMainThreadAsync(task, callback);
    }

    public static Task<Void> unlinkInBackground(ParseUser user, SaveCallback callback) {
        return ParseTaskUtils.callbackOnMainThreadAsync(user.unlinkFromInBackground(AUTH_TYPE), callback);
    }

    /**
     * This always returns false, because no Facebook activity ever returns a result here.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private static void setToken(Map<String, String> authData) {
        AccessToken.setCurrentAccessToken(authData == null ? null
                : new AccessToken(authData.get("access_token"), authData.get("id")));
    }
}
