// Stand-in for the Parse SDK's ParseTwitterUtils (sign-in service): Twitter sign-in completes,
// without any Twitter screen, for the account in the stand-in account file; getTwitter() then
// names that account.
package com.parse;

import android.content.Context;

import com.parse.twitter.Twitter;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import standin.Account;

public final class ParseTwitterUtils {
    static Twitter twitter = new Twitter(null, null, null);

    private ParseTwitterUtils() {
    }

    public static Twitter getTwitter() {
        return twitter;
    }

    public static void logIn(Context context, LogInCallback callback) {
        ParseUser user = null;
        ParseException error = null;
        try {
            JSONObject account = Account.load();
            Twitter signedIn = new Twitter(account.getString("twitterUserId"),
                    account.getString("twitterScreenName"), account.getString("twitterToken"));
            user = ParseUser.logIn(account, "twitter", new JSONObject()
                    .put("id", signedIn.getUserId())
                    .put("screen_name", signedIn.getScreenName()));
            twitter = signedIn;
        } catch (IOException | JSONException e) {
            error = new ParseException(ParseException.OTHER_CAUSE, "Twitter sign-in failed: " + e);
        }
        ParseUser.deliver(callback, user, error);
    }
}
