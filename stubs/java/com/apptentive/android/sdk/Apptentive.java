// Stand-in for Apptentive (feedback service): logs the activities and events it is given and
// shows no interaction.
package com.apptentive.android.sdk;

import android.app.Activity;
import android.util.Log;

public final class Apptentive {
    private static final String TAG = "Apptentive";

    private Apptentive() {
    }

    public static void onStart(Activity activity) {
        Log.i(TAG, "start: " + activity.getClass().getSimpleName());
    }

    public static void engage(Activity activity, String event) {
        Log.i(TAG, "engage: " + event + " from " + activity.getClass().getSimpleName());
    }
}
