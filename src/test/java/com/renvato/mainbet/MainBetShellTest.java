/*
 * Drives MainActivity through its drawer pages, its league spinner, its coin item, the version
 * check and the overlay tips. Each flow runs once for a guest and once for a signed-in user,
 * against a stub server that is set up before each test. The screen's pages are fragments found by
 * tag. The shown helper checks that a page is added and not hidden, and pick taps a drawer row by
 * its title. The KIM profile and the static helpers here are also used by the other main-bet
 * tests. Tests that need empty replies stop the server and serve the empty data set, then open a
 * new screen.
 */
package com.renvato.mainbet;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ActionViewTarget;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.renvato.activities.MainActivity;
import com.renvato.model.Item;
import com.renvato.utils.Constants;
import com.wingo.renvato.nbadraft.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: drawer pages, league filter, coin balance, version check, overlay tips. */
public class MainBetShellTest extends MainBetScreens {

    /**
     * A stored balance of 900. The main data set's balance reply replaces it with 1500, as
     * userDrawer checks.
     */
    static final String KIM = "{'username':'kim','userId':'u1','sessionToken':'s1','currentBalance':900,'pictureUrl':'','avatarCode':'avatar_002'}";

    @Before
    public void setUp() throws Exception {
        serve("src/test/data/mainbet");
    }

