/*
 * Tests the profile screen and the screens it opens, under Robolectric, against canned server
 * replies from src/test/data/profile. Native graphics mode lets savePng write screenshots into
 * target. DATA, ME, open and text are package-visible and reused by ProfileEditTest. The tests
 * cover another user's header, banners and tabs against the own profile, following, the followers
 * and following lists, statistics per period and league, the expandable history with its question
 * links, and loads dropped when the activity is recreated. Views are found by id, the Stats and
 * History fragments by tag inside the profile4others fragment's child fragment manager, and pie
 * chart contents through reflection.
 */
package com.renvato.profile;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.renvato.AppTest;
import com.renvato.activities.games.BetActivity;
import com.renvato.activities.games.GamePastDetailActivity;
import com.renvato.activities.profile.ProfileActivity;
import com.renvato.activities.social.FriendsActivity;
import com.renvato.widget.HorizontalListView;
import com.wingo.renvato.nbadraft.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile (header, banners, tabs), following, followers lists, statistics and history. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileScreenTest extends AppTest {

    /**
     * Directory of canned replies handed to serve in every test of this class and of
     * ProfileEditTest.
     */
    static final String DATA = "src/test/data/profile";
    /**
     * Signed-in user for signIn; tests swap "me1" for me2 or me3 with replace, keeping token and
     * name, to reach users the canned data treats differently.
     */
    static final String ME = "{\"userId\":\"me1\",\"sessionToken\":\"s1\",\"username\":\"jordan\","
            + "\"avatarCode\":\"avatar_001\",\"pictureUrl\":\"\",\"currentBalance\":800}";

    /** Opens a profile the way Utils.StartProfileActivity4others does and waits for its header. */
    static ProfileActivity open(String userId, String name) throws Exception {
        // The intent carries only userId, so everything else on the screen must come from the
        // server replies.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("userId", userId);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The exact name showing in the header means the profile reply has been applied; a wrong
        // name makes waitFor keep polling.
        waitFor(() -> name.equals(text(activity, R.id.profile_layout_user_name)));
        return activity;
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        // Checks only the view's own visibility flag, not its parents', unlike the isShown calls
        // used for fragments and lists.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int drawableRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsOthersAndOwnProfile() throws Exception {
        serve(DATA);
        signIn(ME);
        ProfileActivity other = open("u2", "kim");
        assertEquals("Rookie", text(other, R.id.profile_layout_user_levelname));
        assertEquals("12 Followers", text(other, R.id.profile_followersCount));
        assertEquals("5400", text(other, R.id.profile_currentBalance));
        // Balance and Follow show only on someone else's profile; the own profile below hides them
        // and shows Edit.
        assertTrue(shown(other, R.id.profile_currentBalance) && shown(other, R.id.profile_follow_bt));
        assertFalse(shown(other, R.id.profile_edit_bt));
        assertEquals(R.drawable.avatar_002, drawableRes((ImageView) other.findViewById(R.id.profile_layout_user_pic)));
        assertEquals("kim", other.getActionBar().getTitle().toString());
        HorizontalListView banners = (HorizontalListView) other.findViewById(R.id.horizontal_Banner);
        // Banners are filled after a separate load, so the test waits for the first child before
        // reading texts.
        waitFor(() -> banners.getChildCount() > 0);
        // texts collects in view order, so each banner's title is followed by its "index / total"
        // label.
        assertEquals(Arrays.asList("No.1 in NBA in May 2015", "1 / 2", "No.7 in NFL in Apr 2015", "2 / 2"), texts(banners));
        // The first banner gets the gold background and the second the blue one.
        assertEquals(R.drawable.gold_banner, shadowOf(banners.getChildAt(0).findViewById(R.id.profile_banner).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.blue_banner, shadowOf(banners.getChildAt(1).findViewById(R.id.profile_banner).getBackground()).getCreatedFromResId());
        savePng(other, new File("target/profile-other.png"));

        // Stats first; the History tab swaps the child fragments.
        View stats = other.getFragmentManager().findFragmentById(R.id.profile4others).getChildFragmentManager()
                .findFragmentByTag("Stats").getView();
        View history = other.getFragmentManager().findFragmentById(R.id.profile4others).getChildFragmentManager()
                .findFragmentByTag("History").getView();
        assertTrue(stats.isShown() && !history.isShown());
        other.findViewById(R.id.profile_past_bt).performClick();
        // The tab switch lands after the click returns, so the test polls until History is shown
        // and Stats hidden.
        waitFor(() -> history.isShown() && !stats.isShown());

        ProfileActivity own = open("me1", "jordan");
        assertTrue(shown(own, R.id.profile_edit_bt));
        assertFalse(shown(own, R.id.profile_follow_bt) || shown(own, R.id.profile_currentBalance) || shown(own, R.id.profile_coin));
        assertEquals("3 Followers", text(own, R.id.profile_followersCount));
        // The banner strip hides only once the own banners come back empty, so this is waited for
        // rather than asserted.
        waitFor(() -> !shown(own, R.id.horizontal_Banner));
    }
    @Test
    public void followsAUser() throws Exception {
        serve(DATA);
        signIn(ME);
        ProfileActivity other = open("u2", "kim");
        // Three requests mark the profile's first loads as sent, so the is-following check is
        // under way before the tap.
        waitFor(() -> server.requests.size() >= 3);
        other.findViewById(R.id.profile_follow_bt).performClick();
        waitFor(() -> "Followed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Followed", text(other, R.id.profile_follow_bt));
        // After a successful follow the count goes up by one locally, from 12 to 13.
        assertEquals("13 Followers", text(other, R.id.profile_followersCount));
        assertEquals("GET /v1/users/me1/isfollowing/u2", request("/isfollowing/"));
        assertEquals("POST /v1/users/me1/followings {\"sessionToken\":\"s1\",\"followingUserId\":\"u2\"}",
                request("/followings"));
    }

    @Test
    public void followIsSkippedWhenFollowingAndReportsFailure() throws Exception {
        serve(DATA);
        signIn(ME.replace("me1", "me2"));
        ProfileActivity followed = open("u2", "kim");
        // For me2 the canned is-following reply says yes, so the button already reads Followed.
        waitFor(() -> "Followed".equals(text(followed, R.id.profile_follow_bt)));
        followed.findViewById(R.id.profile_follow_bt).performClick();
        // The toast appears at once and no POST goes out, so the follow is skipped on the client.
        assertEquals("Already followed", ShadowToast.getTextOfLatestToast());
        assertNull(request("/followings"));

        // No is-following answer counts as not followed; a refused follow leaves button and count.
        signIn(ME.replace("me1", "me3"));
        ProfileActivity other = open("u2", "kim");
        // Waits until me3's is-following request has been sent, so its lack of an answer is
        // already taken as not followed.
        waitFor(() -> request("/me3/isfollowing/") != null);
        other.findViewById(R.id.profile_follow_bt).performClick();
        waitFor(() -> "Fail to follow!!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("POST /v1/users/me3/followings {\"sessionToken\":\"s1\",\"followingUserId\":\"u2\"}",
                request("/followings"));
        // After the refused POST, the button still reads Follow and the count stays at 12.
        assertEquals("Follow", text(other, R.id.profile_follow_bt));
        assertEquals("12 Followers", text(other, R.id.profile_followersCount));
    }

    /**
     * Returns the newest recorded request whose path contains part, as method, path and body, or
     * null if none matches; scanning from the end makes repeated calls report the latest one.
     */
    private String request(String part) {
        for (int i = server.requests.size() - 1; i >= 0; i--) {
            if (server.requests.get(i).path.contains(part)) {
                return server.requests.get(i).toString();
            }
        }
        return null;
    }

    /**
     * Returns the list inside the first visible tab view of more_content, or null before any tab
     * view shows.
     */
    private static ListView shownList(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.more_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).isShown()) {
                return (ListView) content.getChildAt(i).findViewById(R.id.friends_layout_listview);
            }
        }
        return null;
    }

    @Test
    public void listsFollowersAndFollowings() throws Exception {
        serve(DATA);
        signIn(ME);
        ProfileActivity other = open("u2", "kim");
        // Tapping the followers count opens FriendsActivity for the viewed user, not the signed-in
        // one.
        other.findViewById(R.id.profile_followersCount).performClick();
        Intent intent = shadowOf(other).getNextStartedActivity();
        assertEquals(FriendsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("u2", intent.getStringExtra("userId"));

        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
        // Followers is the first tab, and the canned data gives it two rows.
        waitFor(() -> shownList(friends) != null && shownList(friends).getChildCount() == 2);
        // Reads the whole content: the two tab labels, then each row's name and its formatted
        // count, such as 12.5K.
        assertEquals(Arrays.asList("Followers", "Following", "Ann", "12.5K", "Bo", "300"), texts(friends.findViewById(android.R.id.content)));
        ListView followers = shownList(friends);
        savePng(friends, new File("target/friends.png"));
        friends.findViewById(R.id.more_myranking_all).performClick();
        // The other tab's list is a different view, so the wait compares against the followers
        // list and then its single row.
        waitFor(() -> shownList(friends) != followers && shownList(friends).getChildCount() == 1);
        assertEquals(Arrays.asList("Cy", "2.5M"), texts(shownList(friends)));

        friends.findViewById(R.id.more_myranking_weekly).performClick();
        // Going back shows the very same ListView instance, so the tab views are kept rather than
        // rebuilt.
        waitFor(() -> shownList(friends) == followers);
        // The second row (Bo) opens the profile of u6.
        followers.performItemClick(followers.getChildAt(1), 1, 1);
        Intent profile = shadowOf(friends).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u6", profile.getStringExtra("userId"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /**
     * Returns the y values of the chart data set's entries in order, one per slice.
     */
    private static List<Float> slices(PieChart chart) throws Exception {
        List<Float> out = new ArrayList<Float>();
        for (Entry e : ((PieData) field(chart, "data")).getDataSet().getYVals()) {
            out.add(e.getVal());
        }
        return out;
    }

    /** Medal counts as the badges show them: gold, silver, bronze, question. */
    private static List<String> badges(Activity a) {
        List<String> out = new ArrayList<String>();
        for (int id : new int[] {R.id.profile_fragment_statistics_badge1, R.id.profile_fragment_statistics_badge2,
                R.id.profile_fragment_statistics_badge3, R.id.profile_fragment_statistics_badge4}) {
            // Each badge layout has its own count view under the same id, so the lookup is done
            // inside each badge.
            out.add(((TextView) a.findViewById(id).findViewById(R.id.profile_fragment_statistics_badge_count)).getText().toString());
        }
        return out;
    }

    /** The texts of the win, lose, draw and net rings, then the gain and loss boxes. */
    private static List<String> rings(Activity a) {
        // Each ring can hold several texts, for example "$300" and "GAIN", and all are appended in
        // ring order.
        List<String> out = new ArrayList<String>();
        for (int id : new int[] {R.id.profile_fragment_statistics_piechart_win, R.id.profile_fragment_statistics_piechart_lose,
                R.id.profile_fragment_statistics_piechart_draw, R.id.profile_fragment_statistics_piechart_netgain,
                R.id.profile_fragment_statistics_piechart_netwin, R.id.profile_fragment_statistics_piechart_netloss}) {
            out.addAll(texts(a.findViewById(id)));
        }
        return out;
    }

    @Test
    public void statisticsFollowPeriodAndLeague() throws Exception {
        serve(DATA);
        signIn(ME);
        ProfileActivity other = open("u2", "kim");
        PieChart chart = (PieChart) other.findViewById(R.id.chart1);
        // The center shows total points for the default period: 30 = 20 + 10 from the two slices.
        assertEquals("30\n(pts)", field(chart, "centerText"));
        assertEquals(Arrays.asList(20f, 10f), slices(chart));
        assertEquals(Arrays.asList("X1", "X2", "X0", "X3"), badges(other));
        // Win, lose and draw add up to 100 (75 + 25 + 0), and the net ring is gain minus loss: 300
        // - 100 = 200.
        assertEquals(Arrays.asList("75%", "25%", "0%", "200", "$300", "GAIN", "$-100", "LOST"), rings(other));

        // The all-time button reloads; the always-true wait lets that work run before the reads.
        other.findViewById(R.id.profile_fragment_statistics_allbn).performClick();
        waitFor(() -> true);
        // Same rules for all time: 90 = 60 + 30 points and net 1000 = 1500 - 500, with the gain
        // shown as $1.5K.
        assertEquals("90\n(pts)", field(chart, "centerText"));
        assertEquals(Arrays.asList(60f, 30f), slices(chart));
        assertEquals(Arrays.asList("X4", "X3", "X2", "X10"), badges(other));
        assertEquals(Arrays.asList("60%", "20%", "20%", "1000", "$1.5K", "GAIN", "$-500", "LOST"), rings(other));

        Spinner spinner = (Spinner) other.findViewById(R.id.profile_fragment_statistics_spinner);
        // Three entries with NBA at index 1; selecting it starts a league load, so the center text
        // is polled.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("NBA", spinner.getAdapter().getItem(1));
        spinner.setSelection(1);
        waitFor(() -> "52\n(pts)".equals(field(chart, "centerText")));
        // The league breakdown has four slices: 30 + 12 + 4 + 6 = 52 points, and net 700 = 1200 -
        // 500.
        assertEquals(Arrays.asList(30f, 12f, 4f, 6f), slices(chart));
        assertEquals(Arrays.asList("X3", "X2", "X1", "X6"), badges(other));
        assertEquals(Arrays.asList("50%", "25%", "25%", "700", "$1.2K", "GAIN", "$-500", "LOST"), rings(other));
        savePng(other, new File("target/profile-stats.png"));
    }

    @Test
    public void statisticsWithoutGamesOrProfile() throws Exception {
        serve(DATA);
        signIn(ME);
        // No league breakdown and no games: one placeholder slice, only "All Leagues", the hint.
        ProfileActivity own = open("me1", "jordan");
        PieChart chart = (PieChart) own.findViewById(R.id.chart1);
        // With no games, the center reads 0 and the chart holds a single placeholder slice of 1.
        assertEquals("0\n(pts)", field(chart, "centerText"));
        assertEquals(Arrays.asList(1f), slices(chart));
        assertEquals(1, ((Spinner) own.findViewById(R.id.profile_fragment_statistics_spinner)).getAdapter().getCount());
        assertTrue(shown(own, R.id.profile_fragment_statistics_hint));
        assertFalse(shown(own, R.id.profile_fragment_statistics_data));

        // A profile the server does not know: the loading dialog closes, the header stays empty.
        Intent intent = new Intent(own, ProfileActivity.class).putExtra("userId", "u9");
        ProfileActivity unknown = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // Both conditions are needed: the loading dialog closed and the history request for u9
        // already sent.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && request("/u9/history") != null);
        assertEquals("", text(unknown, R.id.profile_layout_user_name));
        assertFalse(shown(unknown, R.id.horizontal_Banner));
    }

    @Test
    public void historyOpensThePickedQuestion() throws Exception {
        serve(DATA);
        signIn(ME);
        ProfileActivity other = open("u2", "kim");
        other.findViewById(R.id.profile_past_bt).performClick();
        // history returns the list of the tab's current view, so it must be fetched again after
        // that view is rebuilt.
        ExpandableListView games = history(other);
        waitFor(() -> games.getChildCount() == 1);
        assertTrue(texts(games).containsAll(Arrays.asList("BULLS", "HEAT", "101", "99", "+150")));

        // Expanding the game adds a second child whose inner list holds the game's questions.
        games.performItemClick(games.getChildAt(0), 0, 0);
        waitFor(() -> games.getChildCount() == 2 && inner(games).getChildCount() == 2);
        ExpandableListView questions = inner(games);
        assertTrue(texts(questions).containsAll(Arrays.asList("Who wins?", "(Bulls)", "150", "Over 200 points?", "(Under)")));
        savePng(other, new File("target/profile-history.png"));

        // Own bet, won: the past detail for it.
        questions.performItemClick(questions.getChildAt(0), 0, 0);
        waitFor(() -> questions.getChildCount() == 3);
        assertTrue(texts(questions.getChildAt(1)).containsAll(Arrays.asList("Bulls", "Heat", "odd:1.6", "odd:2.7")));
        questions.getChildAt(1).findViewById(R.id.games_thirdlevel_item_pick2_linearlayout).performClick();
        Intent detail = shadowOf(other).getNextStartedActivity();
        // The tapped option is the second one, yet playerPick is Bulls, the pick already placed;
        // status 1 marks it as won.
        assertPick(detail, GamePastDetailActivity.class, false, "q1", "avatar_001", "Bulls", 1);
        // The result page fetches the question with the pick of the profile's user.
        Robolectric.buildActivity(GamePastDetailActivity.class, detail).setup();
        waitFor(() -> request("/qs/q1") != null);
        // The question is fetched with userId=u2, the profile's user, not the signed-in me1.
        assertEquals("GET /v1/sports/all/leagues/epl/games/g1/qs/q1?userId=u2", request("/qs/q1"));

        // No bet of the user: the question page of the game, as past.
        questions.performItemClick(questions.getChildAt(2), 2, 0);
        waitFor(() -> questions.getChildCount() == 3 && texts(questions.getChildAt(2)).contains("Over"));
        questions.getChildAt(2).findViewById(R.id.games_thirdlevel_item_pick1_linearlayout).performClick();
        // With no pick on this question the status is -1, and it opens BetActivity with ispast
        // set.
        assertPick(shadowOf(other).getNextStartedActivity(), BetActivity.class, true, "q2", "avatar_004", "Under", -1);

        // The history's view made again, as on a return from the back stack, shows the games again.
        Fragment tab = tab(other, "History");
        // Detaching and then attaching with commitNow destroys and rebuilds the fragment's view at
        // once.
        tab.getFragmentManager().beginTransaction().detach(tab).commitNow();
        tab.getFragmentManager().beginTransaction().attach(tab).commitNow();
        // The rebuilt view has a new list, which must load its one game again.
        waitFor(() -> history(other) != games && history(other).getChildCount() == 1);
    }

    @Test
    public void closingWhileLoadingDropsTheLoad() throws Exception {
        serve(DATA);
        signIn(ME);
        // Replies are held until the screen is made again, as on a rotation: its loading dialog closes.
        List<Runnable> held = new ArrayList<Runnable>();
        // AsyncTask work is queued in held instead of running, so the replies are still pending
        // when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("userId", "u2");
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        Dialog profile = ShadowDialog.getLatestDialog();
        // Recreating destroys the first activity while its load is still held; its loading dialog
        // must be closed, not left showing.
        controller.recreate();
        assertFalse(profile.isShowing());
        // The held tasks include any queued by the recreated screen, and running them must still
        // fill its header.
        release(held);
        waitFor(() -> "kim".equals(text(controller.get(), R.id.profile_layout_user_name)));

        // The same while a game's questions load.
        controller.get().findViewById(R.id.profile_past_bt).performClick();
        waitFor(() -> history(controller.get()).getChildCount() == 1);
        // Holding again catches only the question load started by the next click.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        history(controller.get()).performItemClick(history(controller.get()).getChildAt(0), 0, 0);
        Dialog questions = ShadowDialog.getLatestDialog();
        // A separate dialog, shown for the question load and not the earlier profile one.
        assertTrue(questions != profile && questions.isShowing());
        controller.recreate();
        assertFalse(questions.isShowing());
        release(held);
        // After the held question load runs, the header still reads kim, so the stale reply leaves
        // the new screen intact.
        waitFor(() -> "kim".equals(text(controller.get(), R.id.profile_layout_user_name)));
    }

    /** Lets the held tasks run. */
    private static void release(List<Runnable> held) {
        // The default executor comes back first, so tasks queued by the released ones run normally
        // instead of landing in the list.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held) {
            // Each held task runs on its own thread, in the order it was held.
            new Thread(task).start();
        }
        held.clear();
    }

    private static Fragment tab(Activity activity, String tag) {
        return activity.getFragmentManager().findFragmentById(R.id.profile4others).getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The games list of the History tab's current view. */
    private static ExpandableListView history(Activity activity) {
        // The History tab wraps its ExpandableListView in a pull-to-refresh view, so the inner
        // list is unwrapped here.
        return ((PullToRefreshExpandableListView) tab(activity, "History").getView()
                .findViewById(R.id.games_upcoming_expandablelistview)).getRefreshableView();
    }

    private static ExpandableListView inner(ExpandableListView games) {
        // Child 1 is the expansion under the first game; it holds the question list.
        return (ExpandableListView) games.getChildAt(1).findViewById(R.id.games_secondlevel_expandablelistview);
    }

    private static void assertPick(Intent intent, Class<?> screen, boolean first, String question, String image,
            String pick, int status) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Each default is the opposite of the expected value, so a missing extra fails the
        // assertion, as the userPickStatus default of 9 does too.
        assertEquals(status == -1, intent.getBooleanExtra("ispast", status != -1));
        assertEquals(first, intent.getBooleanExtra("isFirstOption", !first));
        assertEquals("g1", intent.getStringExtra("gameId"));
        assertEquals(question, intent.getStringExtra("questionId"));
        assertEquals(image, intent.getStringExtra("imageurl"));
        assertEquals(pick, intent.getStringExtra("playerPick"));
        assertEquals(status, intent.getIntExtra("userPickStatus", 9));
    }
}
