package com.renvato.mainbet;

import com.renvato.AppTest;
import com.renvato.utils.Constants;

import org.junit.After;
import org.junit.Before;

import static com.renvato.mainbet.MainBetShellTest.prefs;

/** Set-up shared by the main screen tests: the user has been through the tutorial and its tips. */
abstract class MainBetScreens extends AppTest {

    @Before
    public void ready() {
        // A device's spinner reports a selection once, after layout, as MainActivity's filter expects.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Constants.Filter_Game_Page = Constants.Filter_Ranking_Page = 0;
        prefs("tutorialOverlay").edit().putBoolean("tutorial", false).putBoolean("overlayShown", true).commit();
    }

    @After
    public void realSpinnerSelectionOff() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }
}
