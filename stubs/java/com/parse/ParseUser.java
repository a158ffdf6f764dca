// Stand-in for the Parse SDK's ParseUser (sign-in service): the account read from the stand-in
// account file, signed in through ParseFacebookUtils or ParseTwitterUtils; its fields are kept on
// the device. The first sign-in of an account on a device gives a new user.
package com.parse;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseUser extends ParseObject {
    static ParseUser current;
    private boolean isNew;

    private ParseUser(String objectId) {
        super("user:" + objectId);
    }

    public static synchronized ParseUser getCurrentUser() {
        if (current == null) {
            String objectId = Parse.prefs().getString("currentUser", null);
            if (objectId != null) {
                current = new ParseUser(objectId);
            }
        }
        return current;
    }

    public static synchronized void logOut() {
        current = null;
        Parse.prefs().edit().remove("currentUser").apply();
        AccessToken.setCurrentAccessToken(null);
    }

    public boolean isNew() {
        return isNew;
    }

    public String getSessionToken() {
        return getString("sessionToken");
    }

    synchronized boolean isLinkedWith(String provider) {
        JSONObject authData = data.optJSONObject("authData");
        return authData != null && authData.has(provider);
    }

    synchronized void link(String provider, JSONObject providerData) throws JSONException {
        JSONObject authData = data.optJSONObject("authData");
        if (authData == null) {
            authData = new JSONObject();
            data.put("authData", authData);
        }
        authData.put(provider, providerData);
    }

    static synchronized ParseUser logIn(JSONObject account, String provider, JSONObject providerData)
            throws JSONException {
        String objectId = account.getString("userId");
        SharedPreferences prefs = Parse.prefs();
        Set<String> known = new HashSet<String>(prefs.getStringSet("knownUsers", Collections.<String>emptySet()));
        ParseUser user = new ParseUser(objectId);
        // True for the first sign-in of this id on this device, unlike the library, where it means
        // the account was just created on the server.
        user.isNew = known.add(objectId);
        user.put("username", account.getString("username"));
        user.put("sessionToken", account.getString("sessionToken"));
        user.link(provider, providerData);
        user.store();
        prefs.edit().putStringSet("knownUsers", known).putString("currentUser", objectId).apply();
        current = user;
        return user;
    }

    static void deliver(final LogInCallback callback, final ParseUser user, final ParseException error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(user, error);
            }
        });
    }
}
