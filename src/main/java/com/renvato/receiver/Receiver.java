/*
 * Handles Parse push broadcasts. Each received push is parsed for its alert text, which is
 * appended to a static event list and shown in a single notification whose expanded view lists the
 * latest alerts and whose number counts pushes. Opening the notification logs analytics, copies
 * known keys from the push JSON into the "PushNotification" preferences and starts the launch
 * page. Opening or dismissing resets the counter and the list. The numMessages and events fields
 * are static, so they are shared across calls and last only as long as the process.
 */
package com.renvato.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.appsee.Appsee;
import com.flurry.android.FlurryAgent;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;
import com.renvato.activities.authenticator.LaunchPageActivity;
import com.wingo.renvato.nbadraft.R;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Receiver extends ParsePushBroadcastReceiver {
    private static final int NOTIFICATION_ID = 1;
    private static final String TAG = "Push";
    /**
     * Static so the count survives across receiver instances, since a fresh instance may handle
     * each broadcast.
     */
    public static int numMessages = 0;
    /**
     * Upper bound on alerts shown in the expanded text; older alerts stay in events but are not
     * displayed.
     */
    public static int inboxLimit = 5;
    /**
     * Every alert since the last open or dismiss, oldest first; entries are only ever removed all
     * at once by clear.
     */
    public static ArrayList<String> events = new ArrayList<>();

    @Override
    public void onPushReceive(Context context, Intent intent) {
        Log.d(TAG, "onPushReceive(): push received");
        Bundle extras = intent.getExtras();

        String appPackageName = context.getPackageName();

        // Random request codes make each push's PendingIntents distinct from those of earlier
        // pushes, because the request code is part of a PendingIntent's identity.
        Random rnd = new Random();
        int contentIntentRequestCode = rnd.nextInt();
        int deleteIntentRequestCode = rnd.nextInt();

        Intent contentIntent = new Intent(
                ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
        Intent deleteIntent = new Intent(
                ParsePushBroadcastReceiver.ACTION_PUSH_DELETE);

        // restrict both broadcasts to this app's own receiver
        contentIntent.putExtras(extras);
        contentIntent.setPackage(appPackageName);

        deleteIntent.putExtras(extras);
        deleteIntent.setPackage(appPackageName);

        PendingIntent pushOpen = PendingIntent.getBroadcast(context,
                contentIntentRequestCode, contentIntent,
                PendingIntent.FLAG_CANCEL_CURRENT); // cancel any existing
        // matching pending intent
        PendingIntent pushDelete = PendingIntent.getBroadcast(context,
                deleteIntentRequestCode, deleteIntent,
                PendingIntent.FLAG_CANCEL_CURRENT); // cancel any existing
        // matching pending intent

        StringBuilder pushNotification = new StringBuilder();
        int icon = R.drawable.ic_push;
        // If the payload is not valid JSON or has no "alert" key, the JSONException is caught:
        // alert keeps this default, nothing is added to events and the expanded text stays empty.
        String data = intent.getExtras().getString(ParsePushBroadcastReceiver.KEY_PUSH_DATA);
        String alert = "New message from renvato";
        try {

            JSONObject obj = new JSONObject(data);
            alert = obj.getString("alert");
            events.add(alert);
            // show only the last inboxLimit messages in the expanded view
            if (events.size()-inboxLimit <= 0){
                for (int i = 0; i < events.size(); i++){
                    pushNotification.append("- "+events.get(i) + '\n');
                }
            }
            else {
                // Skip the oldest entries so exactly inboxLimit remain; for example 7 events with
                // a limit of 5 gives diff 2 and shows indices 2 to 6.
                int diff = events.size()-inboxLimit;
                for (int i = diff; i < events.size(); i++){
                    pushNotification.append("- "+events.get(i) + '\n');
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Uri notificationSound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id means each push replaces the same notification instead of adding another.
        // The pre-increment makes the first push show 1. The count goes back to 0 on open or
        // dismiss.
        mNotificationManager.notify(
                NOTIFICATION_ID,
                new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setContentIntent(pushOpen)
                        .setDeleteIntent(pushDelete).setContentTitle("Renvato Message")
                        .setContentText(alert)
                        .setStyle(new NotificationCompat.BigTextStyle().
                                bigText(pushNotification.toString()).setBigContentTitle("Renvato Message")
                                .setSummaryText("Make Your Pick"))

                        .setSound(notificationSound)
                        .setAutoCancel(true)
                        .setNumber(++numMessages).build());
    }

    /**
     * Overrides without calling super, so the base open handling does not run; this method records
     * the Parse open and starts the activity itself.
     */
    @Override
    public void onPushOpen(Context context, Intent intent) {
        ParseAnalytics.trackAppOpenedInBackground(intent);
        FlurryAgent.logEvent("pushOpen");
        Appsee.addEvent("pushOpen");

        // Only keys present in this payload are written, so keys absent from it keep whatever an
        // earlier push stored.
        SharedPreferences sharedPref = context.getSharedPreferences(
                "PushNotification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        String gameKey;
        String gameStatus;
        String followerId;
        String pushType;
        String questionKey;
        String tournamentId;
        String title;
        String description;
        String startDate;
        String expireDate;
        String subscribeLeagues;

        String data = intent.getExtras().getString(ParsePushBroadcastReceiver.KEY_PUSH_DATA);
        try {

            JSONObject obj = new JSONObject(data);
            if (obj.has("gameKey")) {
                gameKey = obj.getString("gameKey");
                editor.putString("gameKey", gameKey);
            }
            if (obj.has("gameStatus")) {
                gameStatus = obj.getString("gameStatus");

                editor.putString("gameStatus", gameStatus);
            }
            if (obj.has("questionKey")) {
                questionKey = obj.getString("questionKey");
                editor.putString("questionKey", questionKey);
            }
            if (obj.has("pushType")) {
                pushType = obj.getString("pushType");

                editor.putString("pushType", pushType);
            }
            if (obj.has("followerId")) {
                followerId = obj.getString("followerId");

                editor.putString("followerId", followerId);
            }
            if (obj.has("tournamentId")) {
                tournamentId = obj.getString("tournamentId");

                editor.putString("tournamentId", tournamentId);
            }
            // The tournament fields are stored under renamed keys, for example title as
            // tournamentTitle and expireDate as tournamentEndDate, so readers must use the stored
            // names.
            if (obj.has("title")) {
                title = obj.getString("title");

                editor.putString("tournamentTitle", title);
            }
            if (obj.has("description")) {
                description = obj.getString("description");

                editor.putString("tournamentDescription", description);
            }
            if (obj.has("startDate")) {
                startDate = obj.getString("startDate");

                editor.putString("tournamentStartDate", startDate);
            }
            if (obj.has("expireDate")) {
                expireDate = obj.getString("expireDate");

                editor.putString("tournamentEndDate", expireDate);
            }
            if (obj.has("subscribeLeagues")) {
                subscribeLeagues = obj.getString("subscribeLeagues");

                editor.putString("tournamentLeagues", subscribeLeagues);
            }

            // commit writes synchronously; if parsing fails, the catch skips this line and none of
            // the puts are saved.
            editor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reset runs even when parsing failed, so the next push starts a fresh count and list.
        numMessages = 0;
        events.clear();
        Intent i = new Intent(context, LaunchPageActivity.class);
        // NEW_TASK is needed because the activity is started from a broadcast context, not from an
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);

    }

    @Override
    public void onPushDismiss(Context context, Intent intent) {
        numMessages = 0;
        events.clear();
        // Clears the shared state first, then lets the base class run its own dismiss handling.
        super.onPushDismiss(context, intent);
    }

}
