/*
 * Tests buying coin packs. My Bank opens CoinsPurchaseActivity, which lists three packs and asks
 * IabHelper.store for a purchase. After a paid purchase it makes three calls under /v1/iap/ to the
 * stub server: nonce, receipt validation and activation. IabHelper.store is a static hook, so it
 * is saved before and restored after each test. paid() swaps in a hook that reports a paid
 * purchase and records each SKU and payload. iapCalls reads the server's request log to show how
 * far the chain got. Each refusal data folder stops the chain at one step, with its own toast.
 */
package com.renvato.monetary;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.util.IabHelper;
import com.android.util.Purchase;
import com.renvato.AppTest;
import com.renvato.activities.MainActivity;
import com.renvato.activities.monetary.CoinsPurchaseActivity;
import com.renvato.activities.monetary.MyBankActivity;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying coins: My Bank's Get coins, CoinsPurchaseActivity, the billing stand-in, the game server. */
public class CoinsPurchaseTest extends AppTest {

    /**
     * Each test serves one subfolder of this path: paid or one of the refuse-* folders.
     */
    private static final String DATA = "src/test/data/coins/";
    /**
     * The 3000 balance is what My Bank and the coin item show before a purchase. 3000 plus the
     * 2,500 pack gives the 5500 checked later.
     */
    private static final String PROFILE = "{'userId':'u1','username':'kim','sessionToken':'s1','currentBalance':3000}";
    /**
     * The store IabHelper held before the test. Putting it back keeps a paid store from reaching
     * later tests.
     */
    private IabHelper.Store unpaid;
    /**
     * Filled by the paid store as pairs: the SKU first, then its payload.
     */
    private final List<String> bought = new ArrayList<String>();

    @Before
    public void keepStore() {
        unpaid = IabHelper.store;
    }

    @After
    public void restoreStore() {
        IabHelper.store = unpaid;
    }

