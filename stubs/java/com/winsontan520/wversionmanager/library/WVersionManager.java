// Stand-in for WVersionManager (app update check and rating prompt): checkVersion() fetches the
// version content URL in the background, expecting {"version_code":N,"content":"..."}, and offers
// the update when N is above the installed versionCode; askForRate() shows the rating prompt.
// Both open the app's market page.
package com.winsontan520.wversionmanager.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class WVersionManager {
    private static final String TAG = "WVersionManager";

    private final Activity activity;
    private String versionContentUrl;
    private Drawable icon;
    private String title;
    private String message;
    private String askForRatePositiveLabel = "Rate";
    private String askForRateNegativeLabel = "Later";
    private OnReceiveListener onReceiveListener;

    public WVersionManager(Activity activity) {
        this.activity = activity;
    }

    public void setVersionContentUrl(String versionContentUrl) {
        this.versionContentUrl = versionContentUrl;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAskForRatePositiveLabel(String label) {
        askForRatePositiveLabel = label;
    }

    public void setAskForRateNegativeLabel(String label) {
        askForRateNegativeLabel = label;
    }

    public void setOnReceiveListener(OnReceiveListener listener) {
        onReceiveListener = listener;
    }

    public void checkVersion() {
        new AsyncTask<String, Void, String>() {
            private int status = -1;

            @Override
            protected String doInBackground(String... urls) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                    try {
                        status = connection.getResponseCode();
                        return status == HttpURLConnection.HTTP_OK ? read(connection.getInputStream()) : null;
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "version check failed: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (onReceiveListener == null || onReceiveListener.onReceive(status, result)) {
                    offerUpdate(result);
                }
            }
        }.execute(versionContentUrl);
    }

    public void askForRate() {
        new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(title == null ? "Please rate us!" : title)
                .setMessage(message)
                .setPositiveButton(askForRatePositiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openMarketPage();
                    }
                })
                .setNegativeButton(askForRateNegativeLabel, null)
                .show();
    }

    private void offerUpdate(String result) {
        if (result == null) {
            return;
        }
        try {
            JSONObject version = new JSONObject(result);
            int versionCode = version.optInt("version_code");
            int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            if (versionCode <= installed) {
                return;
            }
            // The "Remind me later" and "Ignore this version" buttons only close the dialog here,
            // so the next checkVersion() offers the same update again, whereas the library
            // remembers an ignored version and waits out a reminder period before asking again.
            new AlertDialog.Builder(activity)
                    .setIcon(icon)
                    .setTitle(title == null ? "New Update Available" : title)
                    .setMessage(version.optString("content"))
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openMarketPage();
                        }
                    })
                    .setNeutralButton("Remind me later", null)
                    .setNegativeButton("Ignore this version", null)
                    .show();
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            Log.w(TAG, "version check answer not usable: " + e);
        }
    }

    private void openMarketPage() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
