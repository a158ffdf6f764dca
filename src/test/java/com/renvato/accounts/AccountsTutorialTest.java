/*
 * Runs the first-run tutorial over the first upcoming game and follows it into the bet page's
 * overlay, under Robolectric's native graphics mode. tutorialIntent signs in, sets the tutorial
 * preference and fetches the first upcoming game from the served data, then builds the intent the
 * tutorial starts with. tap sends real down and up touch events at a view's centre through the
 * root view, so touches go through the window's dispatch instead of a direct performClick. The
 * tests check the prompts at each step and the extras handed to BetActivity; they also check that
 * rotating closes the loading dialog and that both ending paths clear the tutorial flag.
 */
package com.renvato.accounts;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.renvato.AppTest;
import com.renvato.activities.MainActivity;
import com.renvato.activities.authenticator.BetTutorialActivity;
import com.renvato.activities.authenticator.TutorialActivity;
import com.renvato.activities.games.BetActivity;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.Constants;
import com.wingo.renvato.nbadraft.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run tutorial over the first upcoming game, and the bet page's overlay. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTutorialTest extends AppTest {

    /** The intent GamesUpcomingFragment starts the tutorial with on a first run. */
    private Intent tutorialIntent() throws Exception {
        // Starts the server on the launch data used by AccountsLaunchTest and signs in with its
        // profile under the NBA filter.
        serve(AccountsLaunchTest.DATA);
        signIn(AccountsLaunchTest.PROFILE, "NBA");
        // commit writes synchronously, so the flag is stored before the activity reads it; apply
        // could still be pending.
        RuntimeEnvironment.getApplication().getSharedPreferences("tutorialOverlay", 0).edit().putBoolean("tutorial", true).commit();
        // The first upcoming game is passed on as JSON text; an empty upcoming list makes
        // getJSONObject(0) throw and fails setup.
        String game = ConnectServer.GetJsonArrayGet(Constants.getURLGamesUpcoming("u1", "NBA")).getJSONObject(0).toString();
        return new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class)
                .putExtra("gameFilter", "NBA").putExtra("gameObjectTutorial", game);
    }

    private TutorialActivity startTutorial() throws Exception {
        return Robolectric.buildActivity(TutorialActivity.class, tutorialIntent()).setup().get();
    }

    private static String prompt(TutorialActivity tutorial) {
        return ((TextView) tutorial.findViewById(R.id.tutorialText)).getText().toString();
    }

    /** A finger tap on the middle of the view, through the window's touch dispatch. */
    private static void tap(View view) {
        // Window coordinates of the view's centre: a view at (0, 200) sized 400 by 100 is tapped
        // at (200, 250).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Dispatching from the root view lets the window's hit testing decide which view gets the
        // touch, as a finger would.
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down at the same point, so the gesture reads as
        // a tap, not a drag.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs one second of main-looper time so posted click handlers, prompt changes and
        // animations finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tutorialLeadsFromTheGameToAPickInTutorialMode() throws Exception {
        TutorialActivity tutorial = startTutorial();
        // The second recorded request is the game's question list, checked below; the prompt is
        // read only once it has arrived and the looper has run.
        waitFor(() -> server.requests.size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Tap on the game", prompt(tutorial));
        ExpandableListView games = ((PullToRefreshExpandableListView) tutorial
                .findViewById(R.id.games_upcoming_expandablelistview)).getRefreshableView();
        assertEquals("/v1/sports/all/leagues/epl/games/g1/qs", server.requests.get(1).path);

        // Tapping game row 0 expands it; its child row at index 1 holds the nested question list.
        tap(games.getChildAt(0));
        assertEquals("Tap on the question", prompt(tutorial));
        ExpandableListView questions = (ExpandableListView) games.getChildAt(1)
                .findViewById(R.id.games_secondlevel_expandablelistview);
        assertTrue(texts(questions).contains("Who wins tonight?"));
        tap(questions.getChildAt(0));
        assertEquals("Make your pick", prompt(tutorial));
        // Tapping the second option makes the tutorial start BetActivity for a result and finish
        // itself.
        tap(questions.findViewById(R.id.games_thirdlevel_item_pick2_linearlayout));

        ShadowActivity.IntentForResult bet = shadowOf(tutorial).getNextStartedActivityForResult();
        assertEquals(BetActivity.class.getName(), bet.intent.getComponent().getClassName());
        assertEquals(102, bet.requestCode);
        assertTrue(bet.intent.getBooleanExtra("fromTutorial", false));
        // Default true means this only passes if the extra is present and false, since pick2 is
        // the second option.
        assertFalse(bet.intent.getBooleanExtra("isFirstOption", true));
        assertEquals("g1", bet.intent.getStringExtra("gameId"));
        assertEquals("q1", bet.intent.getStringExtra("questionId"));
        assertTrue(tutorial.isFinishing());

        // Building the bet page from the same intent makes it start BetTutorialActivity, because
        // fromTutorial is set.
        BetActivity betPage = Robolectric.buildActivity(BetActivity.class, bet.intent).setup().get();
        Intent overlay = shadowOf(betPage).getNextStartedActivity();
        assertEquals(BetTutorialActivity.class.getName(), overlay.getComponent().getClassName());
        BetTutorialActivity tip = Robolectric.buildActivity(BetTutorialActivity.class, overlay).setup().get();
        // Tapping anywhere on the overlay layout dismisses it.
        tap(tip.findViewById(R.id.tutorialLayout));
        assertTrue(tip.isFinishing());
    }

    @Test
    public void rotatingWhileTheQuestionsLoadClosesTheirDialog() throws Exception {
        Intent intent = tutorialIntent();
        // This test relies on the question load still being in flight when the activity is
        // recreated; the socket is closed at the end.
        ServerSocket silent = AccountsLaunchTest.silence();
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class, intent).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        controller.recreate();
        // The dialog shown by the first activity must be closed by recreation, not left showing.
        assertFalse(loading.isShowing());
        // Only one fragment after recreate means the restored activity did not add a second copy
        // of its fragment.
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
        silent.close();
        waitFor(() -> true);
    }

    @Test
    public void endButtonAndBackTurnTheTutorialOff() throws Exception {
        TutorialActivity tutorial = startTutorial();
        tutorial.findViewById(R.id.tutorialEndButton).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
        // Reading with a default of true means a missing key would fail too; only an explicit
        // false passes.
        assertFalse(tutorial.getSharedPreferences("tutorialOverlay", 0).getBoolean("tutorial", true));

        // The flag is set again so the back-press check cannot pass on the write left by the end
        // button.
        tutorial.getSharedPreferences("tutorialOverlay", 0).edit().putBoolean("tutorial", true).commit();
        TutorialActivity again = Robolectric.buildActivity(TutorialActivity.class, tutorial.getIntent()).setup().get();
        again.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertFalse(again.getSharedPreferences("tutorialOverlay", 0).getBoolean("tutorial", true));
    }
}
