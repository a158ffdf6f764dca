package com.renvato;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvato.utils.Constants;
import com.renvato.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import server.StubServer;

/** Base of the screen tests: the game server stand-in on loopback and helpers to look at a screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    /** Starts the server stand-in on a free loopback port, serving dataDir, and points the app at it. */
    protected StubServer serve(String dataDir) throws IOException {
        server = StubServer.start(0, new File(dataDir));
        Constants.URL = server.url();
        return server;
    }

    /** Each test starts as a guest, the way LaunchPageActivity starts the app. */
    @Before
    public void startAsGuest() throws Exception {
        Constants.USER = new JSONObject(Constants.userString);
    }

    /** Stores the profile as a sign-in does and follows the given leagues; returns the profile. */
    protected static JSONObject signIn(String profile, String... leagues) throws Exception {
        JSONObject user = new JSONObject(profile);
        Utils.setProfileInfo(RuntimeEnvironment.getApplication(), user);
        follow(leagues);
        return user;
    }

    /** Sets the followed leagues kept by the application. */
    protected static void follow(String... leagues) {
        UILApplication app = (UILApplication) RuntimeEnvironment.getApplication();
        app.leagues.clear();
        for (String league : leagues) {
            app.addLeagues(league);
        }
        app.saveInventory();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Runs the main looper until the condition holds (background tasks post their results there),
     * then lets the tasks still running, such as a reply already on its way, deliver theirs.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                long settle = System.currentTimeMillis() + 2000;
                while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < settle) {
                    Thread.sleep(10);
                }
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The texts the screen shows, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    protected static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A contacts provider for tests: subclasses answer query, and nothing is written. */
    public abstract static class QueryOnlyProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
