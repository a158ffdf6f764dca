/*
 * Checks the rules in Utils that sign-up and start-up depend on: username and email checks and
 * what counts as a signed-in profile. It then starts the launch page and league picker against the
 * error replies. A silent socket from AccountsLaunchTest holds a comment request open so the
 * loading dialog can be seen; after it closes the address points back at the stub server, so later
 * requests are answered.
 */
package com.renvato.accounts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.renvato.AppTest;
import com.renvato.activities.authenticator.LaunchPageActivity;
import com.renvato.activities.profile.LeaguePickActivity;
import com.renvato.activities.social.CommentsActivity;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules sign-up and start-up rest on, and how they take the server's error replies. */
public class AccountsRulesTest extends AppTest {


    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void usernamesAndEmailsAreValidated() {
        // From these cases: 2 to 18 characters, only letters, digits and underscores, and no
        // leading underscore; a letter plus 17 digits passes at 18, one more digit fails at 19.
        assertTrue(Utils.isUsernameValid("lee_5"));
        assertTrue(Utils.isUsernameValid("Ab"));
        assertTrue(Utils.isUsernameValid("a12345678901234567"));
        assertFalse(Utils.isUsernameValid("a123456789012345678"));
        assertFalse(Utils.isUsernameValid("a"));
        assertFalse(Utils.isUsernameValid("_lee"));
        assertFalse(Utils.isUsernameValid("lee 5"));
        assertFalse(Utils.isUsernameValid("lee.5"));
        // An email needs a non-empty local part, a dot in the domain and no spaces; upper case is
        // accepted.
        assertTrue(Utils.isEmailValid("kim.lee-1@mail.example.co"));
        assertTrue(Utils.isEmailValid("KIM@EXAMPLE.COM"));
        assertFalse(Utils.isEmailValid("kim@example"));
        assertFalse(Utils.isEmailValid("kim example@example.com"));
        assertFalse(Utils.isEmailValid("@example.com"));
    }

    @Test
    public void onlyAStoredNonGuestProfileCountsAsSignedIn() throws Exception {
        assertFalse(Utils.hasProfileInfo(app()));
        // With nothing stored, getProfileInfo still yields a default profile with userId testuser,
        // yet that does not count as signed in.
        assertEquals("testuser", new JSONObject(Utils.getProfileInfo(app())).getString("userId"));
        Utils.setProfileInfo(app(), new JSONObject(Constants.userString));
        // The guest profile from Constants.userString does not count as signed in even once
        // stored.
        assertFalse(Utils.hasProfileInfo(app()));
        signIn(AccountsLaunchTest.PROFILE);
        assertTrue(Utils.hasProfileInfo(app()));
        assertEquals("kim", Constants.USER.getString("username"));
        // Logging out clears the stored profile.
        app().getSharedPreferences("Acitivity", 0).edit().clear().commit();
        assertFalse(Utils.hasProfileInfo(app()));
    }

    @Test
    public void startUpSurvivesFailedCommentAndProfileReplies() throws Exception {
        serve("src/test/data/accounts/err");
        signIn(AccountsLaunchTest.PROFILE, "NBA");
        AccountsLaunchTest.openPush("{'pushType':'comment','gameKey':'g1','questionKey':'gone'}");
        // On a slow network the launch page shows its loading dialog instead of freezing; the reply then fails.
        ServerSocket silent = AccountsLaunchTest.silence();
        LaunchPageActivity launch = Robolectric.buildActivity(LaunchPageActivity.class).setup().get();
        assertFalse(launch.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Closing the socket fails the waiting request; the page then carries on and finishes.
        silent.close();
        waitFor(launch::isFinishing);
        // Set back before any later request so those reach the stub server again.
        Constants.URL = server.url();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent comments = shadowOf(launch).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        // A failed comments reply still opens the comments screen, with an empty list.
        assertEquals("[]", comments.getStringExtra("commentslist"));
        assertTrue(app().getSharedPreferences("PushNotification", 0).getAll().isEmpty());

        AccountsLaunchTest.openPush("{'pushType':'comment','gameKey':'g1','questionKey':'gone'}");
        LeaguePickActivity pick = Robolectric.buildActivity(LeaguePickActivity.class).setup().get();
        pick.findViewById(com.wingo.renvato.nbadraft.R.id.league_pick_league_pick_bn).performClick();
        waitFor(pick::isFinishing);
        // The league picker route handles the same failed reply the same way.
        assertEquals("[]", shadowOf(pick).getNextStartedActivity().getStringExtra("commentslist"));

        // This profile has a pictureUrl and no avatarCode, unlike the launch test's profile with
        // an empty pictureUrl, which was sent avatar_001.
        signIn("{'userId':'u1','username':'kim','sessionToken':'s1','pictureUrl':'https://example.com/kim.png'}");
        LaunchPageActivity updating = Robolectric.buildActivity(LaunchPageActivity.class).setup().get();
        // Routing to the league picker happens without waiting for the profile update, which fails
        // afterwards.
        assertEquals(LeaguePickActivity.class.getName(), shadowOf(updating).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Error Updating Profile".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // With a picture present the update sends an empty avatarCode rather than the default
        // avatar.
        assertEquals("", new JSONObject(server.requests.get(server.requests.size() - 1).body).getString("avatarCode"));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button on the error dialog finishes the page, which then starts the launch
        // page again.
        waitFor(updating::isFinishing);
        assertEquals(LaunchPageActivity.class.getName(), shadowOf(updating).getNextStartedActivity().getComponent().getClassName());
    }
}
