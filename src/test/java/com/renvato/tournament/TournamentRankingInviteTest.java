/*
 * Tests the ranking screen, the tournament info screen and the invitation screen. A helper starts
 * the ranking screen with a fixed title, description and pair of leagues, varying only the id,
 * dates and expiry. The tests check the countdown label and its format, the ranking rows, the
 * rules dialog and the links to the profile, invitation and info screens. A query-only contacts
 * provider backs the invitation test, which invites a phone contact by SMS, an e-mail contact by
 * mail and an app user through the members route.
 */
package com.renvato.tournament;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvato.activities.profile.ProfileActivity;
import com.renvato.activities.social.InvitationActivity;
import com.renvato.activities.tournament.TournamentInfoActivity;
import com.renvato.activities.tournament.TournamentRankingActivity;
import com.wingo.renvato.nbadraft.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TournamentRankingInviteTest extends TournamentScreens {

    /**
     * The leagues are always NBA and MLB, so the info screen opened from here shows two league
     * checks.
     */
    private static TournamentRankingActivity ranking(String id, String start, String end, boolean expired) {
        return start(TournamentRankingActivity.class, "tournamentId", id, "tournamentTitle", "Big League",
                "tournamentDescription", "Weekly", "tournamentStartDate", start, "tournamentEndDate", end,
                "tournamentLeagues", "[\"NBA\",\"MLB\"]", "isExpired", expired);
    }

    /**
     * Reads a TextView's text by id from any activity.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheRankingWithRulesProfilesInvitesAndInfo() throws Exception {
        TournamentRankingActivity a = ranking("t3", "2020-01-01", "2090-01-01", false);
        ListView l = (ListView) a.findViewById(R.id.ranking_layout_listview);
        // Waits for the two ranking rows, which come from the server after setup.
        waitFor(() -> l.getChildCount() == 2);
        assertEquals("Big League ranking", a.getActionBar().getTitle());
        assertEquals(Arrays.asList("Big League", "Weekly"), texts(a.findViewById(R.id.ranking_layout_title_panel)));
        assertEquals("ENDS IN", text(a, R.id.ranking_layout_timeleft_text));
        // Days, hours and minutes run together, for example 12d3h4m; the start is past and the end
        // ahead, so the count runs to the end.
        assertTrue(text(a, R.id.ranking_layout_timeleft).matches("\\d+d\\d+h\\d+m"));
        assertEquals(Arrays.asList("1", "kim", "120pts"), texts(row(l, 0)));
        assertEquals(Arrays.asList("2", "sam", "90pts"), texts(row(l, 1)));
        // The signed-in user's row, the first, is drawn in custom_red, and the other row uses a
        // different color.
        int red = a.getResources().getColor(R.color.custom_red);
        assertEquals(red, ((TextView) row(l, 0).findViewById(R.id.games_past_ranking_ranking_item_name)).getCurrentTextColor());
        assertFalse(red == ((TextView) row(l, 1).findViewById(R.id.games_past_ranking_ranking_item_name)).getCurrentTextColor());

        // Clicking the second row opens the profile of its user, u2.
        l.performItemClick(row(l, 1), 1, 1);
        Intent profile = started(a);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u2", profile.getStringExtra("userId"));

        a.findViewById(R.id.ranking_layout_score).performClick();
        android.app.Dialog rules = ShadowDialog.getLatestDialog();
        // The rules dialog lists the point values, and its button dismisses it.
        assertTrue(texts(rules.getWindow().getDecorView()).containsAll(Arrays.asList("10pts", "6pts", "4pts", "1pt")));
        rules.findViewById(R.id.ranking_rules_btn).performClick();
        assertFalse(rules.isShowing());

        // The invite item is an action view, so its view is clicked rather than the menu item.
        shadowOf(a).getOptionsMenu().findItem(R.id.action_invite).getActionView().performClick();
        Intent invite = started(a);
        assertEquals(InvitationActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("t3", invite.getStringExtra("tournamentId"));
        // fromRanking is read with a default of false, so true must have been put.
        assertTrue(invite.getBooleanExtra("fromRanking", false));

        a.findViewById(R.id.ranking_layout_info).performClick();
        Intent info = started(a);
        // Opening the info screen closes the ranking screen.
        assertTrue(a.isFinishing());
        // The intent the ranking launched is fed to the info screen to check what it carries.
        TournamentInfoActivity i = Robolectric.buildActivity(TournamentInfoActivity.class, info).setup().get();
        assertEquals(Arrays.asList("Big League", "Weekly", "2020-01-01", "2090-01-01"), Arrays.asList(text(i, R.id.tournament_info_title),
                text(i, R.id.tournament_info_desc), text(i, R.id.tournament_info_startDate), text(i, R.id.tournament_info_endDate)));
        // Checks 1 and 3 show for the NBA and MLB pair, while check 2 stays hidden.
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), Arrays.asList(i.findViewById(R.id.league_pick_league_check1).getVisibility(),
                i.findViewById(R.id.league_pick_league_check3).getVisibility()));
        assertFalse(i.findViewById(R.id.league_pick_league_check2).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theCountdownRunsToTheStartOrShowsEnded() throws Exception {
        // A start still ahead switches the label to STARTS IN, and the count runs to the start.
        TournamentRankingActivity soon = ranking("t2", "2090-06-01", "2090-07-01", false);
        assertEquals("STARTS IN", text(soon, R.id.ranking_layout_timeleft_text));
        assertTrue(text(soon, R.id.ranking_layout_timeleft).matches("\\d+d\\d+h\\d+m"));
        // An expired tournament shows ENDED with no count, and its menu has no invite item.
        TournamentRankingActivity ended = ranking("t4", "2015-01-01", "2015-02-01", true);
        assertEquals(Arrays.asList("ENDED", ""), Arrays.asList(text(ended, R.id.ranking_layout_timeleft_text), text(ended, R.id.ranking_layout_timeleft)));
        assertNull(shadowOf(ended).getOptionsMenu().findItem(R.id.action_invite));

        // An end date the parser can't read leaves the countdown out; the info page shows it as given.
        TournamentRankingActivity odd = ranking("t3", "2020-01-01", "02/01/2090", false);
        // 02/01/2090 does not parse, so the count stays empty.
        assertEquals("", text(odd, R.id.ranking_layout_timeleft));
        odd.findViewById(R.id.ranking_layout_info).performClick();
        TournamentInfoActivity i = Robolectric.buildActivity(TournamentInfoActivity.class, started(odd)).setup().get();
        assertEquals(Arrays.asList("2020-01-01", "02/01/2090"), Arrays.asList(text(i, R.id.tournament_info_startDate), text(i, R.id.tournament_info_endDate)));
    }

    @Test
    public void leavingWhileTheRankingLoadsClosesItsDialogAndStopsTheCountdown() throws Exception {
        // Held tasks keep the ranking load from finishing, so its loading dialog stays up.
        holdTasks();
        ActivityController<TournamentRankingActivity> c = Robolectric.buildActivity(TournamentRankingActivity.class, intent(TournamentRankingActivity.class,
                "tournamentId", "t2", "tournamentTitle", "Big League", "tournamentStartDate", "2090-06-01", "tournamentEndDate", "2090-07-01")).setup();
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        TextView left = (TextView) c.get().findViewById(R.id.ranking_layout_timeleft);
        // Ends the activity while the load is still pending.
        c.pause().stop().destroy();
        // Cleared so that any later countdown tick would show up as new text.
        left.setText("");
        // Two seconds of main-looper time pass; the field staying empty shows that no tick ran in
        // them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(false, ""), Arrays.asList(loading.isShowing(), left.getText().toString()));
    }

    /** Phone contacts: Ann has a phone number, Bob an e-mail address. */
    public static class Contacts extends QueryOnlyProvider {
        /**
         * Answers only the queries the invitation screen makes; any other URI gets an empty
         * cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            // With no projection, the cursor has one data1 column.
            MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {"data1"});
            // A one-column contacts query gets a single row holding null.
            if (path.equals("/contacts") && projection.length == 1) {
                c.addRow(new Object[] {null});
            } else if (path.equals("/contacts")) {
                // The selection argument is stripped of % and lowercased, then matched as a
                // substring of each name; with no arguments, the empty string matches both
                // contacts.
                String like = args == null ? "" : args[0].replace("%", "").toLowerCase();
                if ("ann lee".contains(like)) c.addRow(new Object[] {1, "Ann Lee"});
                if ("bob stone".contains(like)) c.addRow(new Object[] {2, "Bob Stone"});
            } else if (path.equals("/data/phones") && args[0].equals("1")) {
                c.addRow(new Object[] {"555-0101"});
            } else if (path.equals("/data/emails") && args[0].equals("2")) {
                c.addRow(new Object[] {"bob@example.com"});
            }
            return c;
        }
    }

    @Test
    public void invitesFriendsAndPhoneContactsThenOpensTheRanking() throws Exception {
        // Registers the provider under the contacts authority, so the screen's queries reach it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        InvitationActivity a = start(InvitationActivity.class, "tournamentId", "t9", "tournamentTitle", "My Cup",
                "tournamentDescription", "Friends only", "tournamentStartDate", "2030-1-5", "tournamentEndDate", "2030-2-5",
                "tournamentLeagues", "[\"NBA\"]", "fromRanking", false);
        // The Contact tab comes first.
        ListView contacts = (ListView) a.findViewById(R.id.ContactsListView);
        // The Contact tab shows first, listing both contacts.
        waitFor(() -> contacts.getChildCount() == 2);
        assertTrue(contacts.isShown());
        assertEquals(Arrays.asList("Ann Lee", "555-0101", "Invite"), texts(row(contacts, 0)));
        // A contact with a phone number is invited by an SMS intent carrying the number and a body
        // that names the tournament.
        row(contacts, 0).findViewById(R.id.add_buttonContact).performClick();
        Intent sms = started(a);
        assertEquals("555-0101", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body").contains("Search for My Cup after you sign up"));

        ((EditText) a.findViewById(R.id.Contact_search)).setText("bo");
        waitFor(() -> contacts.getChildCount() == 1 && texts(row(contacts, 0)).contains("Bob Stone"));
        // A contact with only an e-mail address gets a mailto SENDTO intent whose text starts with
        // a greeting by name.
        row(contacts, 0).findViewById(R.id.add_buttonContact).performClick();
        Intent mail = started(a);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:bob@example.com", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi Bob Stone:"));

        a.findViewById(R.id.Facebook_invite_btn).performClick();
        // Only the invite dialog's log line is checked.
        assertTrue(ShadowLog.getLogsForTag("AppInviteDialog").get(0).msg.startsWith("invite from InvitationActivity"));

        // This button switches to the list of app users and hides the contacts list.
        a.findViewById(R.id.more_myranking_all).performClick();
        idle();
        ListView friends = (ListView) a.findViewById(R.id.Renvato_ContactsListView);
        waitFor(() -> friends.getChildCount() == 2);
        assertTrue(friends.isShown());
        assertFalse(contacts.isShown());
        TextView add = (TextView) row(friends, 0).findViewById(R.id.renvato_following_invite_Button);
        // After the click the button reads Added and is disabled, and the toast naming the invited
        // user follows the reply.
        add.performClick();
        idle();
        assertEquals(Arrays.asList("Added", false), Arrays.asList(add.getText().toString(), add.isEnabled()));
        waitFor(() -> "An invitation has been sent to Sam Carter".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one members request was sent, naming the one invited user.
        assertEquals(Arrays.asList("{\"sessionToken\":\"s1\",\"invitingUserIds\":[\"u2\"]}"),
                Arrays.asList(sent("POST /v1/tournament/t9/members").stream().map(r -> r.body).toArray()));

        // The ranking action opens the ranking with the leagues given to this screen and closes
        // the invitation screen.
        shadowOf(a).getOptionsMenu().findItem(R.id.action_ranking).getActionView().performClick();
        Intent ranking = started(a);
        assertEquals(TournamentRankingActivity.class.getName(), ranking.getComponent().getClassName());
        assertEquals("[\"NBA\"]", ranking.getStringExtra("tournamentLeagues"));
        assertTrue(a.isFinishing());
    }
}
