/*
 * Tests the Games page of the main screen: the Upcoming and Past tabs, the upcoming list, the
 * nested questions and pick panels, and the challenge header. The upcoming list is a two-level
 * ExpandableListView. Each open game has one child row, which holds a second ExpandableListView of
 * questions whose first row is the challenge header. games, tap, questions and shown find and
 * drive these rows; MainBetBetTest reuses them through a static import. Each test serves the
 * mainbet data and then signs in or follows a league, and some later restart the server on empty
 * data to check reloading.
 */
package com.renvato.mainbet;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.renvato.activities.MainActivity;
import com.wingo.renvato.nbadraft.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.renvato.mainbet.MainBetShellTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Games page: tabs, the upcoming list with its questions and pick panels, the challenge header. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the pull gesture below is recognised under native graphics only
public class MainBetGamesTest extends MainBetScreens {

    @Before
    public void setUp() throws Exception {
        serve("src/test/data/mainbet");
    }

    static ExpandableListView games(MainActivity a) {
        return ((PullToRefreshExpandableListView) a.findViewById(R.id.games_upcoming_expandablelistview)).getRefreshableView();
    }

    /** Taps the row at flat position pos of an expandable list. */
    static void tap(ExpandableListView list, int pos) throws Exception {
        // getChildAt counts only visible rows, so the flat position is offset by the first visible
        // one before the click is performed.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, 0);
        waitFor(() -> true);
    }

    /** The question list inside the open game (the child row after game row g). */
    static ExpandableListView questions(MainActivity a, int g) {
        // Valid only when game row g is open and on screen; otherwise getChildAt returns null and
        // this throws. After opening the second game while the first closes, its row is 1 and
        // questions(a, 1) reads child 2.
        return (ExpandableListView) games(a).getChildAt(g + 1).findViewById(R.id.games_secondlevel_expandablelistview);
    }

    static List<String> shown(MainActivity a) {
        return texts(a.getWindow().getDecorView());
    }

    @Test
    public void tabsSwitchTheChildPages() throws Exception {
        follow("NBA");
        MainActivity a = open();
        Fragment games = a.getFragmentManager().findFragmentByTag("Games");
        Fragment upcoming = games.getChildFragmentManager().findFragmentByTag("Upcoming");
        Fragment past = games.getChildFragmentManager().findFragmentByTag("Past");
        // The Games fragment holds Upcoming and Past as child fragments, toggled by hiding one of
        // them; Upcoming is visible first.
        assertTrue(!upcoming.isHidden() && past.isHidden());
        a.findViewById(R.id.games_past_bt).performClick();
        waitFor(() -> upcoming.isHidden() && !past.isHidden());
        a.findViewById(R.id.games_upcomming_bt).performClick();
        waitFor(() -> !upcoming.isHidden() && past.isHidden());
    }

