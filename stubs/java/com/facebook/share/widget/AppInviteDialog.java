// Stand-in for the Facebook SDK's AppInviteDialog (share service): logs the invite it is given and
// shows nothing; it can always be "shown" that way.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.AppInviteContent;

public final class AppInviteDialog {
    private static final String TAG = "AppInviteDialog";

    private AppInviteDialog() {
    }

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Log.i(TAG, "invite from " + activity.getClass().getSimpleName() + ": " + content);
    }
}
