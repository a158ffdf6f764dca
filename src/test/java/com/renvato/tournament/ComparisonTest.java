/*
 * Opens the head-to-head comparison with a fixed set of extras and checks the header, coin totals,
 * question rows, marks and badges for live and past games. It also checks the profile links on the
 * two photos and the screenshot handed to the share button. compare and loaded wait until the
 * question list shows both rows, so every assertion reads a filled screen. A class-level shadow
 * lets the share button's model register, and the last test checks that the comparing dialog ends
 * with its activity.
 */
package com.renvato.tournament;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.UserHandle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.renvato.activities.challenge.ComparisonActivity;
import com.wingo.renvato.nbadraft.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The head-to-head comparison, opened with the extras Utils.StartCompareUser sends. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ComparisonTest.ShadowPackageMonitor.class)
public class ComparisonTest extends TournamentScreens {

    /** Robolectric lacks the package-monitor call the share button's model makes when the action bar shows it. */
    @Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
    public static class ShadowPackageMonitor {
        /**
         * An empty body is enough, because registering only has to return without failing.
         */
        @Implementation
        protected void register(Context context, UserHandle user, Handler handler) {
        }
    }

    /**
     * otherProfit and ownProfit become otherUserProfit and currentUserProfit; currentUserBadge is
     * always null here, so only the other side can show a badge.
     */
    private static ActivityController<ComparisonActivity> compare(boolean past, int otherProfit, int ownProfit, String otherBadge, String status) throws Exception {
        ActivityController<ComparisonActivity> c = Robolectric.buildActivity(ComparisonActivity.class, intent(ComparisonActivity.class,
                "userId", "u2", "gameId", "g1", "userName", "Sam",
                "otherUserProfit", otherProfit, "currentUserProfit", ownProfit, "otherUserBadge", otherBadge, "currentUserBadge", null,
                "otherUserPic", "", "otherUserAvartar", "avatar_002", "ifPast", past, "challengeStatus", status,
                "homeUrl", "", "awayUrl", "", "isTutorial", false)).setup();
        loaded(c.get());
        return c;
    }

    /**
     * Two rows mean both questions of g1 are loaded, and the tests read rows 0 and 1.
     */
    private static ComparisonActivity loaded(ComparisonActivity a) throws Exception {
        ListView l = (ListView) a.findViewById(R.id.comparison_question_item);
        waitFor(() -> l.getChildCount() == 2);
        return a;
    }

    private static String text(ComparisonActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void liveGameShowsBothPicksAndWagersAndSharesAScreenshot() throws Exception {
        // Live with status PNEDING, the header reads Waiting... and the coins show total wagers:
        // 100 + 50 = 150 for the user and 40 + 0 = 40 for Sam.
        ComparisonActivity a = compare(false, 0, 0, null, "PNEDING").get();
        ListView l = (ListView) a.findViewById(R.id.comparison_question_item);
        assertEquals(Arrays.asList("Waiting...", "kim", "Sam", "Total Wager", "150", "40"), Arrays.asList(text(a, R.id.comparison_page_header),
                text(a, R.id.comparison_page_item_title1), text(a, R.id.comparison_page_item_title2), text(a, R.id.comparison_item_question),
                text(a, R.id.comparison_item_netwin_leftCoin_text), text(a, R.id.comparison_item_netwin_rightCoin_text)));
        assertEquals(Arrays.asList("Q1:", "Who wins?", "Bulls", "Heat", "$100", "$40"), texts(l.getChildAt(0)));
        // An unanswered pick shows ??, and a missing wager shows 0 without a dollar sign.
        assertEquals(Arrays.asList("Q2:", "Over 200 points?", "No", "??", "$50", "0"), texts(l.getChildAt(1)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.comparison_page_pick2).getVisibility());
        assertEquals(R.drawable.avatar_002, shadowOf(((ImageView) a.findViewById(R.id.comparison_page_item_photo2)).getDrawable()).getCreatedFromResId());

        // Photo 2 opens the other user's profile (u2) and photo 1 the signed-in user's (u1).
        a.findViewById(R.id.comparison_page_item_photo2).performClick();
        assertEquals("u2", started(a).getStringExtra("userId"));
        a.findViewById(R.id.comparison_page_item_photo1).performClick();
        assertEquals("u1", started(a).getStringExtra("userId"));

        // About a second after loading, the screen is captured and handed to the share button.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, a), ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        // The model is looked up by the default share history file name; its intent stays null
        // until the capture is done, so the test polls for it.
        waitFor(() -> ReflectionHelpers.callInstanceMethod(model, "getIntent") != null);
        Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Arrays.asList(Intent.ACTION_SEND, "image/*"), Arrays.asList(share.getAction(), share.getType()));
        File png = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The first four bytes of the shared file must be the PNG signature.
        byte[] head = Arrays.copyOf(java.nio.file.Files.readAllBytes(png.toPath()), 4);
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
    }

