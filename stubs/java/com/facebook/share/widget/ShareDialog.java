// Stand-in for the Facebook SDK's ShareDialog (share service): logs what it is given to share and
// shows nothing.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
    private static final String TAG = "ShareDialog";

    private ShareDialog() {
    }

    public static void show(Activity activity, ShareLinkContent content) {
        Log.i(TAG, "share from " + activity.getClass().getSimpleName() + ": " + content);
    }
}
