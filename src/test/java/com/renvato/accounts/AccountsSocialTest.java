/*
 * Signs in with Facebook and Twitter from the launch page under Robolectric, against the inherited
 * server that replays the data directory given to serve. Each test taps a button through tap, then
 * waits for one of two outcomes: signedIn checks the finished launch page, the current user and
 * the installation, while failed checks the error alert. Two JVM-wide system properties choose the
 * account file and the Twitter lookup URL, and clearProperties resets both after every test so one
 * test's choice cannot leak into the next.
 */
package com.renvato.accounts;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.renvato.AppTest;
import com.renvato.activities.authenticator.LaunchPageActivity;
import com.renvato.activities.profile.LeaguePickActivity;
import com.renvato.utils.Constants;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Facebook and Twitter sign-in from the launch page, through the Parse and Facebook stand-ins. */
public class AccountsSocialTest extends AppTest {

    /**
     * Data directory whose responses let sign-in succeed; ERR below holds responses that make it
     * end in the "login failed" alert.
     */
    private static final String OK = "src/test/data/accounts/ok";
    private static final String ERR = "src/test/data/accounts/err";
    /**
     * Compared verbatim with the body of the last recorded request, so any change in spacing or
     * key order of that JSON fails signedIn.
     */
    private static final String SESSION = "{\"sessionToken\":\"r:standin-session-0001\"}";

    @After
    public void clearProperties() {
        // System properties live for the whole JVM, so without this a later test would still read
        // this test's account file or Twitter URL.
        System.clearProperty("renvato.account");
        System.clearProperty("renvato.twitter.url");
    }

    /** Taps the launch page button with this label (its XML onClick handler). */
    private static LaunchPageActivity tap(String label) {
        // A fresh launch page is built for every tap, so the second and third taps in one test do
        // not reuse an activity that has already finished; setup drives it to resumed so its views
        // exist.
        LaunchPageActivity launch = Robolectric.buildActivity(LaunchPageActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<View>();
        // Takes the first view whose text matches; if none matches, get(0) throws and the test
        // fails there rather than silently tapping nothing.
        launch.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        ((Button) found.get(0)).performClick();
        return launch;
    }

    private static boolean progressShowing() {
        // Scans every dialog shown so far, not just the latest, so a progress dialog still open
        // underneath a later alert is still caught.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Waits for the launch page to finish into LeaguePickActivity with the progress dialog gone. */
    private void signedIn(LaunchPageActivity launch) throws Exception {
        // Sign-in completes asynchronously, so the assertions below only make sense once the
        // launch page has called finish.
        waitFor(launch::isFinishing);
        assertEquals(LeaguePickActivity.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertFalse(progressShowing());
        assertEquals("jordan.lee", Constants.USER.getString("username"));
        assertEquals("pUx7Q2mK9d", ParseInstallation.getCurrentInstallation().getString("userId"));
        // Only the last request is checked, so this holds for both the first and the returning
        // Facebook sign-in.
        assertEquals(SESSION, server.requests.get(server.requests.size() - 1).body);
    }

    private void failed(String message) throws Exception {
        // String.valueOf turns a null alert message into the text "null", so the comparison stays
        // false instead of throwing while no message is set.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(progressShowing());
    }

    @Test
    public void facebookSignInForNewAndReturningUsers() throws Exception {
        serve(OK);
        // First tap: a new user, whose name, email and picture are then read back from the current
        // Parse user.
        signedIn(tap("Facebook Login"));
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals("Jordan Lee", user.getString("display_name"));
        assertEquals("jordan.lee@example.com", user.getString("email"));
        assertEquals("https://example.com/pictures/jordan-lee.png", user.getString("pictureURL"));

        signedIn(tap("Facebook Login"));
        // Two sign-ins leave two recorded requests, so each Facebook sign-in sends exactly one
        // request to this server.
        assertEquals(2, server.requests.size());

        server.stop();
        // A new server is started on the error data; the next tap must end in the failure alert,
        // not in LeaguePickActivity.
        serve(ERR);
        tap("Facebook Login");
        failed("Facebook login failed");

        // A missing account file is reported as a cancelled log-in through a toast rather than the
        // failure alert.
        System.setProperty("renvato.account", "stubs/no-such-account.json");
        tap("Facebook Login");
        waitFor(() -> "Facebook log in cancelled".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newFacebookUserSignsInWhenTheFriendListFails() throws Exception {
        serve(OK);
        // This account file leads to a failing friend list; the sign-in must still reach
        // LeaguePickActivity with the same checks.
        System.setProperty("renvato.account", "src/test/data/accounts/account-no-friends.json");
        signedIn(tap("Facebook Login"));
    }

    @Test
    public void twitterSignInLooksUpTheProfileThenCreatesTheAccount() throws Exception {
        serve(OK);
        // Points the Twitter profile lookup at this server, so its request is recorded first,
        // before the account is created.
        System.setProperty("renvato.twitter.url", server.url());
        signedIn(tap("Twitter Login"));
        assertEquals("/users/show.json", server.requests.get(0).path);
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals("jordanlee_hoops", user.getString("twitterHandle"));
        assertEquals("https://pbs.example.com/p/jl.png", user.getString("pictureURL"));
        assertEquals("Chicago", user.getString("region"));
        assertEquals("Central Time (US & Canada)", user.getString("timeZone"));

        // A lookup that can't be made gives the error form: empty fields, and the sign-in goes on.
        System.setProperty("renvato.twitter.url", server.url() + "/down");
        signedIn(tap("Twitter Login"));
        assertEquals("", ParseUser.getCurrentUser().getString("twitterHandle"));

        // Restarts on the error data so that account creation itself fails after the Twitter
        // lookup.
        server.stop();
        serve(ERR);
        tap("Twitter Login");
        failed("Twitter login failed");
    }
}
