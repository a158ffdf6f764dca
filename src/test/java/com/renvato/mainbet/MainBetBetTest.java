/*
 * Tests the bet page as reached from the upcoming list on the main screen. pickPanel waits for the
 * first game's question, opens its pick panel and taps an option, returning the intent that was
 * started; bet builds BetActivity from that intent and waits until the question detail is loaded;
 * wager taps a position in the wager strip. The tests follow a first bet through the POST body,
 * toast, balance request and friend picker; they also cover a guest and a refused bet, opening an
 * already picked question, and the all-betters screen, including recreation. Helpers for the game
 * list come from MainBetGamesTest and the shared users and dialogs from MainBetShellTest.
 */
package com.renvato.mainbet;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvato.activities.MainActivity;
import com.renvato.activities.games.BetActivity;
import com.renvato.activities.games.GameBettersActivity;
import com.renvato.utils.Constants;
import com.renvato.widget.HorizontalListView;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.renvato.mainbet.MainBetGamesTest.*;
import static com.renvato.mainbet.MainBetShellTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Betting from the upcoming list, and the betters of a question. */
public class MainBetBetTest extends MainBetScreens {

    @Before
    public void setUp() throws Exception {
        // Only the data is served; each test signs in or follows a league itself, since
        // guestAndFailedBets starts as a guest.
        serve("src/test/data/mainbet");
    }

    /** Opens the first game's question on the main screen and taps an option of its pick panel. */
    static Intent pickPanel(MainActivity a, int option) throws Exception {
        waitFor(() -> shown(a).contains("Who wins?"));
        tap(questions(a, 0), 1); // row 0 is the challenge header
        // The option id is looked up in the whole activity, so it hits the first pick panel found,
        // which is the one just opened.
        a.findViewById(option).performClick();
        // Returns null if the tap started nothing, so callers fail on their first use of the
        // intent.
        return shadowOf(a).getNextStartedActivity();
    }

    static BetActivity bet(Intent intent) throws Exception {
        BetActivity b = Robolectric.buildActivity(BetActivity.class, intent).setup().get();
        // The question text appears only after the detail request is answered, so the fields read
        // afterwards are filled in.
        waitFor(() -> "Who wins?".equals(((TextView) b.findViewById(R.id.betpage_content)).getText().toString()));
        return b;
    }

    static String text(BetActivity b, int id) {
        return ((TextView) b.findViewById(id)).getText().toString();
    }

    static void wager(BetActivity b, int position) {
        HorizontalListView hl = (HorizontalListView) b.findViewById(R.id.betpage_horizontal_listview);
        // Children exist only for visible items, so the child index is the position minus the
        // first visible one: position 5 with nothing scrolled is child 5.
        hl.performItemClick(hl.getChildAt(position - hl.getFirstVisiblePosition()), position, 0);
    }

