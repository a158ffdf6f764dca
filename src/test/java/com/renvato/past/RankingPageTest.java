/*
 * Robolectric tests open the monthly leaderboard from item 1 of the side menu. They check the
 * request query for each period, the three period labels, the rows, the countdown to month end,
 * the rules dialog and league switching. A last test serves an error folder and checks that both
 * the Past tab and the ranking stay empty and that the balance keeps its sign-in value. Expected
 * labels and queries are computed from the current clock and the default locale's month names, so
 * they hold in any month. main is set by openRanking or the error test and read by text and tap.
 */
package com.renvato.past;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.renvato.AppTest;
import com.renvato.activities.MainActivity;
import com.renvato.activities.profile.ProfileActivity;
import com.renvato.utils.Constants;
import com.wingo.renvato.nbadraft.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormatSymbols;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import static com.renvato.past.PastGamesTest.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Ranking page of MainActivity (RankingFragment): the monthly leaderboard. */
public class RankingPageTest extends AppTest {

    private MainActivity main;

    @Before
    public void firstLeague() {
        Constants.Filter_Game_Page = 0;
        Constants.Filter_Ranking_Page = 0;
    }

    /** Opens the Ranking page from the side menu and waits for its first list. */
    private ListView openRanking() throws Exception {
        signIn(PastGamesTest.KIM, "NBA", "EPL");
        main = PastGamesTest.startMain();
        ListView menu = (ListView) main.findViewById(R.id.drawer_layout_listview);
        // Item 1 of the drawer list is the Ranking page.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        // The ranking view may not exist until the fragment is added, so its presence is checked
        // before its adapter.
        waitFor(() -> { frames(); return main.findViewById(R.id.ranking_layout_listview) != null
                && ((ListView) main.findViewById(R.id.ranking_layout_listview)).getAdapter() != null; });
        frames();
        return (ListView) main.findViewById(R.id.ranking_layout_listview);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int rankingLoads() {
        return PastGamesTest.count(server, "/v1/sports/ranking");
    }

    /** Taps a period label and waits for that period's list. */
    private void tap(int label) throws Exception {
        int loads = rankingLoads();
        main.findViewById(label).performClick();
        // Waiting for one more request and for the latest dialog to close means the new period's
        // reply has been handled.
        waitFor(() -> { frames(); return rankingLoads() > loads && !ShadowDialog.getLatestDialog().isShowing(); });
        frames();
    }

    /** The query of the last ranking request. */
    private static String lastQuery(List<server.StubServer.Request> requests) {
        String query = null;
        // Keeps overwriting, so the last matching query wins; the result is null if no ranking
        // request was made.
        for (server.StubServer.Request r : new ArrayList<server.StubServer.Request>(requests)) {
            if (r.path.equals("/v1/sports/ranking")) query = r.query;
        }
        return query;
    }

    /** Month name and year, months back from now: what the labels are expected to show. */
    private static String month(int back, boolean shortName) {
        LocalDateTime then = LocalDateTime.now().minusMonths(back);
        DateFormatSymbols names = new DateFormatSymbols();
        // getMonthValue runs from 1 to 12, hence the -1 index. minusMonths wraps the year, so one
        // month back from January gives December of the year before. Name and year are joined with
        // no space.
        return (shortName ? names.getShortMonths() : names.getMonths())[then.getMonthValue() - 1] + then.getYear();
    }

    @Test
    public void monthlyLeaderboardShowsPeriodsRowsCountdownAndRules() throws Exception {
        serve("src/test/data/past");
        ListView rows = openRanking();

        // The month parameter is the current month number, 1 to 12.
        assertEquals("userId=u1&month=" + LocalDateTime.now().getMonthValue() + "&league=NBA", lastQuery(server.requests));
        // Left shows "<" and last month's short name, the middle shows the current month in full,
        // and right offers "All TIME>".
        assertEquals("<" + month(1, true) + " " + month(0, false) + " All TIME>", text(R.id.ranking_layout_left_timeline)
                + " " + text(R.id.ranking_layout_middle_timeline) + " " + text(R.id.ranking_layout_right_timeline));
        assertEquals("[1, ann, 120pts, 2, kim, 45pts]", texts(rows).toString());
        TextView own = (TextView) rows.getChildAt(1).findViewById(R.id.games_past_ranking_ranking_item_name);
        assertEquals(main.getResources().getColor(R.color.custom_red), own.getCurrentTextColor());
        LocalDateTime now = LocalDateTime.now();
        // The countdown runs to the first instant of next month. The label must start with whole
        // days then the leftover hours, for example "12d5h".
        Duration left = Duration.between(now, now.toLocalDate().withDayOfMonth(1).plusMonths(1).atStartOfDay());
        assertTrue(text(R.id.ranking_layout_timeleft).startsWith(left.toDays() + "d" + left.toHours() % 24 + "h"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ranking_layout_timeleft).getVisibility());

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent profile = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName() + " u7", profile.getComponent().getClassName() + " " + profile.getStringExtra("userId"));

        main.findViewById(R.id.ranking_layout_score).performClick();
        Dialog rules = ShadowDialog.getLatestDialog();
        // The rules dialog ends with the point table: 10, 6, 4 and 1 points.
        assertTrue(texts(rules.getWindow().getDecorView()).toString().endsWith("10pts, Score, 6pts, Score, 4pts, Score, 1pt, Score, Got it]"));
        rules.findViewById(R.id.ranking_rules_btn).performClick();
        assertTrue(!rules.isShowing());

        // Newer than the current month: all time, without a countdown.
        tap(R.id.ranking_layout_right_timeline);
        // All time drops the month parameter from the query.
        assertEquals("userId=u1&league=NBA", lastQuery(server.requests));
        assertEquals("<" + month(0, true) + " All TIME ", text(R.id.ranking_layout_left_timeline) + " "
                + text(R.id.ranking_layout_middle_timeline) + " " + text(R.id.ranking_layout_right_timeline));
        // The all-time data has a different leaderboard, with a single row.
        assertEquals("[1, bo, 900pts]", texts(rows).toString());
        assertEquals(View.GONE, main.findViewById(R.id.ranking_layout_timeleft).getVisibility());

        // Another league in the action bar reloads the same period for it.
        main.getActionBar().setSelectedNavigationItem(1);
        // Switching to EPL keeps the all-time period, and its reply has two rows.
        waitFor(() -> { frames(); return "userId=u1&league=EPL".equals(lastQuery(server.requests)) && rows.getChildCount() == 2; });
    }

