/*
 * Robolectric tests drive the Past tab of the Games page. Each test calls serve with a data folder
 * and signIn with the user and leagues, starts MainActivity with startMain, and opens the tab with
 * openPastTab. It then checks texts, colours, visibilities and the intents that taps start. hold
 * and release route AsyncTask work into a list through ShadowPausedAsyncTask's executor override
 * and run it later, so a test can set whether UI frames or server replies come first; release must
 * follow hold, or later tasks stay queued. count reads the stub server's request log, and the ptr
 * field set by openPastTab is what pull drags. The other ranking test classes reuse KIM, frames,
 * hold, release, count and startMain.
 */
package com.renvato.past;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.renvato.AppTest;
import com.renvato.activities.MainActivity;
import com.renvato.activities.challenge.ChallengeListActivity;
import com.renvato.activities.games.BetActivity;
import com.renvato.activities.games.GamePastDetailActivity;
import com.renvato.activities.games.GamePastRankingActivity;
import com.renvato.utils.Constants;
import com.wingo.renvato.nbadraft.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Past tab of the Games page (GamesPastFragment inside GamesFragment inside MainActivity). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PastGamesTest extends AppTest {

    /**
     * Signed-in user u1 with a balance of 500. The ranking queries expect userId=u1, and the
     * error-reply test expects the 500 to survive when no reply updates it.
     */
    static final String KIM = "{'userId':'u1','username':'kim','currentBalance':500,'pictureUrl':'','avatarCode':'avatar_002'}";

    @Before
    public void firstLeague() {
        // These filter indices are static, so they outlive a test that switched league; zero picks
        // the first league passed to signIn.
        Constants.Filter_Game_Page = 0;
        Constants.Filter_Ranking_Page = 0;
    }

    /** Lets frames run (layout, the action bar menu) besides the queued work. */
    static void frames() {
        // The main looper is paused, so its clock must be advanced. Running what is due over 50 ms
        // lets frame callbacks run as well as already-posted messages.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Starts MainActivity as the launcher does. Background tasks are held until its first frames
     * (and so the action bar menu) are drawn: on a device the server answers later than that.
     */
    static MainActivity startMain() throws Exception {
        // Hold before setup so that tasks started during create and resume are queued rather than
        // answered before the first frame.
        List<Runnable> held = hold();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draws the first frames while the replies are still held, as on a device where the
        // network is slower than drawing.
        frames();
        release(held);
        waitFor(() -> true);
        return main;
    }

    /** Holds the background tasks started from now on, as if the server were slow, until release. */
    static List<Runnable> hold() {
        List<Runnable> held = new ArrayList<Runnable>();
        // From here on, every execute call only appends the task's Runnable to the list.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    static void release(List<Runnable> held) {
        // The executor is restored before the replay, so tasks that the held ones start run at
        // once instead of piling into a list no one releases.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        for (Runnable task : held) {
            // The held tasks are replayed in the order they were queued.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
    }

    /** How many requests the server got for the path. */
    static int count(server.StubServer stub, String path) {
        int n = 0;
        // Iterates a copy, so requests the server records during the loop do not disturb it.
        for (server.StubServer.Request r : new ArrayList<server.StubServer.Request>(stub.requests)) {
            if (r.path.equals(path)) n++;
        }
        return n;
    }

    private PullToRefreshExpandableListView ptr;

    /**
     * Clicks the Past button and reaches the tab's view through the Games fragment and its child
     * fragment tagged Past. It stores the pull-to-refresh wrapper in ptr for later pulls.
     */
    private ExpandableListView openPastTab(MainActivity main) throws Exception {
        main.findViewById(R.id.games_past_bt).performClick();
        View past = main.getFragmentManager().findFragmentByTag("Games").getChildFragmentManager()
                .findFragmentByTag("Past").getView();
        ptr = (PullToRefreshExpandableListView) past.findViewById(R.id.games_upcoming_expandablelistview);
        ExpandableListView games = ptr.getRefreshableView();
        // Three rows are the three past games in the data folder, all collapsed; the wait fails if
        // the reply never fills the list.
        waitFor(() -> { frames(); return games.getChildCount() == 3; });
        return games;
    }

    /**
     * findViewsWithText matches case-insensitive substrings, so the exact equality below picks the
     * one view showing just that text. The cast assumes every match is a TextView.
     */
    private static TextView find(View root, String text) {
        ArrayList<View> out = new ArrayList<View>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : out)
            if (((TextView) v).getText().toString().equals(text)) return (TextView) v;
        throw new AssertionError("no view shows " + text);
    }

    /**
     * Drags 420 px down from y=20 to y=440 in 20 px moves, all with one timestamp, far enough for
     * the pull-to-refresh wrapper to start a refresh on release.
     */
    private static void pull(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 440; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 440, 0));
    }

    private static TextView balance(Activity main) {
        return (TextView) main.findViewById(R.id.actionbar_coins_action_balance);
    }

    @Test
    public void pastGamesShowScoresProfitsMedalsAndTheBalance() throws Exception {
        // Game dates and times in the rows depend on the default zone, so UTC fixes strings such
        // as "Sun, 03/01, 07:30 PM". The finally block restores the zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            serve("src/test/data/past");
            signIn(KIM, "NBA", "EPL");
            MainActivity main = startMain();
            ExpandableListView games = openPastTab(main);

            // Per game, the row shows two teams, a score, a date, a time, the user's profit and
            // the other score. The third game shows "processing" in place of a profit.
            assertEquals("[BULLS, NETS, 101, Sun, 03/01, 07:30 PM, +50, 99, HEAT, KNICKS, 88, Fri, 02/27, 01:00 AM, -20, 95,"
                    + " SUNS, JAZZ, 70, Thu, 02/26, 01:00 AM, processing, 30, 70]", texts(games).toString());
            // In each finished game, orange marks the higher score (BULLS 101 against 99, KNICKS
            // 95 against 88). The processing game leaves JAZZ uncoloured.
            int orange = main.getResources().getColor(R.color.custom_orange);
            assertEquals(orange, find(games, "BULLS").getCurrentTextColor());
            assertEquals(orange, find(games, "KNICKS").getCurrentTextColor());
            assertTrue(find(games, "JAZZ").getCurrentTextColor() != orange);
            assertEquals(View.VISIBLE, games.getChildAt(0).findViewById(R.id.games_firstlevel_item_badge).getVisibility());
            assertEquals(View.GONE, games.getChildAt(1).findViewById(R.id.games_firstlevel_item_badge).getVisibility());
            assertEquals("4.32K", balance(main).getText().toString());

            // Pulling down reloads the games and the balance.
            Constants.USER.put("currentBalance", 1);
            // Spoiling both the stored balance and the shown balance means the wait below can only
            // pass once the refresh writes the server value back.
            balance(main).setText("1");
            // Counting before the pull lets the assertion attribute exactly one extra load to the
            // gesture.
            int loads = count(server, "/v1/sports/all/leagues/NBA/games/past");
            pull(ptr);
            waitFor(() -> { frames(); return "4.32K".equals(balance(main).getText().toString()); });
            assertEquals(loads + 1, count(server, "/v1/sports/all/leagues/NBA/games/past"));
            assertEquals(4321, Constants.USER.getInt("currentBalance"));

            // Choosing another league in the action bar loads that league's games (none here).
            main.getActionBar().setSelectedNavigationItem(1);
            // Index 1 is EPL, the second league given to signIn. The data folder has no EPL past
            // games, so the list empties.
            waitFor(() -> { frames(); return games.getExpandableListAdapter().getGroupCount() == 0; });
            assertTrue(count(server, "/v1/sports/all/leagues/EPL/games/past") > 0);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static Intent next(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openingAGameShowsItsQuestionsAndHeaders() throws Exception {
        serve("src/test/data/past");
        signIn(KIM, "NBA");
        MainActivity main = startMain();
        ExpandableListView games = openPastTab(main);

        // Opening a game shows a "Loading" dialog while its questions are fetched. The wait then
        // needs the dialog closed and the group expanded.
        games.performItemClick(games.getChildAt(0), 0, 0);
        assertEquals("Loading", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
        waitFor(() -> { frames(); return !ShadowDialog.getLatestDialog().isShowing() && games.isGroupExpanded(0); });
        frames();
        // Once group 0 expands, its single child sits at flat position 1 and holds the nested
        // question list.
        ExpandableListView questions = (ExpandableListView) games.getChildAt(1).findViewById(R.id.games_secondlevel_expandablelistview);
        assertEquals("[Your rank in this game, #3/40, 80, 4, Who wins?, (Bulls), -30, 5, Over 200 points?, (No),"
                + " 2, Top scorer Rose?, (Yes)]", texts(questions).toString());
        // The corner shows on q1, which has a pick (Bulls), and stays hidden on q3, which has
        // none.
        assertEquals(View.VISIBLE, questions.getChildAt(1).findViewById(R.id.games_secondlevel_item_corner).getVisibility());
        assertEquals(View.GONE, questions.getChildAt(3).findViewById(R.id.games_secondlevel_item_corner).getVisibility());

        // The rank header opens the game ranking with the won and lost amounts of the questions.
        questions.performItemClick(questions.getChildAt(0), 0, 0);
        Intent ranking = next(main);
        assertEquals(GamePastRankingActivity.class.getName(), ranking.getComponent().getClassName());
        // The gain and lose extras, 80 and -30, are the won and lost sums the header shows. The
        // badge and badgeScore extras come from the game.
        assertEquals("g1 GoldMetalScore 10 80 -30", ranking.getStringExtra("gameId") + " " + ranking.getStringExtra("badge") + " "
                + ranking.getIntExtra("badgeScore", 0) + " " + ranking.getIntExtra("gain", 0) + " " + ranking.getIntExtra("lose", 0));
        // So does the medal on the game row.
        games.getChildAt(0).findViewById(R.id.games_firstlevel_item_badge).performClick();
        Intent medal = next(main);
        assertEquals(GamePastRankingActivity.class.getName() + " g1 GoldMetalScore 10", medal.getComponent().getClassName() + " "
                + medal.getStringExtra("gameId") + " " + medal.getStringExtra("badge") + " " + medal.getIntExtra("badgeScore", 0));

        // A question with a pick opens its result, one without opens the past bet page.
        questions.getChildAt(1).performClick();
        Intent detail = next(main);
        assertEquals(GamePastDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The default of 9 makes a missing extra fail the check instead of passing as 0.
        assertEquals("g1 q1 1 Bulls avatar_002", detail.getStringExtra("gameId") + " " + detail.getStringExtra("questionId") + " "
                + detail.getIntExtra("userPickStatus", 9) + " " + detail.getStringExtra("playerPick") + " " + detail.getStringExtra("imageurl"));
        questions.getChildAt(3).performClick();
        Intent bet = next(main);
        assertEquals(BetActivity.class.getName(), bet.getComponent().getClassName());
        assertTrue(bet.getBooleanExtra("ispast", false) && bet.getBooleanExtra("ifProcessed", false));
        // A status of -1 marks the question without a pick.
        assertEquals("q3 -1", bet.getStringExtra("questionId") + " " + bet.getIntExtra("userPickStatus", 9));

        // Another game: the first one closes; its challenges head its (here failed, so empty) question list.
        games.performItemClick(games.getChildAt(2), 2, 0);
        waitFor(() -> { frames(); return !ShadowDialog.getLatestDialog().isShowing() && games.isGroupExpanded(1); });
        assertFalse(games.isGroupExpanded(0));
        // After game 1 collapses, game 2 is group 1 at flat position 1, and its child row is at 2.
        View challenges = games.getChildAt(2).findViewById(R.id.games_secondlevel_expandablelistview);
        assertEquals("[You won 2 challenges, View]", texts(challenges).toString());
        ((ExpandableListView) challenges).performItemClick(((ExpandableListView) challenges).getChildAt(0), 0, 0);
        Intent list = next(main);
        assertEquals(ChallengeListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("g2 true", list.getStringExtra("gameId") + " " + list.getBooleanExtra("ifPast", false));
    }

    @Test
    public void theRateUsPromptShowsOnceAfterABetIsShown() throws Exception {
        serve("src/test/data/past");
        signIn(KIM, "NBA");
        MainActivity main = startMain();
        openPastTab(main);

        // Showing the tab with bets raises the rate prompt and stores false under ask_for_rate,
        // which is what keeps it from showing again.
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Do you love Renvato?, If you do, it'd be really helpful if you give Renvato a rating., Not Now, Rate Us]",
                texts(ask.getWindow().getDecorView()).toString());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ask_for_rate", Context.MODE_PRIVATE)
                .getBoolean("ask_for_rate", true));
        // Declining with "Not Now" and then refreshing must not bring up a new dialog.
        ask.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        frames();

        int loads = count(server, "/v1/sports/all/leagues/NBA/games/past");
        pull(ptr);
        // The wait needs both a new load and the refresh's end, so a second prompt would already
        // have appeared.
        waitFor(() -> { frames(); return count(server, "/v1/sports/all/leagues/NBA/games/past") > loads && !ptr.isRefreshing(); });
        assertTrue(ask == ShadowAlertDialog.getLatestAlertDialog() && !ask.isShowing());
    }
}
