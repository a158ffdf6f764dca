// Stand-in for Play billing's IabHelper (in-app billing helper), answering UNPAID: setup succeeds,
// product details come from the catalog file named by system property renvato.catalog (default
// stubs/billing/catalog.json), nothing is owned, and a purchase flow ends cancelled with no
// Purchase. Only the Store in IabHelper.store decides a purchase; the one shipped never pays.
// A Purchase it does return is kept as owned on the device until consumeAsync consumes it.
// Listeners are called on the main thread.
package com.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries and consumes run entirely inside Runnables posted to the main looper, including the
 * catalog file read and the stored-purchase read. The real helper makes its billing-service calls
 * on a background thread and posts only the listener call. Setup here finishes without binding any
 * billing service.
 */
public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_USER_CANCELLED = -1005;
    private static final String OWNED = "owned:";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Decides how a purchase flow ends: the Purchase made for (sku, payload), or null when unpaid. */
    public interface Store {
        Purchase purchase(String sku, String developerPayload);
    }

    /** The only seam that can make this helper answer paid; only test code may replace it. */
    public static Store store = new Store() {
        @Override
        public Purchase purchase(String sku, String developerPayload) {
            return null;
        }
    };

    private final SharedPreferences owned;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;
    private String asyncOperation;
    private int requestCode = -1;

    /**
     * The public key is ignored and no purchase signature is ever verified; the real helper keeps
     * the key to check each purchase's signature.
     */
    public IabHelper(Context context, String base64PublicKey) {
        owned = context.getApplicationContext().getSharedPreferences("com.android.util.standin", Context.MODE_PRIVATE);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                setupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                Inventory inventory = new Inventory();
                try {
                    Set<String> skus = new HashSet<String>();
                    for (Purchase purchase : ownedPurchases()) {
                        inventory.addPurchase(purchase);
                        skus.add(purchase.getSku());
                    }
                    if (querySkuDetails) {
                        if (moreSkus != null) {
                            skus.addAll(moreSkus);
                        }
                        JSONArray catalog = loadCatalog();
                        for (int i = 0; i < catalog.length(); i++) {
                            JSONObject item = catalog.getJSONObject(i);
                            if (skus.contains(item.getString("productId"))) {
                                inventory.addSkuDetails(new SkuDetails(item.toString()));
                            }
                        }
                    }
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (IOException | JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
                    inventory = null;
                }
                flagEndAsync();
                if (!disposed && listener != null) {
                    listener.onQueryInventoryFinished(result, inventory);
                }
            }
        });
    }

    /**
     * The Activity argument is ignored and no purchase screen opens; the outcome goes straight to
     * the listener instead of arriving through onActivityResult.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, final String extraData) {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        this.requestCode = requestCode;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                Purchase purchase = null;
                if (owned.contains(OWNED + sku)) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Unable to buy item: item already owned");
                } else {
                    purchase = store.purchase(sku, extraData);
                    if (purchase == null) {
                        result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled: not paid.");
                    } else {
                        own(purchase);
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    }
                }
                flagEndAsync();
                if (!disposed && listener != null) {
                    listener.onIabPurchaseFinished(result, purchase);
                }
            }
        });
    }

    /**
     * Only compares requestCode with the one the last launchPurchaseFlow stored, ignoring
     * resultCode and data; the real helper parses the returned Intent here and calls the purchase
     * listener, which this stub has already called.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == this.requestCode;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                if (purchase != null && isOwned(purchase)) {
                    owned.edit().remove(OWNED + purchase.getSku()).apply();
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } else {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming: item not owned: " + purchase);
                }
                flagEndAsync();
                if (!disposed && listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
    }

    private void checkSetupDone(String operation) {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void flagStartAsync(String operation) {
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation(" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private void flagEndAsync() {
        asyncOperation = null;
    }

    private void own(Purchase purchase) {
        try {
            owned.edit().putString(OWNED + purchase.getSku(), new JSONObject()
                    .put("itemType", purchase.getItemType())
                    .put("json", purchase.getOriginalJson())
                    .put("signature", purchase.getSignature()).toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isOwned(Purchase purchase) {
        for (Purchase p : ownedPurchases()) {
            if (p.getSku().equals(purchase.getSku()) && p.getToken().equals(purchase.getToken())) {
                return true;
            }
        }
        return false;
    }

    private List<Purchase> ownedPurchases() {
        List<Purchase> purchases = new ArrayList<Purchase>();
        for (Map.Entry<String, ?> entry : owned.getAll().entrySet()) {
            if (entry.getKey().startsWith(OWNED)) {
                try {
                    JSONObject o = new JSONObject((String) entry.getValue());
                    purchases.add(new Purchase(o.getString("itemType"), o.getString("json"), o.getString("signature")));
                } catch (JSONException e) {
                    throw new IllegalStateException("stored purchase is not readable", e);
                }
            }
        }
        return purchases;
    }

    private static JSONArray loadCatalog() throws IOException, JSONException {
        String path = System.getProperty("renvato.catalog", "stubs/billing/catalog.json");
        return new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }
}