    @Test
    public void pastGameShowsProfitsTheResultAndBadges() throws Exception {
        // The profits the past ranking passes are the sums of the question profits.
        ActivityController<ComparisonActivity> c = compare(true, -40, 30, "GoldMetalScore", "ACTIVE");
        ComparisonActivity a = c.get();
        ListView l = (ListView) a.findViewById(R.id.comparison_question_item);
        // With own profit 30 and other profit -40, the header says YOU WIN!! and the coins show
        // the profits with their signs.
        assertEquals(Arrays.asList("YOU WIN!!", "+30", "-40"), Arrays.asList(text(a, R.id.comparison_page_header),
                text(a, R.id.comparison_item_netwin_leftCoin_text), text(a, R.id.comparison_item_netwin_rightCoin_text)));
        assertEquals(Arrays.asList("Q1:", "Who wins?", "Bulls", "Heat", "$+80", "$-40"), texts(l.getChildAt(0)));
        // In row 0 the user's pick is marked right with a check and Sam's wrong with a cross.
        assertEquals(R.drawable.check_mark_white, shadowOf(((ImageView) l.getChildAt(0).findViewById(R.id.comparison_item_leftMark)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.cross_mark_white, shadowOf(((ImageView) l.getChildAt(0).findViewById(R.id.comparison_item_rightMark)).getDrawable()).getCreatedFromResId());
        // With currentUserBadge null, pick 1 stays visible but its badge is gone, while
        // GoldMetalScore on the other side shows badge_1tier.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(a.findViewById(R.id.comparison_page_pick1).getVisibility(),
                a.findViewById(R.id.comparison_page_pick1_badge).getVisibility()));
        assertEquals(R.drawable.badge_1tier, shadowOf(((ImageView) a.findViewById(R.id.comparison_page_pick2_badge)).getDrawable()).getCreatedFromResId());

        // Turned, the screen shows the same result.
        a = loaded(c.recreate().get());
        assertEquals(Arrays.asList("YOU WIN!!", "+30", "-40"), Arrays.asList(text(a, R.id.comparison_page_header),
                text(a, R.id.comparison_item_netwin_leftCoin_text), text(a, R.id.comparison_item_netwin_rightCoin_text)));
    }

    @Test
    public void leavingWhileComparingClosesTheDialog() throws Exception {
        // Held tasks keep the comparison load from finishing, so its dialog is still showing when
        // the activity is destroyed.
        holdTasks();
        ActivityController<ComparisonActivity> c = Robolectric.buildActivity(ComparisonActivity.class, intent(ComparisonActivity.class,
                "userId", "u2", "gameId", "g1", "userName", "Sam", "ifPast", false, "challengeStatus", "ACTIVE")).setup();
        android.app.Dialog comparing = ShadowDialog.getLatestDialog();
        // Destroying the activity must also dismiss the dialog it opened.
        c.pause().stop().destroy();
        assertFalse(comparing.isShowing());
    }
}
