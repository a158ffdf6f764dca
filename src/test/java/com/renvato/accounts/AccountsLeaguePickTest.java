/*
 * Exercises LeaguePickActivity, reached by skipping on the launch page or as a signed-in user.
 * Tapping a league toggles its red logo and check mark, continuing with no pick shows an alert,
 * and continuing otherwise saves the leagues on the UILApplication. For a signed-in user the
 * leagues are also subscribed on the push installation, whose JSON is read back from its
 * preferences. The continue button then leads to MainActivity, or to the comments or profile named
 * by a pending push, which it consumes.
 */
package com.renvato.accounts;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.renvato.AppTest;
import com.renvato.UILApplication;
import com.renvato.activities.MainActivity;
import com.renvato.activities.authenticator.LaunchPageActivity;
import com.renvato.activities.profile.LeaguePickActivity;
import com.renvato.activities.profile.ProfileActivity;
import com.renvato.activities.social.CommentsActivity;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking leagues after sign-in or skip, and where the pick leads next. */
public class AccountsLeaguePickTest extends AppTest {


    private static UILApplication app() {
        return (UILApplication) RuntimeEnvironment.getApplication();
    }

    private static LeaguePickActivity pickScreen() {
        return Robolectric.buildActivity(LeaguePickActivity.class).setup().get();
    }

    private static boolean picked(Activity screen, int logo, int red, int check) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so the picked state
        // is told by which logo image is shown.
        int shown = shadowOf(((ImageView) screen.findViewById(logo)).getDrawable()).getCreatedFromResId();
        // A league counts as picked only when both the red logo and its check mark show.
        return shown == red && screen.findViewById(check).getVisibility() == View.VISIBLE;
    }

    private static String subscribed() throws Exception {
        String installation = app().getSharedPreferences("com.parse.standin", 0).getString("installation", "{}");
        // optString returns the given null when the installation has no subscribe entry, as for a
        // guest.
        return new JSONObject(installation).optString("subscribe", null);
    }

    private static Intent carryOn(LeaguePickActivity screen) throws Exception {
        screen.findViewById(R.id.league_pick_league_pick_bn).performClick();
        // Continuing may wait on the network first, so the started intent is read only once the
        // screen finishes.
        waitFor(screen::isFinishing);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void pickedLeaguesAreKeptInOrderSubscribedAndLeadOn() throws Exception {
        serve(AccountsLaunchTest.DATA);
        LaunchPageActivity launch = Robolectric.buildActivity(LaunchPageActivity.class).setup().get();
        launch.findViewById(R.id.sign_in_skip_for_now_bn).performClick();
        Intent skip = shadowOf(launch).getNextStartedActivity();
        LeaguePickActivity guest = Robolectric.buildActivity(LeaguePickActivity.class, skip).setup().get();
        guest.findViewById(R.id.league_pick_league_pick_bn).performClick();
        // With nothing picked the button only warns, and the screen stays open.
        assertEquals("Pick at least one league",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(guest.isFinishing());
        guest.findViewById(R.id.mlb_button).performClick();
        assertTrue(picked(guest, R.id.mlb_button, R.drawable.mlb_logo_red, R.id.league_pick_league_check4));
        // A second tap on the same league unpicks it.
        guest.findViewById(R.id.mlb_button).performClick();
        assertFalse(picked(guest, R.id.mlb_button, R.drawable.mlb_logo_red, R.id.league_pick_league_check4));
        guest.findViewById(R.id.epl_button).performClick();
        assertEquals(MainActivity.class.getName(), carryOn(guest).getComponent().getClassName());
        assertEquals(Arrays.asList("EPL"), app().getLeagues());
        // A guest's picks are kept in the app but not subscribed on the installation.
        assertEquals(null, subscribed());

        signIn(AccountsLaunchTest.PROFILE, "EPL");
        LeaguePickActivity screen = pickScreen();
        // A signed-in user's stored leagues come back already picked when the screen opens.
        assertTrue(picked(screen, R.id.epl_button, R.drawable.epl_logo_red, R.id.league_pick_league_check2));
        screen.findViewById(R.id.tell_us_bn).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@app.example", mail.getDataString());
        // The feedback mail text ends with the signed-in username.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("kim"));
        screen.findViewById(R.id.nba_draft_button).performClick();
        screen.findViewById(R.id.mlb_button).performClick();
        screen.findViewById(R.id.nba_button).performClick();
        assertTrue(picked(screen, R.id.nba_draft_button, R.drawable.nba_draft_red, R.id.league_pick_league_check3));
        assertTrue(picked(screen, R.id.nba_button, R.drawable.nba_logo_red, R.id.league_pick_league_check1));
        assertEquals(MainActivity.class.getName(), carryOn(screen).getComponent().getClassName());
        // Tapped as NBADRAFT, MLB, NBA with EPL already held, yet subscribed in the fixed order
        // NBA, MLB, EPL, NBADRAFT rather than tap order.
        assertEquals("[\"NBA\",\"MLB\",\"EPL\",\"NBADRAFT\"]", subscribed());
        app().leagues.clear();
        // Emptying the in-memory list and rerunning onCreate shows the leagues were saved and are
        // reloaded in that same order.
        app().onCreate();
        assertEquals(Arrays.asList("NBA", "MLB", "EPL", "NBADRAFT"), app().getLeagues());

        // A pending comment or profile push is opened instead of MainActivity. On a slow network the
        // loading dialog shows while the comments load.
        AccountsLaunchTest.openPush("{'pushType':'comment','gameKey':'g1','questionKey':'q1'}");
        // From here on each AsyncTask runs on its own thread after a 300 ms delay, which keeps the
        // loading dialog up long enough to observe.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            task.run();
        }).start());
        // turned while the comments load: their dialog goes with the old screen
        ActivityController<LeaguePickActivity> turned = Robolectric.buildActivity(LeaguePickActivity.class).setup();
        turned.get().findViewById(R.id.league_pick_league_pick_bn).performClick();
        // Whatever dialog was latest before the click; waiting for a different one catches the
        // loading dialog once it appears.
        Dialog login = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowDialog.getLatestDialog() != login);
        Dialog loading = ShadowDialog.getLatestDialog();
        // Recreating the activity mid-load has to take the loading dialog down rather than leave
        // it on the destroyed screen.
        turned.recreate();
        assertFalse(loading.isShowing());
        screen = pickScreen();
        screen.findViewById(R.id.league_pick_league_pick_bn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        waitFor(screen::isFinishing);
        // The comments are started for a result with request code 120, not by a plain start.
        ShadowActivity.IntentForResult comments = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CommentsActivity.class.getName(), comments.intent.getComponent().getClassName());
        assertEquals(120, comments.requestCode);
        assertEquals("u2", new JSONArray(comments.intent.getStringExtra("commentslist")).getJSONObject(0).getString("userId"));
        assertTrue(app().getSharedPreferences("PushNotification", 0).getAll().isEmpty());
        AccountsLaunchTest.openPush("{'pushType':'userProfile','followerId':'u9'}");
        // A pending profile push sends the continue button to the follower's profile instead of
        // MainActivity.
        Intent profile = carryOn(pickScreen());
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u9", profile.getStringExtra("userId"));
    }
}
