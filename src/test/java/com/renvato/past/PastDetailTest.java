/*
 * Opens the past-question screens with the same extras a past question row sends, against the stub
 * server's past data. A picked question opens GamePastDetailActivity, and one without a pick opens
 * BetActivity. The detail screen shows the question, the odds and the result, then a two-page
 * pager. The first page is the user's own outcome. The second is the pool of betters, with links
 * to a profile, the full betters list and the comments. Other tests destroy a screen while its
 * load is held by PastGamesTest.hold, and serve a folder with no usable replies. frames and KIM
 * come from PastGamesTest.
 */
package com.renvato.past;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvato.AppTest;
import com.renvato.activities.games.BetActivity;
import com.renvato.activities.games.GameBettersActivity;
import com.renvato.activities.games.GamePastDetailActivity;
import com.renvato.activities.games.GamePastRankingActivity;
import com.renvato.activities.profile.ProfileActivity;
import com.renvato.activities.social.CommentsActivity;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.renvato.past.PastGamesTest.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** GamePastDetailActivity and its pages, started the way a past question row starts it. */
public class PastDetailTest extends AppTest {

    /** The extras GamesPastFragment sends for a question row. */
    private static Intent questionRow(Class<? extends Activity> screen, String questionId, int userPickStatus, String playerPick) {
        // ispast is true only when the target is BetActivity. userPickStatus and playerPick tell
        // the screen whether and how the user picked.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("ispast", screen == BetActivity.class)
                .putExtra("ifProcessed", true).putExtra("isFirstOption", true).putExtra("gameId", "g1")
                .putExtra("questionId", questionId).putExtra("imageurl", "avatar_002").putExtra("playerPick", playerPick)
                .putExtra("userPickStatus", userPickStatus).putExtra("homeUrl", "").putExtra("awayUrl", "");
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // frames runs inside the wait so the views keep building while the loading dialog is up.
        // The screen counts as ready once the dialog is dismissed, and one more frames lays out
        // what was built after that.
        waitFor(() -> { frames(); return !ShadowDialog.getLatestDialog().isShowing(); });
        frames();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aPickedQuestionShowsTheResultThenTheUserAndPoolPages() throws Exception {
        serve("src/test/data/past");
        signIn(PastGamesTest.KIM, "NBA");
        // Status 1 with the pick Bulls: the user picked the first option.
        GamePastDetailActivity detail = open(GamePastDetailActivity.class, questionRow(GamePastDetailActivity.class, "q1", 1, "Bulls"));

        // Joining six fields with " | " lets one assertion show all of them when it fails.
        assertEquals("Who wins? | odds: 1.3x | odds: 4.0x | YOU WON!! | 80 | 4", text(detail, R.id.betpage_content) + " | "
                + text(detail, R.id.betpage_pick1odds) + " | " + text(detail, R.id.betpage_pick2odds) + " | "
                + text(detail, R.id.betpage_past_notification) + " | " + text(detail, R.id.betpage_item_playerBetAmount)
                + " | " + text(detail, R.id.betpage_total_pick_people_number));
        // The check mark and the background both mark the first option, Bulls, as the pick.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.betpage_pick1_check).getVisibility());
        assertEquals(R.drawable.bet_area_pick1,
                Shadows.shadowOf(detail.findViewById(R.id.bet_area).getBackground()).getCreatedFromResId());

        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Fragment 0 is the user page and fragment 1 is the pool page.
        View user = detail.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("[YOU WON!!, Your pick: Bulls (odds: 1.3x), $50, Wager, $80, Profit, Winner: Bulls]", texts(user).toString());

        // The test switches to page 1 without animation, then runs frames so the pool page is
        // built before it is read.
        pager.setCurrentItem(1, false);
        frames();
        Fragment pool = detail.getSupportFragmentManager().getFragments().get(1);
        assertEquals("[Bulls, 3, VS, Nets, 1, View all, Ann, $200, kim, $50, Cy, $100, AVERAGE WAGER, 100, 100, TOTAL WAGER,"
                + " 300, 100, 2 Comments, Bo, Close game]", texts(pool.getView()).toString());

        ListView pick1Betters = (ListView) pool.getView().findViewById(R.id.betpage_pick1Betters);
        // Tapping the first Bulls better opens that better's profile, user u7.
        pick1Betters.performItemClick(pick1Betters.getChildAt(0), 0, 0);
        Intent profile = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName() + " u7", profile.getComponent().getClassName() + " " + profile.getStringExtra("userId"));

        pool.getView().findViewById(R.id.games_detail_viewall).performClick();
        Intent all = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(GameBettersActivity.class.getName(), all.getComponent().getClassName());
        // View all passes both betters lists as JSON strings, with 3 and 1 entries, along with
        // both pick names.
        assertEquals("3 1 Bulls Nets", new JSONArray(all.getStringExtra("pick1Betters")).length() + " "
                + new JSONArray(all.getStringExtra("pick2Betters")).length() + " " + all.getStringExtra("pick1") + " " + all.getStringExtra("pick2"));

        // The comments screen answers with the whole list; the newest comment and the count follow it.
        pool.getView().findViewById(R.id.games_detail_viewpager1_comments_area).performClick();
        Intent comments = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName() + " q1 g1 2", comments.getComponent().getClassName() + " "
                + comments.getStringExtra("questionId") + " " + comments.getStringExtra("gameId") + " "
                + new JSONArray(comments.getStringExtra("commentslist")).length());
        // The reply is the same list plus one new comment. It goes back as RESULT_OK under the
        // comments extra, as CommentsActivity would send it.
        JSONArray more = new JSONArray(comments.getStringExtra("commentslist"))
                .put(new org.json.JSONObject().put("name", "kim").put("body", "Nice one").put("pictureURL", "avatar_002"));
        Shadows.shadowOf(detail).receiveResult(comments, Activity.RESULT_OK, new Intent().putExtra("comments", more.toString()));
        frames();
        // The count goes from 2 to 3, and the pool page ends with the new comment.
        assertTrue(texts(pool.getView()).toString().endsWith("3 Comments, kim, Nice one]"));
    }

    @Test
    public void aQuestionWithoutPickOpensThePastBetPage() throws Exception {
        serve("src/test/data/past");
        signIn(PastGamesTest.KIM, "NBA");
        // Status -1 and an empty pick mean no pick was made. Since the target is BetActivity,
        // questionRow sets ispast to true.
        BetActivity bet = open(BetActivity.class, questionRow(BetActivity.class, "q3", -1, ""));

        assertEquals("Top scorer Rose? | Odds: 2.0x | Odds: 2.0x", text(bet, R.id.betpage_content) + " | "
                + text(bet, R.id.betpage_pick1odds) + " | " + text(bet, R.id.betpage_pick2odds));
        // The past bet page hides the betting area, and its background uses the second option's
        // art.
        assertEquals(View.GONE, bet.findViewById(R.id.betpage_betarea).getVisibility());
        assertEquals(R.drawable.bet_area_pick2,
                Shadows.shadowOf(bet.findViewById(R.id.bet_area).getBackground()).getCreatedFromResId());
    }

    @Test
    public void closingTheScreenWhileItLoadsStopsTheLoadAndItsDialog() throws Exception {
        serve("src/test/data/past");
        signIn(PastGamesTest.KIM, "NBA");
        List<Runnable> held = PastGamesTest.hold();
        ActivityController<GamePastDetailActivity> detail = Robolectric.buildActivity(GamePastDetailActivity.class,
                questionRow(GamePastDetailActivity.class, "q1", 1, "Bulls")).setup();
        // The loading dialog shows during setup, before the held load has run.
        Dialog loading = ShadowDialog.getLatestDialog();
        // The full teardown order. The dialog must close on destroy, and releasing the held work
        // afterwards must send no request.
        detail.pause().stop().destroy();
        assertFalse(loading.isShowing());
        PastGamesTest.release(held);
        waitFor(() -> true);
        assertEquals(0, server.requests.size());
    }

    @Test
    public void errorRepliesLeaveTheScreensEmpty() throws Exception {
        serve("src/test/data/past/none");
        signIn(PastGamesTest.KIM, "NBA");
        // Status 2 with the pick No. The none folder gives the screen nothing to show.
        GamePastDetailActivity detail = open(GamePastDetailActivity.class, questionRow(GamePastDetailActivity.class, "q1", 2, "No"));
        assertEquals("", text(detail, R.id.betpage_content));
        // The pager keeps its two pages even when the question failed to load.
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());

        Intent ranking = new Intent(RuntimeEnvironment.getApplication(), GamePastRankingActivity.class)
                .putExtra("gameId", "g1").putExtra("badge", "None").putExtra("badgeScore", 0);
        GamePastRankingActivity rank = Robolectric.buildActivity(GamePastRankingActivity.class, ranking).setup().get();
        ListView rows = (ListView) rank.findViewById(R.id.game_past_ranking_ranking_listview);
        // The ranking screen sets an adapter even on an error reply. Waiting for it lets the test
        // check that the list is empty rather than missing.
        waitFor(() -> { frames(); return rows.getAdapter() != null; });
        assertEquals(0, rows.getAdapter().getCount());
    }
}
