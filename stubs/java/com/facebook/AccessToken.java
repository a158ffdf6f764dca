// Stand-in for the Facebook SDK's AccessToken (sign-in service): a token and the permissions it
// grants; the current one is set by the Parse stand-in's Facebook sign-in and kept on the device.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccessToken {
    private static final String KEY = "currentAccessToken";
    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final AccessTokenSource source;
    private final Date expires;
    private final Date lastRefresh;

    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions,
            Collection<String> declinedPermissions, AccessTokenSource accessTokenSource, Date expirationTime,
            Date lastRefreshTime) {
        // No argument is checked here, whereas the Facebook SDK throws when the token, application
        // id or user id is null or empty.
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = toSet(permissions);
        this.declinedPermissions = toSet(declinedPermissions);
        this.source = accessTokenSource;
        this.expires = expirationTime == null ? new Date(Long.MAX_VALUE) : expirationTime;
        this.lastRefresh = lastRefreshTime == null ? new Date() : lastRefreshTime;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Only stores and persists the token; unlike the SDK, no change broadcast is sent, so an
        // AccessTokenTracker would not hear of it.
        current = accessToken;
        if (accessToken == null) {
            FacebookSdk.prefs().edit().remove(KEY).apply();
        } else {
            FacebookSdk.prefs().edit().putString(KEY, accessToken.toJson().toString()).apply();
        }
    }

    static void loadCurrent() {
        current = null;
        String json = FacebookSdk.prefs().getString(KEY, null);
        if (json == null) {
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            current = new AccessToken(o.getString("token"), o.optString("applicationId", null),
                    o.getString("userId"), toStrings(o.getJSONArray("permissions")),
                    toStrings(o.getJSONArray("declinedPermissions")),
                    o.has("source") ? AccessTokenSource.valueOf(o.getString("source")) : null,
                    new Date(o.getLong("expires")), new Date(o.getLong("lastRefresh")));
        } catch (JSONException e) {
            throw new IllegalStateException("stored access token is not readable", e);
        }
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + token + " userId:" + userId + " permissions:" + permissions
                + " expires:" + expires + "}";
    }

    private JSONObject toJson() {
        try {
            return new JSONObject().put("token", token).put("applicationId", applicationId).put("userId", userId)
                    .put("permissions", new JSONArray(permissions))
                    .put("declinedPermissions", new JSONArray(declinedPermissions))
                    .put("source", source == null ? null : source.name())
                    .put("expires", expires.getTime()).put("lastRefresh", lastRefresh.getTime());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<String> toSet(Collection<String> values) {
        return values == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<String>(values));
    }

    private static Set<String> toStrings(JSONArray array) throws JSONException {
        Set<String> values = new HashSet<String>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }
}
