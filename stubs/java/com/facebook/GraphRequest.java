// Stand-in for the Facebook SDK's GraphRequest (sign-in and share service): Graph requests are
// answered from the stand-in account file, no network; answers reach the callback on the main
// thread. Paths: me, me/picture, me/friends, me/permissions (the token's), POST me/feed (logged).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Account;

public class GraphRequest {
    private static final String TAG = "GraphRequest";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    JSONObject result = response.getJSONObject();
                    callback.onCompleted(result == null ? null : result.optJSONArray("data"), response);
                }
            }
        });
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answer();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        // A missing or expired token fails at once with code 190, before the account file is read;
        // the SDK would send the request and report whatever error the server gives.
        if (accessToken == null || accessToken.isExpired()) {
            return error(190, "OAuthException", "Error validating access token");
        }
        try {
            JSONObject account = Account.load();
            // GET parameters such as fields are ignored, so me always returns id, name, email and
            // location; the Graph API returns only the requested fields beyond id and name.
            if (httpMethod == HttpMethod.GET && graphPath.equals("me")) {
                return answer(new JSONObject()
                        .put("id", account.getString("facebookId"))
                        .put("name", account.getString("name"))
                        .put("email", account.getString("email"))
                        .put("location", new JSONObject().put("name", account.getString("location"))));
            }
            if (httpMethod == HttpMethod.GET && graphPath.equals("me/picture")) {
                return answer(new JSONObject().put("data", new JSONObject().put("url", account.getString("pictureUrl"))));
            }
            if (httpMethod == HttpMethod.GET && graphPath.equals("me/friends")) {
                return answer(new JSONObject().put("data", account.getJSONArray("friends")));
            }
            if (httpMethod == HttpMethod.GET && graphPath.equals("me/permissions")) {
                JSONArray data = new JSONArray();
                for (String permission : accessToken.getPermissions()) {
                    data.put(new JSONObject().put("permission", permission).put("status", "granted"));
                }
                return answer(new JSONObject().put("data", data));
            }
            if (httpMethod == HttpMethod.POST && graphPath.equals("me/feed")) {
                if (!accessToken.getPermissions().contains("publish_actions")) {
                    return error(200, "OAuthException", "(#200) The user hasn't authorized the application to perform this action");
                }
                JSONObject post = new JSONObject();
                for (String key : parameters.keySet()) {
                    post.put(key, String.valueOf(parameters.get(key)));
                }
                Log.i(TAG, "posted to feed: " + post);
                // Nothing is published; the id is the user id, an underscore and the current time
                // in milliseconds, so user 42 at 1000 ms gets 42_1000.
                return answer(new JSONObject().put("id", accessToken.getUserId() + "_" + System.currentTimeMillis()));
            }
            return error(2500, "OAuthException", "Unknown path components: /" + graphPath + " (" + httpMethod + ")");
        } catch (IOException | JSONException e) {
            return error(-1, "FacebookException", "stand-in account file unreadable: " + e);
        }
    }

    private static GraphResponse answer(JSONObject graphObject) {
        return new GraphResponse(graphObject, null);
    }

    private static GraphResponse error(int code, String type, String message) {
        return new GraphResponse(null, new FacebookRequestError(code, type, message));
    }
}
