// Stand-in for the Parse SDK's Twitter client (sign-in service): the signed-in Twitter account's
// id and screen name; signRequest only adds a plain Authorization header naming the account's
// token (no real OAuth signature).
package com.parse.twitter;

import org.apache.http.client.methods.HttpUriRequest;

public class Twitter {
    private final String userId;
    private final String screenName;
    private final String authToken;

    public Twitter(String userId, String screenName, String authToken) {
        this.userId = userId;
        this.screenName = screenName;
        this.authToken = authToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getScreenName() {
        return screenName;
    }

    public void signRequest(HttpUriRequest request) {
        request.addHeader("Authorization", "OAuth oauth_token=\"" + authToken + "\"");
    }
}
