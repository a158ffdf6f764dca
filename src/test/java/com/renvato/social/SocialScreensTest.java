/*
 * Drives the comments, share-the-app and social-post screens under Robolectric. Each test signs in
 * or out first and builds the activity with the intent extras a caller would pass. It then clicks
 * views and checks started intents, recorded server requests, dialogs, toasts and log lines. The
 * comments tests share a fake server serving src/test/data/profile and the ME session, whose token
 * s1 appears in the expected POST body. Background work is awaited by polling with waitFor, or
 * blocked by swapping the AsyncTask executor, which must be swapped back before later tasks can
 * run.
 */
package com.renvato.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.renvato.AppTest;
import com.renvato.activities.profile.ProfileActivity;
import com.renvato.activities.social.CommentsActivity;
import com.renvato.activities.social.FacebookShareActivity;
import com.renvato.activities.social.SocialPostActivity;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Comments on a question, sharing the app, posting to Facebook. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialScreensTest extends AppTest {

    /**
     * Signed-in user passed to signIn; its sessionToken s1 and username jordan reappear in the
     * posted comment body and in the new list row.
     */
    private static final String ME = "{\"userId\":\"me1\",\"sessionToken\":\"s1\",\"username\":\"jordan\"}";
    /**
     * One comment as a JSON array string; the refused-comment test expects this exact string back
     * as the result extra, so reformatting it here breaks that comparison.
     */
    private static final String ANN = "[{\"name\":\"Ann\",\"body\":\"Go Bulls\",\"pictureURL\":\"\",\"avatarCode\":\"avatar_004\",\"userId\":\"u5\"}]";

    /** The comments screen as BetActivity opens it for a question. */
    private static ActivityController<CommentsActivity> comments(String list, String gameId) {
        // The gameId and questionId extras end up in the comments POST path, so g1 and q1 give
        // /games/g1/qs/q1/comments; commentslist is the JSON the list starts from.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("commentslist", list).putExtra("gameId", gameId).putExtra("questionId", "q1");
        // setup() runs create, start and resume, so the list adapter exists before the tests look
        // up views.
        return Robolectric.buildActivity(CommentsActivity.class, intent).setup();
    }

    @Test
    public void commentsOpenProfilesPostAndReturn() throws Exception {
        // Clicking the only row opens that commenter's profile, sending appends the signed-in
        // user's comment, and finishing returns both comments.
        serve("src/test/data/profile");
        signIn(ME);
        CommentsActivity screen = comments(ANN, "g1").get();
        ListView list = (ListView) screen.findViewById(R.id.commentslist_listview);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("Ann", "Go Bulls"), texts(list));
        // Row 0 is Ann's comment, so the started ProfileActivity carries her userId u5.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u5", profile.getStringExtra("userId"));

        ((EditText) screen.findViewById(R.id.commentslist_edittext)).setText("Heat by 3");
        screen.findViewById(R.id.commentslist_send_bn).performClick();
        // The new row appears only after the POST is answered, so wait for two children before
        // reading texts.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("Ann", "Go Bulls", "jordan", "Heat by 3"), texts(list));
        // Index 0 is the first recorded request, so the screen sends nothing to the server before
        // this POST.
        assertEquals("POST /v1/sports/all/leagues/all/games/g1/qs/q1/comments {\"sessionToken\":\"s1\",\"message\":\"Heat by 3\"}",
                server.requests.get(0).toString());
        savePng(screen, new File("target/comments.png"));

        // Finishing sets RESULT_OK with the current comments as a JSON array string: Ann's plus
        // jordan's, length 2.
        screen.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(2, new JSONArray(shadowOf(screen).getResultIntent().getStringExtra("comments")).length());
    }

    @Test
    public void emptyOrRefusedCommentKeepsTheList() throws Exception {
        serve("src/test/data/profile");
        signIn(ME);
        CommentsActivity screen = comments(ANN, "g2").get();
        // Sending with an empty box makes no request at all.
        screen.findViewById(R.id.commentslist_send_bn).performClick();
        assertTrue(server.requests.isEmpty());

        ((EditText) screen.findViewById(R.id.commentslist_edittext)).setText("Hello");
        screen.findViewById(R.id.commentslist_send_bn).performClick();
        // The send button turning enabled again marks the request as done; the reply for g2 adds
        // no comment, so the returned extra is still exactly ANN.
        waitFor(() -> screen.findViewById(R.id.commentslist_send_bn).isEnabled());
        assertEquals(1, server.requests.size());
        screen.finish();
        assertEquals(ANN, shadowOf(screen).getResultIntent().getStringExtra("comments"));
    }

    @Test
    public void commentWithoutAvatarShowsItsPictureAndAPostingDialogEndsWithItsScreen() throws Exception {
        serve("src/test/data/profile");
        signIn(ME);
        // With the avatar code replaced by the string null and an empty pictureURL, the row shows
        // the more_rank_person drawable.
        ActivityController<CommentsActivity> controller = comments(ANN.replace("avatar_004", "null"), "g1");
        ListView list = (ListView) controller.get().findViewById(R.id.commentslist_listview);
        waitFor(() -> list.getChildCount() == 1);
        ImageView photo = (ImageView) list.getChildAt(0).findViewById(R.id.games_secondlevel_item_photo);
        assertEquals(R.drawable.more_rank_person, shadowOf(photo.getDrawable()).getCreatedFromResId());

        ((EditText) controller.get().findViewById(R.id.commentslist_edittext)).setText("Heat by 3");
        // An executor that drops every task keeps the post from running, so the posting dialog
        // stays up; the real pool is put back right after the click.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        controller.get().findViewById(R.id.commentslist_send_bn).performClick();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Dialog posting = ShadowDialog.getLatestDialog();
        // recreate() destroys the instance that showed the dialog, and the dialog must not outlive
        // it.
        controller.recreate();
        assertFalse(posting.isShowing());
    }

    /**
     * Registers an activity that answers ACTION_SEND with text/plain under the given label, so the
     * share screen finds it when it queries the package manager.
     */
    private static void installSharingApp(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.nonLocalizedLabel = label;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, info);
    }

    @Test
    public void sharesTheAppThroughTheChosenApp() throws Exception {
        signIn(ME);
        installSharingApp("com.android.email", "Email");
        installSharingApp("com.whatsapp", "WhatsApp");
        installSharingApp("com.android.mms", "Messaging");
        installSharingApp("com.twitter.android", "Twitter");
        installSharingApp("com.facebook.katana", "Facebook");
        FacebookShareActivity share = Robolectric.buildActivity(FacebookShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FacebookShareActivity.class)).setup().get();
        GridView grid = (GridView) share.findViewById(R.id.ShareGridView);
        // Five apps are registered but the grid shows four tiles: the second one registered is
        // left out, and the rest keep registration order.
        waitFor(() -> grid.getChildCount() == 4);
        assertEquals(Arrays.asList("Email", "Messaging", "Twitter", "Facebook"), texts(grid));
        savePng(share, new File("target/share-app.png"));

        // Index 2 is the third tile; its click sends a text/plain ACTION_SEND addressed to that
        // app's package, with the invite text.
        grid.getChildAt(2).findViewById(R.id.shareIcon).performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.twitter.android", sent.getPackage());
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Challenge your friends"));

        // The last tile starts no activity; it goes through the Facebook share dialog, seen here
        // only as a ShareDialog log line carrying the app link and the title Renvato.
        grid.getChildAt(3).findViewById(R.id.shareIcon).performClick();
        assertNull(shadowOf(share).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.contains("url: http://app.sportsgame.example, title: Renvato"));
    }

    @Test
    public void noSharingAppSaysSoAndCloses() throws Exception {
        // No ACTION_SEND handler is registered in this test, so setup shows the alert, and its
        // positive button finishes the screen.
        FacebookShareActivity share = Robolectric.buildActivity(FacebookShareActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Sharing apps Found", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(share::isFinishing);
    }

    @Test
    public void socialPostLinksFacebookAndPosts() throws Exception {
        ParseFacebookUtils.logInWithReadPermissionsInBackground(null, Arrays.asList("public_profile"), (user, e) -> { });
        waitFor(() -> true);
        // Building the screen after linking brings up the Permissions not set alert; accepting it
        // leads to the fb_share_check view being shown.
        SocialPostActivity post = Robolectric.buildActivity(SocialPostActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissions not set", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> post.findViewById(R.id.fb_share_check).isShown());

        ((EditText) post.findViewById(R.id.social_post_text)).setText("Bulls all the way");
        savePng(post, new File("target/social-post.png"));
        // Posting toasts publishing post, and the GraphRequest log line later carries the typed
        // message in its JSON.
        post.findViewById(R.id.social_post_btn).performClick();
        assertEquals("publishing post", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !ShadowLog.getLogsForTag("GraphRequest").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("GraphRequest").get(0).msg.contains("\"message\":\"Bulls all the way\""));
    }

    @Test
    public void socialPostWithoutUserOrTokenOffersToLink() throws Exception {
        // With nobody logged in, the Facebook button leaves the share check hidden.
        ParseUser.logOut();
        SocialPostActivity post = Robolectric.buildActivity(SocialPostActivity.class).setup().get();
        post.findViewById(R.id.facebook_share_btn).performClick();
        waitFor(() -> true);
        assertFalse(post.findViewById(R.id.fb_share_check).isShown());

        // Linked, but the Facebook token is gone: the permission check fails and asks again.
        ParseFacebookUtils.logInWithReadPermissionsInBackground(null, Arrays.asList("public_profile"), (user, e) -> { });
        waitFor(() -> true);
        AccessToken.setCurrentAccessToken(null);
        // A fresh activity is built because the permission alert appears during its setup.
        Robolectric.buildActivity(SocialPostActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Permissions not set", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
