/*
 * Robolectric tests start GamePastRankingActivity directly, with the gameId, badge, badgeScore,
 * gain and lose extras the Past tab passes. They check the ranking rows, the taps that open a
 * comparison or the user's own profile, the Following filter, and the Statistics tab with its
 * medal tier text. open prepares the server and signs in only on its first call in a test, so
 * later opens share that server. It keeps the controller so the activity can be recreated. tap
 * returns the intent the tapped row started, and statistics switches to the Statistics tab and
 * returns its texts.
 */
package com.renvato.past;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvato.AppTest;
import com.renvato.activities.challenge.ComparisonActivity;
import com.renvato.activities.games.GamePastRankingActivity;
import com.renvato.activities.profile.ProfileActivity;
import com.wingo.renvato.nbadraft.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.renvato.past.PastGamesTest.frames;
import static org.junit.Assert.assertEquals;

/** GamePastRankingActivity with its Ranking and Statistics tabs, started as the rank header starts it. */
public class PastRankingTest extends AppTest {

    private ActivityController<GamePastRankingActivity> controller;

    private GamePastRankingActivity open(String badge, int gain, int lose) throws Exception {
        // Only the first open in a test sets up the server, so medalsMapToTiers can open three
        // activities against one server.
        if (server == null) {
            serve("src/test/data/past");
            signIn(PastGamesTest.KIM, "NBA");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamePastRankingActivity.class)
                .putExtra("gameId", "g1").putExtra("badge", badge).putExtra("badgeScore", 10)
                .putExtra("gain", gain).putExtra("lose", lose);
        // setup takes the activity to resumed. The controller is kept for recreate, which rebuilds
        // the activity as a turn would.
        controller = Robolectric.buildActivity(GamePastRankingActivity.class, intent).setup();
        GamePastRankingActivity ranking = controller.get();
        ListView rows = rows(ranking);
        // The adapter is set only once the ranking reply has been handled, so this wait marks the
        // first filled list.
        waitFor(() -> { frames(); return rows.getAdapter() != null; });
        frames();
        return ranking;
    }

    private static ListView rows(GamePastRankingActivity ranking) {
        return (ListView) ranking.findViewById(R.id.game_past_ranking_ranking_listview);
    }

    private static Intent tap(GamePastRankingActivity ranking, int row) {
        // Position and id are both the row index; the result is null if the tap starts no
        // activity.
        rows(ranking).performItemClick(rows(ranking).getChildAt(row), row, row);
        return Shadows.shadowOf(ranking).getNextStartedActivity();
    }

    private static String statistics(GamePastRankingActivity ranking) {
        ranking.findViewById(R.id.more_myranking_all).performClick();
        frames();
        return texts(ranking.findViewById(R.id.more_content)).toString();
    }

    @Test
    public void gameRankingListsPlayersAndTheUsersStatistics() throws Exception {
        GamePastRankingActivity ranking = open("GoldMetalScore", 80, -30);

        assertEquals("[Click on any user to compare head to head, Got it]",
                texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).toString());
        // Button -1 is AlertDialog.BUTTON_POSITIVE, the "Got it" button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        // Ranks skip from 1 to 3 because kim is third overall; ann's 2500 is shown as +2.5K.
        assertEquals("[1, ann, Top 10%, +2.5K, 3, kim, Top 20%, +50, 4, bo, -20]", texts(rows(ranking)).toString());
        TextView own = (TextView) rows(ranking).getChildAt(1).findViewById(R.id.games_past_ranking_ranking_item_name);
        // The user's own row is marked in red.
        assertEquals(ranking.getResources().getColor(R.color.custom_red), own.getCurrentTextColor());