    static android.content.SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /** Opens the main screen and lets the first frame build the action bar menu. */
    static MainActivity open() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return a;
    }

    static void pick(MainActivity a, String title) throws Exception {
        ListView list = (ListView) a.findViewById(R.id.drawer_layout_listview);
        // Every row whose title matches is clicked. When no row matches, nothing is clicked and
        // the caller's own assertion fails. getChildAt needs the row to be laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Item) list.getAdapter().getItem(i)).getmTitle().equals(title)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Lets the page switch queued by the click run before the caller checks it.
        waitFor(() -> true);
    }

    static boolean shown(MainActivity a, String tag) {
        Fragment f = a.getFragmentManager().findFragmentByTag(tag);
        // A fragment that exists but is hidden or detached doesn't count as shown.
        return f != null && f.isAdded() && !f.isHidden();
    }

    static TextView coins(MainActivity a) {
        return (TextView) a.findViewById(R.id.actionbar_coins_action_balance);
    }

    static String dialogTitle() {
        // Null means no alert dialog has been shown since the last reset, which lets tests assert
        // that no dialog appeared.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void guestDrawer() throws Exception {
        follow("NBA");
        Constants.USER = null; // a guest's app restarted by the system
        MainActivity a = open();
        assertTrue(shown(a, "Games"));
        assertEquals("Not Logged In", ((TextView) a.findViewById(R.id.drawer_layout_name)).getText().toString());
        // no balance on the server for a guest: the stored one stays; tapping the coin asks to log in
        assertEquals("3.0K", coins(a).getText().toString());
        ((View) coins(a).getParent()).performClick();
        assertEquals("Please LogIn first!", dialogTitle());
        // Clearing the latest dialog keeps the next check from passing on the prompt that is
        // already there.
        ShadowAlertDialog.reset();
        a.findViewById(R.id.drawer_layout_profile).performClick();
        assertEquals("Please LogIn first!", dialogTitle());
        // All three pages need a login. For each one the guest gets the prompt and the Games page
        // stays shown.
        for (String page : new String[] {"My Bank", "Tournament", "Share app"}) {
            ShadowAlertDialog.reset();
            pick(a, page);
            assertEquals(page, "Please LogIn first!", dialogTitle());
            assertTrue(shown(a, "Games"));
        }
        pick(a, "Ranking");
        assertTrue(shown(a, "Ranking"));
        assertFalse(shown(a, "Games"));
        pick(a, "FeedBack");
        // FeedBack starts an email intent instead of showing a fragment.
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@support.example", mail.getDataString());
        assertEquals("FeedBack for Renvato", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Back on the main screen asks for confirmation before it quits.
        a.onBackPressed();
        assertEquals("Are you sure you want to quit?", dialogTitle());
    }

    @Test
    public void userDrawer() throws Exception {
        signIn(KIM, "NBA");
        MainActivity a = open();
        // The server's 1500 replaces the stored 900. It shows as 1.5K on the coin item and is also
        // written back into Constants.USER.
        waitFor(() -> "1.5K".equals(coins(a).getText().toString()));
        assertEquals(1500, Constants.USER.getInt("currentBalance"));
        ((View) coins(a).getParent()).performClick();
        // For a signed-in user the coin item opens My Bank instead of the login prompt.
        assertEquals("com.renvato.activities.monetary.MyBankActivity",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.drawer_layout_profile).performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals("com.renvato.activities.profile.ProfileActivity", profile.getComponent().getClassName());
        assertEquals("u1", profile.getStringExtra("userId"));
        pick(a, "My Bank");
        assertTrue(shown(a, "My Bank"));
        assertFalse(shown(a, "Games"));
        pick(a, "Tournament");
        assertTrue(shown(a, "Tournament"));
        // Switching to Tournament removes the My Bank fragment outright, while Games was only
        // hidden and comes back at the next pick.
        assertNull(a.getFragmentManager().findFragmentByTag("My Bank"));
        pick(a, "Games");
        assertTrue(shown(a, "Games"));
        pick(a, "Share app");
        assertEquals("com.renvato.activities.social.FacebookShareActivity",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tournamentPushOpensTournament() throws Exception {
        signIn(KIM, "NBA");
        // A stored push of type tournamentInvitation makes the screen open on Tournament, with the
        // action bar title set to match.
        prefs("PushNotification").edit().putString("pushType", "tournamentInvitation").putString("tournamentId", "t9").commit();
        MainActivity a = open();
        assertTrue(shown(a, "Tournament"));
        assertFalse(shown(a, "Games"));
        assertEquals("Tournament", a.getActionBar().getTitle());
    }

    @Test
    public void leagueFilterReloadsThePage() throws Exception {
        follow("NBA", "EPL");
        MainActivity a = open();
        // Index 1 is EPL, the second followed league. Filter_Game_Page keeps that index, and the
        // games list reloads to show only EPL games.
        a.getActionBar().setSelectedNavigationItem(1);
        waitFor(() -> texts(a.getWindow().getDecorView()).contains("ARSENAL"));
        assertEquals(1, Constants.Filter_Game_Page);
        assertFalse(texts(a.getWindow().getDecorView()).contains("BULLS"));
        pick(a, "Ranking");
        // The Ranking page keeps its own filter index, and its ranking request carries league=EPL.
        a.getActionBar().setSelectedNavigationItem(1);
        waitFor(() -> Constants.Filter_Ranking_Page == 1);
        waitFor(() -> server.requests.stream().anyMatch(r -> r.path.equals("/v1/sports/ranking") && r.query.endsWith("league=EPL")));
    }

    @Test
    public void updateDialogOnlyForANewerVersion() throws Exception {
        follow("NBA");
        MainActivity a = open();
        waitFor(() -> texts(a.getWindow().getDecorView()).contains("BULLS"));
        // The main data set reports no newer version, so no dialog appears.
        assertNull(dialogTitle());
        server.stop();
        serve("src/test/data/mainbet-empty");
        MainActivity b = open();
        // With the empty data set two dialogs show: the update dialog first, then the league
        // prompt, which is the latest.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals("New Update Available", shadowOf((android.app.AlertDialog) ShadowDialog.getShownDialogs().get(0)).getTitle());
        // no games with one league: the league prompt
        assertEquals("Oops... No more games", dialogTitle());
        // The prompt's positive button sends the user to pick leagues.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("com.renvato.activities.profile.LeaguePickActivity",
                shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    /** The overlay tip on top of the window, if one shows. */
    static ShowcaseView tip(MainActivity a) {
        // Idling 1000 ms gives the tip time to appear. It is added as the last child of the decor
        // view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        View top = decor.getChildAt(decor.getChildCount() - 1);
        // Returns null when the top child isn't a visible ShowcaseView, for example once every tip
        // has been dismissed.
        return top instanceof ShowcaseView && top.getVisibility() == View.VISIBLE ? (ShowcaseView) top : null;
    }

    @Test
    public void overlayTipsOnceAfterTheTutorial() throws Exception {
        // MainBetScreens marks the tips as seen, so this flag is removed to make them show again.
        prefs("tutorialOverlay").edit().remove("overlayShown").commit();
        follow("NBA");
        MainActivity a = open();
        ShowcaseView filter = tip(a);
        Point spinner = new ActionViewTarget(a, ActionViewTarget.Type.SPINNER).getPoint();
        // The first tip is centred on the action bar's league spinner.
        assertEquals(spinner, new Point(filter.getShowcaseX(), filter.getShowcaseY()));
        filter.findViewById(R.id.showcase_button).performClick();
        ShowcaseView coins = tip(a);
        // After it is dismissed, the second tip is centred on the coin item.
        assertEquals(new ViewTarget(R.id.action_coins, a).getPoint(), new Point(coins.getShowcaseX(), coins.getShowcaseY()));
        coins.findViewById(R.id.showcase_button).performClick();
        // No third tip follows, and a newly opened screen shows none, so the seen state is stored
        // and not only kept in memory.
        assertNull(tip(a));
        assertNull(tip(open()));
    }
}