    @Test
    public void olderPeriodsGoBackTwelveMonthsAcrossTheYear() throws Exception {
        serve("src/test/data/past");
        openRanking();
        List<String> months = new ArrayList<String>();
        List<String> expected = new ArrayList<String>();
        // Eleven taps on the left label step back one month each, from 1 to 11 months ago.
        for (int back = 1; back <= 11; back++) {
            tap(R.id.ranking_layout_left_timeline);
            months.add(lastQuery(server.requests));
            expected.add("userId=u1&month=" + LocalDateTime.now().minusMonths(back).getMonthValue() + "&league=NBA");
        }
        assertEquals(expected, months);
        // At the oldest month, the left label is blank and the right one points back to the newer
        // month.
        assertEquals(" " + month(11, false) + " " + month(10, true) + ">", text(R.id.ranking_layout_left_timeline) + " "
                + text(R.id.ranking_layout_middle_timeline) + " " + text(R.id.ranking_layout_right_timeline));
        int loads = rankingLoads();
        // A further tap on the blank left label sends no request, so the window stops 11 months
        // back.
        main.findViewById(R.id.ranking_layout_left_timeline).performClick();
        assertEquals(loads, rankingLoads());
    }

    @Test
    public void errorRepliesLeaveThePastAndRankingPagesEmpty() throws Exception {
        // The none folder yields error replies for the past games and the ranking.
        serve("src/test/data/past/none");
        signIn(PastGamesTest.KIM, "NBA", "EPL");
        main = PastGamesTest.startMain();
        main.findViewById(R.id.games_past_bt).performClick();
        ExpandableListView games = ((PullToRefreshExpandableListView) main.getFragmentManager().findFragmentByTag("Games")
                .getChildFragmentManager().findFragmentByTag("Past").getView()
                .findViewById(R.id.games_upcoming_expandablelistview)).getRefreshableView();
        waitFor(() -> { frames(); return games.getExpandableListAdapter() != null; });
        assertEquals(0, games.getExpandableListAdapter().getGroupCount());
        // With no balance reply, both the view and the stored user keep KIM's 500.
        assertEquals("500", text(R.id.actionbar_coins_action_balance));
        assertEquals(500, Constants.USER.getInt("currentBalance"));

        ListView rows = (ListView) main.findViewById(R.id.drawer_layout_listview);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        waitFor(() -> { frames(); return main.findViewById(R.id.ranking_layout_listview) != null
                && ((ListView) main.findViewById(R.id.ranking_layout_listview)).getAdapter() != null; });
        // The ranking adapter is still set, but with no rows.
        assertEquals(0, ((ListView) main.findViewById(R.id.ranking_layout_listview)).getAdapter().getCount());
    }
}
