// Stand-in for the Parse SDK's entry point (sign-in and push service): keeps the application
// Context so the other Parse stand-ins can keep their values on the device.
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.twitter.Twitter;

public final class Parse {
    private static Context context;

    private Parse() {
    }

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
        ParseUser.current = null;
        ParseInstallation.current = null;
        ParseTwitterUtils.twitter = new Twitter(null, null, null);
    }

    static SharedPreferences prefs() {
        if (context == null) {
            throw new IllegalStateException("Parse.initialize(Context) was not called");
        }
        return context.getSharedPreferences("com.parse.standin", Context.MODE_PRIVATE);
    }
}