    @Test
    public void upcomingGamesQuestionsAndRefresh() throws Exception {
        signIn(KIM, "NBA");
        // A stored value of 1 arms the create-tournament prompt for this opening; accepting it
        // stores 2, checked below.
        prefs("popUpForCreateTournament").edit().putInt("popUpForCreateTournament", 1).commit();
        MainActivity a = open();
        // armed create-tournament prompt
        assertEquals("Create tournament to compete with friends!", dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("com.renvato.activities.tournament.TournamentCreationActivity",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, prefs("popUpForCreateTournament").getInt("popUpForCreateTournament", 0));
        // rows; the first game comes open with its questions
        waitFor(() -> shown(a).contains("Who wins?"));
        List<String> rows = shown(a);
        assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("BULLS", "HEAT", "12", "(2 Following)", "LAKERS", "SUNS", "150")));
        // The expected date text comes from the app's own formatter applied to the same UTC time,
        // not a hard-coded string.
        assertTrue(rows.contains(com.renvato.utils.Utils.ParseUTCDate("2015-03-01 19:30:00+00:00")));
        // Row 2 is the second game, the one with a bet, so its coin icon is visible.
        assertEquals(View.VISIBLE, games(a).getChildAt(2).findViewById(R.id.games_firstlevel_item_coin).getVisibility());
        // a question opens its pick panel
        ExpandableListView q = questions(a, 0);
        // Row 1 of the question list is the first question, row 0 being the challenge header;
        // tapping it shows both odds and both pick totals.
        tap(q, 1);
        assertTrue(shown(a).containsAll(java.util.Arrays.asList("Odds:1.3X", "Odds:4.0X", "300", "100")));
        // the second game fetches its questions; the first one closes
        tap(games(a), 2);
        waitFor(() -> server.requests.toString().contains("/games/g2/qs?userId=u1"));
        // Only one game is open at a time: opening the second closes the first.
        waitFor(() -> games(a).isGroupExpanded(1) && !games(a).isGroupExpanded(0));
        assertTrue(games(a).getChildAt(2).findViewById(R.id.games_secondlevel_expandablelistview) != null);
        // pull to refresh reloads the list (the server now has no games)
        server.stop();
        // The restarted server has no games, so a reload must empty the list.
        serve("src/test/data/mainbet-empty");
        pull((PullToRefreshExpandableListView) a.findViewById(R.id.games_upcoming_expandablelistview));
        waitFor(() -> !shown(a).contains("BULLS"));
        assertTrue(server.requests.toString().contains("/games/upcoming?userId=u1"));
    }

    /** MLB: a game with a bet and an invitation, which is accepted, and a game without userInfo. */
    @Test
    public void acceptedInvitationAndGameWithoutUserInfo() throws Exception {
        signIn(KIM, "MLB");
        MainActivity a = open();
        waitFor(() -> shown(a).contains("Lee is challenging you"));
        assertTrue(shown(a).containsAll(java.util.Arrays.asList("YANKEES", "ASTROS", "3")));
        // the challenge list reports the accepted invitation: it becomes an active challenge
        a.updateAcceptChallengeCounter(1);
        ((android.widget.BaseExpandableListAdapter) games(a).getExpandableListAdapter()).notifyDataSetChanged();
        waitFor(() -> shown(a).contains("You have 1 active challenge"));
    }

    static void pull(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Starts at y = 20, then moves in ten steps of 40 px down to y = 400, with each step's
        // time offset by its y value in ms; lifting at 500 ms ends a 380 px downward drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 40) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        waitFor(() -> true);
    }

    @Test
    public void challengeHeader() throws Exception {
        signIn(KIM, "NBA");
        MainActivity a = open();
        waitFor(() -> shown(a).contains("Lee is challenging you"));
        assertTrue(shown(a).contains("Accept"));
        // Row 0 of the question list is the challenge header; with an invitation pending it opens
        // the challenge list for game g1.
        tap(questions(a, 0), 0);
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals("com.renvato.activities.challenge.ChallengeListActivity", list.getComponent().getClassName());
        assertEquals("g1", list.getStringExtra("gameId"));
        assertFalse(list.getBooleanExtra("ifPast", true));
        // a game with a bet and no challenges yet: "Challenge" picks friends
        tap(games(a), 2);
        waitFor(() -> games(a).isGroupExpanded(1));
        ExpandableListView q = questions(a, 1);
        // For a game with a bet but no challenge yet, the header's footer reads "Challenge" and
        // opens the friend picker instead.
        assertEquals("Challenge", ((TextView) q.findViewById(R.id.games_upcoming_secondlevel_footer_rank)).getText().toString());
        tap(q, 0);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals("com.renvato.activities.challenge.PickFriendsActivity", pick.getComponent().getClassName());
        assertEquals("g2", pick.getStringExtra("gameId"));
        // The team logo URLs are passed on so the friend picker can show both teams.
        assertEquals("assets://lakers.png", pick.getStringExtra("homeUrl"));
        assertEquals("assets://suns.png", pick.getStringExtra("awayUrl"));
        assertFalse(pick.getBooleanExtra("fromRanking", true));
    }
}
