/*
 * Follows the account flows started from the launch page: sign in, password reset from the sign-in
 * screen, and sign up with an avatar picked from a grid. Each first uses the ok replies to check
 * the request sent, the stored profile, the push installation's userId and the result code handed
 * back. It then swaps to the error replies to check the dialog or toast shown. clickForResult
 * captures a child screen's start; the child is built from that intent and its result is fed back
 * to the parent by hand.
 */
package com.renvato.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.parse.ParseInstallation;
import com.renvato.AppTest;
import com.renvato.activities.authenticator.LaunchPageActivity;
import com.renvato.activities.authenticator.SignInActivity;
import com.renvato.activities.authenticator.SignUpActivity;
import com.renvato.activities.profile.AvatarSectionActivity;
import com.renvato.activities.profile.LeaguePickActivity;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in, password reset and sign up, each started from the launch page's buttons. */
public class AccountsSignInTest extends AppTest {

    private static final String OK = "src/test/data/accounts/ok";
    private static final String ERR = "src/test/data/accounts/err";

    /** Clicks the view and returns what the activity started for a result. */
    private static ShadowActivity.IntentForResult clickForResult(Activity activity, int view, int requestCode) {
        activity.findViewById(view).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The request code tells the parent which child answered: 100 for the launch page buttons,
        // 1 for the avatar picker.
        assertEquals(requestCode, started.requestCode);
        // Robolectric records a start for result among plain starts as well; draining that copy
        // keeps a later next() from returning it.
        shadowOf(activity).getNextStartedActivity();
        return started;
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static String next(Activity activity) {
        // Throws on a null intent, so it is only used where a start is certain.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void dialogShows(String message) throws Exception {
        // The message is compared as text; the wait goes on while no alert exists yet or a
        // different one is showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void signInStoresProfileBindsPushAndClosesTheLaunchPage() throws Exception {
        serve(OK);
        LaunchPageActivity launch = Robolectric.buildActivity(LaunchPageActivity.class).setup().get();
        ShadowActivity.IntentForResult started = clickForResult(launch, R.id.log_in_bn, 100);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
        // The spaces around the username are trimmed before sending, while the password keeps its
        // inner space, as the request body below shows.
        type(signIn, R.id.sign_in_username, " kim ");
        type(signIn, R.id.sign_in_password, "pw 1");
        signIn.findViewById(R.id.sign_in_sign_in_bn).performClick();
        waitFor(signIn::isFinishing);

        assertEquals("POST /v1/login {\"username\":\"kim\",\"password\":\"pw 1\"}", server.requests.get(0).toString());
        assertEquals("u1", new JSONObject(Utils.getProfileInfo(signIn)).getString("userId"));
        assertEquals("kim", Constants.USER.getString("username"));
        // Sign-in also writes the userId onto the push installation.
        assertEquals("u1", ParseInstallation.getCurrentInstallation().getString("userId"));
        assertEquals(LeaguePickActivity.class.getName(), next(signIn));
        // 101 tells the launch page that sign-in succeeded; once it is fed back, the launch page
        // finishes.
        assertEquals(101, shadowOf(signIn).getResultCode());
        shadowOf(launch).receiveResult(started.intent, 101, null);
        assertTrue(launch.isFinishing());

        server.stop();
        serve(ERR);
        SignInActivity wrong = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(wrong, R.id.sign_in_username, "kim");
        type(wrong, R.id.sign_in_password, "nope");
        wrong.findViewById(R.id.sign_in_sign_in_bn).performClick();
        // On the error replies the failed login shows the server's message in an alert.
        dialogShows("No user with this username found");
        wrong.onBackPressed();
        // Leaving by back returns 104, as does the action bar's home button below.
        assertEquals(104, shadowOf(wrong).getResultCode());
        SignInActivity up = Robolectric.buildActivity(SignInActivity.class).setup().get();
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertEquals(104, shadowOf(up).getResultCode());
        assertTrue(up.isFinishing());
    }

    private static void requestReset(SignInActivity signIn, String email) {
        signIn.findViewById(R.id.sign_in_requestPasswordReset_bn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Forget Password?\nPlease enter your email", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void passwordResetPostsTheEmailAndToastsTheReply() throws Exception {
        serve(OK);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        requestReset(signIn, "kim@example.com");
        waitFor(() -> "Reset Email Has Been Sent To Your Email".equals(ShadowToast.getTextOfLatestToast()));
        // The address is posted as a JSON body to the reset endpoint.
        assertEquals("/v1/users/requestPasswordReset", server.requests.get(0).path);
        assertEquals("kim@example.com", new JSONObject(server.requests.get(0).body).getString("email"));

        server.stop();
        serve(ERR);
        requestReset(signIn, "who@example.com");
        // On the error replies the server's message is toasted instead.
        waitFor(() -> "No account uses this email".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signUpWithAvatarValidatesPostsAndStoresTheProfile() throws Exception {
        serve(OK);
        LaunchPageActivity launch = Robolectric.buildActivity(LaunchPageActivity.class).setup().get();
        ShadowActivity.IntentForResult started = clickForResult(launch, R.id.sign_in_sign_up_bn, 100);
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class, started.intent).setup();
        SignUpActivity signUp = controller.get();

        ShadowActivity.IntentForResult pick = clickForResult(signUp, R.id.profile_image, 1);
        AvatarSectionActivity avatars = Robolectric.buildActivity(AvatarSectionActivity.class, pick.intent).setup().get();
        GridView grid = (GridView) avatars.findViewById(R.id.avatar_section_grid);
        // Position 6 in the grid is the seventh avatar, returned as avatar_007.
        grid.performItemClick(grid.getChildAt(6), 6, 6);
        assertEquals(Activity.RESULT_OK, shadowOf(avatars).getResultCode());
        Intent chosen = shadowOf(avatars).getResultIntent();
        assertEquals("avatar_007", chosen.getStringExtra("avatar"));
        // Pausing around the result mirrors the real order, where onActivityResult arrives while
        // the activity is paused and before it resumes.
        controller.pause();
        shadowOf(signUp).receiveResult(pick.intent, Activity.RESULT_OK, chosen);
        controller.resume();
        ImageView image = (ImageView) signUp.findViewById(R.id.profile_image);
        // The picked avatar is now shown on the sign-up screen.
        assertEquals(R.drawable.avatar_007, shadowOf(image.getDrawable()).getCreatedFromResId());

        type(signUp, R.id.sign_up_username, "lee 5");
        type(signUp, R.id.sign_up_email, "lee@example.com");
        type(signUp, R.id.sign_up_password, "secret");
        signUp.findViewById(R.id.sign_up_sign_up_bn).performClick();
        assertEquals("Username is not valid, only letters, numbers and underscores are allowed.", ShadowToast.getTextOfLatestToast());
        type(signUp, R.id.sign_up_username, "lee_5");
        type(signUp, R.id.sign_up_email, "lee@example");
        signUp.findViewById(R.id.sign_up_sign_up_bn).performClick();
        assertEquals("Email is not valid", ShadowToast.getTextOfLatestToast());
        // Both validation failures only toast; nothing reaches the server.
        assertTrue(server.requests.isEmpty());

        type(signUp, R.id.sign_up_email, "lee@example.com");
        signUp.findViewById(R.id.sign_up_sign_up_bn).performClick();
        waitFor(signUp::isFinishing);
        JSONObject sent = new JSONObject(server.requests.get(0).body);
        assertEquals("lee_5", sent.getString("username"));
        assertEquals("lee@example.com", sent.getString("email"));
        assertEquals("secret", sent.getString("password"));
        // The picked avatar is sent as avatarCode with the sign-up.
        assertEquals("avatar_007", sent.getString("avatarCode"));
        assertEquals("u5", new JSONObject(Utils.getProfileInfo(signUp)).getString("userId"));
        assertEquals("u5", ParseInstallation.getCurrentInstallation().getString("userId"));
        assertEquals(LeaguePickActivity.class.getName(), next(signUp));
        // The same 101 success result as sign-in.
        assertEquals(101, shadowOf(signUp).getResultCode());

        server.stop();
        serve(ERR);
        SignUpActivity failing = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(failing, R.id.sign_up_username, "lee_5");
        type(failing, R.id.sign_up_email, "lee@example.com");
        type(failing, R.id.sign_up_password, "secret");
        failing.findViewById(R.id.sign_up_sign_up_bn).performClick();
        dialogShows("Error Signing Up");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Dismissing the error alert by its negative button finishes sign-up and returns to the
        // launch page.
        waitFor(failing::isFinishing);
        assertEquals(LaunchPageActivity.class.getName(), next(failing));
        // A failed sign-up leaves the profile stored earlier, u5, untouched.
        assertEquals("u5", new JSONObject(Utils.getProfileInfo(RuntimeEnvironment.getApplication())).getString("userId"));
    }
}
