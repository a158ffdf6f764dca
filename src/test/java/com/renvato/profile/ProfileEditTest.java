/*
 * Drives the own-profile edit flow under Robolectric against canned server replies. Each test
 * signs in, opens the profile, taps Edit and builds ProfileEditActivity from the exact intent the
 * profile sent. It then hands results back by hand with receiveResult, the way the framework
 * would. The avatar test chains the main screen, the profile, the edit screen and the avatar grid,
 * then checks the PUT request, the stored user and the avatar shown on each screen. The other
 * tests cover the league button, logout, and a refused avatar update with its retry and home
 * buttons. DATA, ME, open and text come from ProfileScreenTest.
 */
package com.renvato.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import com.parse.ParseUser;
import com.renvato.AppTest;
import com.renvato.activities.MainActivity;
import com.renvato.activities.authenticator.LaunchPageActivity;
import com.renvato.activities.profile.AvatarSectionActivity;
import com.renvato.activities.profile.LeaguePickActivity;
import com.renvato.activities.profile.ProfileActivity;
import com.renvato.activities.profile.ProfileEditActivity;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static com.renvato.profile.ProfileScreenTest.DATA;
import static com.renvato.profile.ProfileScreenTest.ME;
import static com.renvato.profile.ProfileScreenTest.open;
import static com.renvato.profile.ProfileScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing the own profile: avatar, league, logout. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileEditTest extends AppTest {

    /**
     * Compares images by the resource id the drawable was created from, read through its
     * Robolectric shadow, rather than by pixels; the view must be an ImageView or the cast throws.
     */
    private static int drawableRes(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps Edit on the open own profile and starts the edit screen with the intent it sent. */
    private static IntentForResult tapEdit(ProfileActivity own) {
        own.findViewById(R.id.profile_edit_bt).performClick();
        // Robolectric only records the started activity instead of launching it, so callers build
        // the edit screen themselves from this intent and request code.
        return shadowOf(own).getNextStartedActivityForResult();
    }

    @Test
    public void changesTheAvatar() throws Exception {
        serve(DATA);
        signIn(ME, "NBA");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer entry only records a start intent; the profile is built from that intent
        // below so it gets the same userId extra.
        main.findViewById(R.id.drawer_layout_profile).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals("me1", profile.getStringExtra("userId"));
        ProfileActivity own = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        // The header fills in after the profile load comes back, so the name showing marks the
        // point where Edit can be tapped.
        waitFor(() -> "jordan".equals(text(own, R.id.profile_layout_user_name)));

        IntentForResult edit = tapEdit(own);
        assertEquals(110, edit.requestCode);
        // Username, avatar code and the empty pictureUrl match ME, while the email can only come
        // from the server's profile reply.
        assertEquals(Arrays.asList("jordan", "", "avatar_001", "jordan@example.com"), Arrays.asList(edit.intent.getStringExtra("username"),
                edit.intent.getStringExtra("pictureUrl"), edit.intent.getStringExtra("avatarCode"), edit.intent.getStringExtra("email")));
        // The controller is kept so the edit screen can be paused and resumed around the result
        // delivery below.
        ActivityController<ProfileEditActivity> controller = Robolectric.buildActivity(ProfileEditActivity.class, edit.intent).setup();
        ProfileEditActivity pea = controller.get();
        assertEquals("jordan@example.com", text(pea, R.id.profile_edit_email));

        pea.findViewById(R.id.profile_edit_image).performClick();
        IntentForResult pick = shadowOf(pea).getNextStartedActivityForResult();
        assertEquals(AvatarSectionActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(1, pick.requestCode);
        AvatarSectionActivity avatars = Robolectric.buildActivity(AvatarSectionActivity.class, pick.intent).setup().get();
        GridView grid = (GridView) avatars.findViewById(R.id.avatar_section_grid);
        savePng(avatars, new File("target/avatars.png"));
        // Position 5 is the sixth cell, which the PUT below shows maps to avatar_006 (zero-based
        // position 5 gives number 006).
        grid.performItemClick(grid.getChildAt(5), 5, 5);
        assertTrue(avatars.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(avatars).getResultCode());

        // The result goes in between pause and resume, matching the framework order where
        // onActivityResult runs before onResume.
        controller.pause();
        shadowOf(pea).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(avatars).getResultIntent());
        controller.resume();
        // The update runs in the background, so the test polls until the edit screen has set
        // result code 119.
        waitFor(() -> shadowOf(pea).getResultCode() == 119);
        // Only the last recorded request is checked, and its body carries just the new avatar
        // code, not the whole profile.
        assertEquals("PUT /v1/users/me1 {\"avatarCode\":\"avatar_006\"}", server.requests.get(server.requests.size() - 1).toString());
        assertEquals("avatar_006", Constants.USER.getString("avatarCode"));
        assertTrue(Utils.getProfileInfo(pea).contains("avatar_006"));
        assertEquals(R.drawable.avatar_006, drawableRes(pea, R.id.profile_edit_image));
        savePng(pea, new File("target/profile-edit.png"));
        // The main activity is still alive, so its drawer photo must change too without being
        // recreated.
        assertEquals(R.drawable.avatar_006, drawableRes(main, R.id.drawer_layout_photo));

        pea.finish();
        // The edit screen is finished first, then its result is passed to the profile with the
        // same code 119 the edit screen set.
        shadowOf(own).receiveResult(edit.intent, 119, shadowOf(pea).getResultIntent());
        assertEquals(R.drawable.avatar_006, drawableRes(own, R.id.profile_layout_user_pic));
        // This result leaves the profile open, unlike the logout result in the next test.
        assertFalse(own.isFinishing());
    }

    @Test
    public void picksLeaguesAndLogsOut() throws Exception {
        serve(DATA);
        signIn(ME);
        ProfileActivity own = open("me1", "jordan");
        IntentForResult edit = tapEdit(own);
        ProfileEditActivity pea = Robolectric.buildActivity(ProfileEditActivity.class, edit.intent).setup().get();
        // The league button starts LeaguePickActivity with a plain start, not for a result, and
        // closes the edit screen.
        pea.findViewById(R.id.profile_edit_league_bt).performClick();
        assertEquals(LeaguePickActivity.class.getName(), shadowOf(pea).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pea.isFinishing());

        // A fresh edit screen is built from the same intent because the first one is already
        // finishing.
        ProfileEditActivity again = Robolectric.buildActivity(ProfileEditActivity.class, edit.intent).setup().get();
        again.findViewById(R.id.profile_edit_logout_bt).performClick();
        // Logout clears the Parse session and the stored profile info, opens the launch page and
        // finishes with code 119.
        assertNull(ParseUser.getCurrentUser());
        assertFalse(Utils.hasProfileInfo(again));
        assertEquals(LaunchPageActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertEquals(119, shadowOf(again).getResultCode());
        shadowOf(own).receiveResult(edit.intent, 119, shadowOf(again).getResultIntent());
        // Here the profile closes on code 119, whereas in the avatar test the same code left it
        // open.
        assertTrue(own.isFinishing());
    }

    /** Opens the edit screen, picks avatar_003 and waits for the alert dialog that follows. */
    private static ProfileEditActivity pickAvatar(Intent intent) throws Exception {
        // The dialog from any earlier call is remembered so the wait below detects a new one
        // rather than a leftover.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ProfileEditActivity pea = Robolectric.buildActivity(ProfileEditActivity.class, intent).setup().get();
        pea.findViewById(R.id.profile_edit_image).performClick();
        IntentForResult pick = shadowOf(pea).getNextStartedActivityForResult();
        // The avatar grid is skipped: a result intent carrying avatar_003 under the "avatar" extra
        // is fed straight to the edit screen.
        shadowOf(pea).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("avatar", "avatar_003"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return pea;
    }

    @Test
    public void refusedAvatarUpdateOffersRetryAndHome() throws Exception {
        serve(DATA);
        // The intent is built by hand with the same extras the profile sends, but with an empty
        // email and no one signed in yet.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileEditActivity.class)
                .putExtra("username", "jordan").putExtra("pictureUrl", "").putExtra("avatarCode", "avatar_001").putExtra("email", "");
        // Without a session token nothing is sent, and the update fails as a refused one does.
        pickAvatar(intent);
        assertEquals("Error Updating Profile", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(server.requests.isEmpty());

        // Signed in as me2, for whom the canned server refuses the update, so the second pick
        // fails after a request goes out.
        signIn(ME.replace("me1", "me2"));
        ProfileEditActivity pea = pickAvatar(intent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error Updating Profile", shadowOf(dialog).getMessage().toString());
        // The stored avatar stays at ME's avatar_001 and the result stays canceled, so nothing of
        // the refused pick is kept.
        assertEquals("avatar_001", Constants.USER.getString("avatarCode"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pea).getResultCode());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Always true, so this only lets queued main-thread work run once before the toast is
        // read.
        waitFor(() -> true);
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
        // The negative button leaves for the launch page and closes the edit screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertEquals(LaunchPageActivity.class.getName(), shadowOf(pea).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pea.isFinishing());
    }
}
