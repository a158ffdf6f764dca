/*
 * Checks two Utils helpers that shape wager steps and coin labels, then drives the main screen, My
 * Bank and the bet page while the server answers with empty data. The first two tests only call
 * the helpers. errorReplies signs in and serves the main data set to open a game. It then stops
 * the server and serves the empty set, so the screens opened after that get replies with nothing
 * in them. Screen helpers such as open, tap, games, questions, shown and text come from the other
 * main-bet tests through static imports.
 */
package com.renvato.mainbet;

import android.content.Intent;

import com.renvato.activities.MainActivity;
import com.renvato.activities.games.BetActivity;
import com.renvato.activities.monetary.MyBankActivity;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.renvato.mainbet.MainBetBankTest.text;
import static com.renvato.mainbet.MainBetGamesTest.*;
import static com.renvato.mainbet.MainBetShellTest.*;
import static org.junit.Assert.*;

/** The rules the betting screens rest on, and how they take the server's error replies. */
public class MainBetRulesTest extends MainBetScreens {

    @Test
    public void wagerSteps() {
        // A zero balance still yields one step, the zero wager.
        assertArrayEquals(new int[] {0}, Utils.getIntArrayFromBalance(0));
        // For 35 coins the steps run by 10 from 0 up to 30, the largest multiple of 10 not above
        // the balance.
        assertArrayEquals(new int[] {0, 10, 20, 30}, Utils.getIntArrayFromBalance(35));
        int[] upTo1000 = Utils.getIntArrayFromBalance(1099);
        // For 1099 coins, 0 to 1000 by 10 gives 101 entries. Above 1000 the next step would be
        // 1100, which is more than the balance, so the array stops at index 100.
        assertEquals(101, upTo1000.length);
        assertEquals(1000, upTo1000[100]);
        // above 1000 coins the steps grow to 100
        int[] steps = Utils.getIntArrayFromBalance(1550);
        // For 1550 coins, indexes 99 and 100 hold 990 and 1000 from the run of 10s. The steps then
        // go 1100 and on by 100, and the last one is 1500, the largest step not above 1550.
        assertEquals(Arrays.asList(990, 1000, 1100, 1500),
                Arrays.asList(steps[99], steps[100], steps[101], steps[steps.length - 1]));
        // A negative balance gives null rather than an empty array.
        assertNull(Utils.getIntArrayFromBalance(-5));
    }

    @Test
    public void shortNumbers() {
        String[] shown = {Utils.getShortNum(999), Utils.getShortNum(1000), Utils.getShortNum(1500),
                Utils.getShortNum(12345), Utils.getShortNum(123456), Utils.getShortNum(2500000), Utils.getShortNum(-1500)};
        // Values under 1000 stay as they are. Thousands get one decimal (12345 becomes 12.3K)
        // until 100K, where the decimal is dropped (123456 becomes 123K). Millions use M, and a
        // minus sign is kept.
        assertArrayEquals(new String[] {"999", "1.0K", "1.5K", "12.3K", "123K", "2.5M", "-1.5K"}, shown);
    }

    @Test
    public void errorReplies() throws Exception {
        signIn(KIM, "EPL");
        serve("src/test/data/mainbet");
        // no questions for the game: it opens empty, and the loading dialog goes away
        MainActivity a = open();
        waitFor(() -> shown(a).contains("ARSENAL"));
        tap(games(a), 0);
        // The test waits for both the questions request for game e1 and user u1 and the expanded
        // group, so it doesn't check the list before that request has been sent.
        waitFor(() -> server.requests.toString().contains("/games/e1/qs?userId=u1") && games(a).isGroupExpanded(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, questions(a, 0).getExpandableListAdapter().getGroupCount());
        // the server answers nothing: My Bank keeps the stored balance
        server.stop();
        serve("src/test/data/mainbet-empty");
        MyBankActivity bank = Robolectric.buildActivity(MyBankActivity.class).setup().get();
        // One request means My Bank has made its balance call and its loading dialog has closed.
        waitFor(() -> server.requests.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1500", text(bank, R.id.more_mybank_balance)); // as the main screen last heard
        // no question detail: the bet page stays empty and sends no bet
        Intent intent = new Intent(a, BetActivity.class).putExtra("gameId", "e1").putExtra("questionId", "3")
                .putExtra("imageurl", "avatar_002").putExtra("ifNewPick", true);
        BetActivity b = Robolectric.buildActivity(BetActivity.class, intent).setup().get();
        // The bet page's question lookup is the second request to the new server.
        waitFor(() -> server.requests.size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(b, R.id.betpage_content));
        b.findViewById(R.id.betpage_bet_bn).performClick();
        // Lets any work queued by the tap run before the count is checked.
        waitFor(() -> true);
        // The count staying at 2 shows that the tap sent no bet request.
        assertEquals(2, server.requests.size());
        assertFalse(b.isFinishing());
    }
}
