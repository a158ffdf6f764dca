/*
 * Tests the challenge list and the friend picker through TournamentScreens helpers such as start,
 * list, row, tap, started and sent. The data for game g1 gives the list five groups. The list
 * tests check row wording for live and past games, which rows open ComparisonActivity and with
 * what extras, and the accept and ignore posts. The picker tests check the new-challenge post, the
 * two tabs, recreation, a reply arriving after the screen is gone, and the return to MainActivity
 * in tutorial mode.
 */
package com.renvato.tournament;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.renvato.activities.MainActivity;
import com.renvato.activities.challenge.ChallengeListActivity;
import com.renvato.activities.challenge.ComparisonActivity;
import com.renvato.activities.challenge.PickFriendsActivity;
import com.wingo.renvato.nbadraft.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The challenge list and the friend picker, opened from a game the way the Games page opens them. */
public class ChallengeTest extends TournamentScreens {

    /**
     * Opens the list with the extras the Games page sends, waits until the adapter reports five
     * groups, then lets pending work settle before tests tap rows.
     */
    private static ChallengeListActivity challenges(boolean past) throws Exception {
        ChallengeListActivity a = start(ChallengeListActivity.class, "gameId", "g1", "ifPast", past, "homeUrl", "h", "awayUrl", "w");
        waitFor(() -> list(a).getExpandableListAdapter() != null && list(a).getExpandableListAdapter().getGroupCount() == 5);
        idle();
        return a;
    }

    /**
     * button 1 picks the first pick layout in the row at that position and any other number the
     * second; in these tests 1 accepts and 2 ignores.
     */
    private static View pick(ExpandableListView l, int position, int button) throws Exception {
        return row(l, position).findViewById(button == 1 ? R.id.games_thirdlevel_item_pick1_linearlayout : R.id.games_thirdlevel_item_pick2_linearlayout);
    }

    /**
     * The ifPast default is the opposite of the expected value, so a missing extra fails the check
     * instead of matching by default.
     */
    private static void assertComparison(Intent i, String userId, String status, boolean past) {
        assertEquals(ComparisonActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Arrays.asList(userId, "g1", status, past), Arrays.asList(i.getStringExtra("userId"), i.getStringExtra("gameId"),
                i.getStringExtra("challengeStatus"), i.getBooleanExtra("ifPast", !past)));
    }

    @Test
    public void rowsAreWordedByStatusForLiveAndPastGames() throws Exception {
        assertEquals(Arrays.asList("Start a Challenge", "Sam", "is challenging you", "Riley", "You versus Riley", "Lou", "You versus Lou",
                "Max", "You versus Max", "Ned", "has yet to accept your challenge"), groupTexts(list(challenges(false))));
        ChallengeListActivity past = challenges(true);
        ExpandableListView l = list(past);
        assertEquals(Arrays.asList("Sam", "expired invitation", "Riley", "You beat Riley", "Lou", "You lost to Lou",
                "Max", "You tie with Max", "Ned", "did not accept your challenge"), groupTexts(l));
        // Group 1 is Riley (u3), whose active challenge opens the comparison directly.
        tap(l, 1);
        assertComparison(started(past), "u3", "ACTIVE", true);
        // A past invitation can no longer be accepted.
        tap(l, 0);
        // Pick 1 on the expired invitation only shows the Too Late alert, and no POST of any kind
        // is sent.
        pick(l, 1, 1).performClick();
        assertEquals("Too Late, game is already finished!", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertTrue(sent("POST").isEmpty());
        // The helper is given the screen's Refresh as the reload to trigger.
        assertReloadKeepsTheListInStep(l, past::Refresh);
    }

    @Test
    public void acceptOpensTheComparisonAndStartLeadsToTheFriendPicker() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ChallengeListActivity a = challenges(false);
        ExpandableListView l = list(a);
        tap(l, 1);
        assertComparison(started(a), "u3", "ACTIVE", false);

        // The how-to action opens a dialog whose text includes How to challenge friends.
        shadowOf(a).getOptionsMenu().findItem(R.id.action_how).getActionView().performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("How to challenge friends"));

        tap(l, 0);
        pick(l, 1, 1).performClick();
        Intent comparison = started(a);
        // Accepting Sam's challenge puts the challenge id c1 in the query string and posts only
        // the session token.
        assertEquals("{\"sessionToken\":\"s1\"}", sent("POST /v1/challenges/accept?challengeId=c1").get(0).body);
        assertComparison(comparison, "u2", "ACTIVE", false);
        // The comparison gets Sam's name, his avatar code and the homeUrl extra h that the list
        // was opened with.
        assertEquals(Arrays.asList("Sam", "avatar_002", "h"), Arrays.asList(comparison.getStringExtra("userName"),
                comparison.getStringExtra("otherUserAvartar"), comparison.getStringExtra("homeUrl")));

