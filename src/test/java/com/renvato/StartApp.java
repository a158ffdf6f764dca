/*
 * Brings up the HTTP stub server with the stubs/server/data replies, launches LaunchPageActivity
 * under Robolectric with native graphics so its screen can be rendered, prints every text the
 * window shows and writes the screen to target/launch-page.png. It then checks the guest screen: a
 * three-page carousel, its circle indicator and the sign-in, sign-up and skip buttons.
 */
package com.renvato;

import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.renvato.activities.authenticator.LaunchPageActivity;
import com.viewpagerindicator.CirclePageIndicator;
import com.wingo.renvato.nbadraft.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: the server stand-in with stubs/server/data on a loopback port, then the launcher
 * activity under Robolectric; prints what the screen shows and saves it as target/launch-page.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void opensTheGuestScreen() throws Exception {
        serve("stubs/server/data");
        LaunchPageActivity activity = Robolectric.buildActivity(LaunchPageActivity.class).setup().get();
        waitFor(() -> true);

        List<String> shown = texts(activity.getWindow().getDecorView());
        System.out.println("LaunchPageActivity shows: " + shown);
        // The path is relative to the working directory, so the image lands in the module's target
        // folder only when the tests run from the module root.
        File png = new File("target/launch-page.png");
        savePng(activity, png);
        System.out.println("Screen saved as " + png.getAbsolutePath());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The carousel on the guest screen has exactly three pages.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.indicator) instanceof CirclePageIndicator);
        assertEquals("Sign In", ((Button) activity.findViewById(R.id.log_in_bn)).getText().toString());
        assertEquals("Sign Up", ((Button) activity.findViewById(R.id.sign_in_sign_up_bn)).getText().toString());
        // Only the prefix is checked, so the skip label may carry more words after it.
        assertTrue(((TextView) activity.findViewById(R.id.sign_in_skip_for_now_bn)).getText().toString().startsWith("Skip"));
    }
}
