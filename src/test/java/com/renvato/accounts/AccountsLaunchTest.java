/*
 * Drives LaunchPageActivity and the push Receiver on top of the shared test base: serve answers
 * HTTP from a reply folder, and signIn and follow set up the stored account before a launch. Each
 * test builds fresh activities with launch() and reads what they started with next(), which
 * consumes the queued intent. Push payloads reach the receiver as open, receive or delete intents.
 * An opened push is parked in the PushNotification preferences until a launch routes to it and
 * empties them. silence() swaps the server address for a port that never replies, and the caller
 * has to set the address back.
 */
package com.renvato.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.parse.ParsePushBroadcastReceiver;
import com.renvato.AppTest;
import com.renvato.activities.MainActivity;
import com.renvato.activities.authenticator.LaunchPageActivity;
import com.renvato.activities.profile.LeaguePickActivity;
import com.renvato.activities.profile.ProfileActivity;
import com.renvato.activities.social.CommentsActivity;
import com.renvato.activities.tournament.TournamentRankingActivity;
import com.renvato.receiver.Receiver;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cold start routing, the guest screen and push notifications (LaunchPageActivity, Receiver). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsLaunchTest extends AppTest {

    /**
     * Reply folder shared with the other account tests; its comments reply lists a comment by user
     * u2 first.
     */
    static final String DATA = "src/test/data/accounts/ok";
    /**
     * Signed-in profile used across the account tests; it is written with single quotes, which
     * org.json parses, so it needs no escaping.
     */
    static final String PROFILE = "{'userId':'u1','username':'kim','sessionToken':'s1','pictureUrl':'','avatarCode':'avatar_002','currentBalance':3000}";

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static LaunchPageActivity launch() {
        // setup() runs create, start, resume and visible, so any routing done in those callbacks
        // has already happened when this returns.
        return Robolectric.buildActivity(LaunchPageActivity.class).setup().get();
    }

    private static String next(Activity activity) {
        // Pops the oldest started intent, so a second call sees the next one; null means the
        // activity started nothing.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Hands the payload to the receiver as the push service does when the notification is opened. */
    static void openPush(String payload) {
        new Receiver().onReceive(app(), new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN)
                .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, payload));
    }

    /**
     * Points the app at a loopback port that takes requests and answers none, a slow network; closing
     * it (the test does, else it closes itself after 30 s) fails the requests waiting on it.
     */
    static ServerSocket silence() throws IOException {
        // Port 0 lets the system pick a free port; with a backlog of 10, connections complete at
        // the socket level but nothing ever reads or answers them, so client requests hang until
        // the socket is closed.
        ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        // Every request the app builds from Constants.URL now goes to this port, until the caller
        // sets the address back.
        Constants.URL = "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort();
        // A daemon timer, so a timer still pending never keeps the test JVM alive.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // An error from close is dropped; nothing waits on this timer thread.
                    silent.close();
                } catch (IOException e) {
                }
            }
        }, 30000);
        return silent;
    }

    private static SharedPreferences pending() {
        // Mode 0 is MODE_PRIVATE; this store holds an opened push until a launch handles it, and
        // an empty map means nothing is pending.
        return app().getSharedPreferences("PushNotification", 0);
    }

    @Test
    public void coldStartRoutesByProfileLeaguesAndPendingPush() throws Exception {
        serve(DATA);
        LaunchPageActivity guest = launch();
        // With no stored profile the guest screen stays: nothing is started and the activity is
        // not finishing.
        assertNull(next(guest));
        assertFalse(guest.isFinishing());

        signIn(PROFILE);
        LaunchPageActivity noLeagues = launch();
        // A profile that follows no league goes to the league picker, and the launch page stays
        // underneath it.
        assertEquals(LeaguePickActivity.class.getName(), next(noLeagues));
        assertFalse(noLeagues.isFinishing());

        follow("NBA");
        LaunchPageActivity home = launch();
        // With a profile and a followed league the launch page goes straight to MainActivity and
        // finishes itself.
        assertEquals(MainActivity.class.getName(), next(home));
        assertTrue(home.isFinishing());

        openPush("{'pushType':'comment','gameKey':'g1','questionKey':'q1','alert':'New comment'}");
        LaunchPageActivity comment = launch();
        // The comment route loads the comments from the server first, so the start happens later;
        // once the page is finishing the intent is queued.
        waitFor(comment::isFinishing);
        Intent intent = shadowOf(comment).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), intent.getComponent().getClassName());
        // commentslist carries the server reply as a JSON array string; u2 is the first commenter
        // in the ok replies.
        assertEquals("u2", new JSONArray(intent.getStringExtra("commentslist")).getJSONObject(0).getString("userId"));
        assertEquals("q1", intent.getStringExtra("questionId"));
        assertEquals("g1", intent.getStringExtra("gameId"));
        assertTrue(comment.isFinishing());
        // Handling the push empties the pending store, so a later launch routes normally again.
        assertTrue(pending().getAll().isEmpty());

        // A userProfile push: see pushNotificationStacksAlertsAndOpensTheRouter.
        openPush("{'pushType':'acceptTournament','tournamentId':'t1','title':'Finals','description':'Win it',"
                + "'startDate':'2015-05-01','expireDate':'2015-06-01','subscribeLeagues':'NBA'}");
        // This route is taken during setup itself, so no wait is needed; each payload field lands
        // in its own tournament extra.
        intent = shadowOf(launch()).getNextStartedActivity();
        assertEquals(TournamentRankingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("t1", intent.getStringExtra("tournamentId"));
        assertEquals("Finals", intent.getStringExtra("tournamentTitle"));
        assertEquals("Win it", intent.getStringExtra("tournamentDescription"));
        assertEquals("2015-05-01", intent.getStringExtra("tournamentStartDate"));
        assertEquals("2015-06-01", intent.getStringExtra("tournamentEndDate"));
        assertEquals("NBA", intent.getStringExtra("tournamentLeagues"));
        assertTrue(pending().getAll().isEmpty());

        // A stored profile without avatarCode gets the default one, sent with PUT /v1/users/{id}.
        signIn("{'userId':'u1','username':'kim','sessionToken':'s1','pictureUrl':''}", "NBA");
        launch();
        // The avatar update runs in the background, so the test waits until a PUT has reached the
        // server before checking the latest request.
        waitFor(() -> server.requests.stream().anyMatch(r -> r.method.equals("PUT")));
        assertEquals("/v1/users/u1", server.requests.get(server.requests.size() - 1).path);
        assertEquals("avatar_001", new JSONObject(server.requests.get(server.requests.size() - 1).body).getString("avatarCode"));
        // The stored profile is rewritten only once the reply arrives, hence the second wait.
        waitFor(() -> Utils.getProfileInfo(app()).contains("avatar_001"));
    }

    /** Lets the pager's page animation run, then draws a frame (the looper clock only moves when told). */
    private static void settle(Activity activity) {
        // Robolectric's paused main looper runs scheduled work only when its clock is moved on;
        // one second covers the pager's scroll animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        // The root must already be laid out, since createBitmap rejects a zero width or height;
        // the frame is drawn with native graphics.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void guestScreenCarouselLoginDialogsAndSkip() throws Exception {
        serve(DATA);
        LaunchPageActivity launch = launch();
        ViewPager pager = (ViewPager) launch.findViewById(R.id.pager);
        CirclePageIndicator indicator = (CirclePageIndicator) launch.findViewById(R.id.indicator);
        // The indicator keeps its current page in a private field, so it is read by reflection.
        Field current = CirclePageIndicator.class.getDeclaredField("mCurrentPage");
        current.setAccessible(true);
        assertEquals(3, pager.getAdapter().getCount());
        // The timer moves the pager on every 2 s until the last page.
        waitFor(() -> pager.getCurrentItem() == 2);
        settle(launch);
        // After the looper has run, the indicator agrees with the pager on the last page, index 2.
        assertEquals(2, current.getInt(indicator));
        assertTrue(texts(launch.getWindow().getDecorView()).contains("Who scores more points tonight?"));

        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>,
        // so this finds the fragment of the third page.
        View page = launch.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView();
        // Picking an answer as a guest opens a log-in dialog whose title names the player; its
        // negative button offers Twitter.
        page.findViewById(R.id.question_button1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pick James? Log in first", shadowOf(dialog).getTitle().toString());
        assertEquals("Twitter Login", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.dismiss();
        page.findViewById(R.id.question_button2).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pick Curry? Log in first", shadowOf(dialog).getTitle().toString());
        // The positive button starts the sign-up whose request goes to /v1/users/new/fb.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.requests.stream().anyMatch(r -> r.path.equals("/v1/users/new/fb")));

        LaunchPageActivity skipping = launch();
        // A pending profile push does not change where skip leads: it still opens the league
        // picker, and the pending store is emptied.
        openPush("{'pushType':'userProfile','followerId':'u9'}");
        skipping.findViewById(R.id.sign_in_skip_for_now_bn).performClick();
        assertEquals(LeaguePickActivity.class.getName(), next(skipping));
        assertTrue(skipping.isFinishing());
        assertTrue(pending().getAll().isEmpty());
    }

    private static void receive(String payload) {
        // Delivers a payload as an arriving push, whereas openPush simulates the user opening it.
        new Receiver().onReceive(app(), new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
                .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, payload));
    }

    @Test
    public void pushNotificationStacksAlertsAndOpensTheRouter() throws Exception {
        serve(DATA);
        signIn(PROFILE, "NBA");
        // A delete first empties the receiver's stack of alerts, so the count below starts from
        // zero.
        new Receiver().onReceive(app(), new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_DELETE));
        for (int i = 1; i <= 5; i++) {
            receive("{'alert':'Game " + i + " starts'}");
        }
        receive("{'alert':'Lee follows you','pushType':'userProfile','followerId':'u7'}");
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every push is posted under notification id 1, so each new one replaces the previous
        // notification.
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("Renvato Message", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lee follows you", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Six alerts arrived but the expanded text keeps only the last five, oldest first, each on
        // its own line after a dash; Game 1 has dropped off.
        assertEquals("- Game 2 starts\n- Game 3 starts\n- Game 4 starts\n- Game 5 starts\n- Lee follows you\n",
                shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Make Your Pick", shown.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // number still counts all six alerts received since the delete.
        assertEquals(6, shown.number);

        // Opening the notification delivers its content intent back to the receiver.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(app().getPackageName(), open.getPackage());
        new Receiver().onReceive(app(), open);
        // Handling the open parks the payload's fields in the pending store for the launch page.
        assertEquals("userProfile", pending().getString("pushType", null));
        assertEquals("u7", pending().getString("followerId", null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LaunchPageActivity.class.getName(), started.getComponent().getClassName());
        // The receiver starts the activity from the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Built from that intent, the launch page reads the pending push and opens the follower's
        // profile.
        LaunchPageActivity launch = Robolectric.buildActivity(LaunchPageActivity.class, started).setup().get();
        Intent profile = shadowOf(launch).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u7", profile.getStringExtra("userId"));

        receive("{'alert':'Next game'}");
        // Opening reset the stack, so the next alert is counted from one again.
        assertEquals(1, shadowOf(manager).getNotification(1).number);
    }
}
