/*
 * Drives the tournament creation and search screens through Robolectric, using the test server and
 * signed-in user set up by TournamentScreens. The creation tests fill the form, step the two date
 * pickers and press create. They then check the validation toast, the JSON body sent to the
 * new-tournament route and the extras handed to the invitation screen. The search test runs a
 * query, then enrolls in, ignores and opens ended tournaments from the results, checking each
 * request and the rows that remain.
 */
package com.renvato.tournament;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.renvato.activities.authenticator.LaunchPageActivity;
import com.renvato.activities.social.InvitationActivity;
import com.renvato.activities.tournament.TournamentCreationActivity;
import com.renvato.activities.tournament.TournamentRankingActivity;
import com.renvato.activities.tournament.TournamentSearchActivity;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TournamentCreateSearchTest extends TournamentScreens {

    /**
     * Set by openPicker to the latest dialog, so the test can press its positive button after
     * changing the date; each openPicker call replaces it.
     */
    private DatePickerDialog picker;

    /**
     * Clicks a date button and returns the picker inside the dialog it shows; the date reaches the
     * form only once the caller presses the dialog's positive button.
     */
    private DatePicker openPicker(TournamentCreationActivity a, int button) {
        a.findViewById(button).performClick();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        return picker.getDatePicker();
    }

    /**
     * Enters the least a valid form needs: a title that passes the name check and one league, NBA.
     */
    private void fill(TournamentCreationActivity a) {
        ((EditText) a.findViewById(R.id.tournament_title)).setText("My Cup");
        a.findViewById(R.id.nba_button).performClick();
    }

    @Test
    public void createsWithWhatWasEnteredAndOpensItsInvitations() throws Exception {
        TournamentCreationActivity a = start(TournamentCreationActivity.class);
        // Pressing create on an empty form lists every failed check in one toast, here the title
        // and the league.
        a.findViewById(R.id.create_tournament_bn).performClick();
        assertEquals("Please fix the following:  Invalid Title  Please select a league type  ", ShadowToast.getTextOfLatestToast());
        // The end defaults to the next 20 June.
        String defaultEnd = ((Button) a.findViewById(R.id.myDatePickerButton2)).getText().toString();
        // The button text is parsed with yyyy-M-dd and must lie after now, so the default is
        // always a coming date.
        assertTrue(defaultEnd, defaultEnd.endsWith("-6-20") && new SimpleDateFormat("yyyy-M-dd").parse(defaultEnd).after(new Date()));

        fill(a);
        ((EditText) a.findViewById(R.id.tournament_description)).setText("Friends only");
        // The second click undoes the first, leaving NBA as the only league, as the sent
        // subscribedLeagues of ["nba"] confirms.
        a.findViewById(R.id.mlb_button).performClick();
        a.findViewById(R.id.mlb_button).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.league_pick_league_check1).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.league_pick_league_check3).getVisibility());

        // The start cannot go before today; the end snaps to the day after the start.
        Calendar today = Calendar.getInstance();
        // Using next year keeps every chosen date in the future, whatever today is.
        int year = today.get(Calendar.YEAR) + 1;
        DatePicker start = openPicker(a, R.id.myDatePickerButton);
        // A date a year before today is raised to today, which shows the start picker's minimum is
        // today.
        start.updateDate(year - 2, 0, 1);
        assertEquals(Arrays.asList(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)),
                Arrays.asList(start.getYear(), start.getMonth(), start.getDayOfMonth()));
        // Months are zero-based in updateDate: 3 means April, so the start becomes April 3 of next
        // year.
        start.updateDate(year, 3, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        DatePicker end = openPicker(a, R.id.myDatePickerButton2);
        // Asking for April 2, before the start, lands on April 4, the day after the start, which
        // is the end picker's minimum.
        end.updateDate(year, 3, 2);
        assertEquals(4, end.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The button shows the month one-based and the day without padding, so April 4 reads as
        // year-4-4.
        assertEquals(year + "-4-4", ((Button) a.findViewById(R.id.myDatePickerButton2)).getText().toString());
        // A start moved past the end is refused until it is moved back.
        openPicker(a, R.id.myDatePickerButton).updateDate(year, 3, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        a.findViewById(R.id.create_tournament_bn).performClick();
        assertEquals("Please fix the following:  Invalid End Date  ", ShadowToast.getTextOfLatestToast());
        // The start goes back to April 3, so the form passes and the create goes through.
        openPicker(a, R.id.myDatePickerButton).updateDate(year, 3, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();

        a.findViewById(R.id.create_tournament_bn).performClick();
        // started polls until a launched activity is recorded, since the create completes after
        // the click.
        Intent invite = started(a);
        // The body carries the signed-in user's session token, both dates as the buttons show them
        // and an empty list of invited users.
        assertEquals("{\"sessionToken\":\"s1\",\"title\":\"My Cup\",\"description\":\"Friends only\",\"startDate\":\"" + year
                + "-4-3\",\"expireDate\":\"" + year + "-4-4\",\"subscribedLeagues\":[\"nba\"],\"invitingUserIds\":[]}",
                sent("POST /v1/tournament/new").get(0).body);
        assertEquals(InvitationActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("t9", invite.getStringExtra("tournamentId"));
        assertEquals("My Cup", invite.getStringExtra("tournamentTitle"));
        // This start date differs from the one sent, so this extra does not echo the form.
        assertEquals("2030-1-5", invite.getStringExtra("tournamentStartDate"));
        assertEquals("Friends only", invite.getStringExtra("tournamentDescription"));
        assertEquals("[\"NBA\"]", invite.getStringExtra("tournamentLeagues"));
        // The extra is read with a default of true, so the assertion also fails if it is missing.
        assertFalse(invite.getBooleanExtra("fromRanking", true));
        // The creation screen closes itself once the invitation screen is launched.
        assertTrue(a.isFinishing());
    }

    @Test
    public void anErrorReplyShowsItsDialog() throws Exception {
        // The server is restarted on a data set with no routes, so the create request gets an
        // error reply.
        server.stop();
        serve("src/test/data/tourn/no-routes");
        TournamentCreationActivity a = start(TournamentCreationActivity.class);
        fill(a);
        a.findViewById(R.id.create_tournament_bn).performClick();
        // The dialog's negative button leads to the launch page and closes this screen.
        dialog("Error creating tournment").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(LaunchPageActivity.class.getName(), started(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutASessionTheRequestIsNotSentAndTheDialogShows() throws Exception {
        // Replaces the signed-in user with the data parsed from Constants.userString, which leaves
        // no session for the request.
        Constants.USER = new JSONObject(Constants.userString);
        TournamentCreationActivity a = start(TournamentCreationActivity.class);
        fill(a);
        a.findViewById(R.id.create_tournament_bn).performClick();
        dialog("Error creating tournment");
        // No request of any kind was recorded, not merely no create.
        assertTrue(sent("POST").isEmpty());
    }

    @Test
    public void tournamentNamesAreWordsJoinedBySingleSpacesOrApostrophes() {
        // Letters, digits, apostrophes and underscores pass; an empty name, a single character,
        // leading, trailing or doubled spaces and punctuation such as ! fail.
        for (String name : new String[] {"My Cup", "Bob's Cup 2", "NBA_Fans"}) assertTrue(name, Utils.isTournamentNameValid(name));
        for (String name : new String[] {"", "A", " Cup", "Cup ", "My  Cup", "Cup!"}) assertFalse(name, Utils.isTournamentNameValid(name));
    }

    @Test
    public void searchesTheTypedTextThenEnrollsIgnoresOrOpensEndedOnes() throws Exception {
        // Restarted on this screen, the app has no user loaded yet: the screen still opens.
        Constants.USER = null;
        TournamentSearchActivity a = start(TournamentSearchActivity.class);
        // The user is set only after the screen has opened, so the later requests carry its
        // session token.
        Constants.USER = new JSONObject(KIM);
        ((EditText) a.findViewById(R.id.tournament_search_box)).setText("Spring Cup");
        a.findViewById(R.id.search_tournament_tv).performClick();
        ExpandableListView l = list(a);
        // Waits for the three result rows, because the search reply arrives after the click.
        waitFor(() -> l.getChildCount() == 3);
        // The typed space is sent percent-encoded, and only one search request goes out.
        assertEquals(1, sent("GET /v1/tournament/list?search=Spring%20Cup").size());
        // Each result row gives three texts; the third reads Enroll, or Tournament ended for a
        // tournament that is over.
        assertEquals(Arrays.asList("3", "Spring Cup", "Enroll", "1", "Spring Cup 2", "Enroll", "5", "Spring Cup 2014", "Tournament ended"), texts(l));

        // The ended row has no Enroll action: tapping it opens its ranking marked as expired.
        tap(l, 2);
        Intent ended = started(a);
        assertEquals(TournamentRankingActivity.class.getName(), ended.getComponent().getClassName());
        assertEquals("t4", ended.getStringExtra("tournamentId"));
        assertTrue(ended.getBooleanExtra("isExpired", false));

        // Tapping the first result opens its child row at flat position 1, whose first action
        // enrolls and whose second ignores.
        tap(l, 0);
        row(l, 1).findViewById(R.id.games_thirdlevel_item_pick1_linearlayout).performClick();
        Intent enrolled = started(a);
        assertEquals("Enrolled in tournament", ShadowToast.getTextOfLatestToast());
        // Only the session token travels in the body; the tournament id is in the path.
        assertEquals("{\"sessionToken\":\"s1\"}", sent("POST /v1/tournament/enroll/t1").get(0).body);
        assertEquals("t1", enrolled.getStringExtra("tournamentId"));
        assertEquals("[\"NBA\"]", enrolled.getStringExtra("tournamentLeagues"));

        tap(l, 2);
        row(l, 2).findViewById(R.id.games_thirdlevel_item_pick1_linearlayout).performClick();
        // Enrolling in a tournament the user has already joined is answered with a dialog, not a
        // new screen.
        dialog(" Already enrolled in tournment");

        tap(l, 0);
        row(l, 1).findViewById(R.id.games_thirdlevel_item_pick2_linearlayout).performClick();
        // The ignore is finished once its toast shows; idle then lets the list redraw without the
        // ignored row.
        waitFor(() -> "tournament Ignored".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        // The first result is gone, and the other two keep their order.
        assertEquals(Arrays.asList("1", "Spring Cup 2", "Enroll", "5", "Spring Cup 2014", "Tournament ended"), texts(l));

        // Without a session the enroll can't be sent: the error dialog shows.
        Constants.USER = new JSONObject(Constants.userString);
        tap(l, 0);
        row(l, 1).findViewById(R.id.games_thirdlevel_item_pick1_linearlayout).performClick();
        dialog("Error responding to tournment");
        // Checks that a reload whose request fails still leaves the list's count equal to its
        // adapter's.
        assertReloadKeepsTheListInStep(l, a::Refresh);
    }
}
