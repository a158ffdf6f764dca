/*
 * Opens MainActivity's Tournament page from the drawer and checks its list against the server
 * data: invitations first, then enrolled tournaments with their start state or rank. The tests tap
 * rows to open rankings or the creation and search screens, accept and ignore an invitation, and
 * refresh. They also check a stored push-notification preference and a user with no tournaments.
 * Each test waits for the enrollment requests before reading the list, because the data loads
 * after setup.
 */
package com.renvato.tournament;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.renvato.activities.MainActivity;
import com.renvato.activities.tournament.TournamentCreationActivity;
import com.renvato.activities.tournament.TournamentRankingActivity;
import com.renvato.activities.tournament.TournamentSearchActivity;
import com.renvato.fragments.TournamentFragment;
import com.wingo.renvato.nbadraft.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Tournament page of MainActivity, opened from the menu drawer as a user does. */
public class TournamentListTest extends TournamentScreens {

    /**
     * Set by openTournamentPage or by a test that builds MainActivity itself; list and started
     * read from it.
     */
    private MainActivity main;

    /**
     * Clicks drawer item 3 without passing a view, then finds the page by its fragment tag.
     */
    private TournamentFragment openTournamentPage() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.getWindow().getDecorView().findViewById(R.id.drawer_layout_listview);
        drawer.performItemClick(null, 3, 3);
        idle();
        return (TournamentFragment) main.getFragmentManager().findFragmentByTag("Tournament");
    }

    @Test
    public void listsInvitationsThenEnrolledTournamentsWithTheirState() throws Exception {
        TournamentFragment page = openTournamentPage();
        ExpandableListView l = list(main);
        // The list is read only once four group rows exist and two enrollment requests are
        // recorded; idle then settles the redraw.
        waitFor(() -> l.getChildCount() == 4 && sent("GET /v1/tournament/enrollment").size() == 2);
        idle();
        // The first group row carries the Create and Search buttons above the invitation; the
        // other rows give a count, a title and either the start state or the user's rank.
        assertEquals(Arrays.asList("Create Tournament", "Search Tournament", "3", "Spring Cup", "Sam has invited you",
                "2", "Summer Cup", "Not started yet", "9", "Big League", "Rank: 2", "5", "Old Cup", "Rank: 4"), groupTexts(l));
        // The first row's corner view is hidden.
        assertEquals(View.GONE, row(l, 0).findViewById(R.id.games_secondlevel_item_corner).getVisibility());

        // With no group expanded, flat position 2 is the third group, which opens the ranking of
        // t3 with both leagues and not expired.
        tap(l, 2);
        Intent ranking = started(main);
        assertEquals(TournamentRankingActivity.class.getName(), ranking.getComponent().getClassName());
        assertEquals("t3", ranking.getStringExtra("tournamentId"));
        assertEquals("[\"NBA\",\"MLB\"]", ranking.getStringExtra("tournamentLeagues"));
        assertFalse(ranking.getBooleanExtra("isExpired", true));
        // The last group, Old Cup, opens its ranking marked as expired.
        tap(l, 3);
        assertTrue(started(main).getBooleanExtra("isExpired", false));

        row(l, 0).findViewById(R.id.create_tournament_main).performClick();
        assertEquals(TournamentCreationActivity.class.getName(), started(main).getComponent().getClassName());

        // Pulling down reloads the page, which records a third enrollment request.
        page.onPullDownToRefresh(null);
        waitFor(() -> sent("GET /v1/tournament/enrollment").size() == 3);
        assertReloadKeepsTheListInStep(l, page::Refresh);
    }

    @Test
    public void acceptOpensTheRankingAndAnErrorReplyShowsTheDialog() throws Exception {
        openTournamentPage();
        ExpandableListView l = list(main);
        waitFor(() -> l.getChildCount() == 4 && sent("GET /v1/tournament/enrollment").size() == 2);
        idle();
        // Expanding the invitation group puts its Accept and Ignore row at flat position 1.
        tap(l, 0);
        assertEquals(Arrays.asList("Accept", "Ignore"), texts(row(l, 1)));
        row(l, 1).findViewById(R.id.games_thirdlevel_item_pick1_linearlayout).performClick();
        Intent ranking = started(main);
        assertEquals("Accepted tournament invitation", ShadowToast.getTextOfLatestToast());
        // The accept carries the tournament id in the query and only the session token in the
        // body.
        assertEquals("{\"sessionToken\":\"s1\"}", sent("POST /v1/tournament/invitation/accept?tournamentId=t1").get(0).body);
        assertEquals(TournamentRankingActivity.class.getName(), ranking.getComponent().getClassName());
        assertEquals("Spring Cup", ranking.getStringExtra("tournamentTitle"));
        // The end date here is zero-padded, unlike the dates the creation screen sends.
        assertEquals("2030-02-10", ranking.getStringExtra("tournamentEndDate"));
        assertEquals("[\"NBA\"]", ranking.getStringExtra("tournamentLeagues"));

        // The list reloads after the accept, the row staying open; the ignore is answered with an error.
        waitFor(() -> sent("GET /v1/tournament/enrollment").size() == 3);
        idle();
        // With this data the ignore is answered with an error, shown as the dialog below.
        row(l, 1).findViewById(R.id.games_thirdlevel_item_pick2_linearlayout).performClick();
        dialog("Error responding to tournment");

        // A reply that comes after the page was left is dropped.
        java.util.List<Runnable> tasks = holdTasks();
        // The ignore request is queued but not run; the page is removed before the held task and
        // its result run.
        row(l, 1).findViewById(R.id.games_thirdlevel_item_pick2_linearlayout).performClick();
        main.getFragmentManager().beginTransaction().remove(main.getFragmentManager().findFragmentByTag("Tournament")).commitNow();
        tasks.forEach(Runnable::run);
        idle();
    }

    @Test
    public void aPushedInvitationIsLeftOpen() throws Exception {
        // The preference is written before the activity is built; it makes MainActivity open on
        // the Tournament page without a drawer click, with the invited group expanded.
        RuntimeEnvironment.getApplication().getSharedPreferences("PushNotification", 0).edit()
                .putString("pushType", "tournamentInvitation").putString("tournamentId", "t1").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView l = list(main);
        waitFor(() -> sent("GET /v1/tournament/enrollment").size() == 2);
        idle();
        assertTrue(l.isGroupExpanded(0));
        assertEquals(Arrays.asList("Accept", "Ignore"), texts(row(l, 1)));
    }

    @Test
    public void withNoTournamentsTheBarOffersCreateAndSearch() throws Exception {
        // Swapping the user id gives a signed-in user for whom the data holds no tournaments.
        signIn(KIM.replace("u1", "u9"), "NBA");
        View bar = openTournamentPage().getView().findViewById(R.id.tournament_options);
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        // No group rows exist, so the option bar alone offers the two actions.
        assertEquals(0, list(main).getExpandableListAdapter().getGroupCount());
        bar.findViewById(R.id.create_tournament_main).performClick();
        assertEquals(TournamentCreationActivity.class.getName(), started(main).getComponent().getClassName());
        bar.findViewById(R.id.search_tournament_main).performClick();
        assertEquals(TournamentSearchActivity.class.getName(), started(main).getComponent().getClassName());
    }
}