        Intent compare = tap(ranking, 0);
        assertEquals(ComparisonActivity.class.getName(), compare.getComponent().getClassName());
        // otherUserProfit 2500 is ann's +2.5K. currentUserProfit is kim's row profit of 50, not
        // the gain extra of 80, and the badges come from the rows.
        assertEquals("u7 g1 ann 2500 50 GoldMetalScore SilverMetalScore avatar_004 true ACTIVE", compare.getStringExtra("userId")
                + " " + compare.getStringExtra("gameId") + " " + compare.getStringExtra("userName") + " "
                + compare.getIntExtra("otherUserProfit", 0) + " " + compare.getIntExtra("currentUserProfit", 0) + " "
                + compare.getStringExtra("otherUserBadge") + " " + compare.getStringExtra("currentUserBadge") + " "
                + compare.getStringExtra("otherUserAvartar") + " " + compare.getBooleanExtra("ifPast", false) + " "
                + compare.getStringExtra("challengeStatus"));
        assertEquals("bo", tap(ranking, 2).getStringExtra("userName"));
        Intent self = tap(ranking, 1);
        // Tapping the user's own row opens the profile of u1 instead of a comparison.
        assertEquals(ProfileActivity.class.getName() + " u1", self.getComponent().getClassName() + " " + self.getStringExtra("userId"));

        // Following: the followed players and the user only. The list may lay out before they arrive.
        List<Runnable> held = PastGamesTest.hold();
        ranking.findViewById(R.id.profile_fragment_statistics_allbn).performClick();
        rows(ranking).requestLayout();
        frames();
        PastGamesTest.release(held);
        String following = "[1, ann, Top 10%, +2.5K, 2, kim, Top 20%, +50]";
        waitFor(() -> { frames(); return following.equals(texts(rows(ranking)).toString()); });
        // A single Following request shows that the button and the held layout did not send a
        // second load.
        assertEquals(1, PastGamesTest.count(server, "/v1/sports/soccer/leagues/all/games/g1/followingRanking"));

        // $80 and $-30 are the gain and lose extras, and the middle 50 is their sum, 80 + (-30).
        // GoldMetalScore becomes TOP TIER MEDAL, and 10pt is badgeScore.
        assertEquals("[$80, Win, 50, $-30, Loss, TOP TIER MEDAL, 10pt, Score, X1, Count]", statistics(ranking));
        // Turned: the restored tabs only, Statistics still shown.
        GamePastRankingActivity turned = controller.recreate().get();
        waitFor(() -> { frames(); return true; });
        assertEquals("[$80, Win, 50, $-30, Loss, TOP TIER MEDAL, 10pt, Score, X1, Count]",
                texts(turned.findViewById(R.id.more_content)).toString());
    }

    @Test
    public void medalsMapToTiers() throws Exception {
        GamePastRankingActivity silver = open("SilverMetalScore", 10, 0);
        // SilverMetalScore maps to the 2nd tier, and the middle value is 10 + 0 = 10.
        assertEquals("[$10, Win, 10, $0, Loss, 2nd TIER MEDAL, 10pt, Score, X1, Count]", statistics(silver));
        GamePastRankingActivity bronze = open("BronzeMetalScore", 10, 0);
        assertEquals("3rd TIER MEDAL", ((TextView) bronze.findViewById(R.id.games_detail_viewpager2_you_collect)).getText().toString());
        GamePastRankingActivity none = open("None", 0, -10);
        // With no medal, the tier text says so, and the middle value is 0 + (-10) = -10.
        assertEquals("[$0, Win, -10, $-10, Loss, No Medal Collected, 10pt, Score, X1, Count]", statistics(none));
        assertEquals(View.GONE, none.findViewById(R.id.games_detail_viewpager2_badge).getVisibility());
    }

    /** On a small screen the user's own row is never drawn; the comparison still gets the user's result. */
    @Test
    @Config(qualifiers = "w320dp-h230dp")
    public void comparisonGetsTheUsersResultWhenItsRowIsOffScreen() throws Exception {
        // At a height of 230dp only one row fits, so kim's row at index 1 is never drawn. The 50
        // and SilverMetalScore in the comparison must therefore come from the ranking data, not a
        // view.
        GamePastRankingActivity ranking = open("GoldMetalScore", 80, -30);
        assertEquals(1, rows(ranking).getChildCount());
        Intent compare = tap(ranking, 0);
        assertEquals("50 SilverMetalScore", compare.getIntExtra("currentUserProfit", 0) + " " + compare.getStringExtra("currentUserBadge"));
    }
}