    /** Test code alone makes the billing stand-in answer paid; it records each SKU and payload. */
    private void paid() {
        // The hook gets the SKU and the payload the screen generated and returns a Purchase of
        // type inapp signed "sig". The test later expects that signature, the payload and the
        // productId to reach the server.
        IabHelper.store = (sku, payload) -> {
            bought.add(sku);
            bought.add(payload);
            try {
                return new Purchase("inapp", new JSONObject().put("orderId", "GPA." + sku).put("productId", sku)
                        .put("developerPayload", payload).put("purchaseToken", "t-" + sku).toString(), "sig");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private CoinsPurchaseActivity openCoins(Intent intent) throws Exception {
        CoinsPurchaseActivity coins = Robolectric.buildActivity(CoinsPurchaseActivity.class, intent).setup().get();
        ListView list = (ListView) coins.findViewById(R.id.CoinsListView);
        // The three rows are the three packs. Waiting until they are laid out lets buy and the
        // assertions use getChildAt safely.
        waitFor(() -> list.getChildCount() == 3);
        return coins;
    }

    private static void buy(CoinsPurchaseActivity coins, int row) throws Exception {
        ((ListView) coins.findViewById(R.id.CoinsListView)).getChildAt(row).findViewById(R.id.Buy_Button).performClick();
        // Lets the purchase and its server calls finish before the caller checks toasts and
        // requests.
        waitFor(() -> true);
    }

    private List<String> iapCalls() {
        List<String> out = new ArrayList<String>();
        for (StubServer.Request r : server.requests) {
            if (r.path.startsWith("/v1/iap/")) {
                // The prefix /v1/iap/ is 8 characters long, so only the call name is left, such as
                // getNonce.
                out.add(r.path.substring(8));
            }
        }
        return out;
    }

    @Test
    public void unpaidPurchaseCreditsNothing() throws Exception {
        serve(DATA + "paid");
        CoinsPurchaseActivity coins = openCoins(new Intent(RuntimeEnvironment.getApplication(), CoinsPurchaseActivity.class));

        ListView list = (ListView) coins.findViewById(R.id.CoinsListView);
        String[] packs = {"1,000 Coins", "$0.99", "2,500 Coins", "$1.99", "5,000 Coins", "$2.99"};
        // The images run in reverse resource order: row 0 shows iap_0002 and row 2 shows iap_0000.
        int[] images = {R.drawable.iap_0002, R.drawable.iap_0001, R.drawable.iap_0000};
        for (int row = 0; row < 3; row++) {
            assertEquals(packs[2 * row], ((TextView) list.getChildAt(row).findViewById(R.id.Coin_Pack_Name)).getText().toString());
            assertEquals(packs[2 * row + 1], ((TextView) list.getChildAt(row).findViewById(R.id.Pack_Price)).getText().toString());
            ImageView image = (ImageView) list.getChildAt(row).findViewById(R.id.imageView1);
            assertEquals(images[row], shadowOf(image.getDrawable()).getCreatedFromResId());
        }

        // With the saved store the purchase never comes back paid. The error toast shows, no
        // /v1/iap/ request is made and the screen stays open.
        buy(coins, 0);
        assertEquals("Ops... something wrong during the purchase. Please contact administrator support@coinshop.example",
                ShadowToast.getTextOfLatestToast());
        assertEquals(new ArrayList<String>(), iapCalls());
        assertFalse(coins.isFinishing());
    }

    @Test
    public void paidPurchaseCreditsTheServersBalance() throws Exception {
        serve(DATA + "paid");
        signIn(PROFILE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView coinItem = (TextView) main.findViewById(R.id.actionbar_coins_action_balance);

        main.findViewById(R.id.action_coins).performClick();
        // The coin item's click starts My Bank, and the test builds My Bank from that same intent.
        MyBankActivity bank = Robolectric.buildActivity(MyBankActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView balance = (TextView) bank.findViewById(R.id.more_mybank_balance);
        // Waits until both My Bank and the coin item show the profile's 3000, the coin item as
        // 3.0K.
        waitFor(() -> "3000".equals(balance.getText().toString()) && "3.0K".equals(coinItem.getText().toString()));
        bank.findViewById(R.id.more_mybank_getcoins).performClick();
        Intent getCoins = shadowOf(bank).getNextStartedActivity();
        CoinsPurchaseActivity coins = openCoins(getCoins);

        paid();
        // Row 1 is the 2,500 pack, whose SKU is coins2500.
        buy(coins, 1);
        assertEquals("coins2500", bought.get(0));
        // The payload is 36 letters and digits.
        assertTrue(bought.get(1).matches("[0-9A-Za-z]{36}"));
        assertEquals(Arrays.asList("getNonce", "validateAndroid", "activatePurchse"), iapCalls());
        // The last three requests are getNonce, validateAndroid and activatePurchse in that order,
        // so the second to last is the validation call.
        JSONObject verify = new JSONObject(server.requests.get(server.requests.size() - 2).body);
        assertEquals("sig", verify.getString("signature"));
        // n-7 is the nonce the getNonce reply gives. It is sent again with both later calls.
        assertEquals("n-7", verify.getString("nonce"));
        assertEquals(bought.get(1), verify.getString("payload"));
        assertEquals("coins2500", new JSONObject(verify.getString("signedData")).getString("productId"));
        JSONObject activate = new JSONObject(server.requests.get(server.requests.size() - 1).body);
        assertEquals("n-7", activate.getString("nonce"));
        assertEquals("u1", activate.getString("userId"));
        assertEquals(verify.getString("signedData"), activate.getString("signedData"));
        assertEquals("coins2500 Package has been applied to your account", ShadowToast.getTextOfLatestToast());
        assertTrue(coins.isFinishing());
        // 3000 plus 2500 is 5500, which the coin item shows as 5.5K once activation succeeds.
        assertEquals("5.5K", coinItem.getText().toString());

        // The purchase screen finishes with result 121 and a result intent. Passing them to My
        // Bank as its activity result makes it show the new 5500.
        assertEquals(121, shadowOf(coins).getResultCode());
        shadowOf(bank).receiveResult(getCoins, 121, shadowOf(coins).getResultIntent());
        waitFor(() -> true);
        assertEquals("5500", balance.getText().toString());
    }

    @Test
    public void serverRefusalsShowTheirMessage() throws Exception {
        signIn(PROFILE);
        paid();
        // Each row holds a data folder and the toast its refusal should produce. The folders
        // refuse at the nonce, validation and activation calls in turn.
        String[][] steps = {
                {"refuse-nonce", "Ops... something wrong when connecting to the Renvato server. Please contact administrator support@coinshop.example"},
                {"refuse-verify", "Ops... something wrong during the receipt verification. Please contact administrator support@coinshop.example"},
                {"refuse-activate", "Error: user balance not updated. Please contact administrator support@coinshop.example"}};
        List<String> calls = Arrays.asList("getNonce", "validateAndroid", "activatePurchse");
        for (int step = 0; step < steps.length; step++) {
            // No server runs before the first step, and each later step stops the previous step's
            // server before serving its own folder.
            if (server != null) {
                server.stop();
            }
            serve(DATA + steps[step][0]);
            CoinsPurchaseActivity coins = openCoins(new Intent(RuntimeEnvironment.getApplication(), CoinsPurchaseActivity.class));
            buy(coins, 0);
            assertEquals(steps[step][0], steps[step][1], ShadowToast.getTextOfLatestToast());
            // Step k makes k+1 calls. For example, the refusal at validation leaves getNonce and
            // validateAndroid in the log.
            assertEquals(steps[step][0], calls.subList(0, step + 1), iapCalls());
            // Only the activation refusal returns to My Bank; the earlier ones leave the packs shown.
            Intent next = shadowOf(coins).getNextStartedActivity();
            assertEquals(steps[step][0], step == 2 ? MyBankActivity.class.getName() : null,
                    next == null ? null : next.getComponent().getClassName());
            assertEquals(steps[step][0], step == 2, coins.isFinishing());
            // Under any refusal the screen never sets the success result 121.
            assertTrue(steps[step][0], shadowOf(coins).getResultCode() != 121);
        }
    }
}
