/*
 * Checks My Bank both as a page picked from the main screen and as MyBankActivity on its own, with
 * buyCoins shared between them. Before each test the mainbet data is served and KIM is signed in
 * under NBA; buyCoins then reads the served balance, taps Get coins and answers the purchase
 * screen with a new balance.
 */
package com.renvato.mainbet;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.renvato.activities.MainActivity;
import com.renvato.activities.monetary.MyBankActivity;
import com.wingo.renvato.nbadraft.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static com.renvato.mainbet.MainBetShellTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** My Bank, as a page of the main screen and as its own screen, and a purchase's new balance. */
public class MainBetBankTest extends MainBetScreens {

    @Before
    public void setUp() throws Exception {
        serve("src/test/data/mainbet");
        signIn(KIM, "NBA");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Shows the server's balance, then taps Get coins and answers as a purchase of 1000 coins does. */
    static void buyCoins(Activity a) throws Exception {
        // The in-wager figure arrives from the server, so waiting for it ensures the balance below
        // has been loaded too.
        waitFor(() -> "250".equals(text(a, R.id.more_mybank_inwager)));
        assertEquals("1500", text(a, R.id.more_mybank_balance));
        a.findViewById(R.id.more_mybank_getcoins).performClick();
        Intent buy = shadowOf(a).getNextStartedActivity();
        assertEquals("com.renvato.activities.monetary.CoinsPurchaseActivity", buy.getComponent().getClassName());
        // Simulates CoinsPurchaseActivity returning under request code 121 after buying 1000
        // coins: 1500 + 1000 = 2500, taken from the result extra rather than fetched again.
        shadowOf(a).receiveResult(buy, 121, new Intent().putExtra("newBalance", 2500));
        waitFor(() -> true);
        assertEquals("2500", text(a, R.id.more_mybank_balance));
    }

    @Test
    public void myBankPage() throws Exception {
        MainActivity a = open();
        pick(a, "My Bank");
        // Picking the page also sets the action bar title, which tells the page apart from the
        // standalone screen.
        assertEquals("My Bank", a.getActionBar().getTitle());
        buyCoins(a);
    }

    @Test
    public void myBankScreen() throws Exception {
        open();
        MyBankActivity bank = Robolectric.buildActivity(MyBankActivity.class).setup().get();
        buyCoins(bank);
    }
}