    @Test
    public void firstBetOnAGame() throws Exception {
        signIn(KIM, "NBA");
        MainActivity a = open();
        Intent intent = pickPanel(a, R.id.games_thirdlevel_item_pick2_linearlayout);
        assertEquals(BetActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("g1", intent.getStringExtra("gameId"));
        assertEquals("7", intent.getStringExtra("questionId"));
        assertFalse(intent.getBooleanExtra("isFirstOption", true));
        assertTrue(intent.getBooleanExtra("ifNewPick", false));
        assertFalse(intent.getBooleanExtra("ispast", true));
        BetActivity b = bet(intent);
        // The detail request carries the signed-in user's id, u1.
        assertTrue(server.requests.toString().contains("GET /v1/sports/all/leagues/epl/games/g1/qs/7?userId=u1"));
        // the question's detail
        assertEquals("5", text(b, R.id.betpage_total_pick_people_number));
        assertEquals("Odds: 1.3x", text(b, R.id.betpage_pick1odds));
        assertEquals("Odds: 4.0x", text(b, R.id.betpage_pick2odds));
        assertEquals("300", text(b, R.id.betpage_pick1Amount_total));
        assertEquals(2, ((ListView) b.findViewById(R.id.betpage_pick1Betters)).getAdapter().getCount());
        assertEquals("Bulls all the way", text(b, R.id.games_detail_comments_item_content));
        assertEquals("1 Comments", text(b, R.id.games_detail_viewpager1_comments_num));
        // the option tapped is picked; the default wager is the fifth step (40 coins)
        assertEquals("(Heat)", text(b, R.id.betpage_userPick));
        assertEquals("+160", text(b, R.id.betpage_expect_coin));
        wager(b, 5);
        // After choosing 50 coins the expected gain is 50 × 4.0 = +200, and 50 is also the wager
        // sent in the POST below.
        assertEquals("+200", text(b, R.id.betpage_expect_coin));
        b.findViewById(R.id.betpage_bet_bn).performClick();
        waitFor(b::isFinishing);
        JSONObject sent = null;
        // Keeps the body of the last POST recorded; if no POST was made, sent stays null and the
        // next line throws.
        for (server.StubServer.Request r : server.requests) {
            if (r.method.equals("POST")) sent = new JSONObject(r.body);
        }
        assertEquals("s1", sent.getString("sessionToken"));
        // JSONObject.get returns an Integer for 7, so the body must carry numbers here, while the
        // intent carried questionId as the string "7".
        assertEquals(7, sent.get("questionId"));
        assertEquals(2, sent.get("pick"));
        assertEquals(50, sent.get("wager"));
        assertEquals("Successfully Bet!!", ShadowToast.getTextOfLatestToast());
        // the main screen asks for the new balance
        waitFor(() -> server.requests.get(server.requests.size() - 1).path.equals("/v1/users/u1/balance"));
        // first bet on this game: pick friends to challenge
        Intent friends = shadowOf(b).getNextStartedActivity();
        // A first bet on a game hands over to the friend picker for a challenge on the same game
        // id.
        assertEquals("com.renvato.activities.challenge.PickFriendsActivity", friends.getComponent().getClassName());
        assertEquals("g1", friends.getStringExtra("gameId"));
        // the upcoming row shows the bet
        waitFor(() -> games(a).getChildAt(0).findViewById(R.id.games_firstlevel_item_coin).getVisibility() == View.VISIBLE);
        // The game row shows the wager just placed, 50.
        assertEquals("50", ((TextView) games(a).getChildAt(0).findViewById(R.id.games_firstlevel_item_userWager)).getText().toString());
    }

    @Test
    public void guestAndFailedBets() throws Exception {
        follow("NBA");
        MainActivity a = open();
        Intent intent = pickPanel(a, R.id.games_thirdlevel_item_pick1_linearlayout);
        Constants.USER = null; // the app was restarted on the bet page
        BetActivity b = bet(intent);
        b.findViewById(R.id.betpage_bet_bn).performClick();
        // Betting with no current user must stop at a log-in dialog and send nothing.
        assertEquals("Please LogIn first!", dialogTitle());
        // signed in meanwhile, but the server refuses the bet
        signIn(KIM, "NBA");
        server.stop();
        // The restarted server on the empty data refuses the bet; its request list starts empty,
        // so index 0 below is the bet POST.
        serve("src/test/data/mainbet-empty");
        b.findViewById(R.id.betpage_bet_bn).performClick();
        waitFor(() -> "Fail to Bet!!".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the bet page stays open so the user can retry.
        assertFalse(b.isFinishing());
        assertEquals("/v1/sports/soccer/leagues/all/wagers/new", server.requests.get(0).path);
    }

    @Test
    public void pickedQuestionRowOpensItsBet() throws Exception {
        signIn(KIM, "NBA");
        MainActivity a = open();
        waitFor(() -> shown(a).contains("Who wins?"));
        // With the first game open, flat position 2 is the second game's row: row 0 game one, row
        // 1 its questions, row 2 game two.
        tap(games(a), 2);
        // Waits until the second game is open and its question list has two rows, the challenge
        // header and the picked question.
        waitFor(() -> games(a).isGroupExpanded(1) && games(a).getChildCount() > 2 && questions(a, 1).getChildCount() == 2);
        View row = questions(a, 1).getChildAt(1);
        // The row shows the saved wager and pick, so tapping it reopens that bet rather than
        // making a new one.
        assertTrue(texts(row).containsAll(java.util.Arrays.asList("150", "(Bulls)")));
        row.performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(BetActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("g2", intent.getStringExtra("gameId"));
        assertEquals("Bulls", intent.getStringExtra("playerPick"));
        // Default true means this passes only if ifNewPick is sent as false for an existing pick.
        assertFalse(intent.getBooleanExtra("ifNewPick", true));
    }

    @Test
    public void allBetters() throws Exception {
        signIn(KIM, "NBA");
        MainActivity a = open();
        BetActivity b = bet(pickPanel(a, R.id.games_thirdlevel_item_pick1_linearlayout));
        b.findViewById(R.id.games_detail_viewall).performClick();
        Intent all = shadowOf(b).getNextStartedActivity();
        ActivityController<GameBettersActivity> screen = Robolectric.buildActivity(GameBettersActivity.class, all).setup();
        GameBettersActivity g = screen.get();
        waitFor(() -> true);
        // Tab labels carry the count of betters on each side: three on Bulls, one on Heat.
        assertEquals("Bulls(3)", ((TextView) g.findViewById(R.id.more_myranking_weekly)).getText().toString());
        assertEquals("Heat(1)", ((TextView) g.findViewById(R.id.more_myranking_all)).getText().toString());
        List<String> names = texts(g.getWindow().getDecorView());
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("Ann", "Bob", "Cy", "(+30)")));
        // Dee bets only on the second pick, so he is not shown until that tab is chosen.
        assertFalse(names.contains("Dee"));
        g.findViewById(R.id.more_myranking_all).performClick();
        waitFor(() -> texts(g.getWindow().getDecorView()).contains("Dee"));
        ListView shownList = visibleList(g);
        // The first row of the list now shown belongs to user u10, whose profile opens.
        shownList.performItemClick(shownList.getChildAt(0), 0, 0);
        Intent profile = shadowOf(g).getNextStartedActivity();
        assertEquals("com.renvato.activities.profile.ProfileActivity", profile.getComponent().getClassName());
        assertEquals("u10", profile.getStringExtra("userId"));
        // turned: the restored lists only, the second pick's still shown
        GameBettersActivity turned = screen.recreate().get();
        waitFor(() -> true);
        names = texts(turned.getWindow().getDecorView());
        // After recreation only the second pick's list is shown, so Ann from the first pick must
        // be absent.
        assertTrue(names.toString(), names.contains("Dee") && !names.contains("Ann"));
    }

    /** The list holding the row of Dee, the one better on the second pick. */
    static ListView visibleList(GameBettersActivity g) {
        java.util.ArrayList<View> lists = new java.util.ArrayList<View>();
        // Fails at get(0) if Dee is not shown yet.
        g.getWindow().getDecorView().findViewsWithText(lists, "Dee", View.FIND_VIEWS_WITH_TEXT);
        View v = lists.get(0);
        while (!(v instanceof ListView)) v = (View) v.getParent();
        return (ListView) v;
    }
}
