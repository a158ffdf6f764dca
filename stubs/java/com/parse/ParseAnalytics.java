// Stand-in for the Parse SDK's ParseAnalytics (push service): logs the app-opened events it is given.
package com.parse;

import android.content.Intent;
import android.util.Log;

public final class ParseAnalytics {
    private static final String TAG = "ParseAnalytics";

    private ParseAnalytics() {
    }

    public static void trackAppOpenedInBackground(Intent intent) {
        Log.i(TAG, "app opened, push data: "
                + (intent == null ? null : intent.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA)));
    }
}
