// Stand-in for the Parse SDK's ParseFacebookUtils (sign-in service): Facebook sign-in completes,
// without any Facebook screen, for the account in the stand-in account file; it sets the current
// Facebook AccessToken with the permissions asked for.
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import standin.Account;

public final class ParseFacebookUtils {
    private static final String TAG = "ParseFacebookUtils";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static boolean initialized;

    private ParseFacebookUtils() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    /**
     * Runs the sign-in on the calling thread, reading the account file there, and only the
     * callback is posted to the main thread, whereas the library opens Facebook's login screen and
     * finishes after onActivityResult.
     */
    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions,
            LogInCallback callback) {
        checkInitialized();
        ParseUser user = null;
        ParseException error = null;
        try {
            JSONObject account = Account.load();
            AccessToken token = newToken(account, permissions);
            user = ParseUser.logIn(account, "facebook", authData(token));
            AccessToken.setCurrentAccessToken(token);
        } catch (IOException | JSONException e) {
            error = new ParseException(ParseException.OTHER_CAUSE, "Facebook sign-in failed: " + e);
        }
        ParseUser.deliver(callback, user, error);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The stand-in starts no Facebook screen, so no result is ever its own.
        return false;
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinkedWith("facebook");
    }

    public static void linkWithPublishPermissionsInBackground(final ParseUser user, Activity activity,
            final Collection<String> permissions) {
        checkInitialized();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Set<String> granted = new HashSet<String>(permissions);
                    AccessToken current = AccessToken.getCurrentAccessToken();
                    if (current != null && !current.isExpired()) {
                        granted.addAll(current.getPermissions());
                    }
                    AccessToken token = newToken(Account.load(), granted);
                    AccessToken.setCurrentAccessToken(token);
                    linkInBackground(user, token);
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "linking with publish permissions failed: " + e);
                }
            }
        });
    }

    /**
     * Stores the link at once on the calling thread and reports nothing back, and a null token
     * only logs.
     */
    public static void linkInBackground(ParseUser user, AccessToken accessToken) {
        checkInitialized();
        if (accessToken == null) {
            Log.w(TAG, "linkInBackground: no access token");
            return;
        }
        try {
            user.link("facebook", authData(accessToken));
            user.store();
        } catch (JSONException e) {
            Log.w(TAG, "linkInBackground failed: " + e);
        }
    }

    private static AccessToken newToken(JSONObject account, Collection<String> permissions) throws JSONException {
        Date now = new Date();
        return new AccessToken(account.getString("facebookToken"), FacebookSdk.getApplicationId(),
                account.getString("facebookId"), permissions, null, AccessTokenSource.WEB_VIEW,
                new Date(now.getTime() + TOKEN_LIFETIME_MS), now);
    }

    private static JSONObject authData(AccessToken token) throws JSONException {
        return new JSONObject().put("id", token.getUserId()).put("access_token", token.getToken());
    }

    private static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("ParseFacebookUtils.initialize(Context) was not called");
        }
    }
}