        // The list reloads; the ignore is answered with an error.
        waitFor(() -> sent("GET /v1/challenges").size() == 3 && !l.isGroupExpanded(0));
        idle();
        tap(l, 0);
        pick(l, 1, 2).performClick();
        // The ignore is refused, so only the error dialog appears.
        dialog("Error responding to tournment");

        // The create button in row 0 opens the friend picker for the same game.
        row(l, 0).findViewById(R.id.create_tournament_main).performClick();
        Intent picker = started(a);
        assertEquals(PickFriendsActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("g1", picker.getStringExtra("gameId"));
    }

    @Test
    public void challengingAFriendPostsOnceAndOpensTheComparisonAgainstThatFriend() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        PickFriendsActivity a = start(PickFriendsActivity.class, "gameId", "g1", "fromRanking", false);
        // The picker opens with a rules dialog showing the how-to text and the signed-in name kim;
        // its button is pressed before the contacts list is used.
        Dialog rules = ShadowDialog.getLatestDialog();
        assertTrue(texts(rules.getWindow().getDecorView()).containsAll(Arrays.asList("How to challenge friends", "kim")));
        rules.findViewById(R.id.ranking_rules_btn).performClick();
        ListView friends = (ListView) a.findViewById(R.id.Renvato_ContactsListView);
        waitFor(() -> friends.getChildCount() == 2);
        assertEquals(Arrays.asList("Sam Carter", "Challenge"), texts(row(friends, 0)));

        // Challenging row 0 posts once, with challengee u2 and challenger u1, then opens the
        // comparison with status PNEDING, shows a toast and finishes the picker.
        row(friends, 0).findViewById(R.id.renvato_following_invite_Button).performClick();
        Intent comparison = started(a);
        assertEquals(Arrays.asList("{\"sessionToken\":\"s1\",\"challengeeUserId\":\"u2\",\"challengerUserId\":\"u1\",\"gameId\":\"g1\"}"),
                Arrays.asList(sent("POST /v1/challenges/new").stream().map(r -> r.body).toArray()));
        assertComparison(comparison, "u2", "PNEDING", false);
        assertEquals("Sam Carter", comparison.getStringExtra("userName"));
        assertEquals("An challenge has been sent to Sam Carter", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // The weekly tab still switches on the finishing picker, swapping the friend list for the
        // contact search.
        a.findViewById(R.id.more_myranking_weekly).performClick();
        idle();
        assertTrue(a.findViewById(R.id.Contact_search).isShown());
        assertFalse(friends.isShown());
    }

    @Test
    public void aTurnedPickerKeepsItsTabAndALeftOneDropsTheLateReply() throws Exception {
        ActivityController<PickFriendsActivity> c = Robolectric.buildActivity(PickFriendsActivity.class,
                intent(PickFriendsActivity.class, "gameId", "g1", "fromRanking", false)).setup();
        // Turned on the Contact tab, the picker keeps its two lists and that tab.
        c.get().findViewById(R.id.more_myranking_weekly).performClick();
        // The new instance must restore the Contact tab and keep exactly two fragments rather than
        // adding another pair.
        PickFriendsActivity a = c.recreate().get();
        idle();
        assertEquals(2, a.getFragmentManager().getFragments().size());
        assertTrue(a.findViewById(R.id.Contact_search).isShown());

        // A challenge answered after the picker was left is dropped.
        a.findViewById(R.id.more_myranking_all).performClick();
        ListView friends = (ListView) a.findViewById(R.id.Renvato_ContactsListView);
        waitFor(() -> friends.getChildCount() == 2);
        View challenge = row(friends, 0).findViewById(R.id.renvato_following_invite_Button);
        // holdTasks returns the queued background work, so the challenge's reply can be run by
        // hand after the picker is destroyed.
        java.util.List<Runnable> tasks = holdTasks();
        challenge.performClick();
        c.pause().stop().destroy();
        tasks.forEach(Runnable::run);
        idle();
        // The POST still went out once; only the follow-up, starting the comparison, is dropped.
        assertEquals(1, sent("POST /v1/challenges/new").size());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void fromTheTutorialDoneAndBackReturnToTheMainScreen() throws Exception {
        PickFriendsActivity first = start(PickFriendsActivity.class, "gameId", "g1", "fromRanking", false, "fromTutorial", true);
        Dialog rules = ShadowDialog.getLatestDialog();
        // In tutorial mode the ranking action starts MainActivity with calling-activity 1001 and
        // finishes the picker.
        shadowOf(first).getOptionsMenu().findItem(R.id.action_ranking).getActionView().performClick();
        Intent main = started(first);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1001, main.getIntExtra("calling-activity", 0));
        assertTrue(first.isFinishing());

        PickFriendsActivity again = start(PickFriendsActivity.class, "gameId", "g1", "fromRanking", false, "fromTutorial", true);
        // The second opening shows no new rules dialog: the latest dialog is still the one from
        // the first picker.
        assertSame(rules, ShadowDialog.getLatestDialog());
        // Back in tutorial mode also returns to MainActivity.
        again.onBackPressed();
        assertEquals(MainActivity.class.getName(), started(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
