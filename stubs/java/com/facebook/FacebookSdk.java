// Stand-in for the Facebook SDK's FacebookSdk (sign-in and share service): keeps the application
// Context so the current AccessToken is kept on the device, and reads the app id from the manifest.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    private static Context context;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context ctx) {
        context = ctx.getApplicationContext();
        AccessToken.loadCurrent();
    }

    public static String getApplicationId() {
        try {
            ApplicationInfo info = context().getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("com.facebook.standin", Context.MODE_PRIVATE);
    }

    private static Context context() {
        if (context == null) {
            throw new IllegalStateException("FacebookSdk.sdkInitialize(Context) was not called");
        }
        return context;
    }
}
