/*
 * Checks that FriendsActivity and InvitationActivity survive recreation and a rebuilt fragment
 * view. After either, their loading dialogs are closed, the container keeps exactly two tab views,
 * and the shown list fills again. Background AsyncTasks can be held in a list and released later.
 * The @After release also frees any tasks a test left held, so none leak into the next test. A
 * query-only Contacts provider supplies the phone contacts the invite screen lists.
 */
package com.renvato.social;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renvato.AppTest;
import com.renvato.activities.social.FriendsActivity;
import com.renvato.activities.social.InvitationActivity;
import com.wingo.renvato.nbadraft.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Followers and followings lists, and the invite screen's tabs, through recreation and new views. */
public class FriendsInvitationTest extends AppTest {

    /**
     * Held tasks; JUnit makes a new instance for each test, so each test starts with an empty
     * list.
     */
    private final List<Runnable> held = new ArrayList<Runnable>();

    /** Holds background tasks until release(), as a slow server would. */
    private void hold() {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    @After
    public void release() throws Exception {
        // The real thread pool comes back before replaying, so tasks queued by the held ones run
        // normally; the always-true wait then lets their results reach the main thread.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        for (Runnable task : held) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
        held.clear();
        waitFor(() -> true);
    }

    /** The list of the one tab the container shows, or null while none shows. */
    private static ListView shownList(Activity activity, int list) {
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.more_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).isShown()) {
                return (ListView) content.getChildAt(i).findViewById(list);
            }
        }
        return null;
    }

    private static void waitForRows(Activity activity, int list, int rows) throws Exception {
        // Polls because rows appear only after the list's load returns and the tab is shown.
        waitFor(() -> shownList(activity, list) != null && shownList(activity, list).getChildCount() == rows);
    }

    /** Shows the fragment's view anew, as coming back from the back stack does. */
    private static void newView(Activity activity, String tag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        // Detach and attach go in one transaction, committed asynchronously, so callers wait for
        // rows afterwards.
        activity.getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
    }

    @Test
    public void friendsKeepTheirTabThroughRecreationAndANewView() throws Exception {
        serve("src/test/data/profile");
        signIn("{\"userId\":\"me1\",\"sessionToken\":\"s1\",\"username\":\"jordan\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendsActivity.class).putExtra("userId", "u2");
        // Held before setup, so both tab loads are still pending when the screen is recreated.
        hold();
        ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class, intent).setup();
        controller.get().findViewById(R.id.more_myranking_all).performClick();
        List<Dialog> loading = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
        // Two loading dialogs are showing at that moment, and all of them must be closed by the
        // recreation.
        assertEquals(2, loading.size());
        FriendsActivity friends = controller.recreate().get();
        for (Dialog dialog : loading) {
            assertFalse(dialog.isShowing());
        }
        release();
        // Exactly two tab views after recreation, so the tabs were not added a second time.
        assertEquals(2, ((ViewGroup) friends.findViewById(R.id.more_content)).getChildCount());
        waitForRows(friends, R.id.friends_layout_listview, 1);
        // The Following tab picked before recreation is still the shown one.
        assertEquals(Arrays.asList("Cy", "2.5M"), texts(shownList(friends, R.id.friends_layout_listview)));

        newView(friends, "followings");
        waitForRows(friends, R.id.friends_layout_listview, 1);
    }

    /** Twenty phone contacts in name order; the last ten have a phone number. */
    public static class Contacts extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // With no projection, the cursor falls back to a single "data1" column.
            MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {"data1"});
            if (uri.getPath().equals("/contacts") && projection.length == 1) {
                // A one-column /contacts query gets a single row holding null.
                c.addRow(new Object[] {null});
            } else if (uri.getPath().equals("/contacts")) {
                // Any other /contacts query returns ids 1 to 20 with names Name 01 to Name 20, in
                // name order.
                for (int id = 1; id <= 20; id++) c.addRow(new Object[] {id, String.format("Name %02d", id)});
            } else if (uri.getPath().equals("/data/phones") && Integer.parseInt(args[0]) > 10) {
                c.addRow(new Object[] {"555-01" + args[0]});
            }
            return c;
        }
    }

    @Test
    public void invitationKeepsRowsAndTabsThroughScrollingRecreationAndANewView() throws Exception {
        serve("src/test/data/social");
        // Registered under the contacts authority, so the screen's contact queries reach this
        // provider.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvitationActivity.class)
                .putExtra("tournamentId", "t9").putExtra("tournamentTitle", "My Cup");
        ActivityController<InvitationActivity> controller = Robolectric.buildActivity(InvitationActivity.class, intent).setup();
        InvitationActivity a = controller.get();
        ListView contacts = (ListView) a.findViewById(R.id.ContactsListView);
        waitFor(() -> contacts.getChildCount() > 0);
        // Scrolls at most 100 steps of 20 pixels, stopping once position 19, the twentieth
        // contact, is visible.
        for (int i = 0; i < 100 && contacts.getLastVisiblePosition() < 19; i++) {
            contacts.scrollListBy(20);
        }
        List<String> rows = new ArrayList<String>();
        // Position p shows contact p + 1, so rows are expected from the first visible one to the
        // end: name, phone when the id is above 10, then Invite.
        for (int id = contacts.getFirstVisiblePosition() + 1; id <= 20; id++) {
            rows.addAll(id > 10 ? Arrays.asList(String.format("Name %02d", id), "555-01" + id, "Invite")
                    : Arrays.asList(String.format("Name %02d", id), "Invite"));
        }
        assertEquals(rows, texts(contacts));

        // A guest's invite, still on its way when the screen is recreated, ends quietly.
        a.findViewById(R.id.more_myranking_all).performClick();
        waitForRows(a, R.id.Renvato_ContactsListView, 2);
        hold();
        shownList(a, R.id.Renvato_ContactsListView).getChildAt(0).findViewById(R.id.renvato_following_invite_Button).performClick();
        // The tapped invite is still held when the screen is rebuilt, so its reply arrives after
        // its screen is gone.
        InvitationActivity again = controller.recreate().get();
        release();
        assertEquals(2, ((ViewGroup) again.findViewById(R.id.more_content)).getChildCount());
        waitForRows(again, R.id.Renvato_ContactsListView, 2);

        newView(again, "Friends");
        waitForRows(again, R.id.Renvato_ContactsListView, 2);
        View add = shownList(again, R.id.Renvato_ContactsListView).getChildAt(1).findViewById(R.id.renvato_following_invite_Button);
        add.performClick();
        // The second row's invite is refused, so an error alert shows.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error sending tournment invite", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
