// Stand-in for Appsee (session analytics service): logs what it is given.
package com.appsee;

import android.util.Log;

public final class Appsee {
    private static final String TAG = "Appsee";

    private Appsee() {
    }

    public static void start(String apiKey) {
        Log.i(TAG, "start");
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "user id: " + userId);
    }

    public static void addEvent(String eventName) {
        Log.i(TAG, "event: " + eventName);
    }
}
