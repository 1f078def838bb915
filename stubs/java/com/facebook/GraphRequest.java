// Stand-in for the Facebook SDK's GraphRequest: "me" and "my friends" answered from the stand-in accounts file.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Scanner;

public class GraphRequest {
    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONArrayCallback arrayCallback;
    private final GraphJSONObjectCallback objectCallback;

    private GraphRequest(AccessToken token, GraphJSONArrayCallback arrayCallback, GraphJSONObjectCallback objectCallback) {
        this.token = token;
        this.arrayCallback = arrayCallback;
        this.objectCallback = objectCallback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(token, callback, null);
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, null, callback);
    }

    // Answers from the accounts file; the callback runs on the main thread.
    public void executeAsync() {
        // This executeAsync returns nothing, while the SDK's returns a GraphRequestAsyncTask.
        JSONObject me = null;
        JSONArray friends = null;
        String error = null;
        try {
            JSONArray accounts = new JSONArray(new Scanner(
                    GraphRequest.class.getResourceAsStream("/facebook_accounts.json"), "UTF-8").useDelimiter("\\A").next());
            JSONObject account = token == null ? null : find(accounts, token.getUserId());
            if (account == null) {
                error = "An active access token must be used to query information about the current user.";
            } else {
                me = new JSONObject().put("id", account.getString("id"))
                        .put("name", account.getString("name")).put("email", account.getString("email"));
                friends = new JSONArray();
                JSONArray ids = account.getJSONArray("friends");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject friend = find(accounts, ids.getString(i));
                    friends.put(new JSONObject().put("id", friend.getString("id")).put("name", friend.getString("name")));
                }
            }
        } catch (JSONException e) {
            error = e.getMessage();
        }
        final JSONObject object = me;
        final JSONArray array = friends;
        final GraphResponse response = new GraphResponse(String.valueOf(arrayCallback != null ? array : object), error);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (arrayCallback != null)
                    arrayCallback.onCompleted(array, response);
                else
                    objectCallback.onCompleted(object, response);
            }
        });
    }

    private static JSONObject find(JSONArray accounts, String id) throws JSONException {
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("id").equals(id))
                return accounts.getJSONObject(i);
        }
        return null;
    }
}
