package com.renvato.tournament;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.renvato.AppTest;
import com.wingo.renvato.nbadraft.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Set-up shared by the tournament and challenge screen tests: the server stand-in and a signed-in user. */
abstract class TournamentScreens extends AppTest {

    static final String KIM = "{\"userId\":\"u1\",\"sessionToken\":\"s1\",\"username\":\"kim\",\"pictureUrl\":\"\",\"avatarCode\":\"avatar_001\"}";

    @Before
    public void serveAndSignIn() throws Exception {
        serve("src/test/data/tourn");
        signIn(KIM, "NBA");
    }

    /** The intent a caller builds: pairs of extra name and value. */
    static Intent intent(Class<?> screen, Object... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int k = 0; k < extras.length; k += 2) {
            Object v = extras[k + 1];
            if (v instanceof Boolean) i.putExtra((String) extras[k], (boolean) (Boolean) v);
            else if (v instanceof Integer) i.putExtra((String) extras[k], (int) (Integer) v);
            else i.putExtra((String) extras[k], (String) v);
        }
        return i;
    }

    static <T extends Activity> T start(Class<T> screen, Object... extras) {
        return Robolectric.buildActivity(screen, intent(screen, extras)).setup().get();
    }

    static ExpandableListView list(Activity a) {
        return ((PullToRefreshExpandableListView) a.findViewById(R.id.tournament_expandablelistview)).getRefreshableView();
    }

    /** The row at a flat list position, scrolled into view as a user would. */
    static View row(ListView l, int position) throws Exception {
        if (position < l.getFirstVisiblePosition() || position > l.getLastVisiblePosition()) {
            l.setSelection(position);
            idle();
        }
        return l.getChildAt(position - l.getFirstVisiblePosition());
    }

    /** The texts of every group row, scrolling down the list as a user would. */
    static java.util.List<String> groupTexts(ExpandableListView l) throws Exception {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int g = 0; g < l.getExpandableListAdapter().getGroupCount(); g++) {
            out.addAll(texts(row(l, l.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)))));
        }
        return out;
    }

    /** Taps a row as a finger does: the row's own listener if it has one, else the list's item click. */
    static void tap(ListView l, int position) throws Exception {
        View v = row(l, position);
        if (v.hasOnClickListeners()) v.performClick();
        else l.performItemClick(v, position, l.getItemIdAtPosition(position));
        idle();
    }

    static void idle() throws Exception {
        waitFor(() -> true);
    }

    static Intent started(Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static AlertDialog dialog(String message) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** From now on background tasks wait in the returned list; running one does its work here and queues its result. */
    static java.util.List<Runnable> holdTasks() {
        java.util.List<Runnable> tasks = new java.util.ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        return tasks;
    }

    /** A reload that finds the server gone has done its work, its result not yet handed over: the list still agrees with its rows. */
    void assertReloadKeepsTheListInStep(ListView l, Runnable reload) {
        server.stop();
        java.util.List<Runnable> tasks = holdTasks();
        reload.run();
        tasks.forEach(Runnable::run);
        assertEquals(l.getCount(), l.getAdapter().getCount());
    }

    /** The requests that start with the given "METHOD /path?query". */
    java.util.List<StubServer.Request> sent(String line) {
        java.util.List<StubServer.Request> out = new java.util.ArrayList<>();
        synchronized (server.requests) {
            for (StubServer.Request r : server.requests) if (r.toString().startsWith(line)) out.add(r);
        }
        return out;
    }
}
