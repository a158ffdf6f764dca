/*
 * Sells coin packs through Google Play in-app billing and then credits them to the user through a
 * backend server. onCreate starts IabHelper setup, the setup listener queries SKU details for
 * Constants.SKU_LIST, and the inventory listener fills CoinPack sorted by price and binds it to
 * the list, whose Buy buttons launch the purchase flow. A finished purchase fetches a nonce,
 * stores it in nonceTable under the order id and sends the receipt for verification. On success
 * consumeItem consumes a purchase, and the consume listener reads that nonce back to have the
 * server apply the coins and return the new balance. Failures surface as toasts, log lines and
 * numbered Flurry errors.
 */
package com.renvato.activities.monetary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.util.IabHelper;
import com.android.util.IabResult;
import com.android.util.Inventory;
import com.android.util.Purchase;
import com.android.util.SkuDetails;
import com.flurry.android.FlurryAgent;
import com.renvato.activities.MainActivity;
import com.renvato.iap.AsyncResponse;
import com.renvato.iap.Coin;
import com.renvato.iap.DevGenerator;
import com.renvato.iap.HttpConsume;
import com.renvato.iap.HttpNonce;
import com.renvato.iap.HttpVerify;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinsPurchaseActivity extends Activity implements AsyncResponse, View.OnClickListener 
{
	private static final String TAG = "BuyCoins";

	/**
	 * Empty implementations required by AsyncResponse; the HTTP tasks used below are read with
	 * get() instead of through these callbacks.
	 */
	@Override
	public void ServerResponse(String ServerResponse) {
	}


	@Override
	public void PlayResponse(ArrayList<String> output) {
	}

	/**
	 * Opens a Flurry session and logs the page view and event. The user id is tagged only when
	 * Constants.USER exists and has a username; a JSONException there is swallowed, leaving the
	 * session untagged.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("buyCoins_shown");
		
		if((Constants.USER != null) && (Constants.USER.has("username"))) {
			try {
				FlurryAgent.setUserId(Constants.USER.getString("username"));
			} catch (JSONException e) {
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the session opened in onStart, so every start is paired with an end.
		FlurryAgent.onEndSession(this);
	}
	

	/**
	 * Created in onCreate and disposed and nulled in onDestroy; every billing call in this class
	 * goes through it.
	 */
	private IabHelper buyHelper;
	/**
	 * Maps a Play order id to the nonce fetched for it. It is written by the purchase listener and
	 * read by the consume listener, and it only lives as long as this activity instance.
	 */
	private JSONObject nonceTable = new JSONObject();
	/**
	 * Backing list of coinAdapter; the inventory listener appends to it and sorts it, and getView
	 * indexes it by row position.
	 */
	public List<Coin> CoinPack = new ArrayList<Coin>();
    public DevGenerator devString = new DevGenerator(36);
    /**
     * Generated once per activity instance, then sent both as the developer payload to
     * launchPurchaseFlow and to HttpVerify, so both steps carry the same value.
     */
    public String payload = devString.nextString();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buycoins);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("Get Coins");

		// The Play license public key comes from string resources and is handed to IabHelper
		// together with this activity.
		String base64EncodedPublicKey = getString(R.string.playstore_license_key);

		buyHelper = new IabHelper(this, base64EncodedPublicKey);
		// Setup is asynchronous; nothing else may query billing until iabSetupFinishedListener
		// runs, which is where the inventory query starts.
		buyHelper.startSetup(iabSetupFinishedListener);
	}
	
	/**
	 * The type argument is not used. Request code 1010 comes back through onActivityResult, which
	 * passes it on to buyHelper, and the result lands in mPurchaseFinishedListener.
	 */
	public void PurchaseOrder (String SKU, String type)
	{
		buyHelper.launchPurchaseFlow(this, SKU, 1010,  
	          mPurchaseFinishedListener, payload);
	}

	/**
	 * Orders coins by ascending price in micros; for example 990000 sorts before 1990000, so the
	 * cheaper pack takes the lower list position.
	 */
	public class PriceCompare implements Comparator<Coin> {

		   @Override
		   public int compare(Coin c1, Coin c2) {
		      return (c1.getPriceMicros()).compareTo(c2.getPriceMicros());
		   }
		}
	
	/**
	 * Required by View.OnClickListener but empty; each Buy button gets its own listener in
	 * coinAdapter.getView.
	 */
	@Override
	public void onClick(View v) {
	}
	
    IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() 
    {
		@Override
	    public void onIabSetupFinished(IabResult iabResult) 
	    {
	    	// The setup result is not examined here. If the helper cannot query, it throws
	    	// IllegalStateException, which is shown as a dialog whose OK button moves to
	    	// MyBankActivity.
	    	try{
	    		buyHelper.queryInventoryAsync(true, Constants.SKU_LIST, inventoryFinishedListner);
	    	}
	    	catch(IllegalStateException ex){
	    		Log.d(TAG, "onIabSetupFinished(): Exception: "+ex.getMessage());
	    		ex.printStackTrace();

				AlertDialog alertDialog = new AlertDialog.Builder(CoinsPurchaseActivity.this).create();
				alertDialog.setTitle("Ooops!");
				alertDialog.setMessage("Failed to get Products. Make sure you are signed into the Google Play Store");
				alertDialog.setButton(-1, "OK", errorDialogClickListner);
				alertDialog.setIcon(R.id.icon);
				alertDialog.show();				
	    	}		    	
	    }
	};
	
	IabHelper.QueryInventoryFinishedListener inventoryFinishedListner = new IabHelper.QueryInventoryFinishedListener() 
	{
		@Override
		public void onQueryInventoryFinished(IabResult iabResult, Inventory inv) 
		{
			// On success, each SKU in Constants.SKU_LIST that has details becomes one Coin; SKUs
			// without details are skipped. A failed query only logs, so the list stays empty.
			if( iabResult.isSuccess() )
			{	
					for(String item : Constants.SKU_LIST){
						if (inv.hasDetails(item)) {

						SkuDetails details = inv.getSkuDetails(item);
						String price = details.getPrice();
						String title = details.getTitle();
						String desc = details.getDescription();
						String type = details.getType();
						String productId = details.getSku();
						details.getPriceCurrencyCode();
						Long priceChargeNoMicros = details.getPriceAmountMicros();

						// productId is passed in two argument positions of the Coin constructor.
						CoinPack.add(new Coin(title, desc, price, productId, type, productId, priceChargeNoMicros));			
						}
					}

					// Sorting before the adapter is built makes row 0 the cheapest pack, which the
					// position-based images in getView rely on.
					Collections.sort(CoinPack, new PriceCompare());				
					
					ArrayAdapter<Coin> adapter = new coinAdapter();
		        	ListView list = (ListView)findViewById(R.id.CoinsListView);
			        list.setAdapter(adapter);
			        
			        
			        // Once the list is shown, consumeItem starts a second inventory query that
			        // consumes the first matching purchase it finds.
			        consumeItem();
				}
			else
			{
	    		Log.e(TAG, "onQueryInventoryFinished(): Error getting inventory!");
			}
		}
	};

	/**
	 * Adapter over CoinPack that inflates a row only when no recycled view is supplied.
	 */
	private class coinAdapter extends ArrayAdapter<Coin>
	{
		public coinAdapter()
		{
			super(CoinsPurchaseActivity.this, R.layout.buycoins_items, CoinPack);
		}
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// A recycled row keeps its old contents until the fields below overwrite them.
			if(view == null)
				view = getLayoutInflater().inflate(R.layout.buycoins_items,parent,false);

			final Coin currentCoin = CoinPack.get(position); 

			ImageView pic = (ImageView)view.findViewById(R.id.imageView1);
			TextView amount = (TextView)view.findViewById(R.id.Coin_Pack_Name);
			TextView description = (TextView)view.findViewById(R.id.Pack_Desc);
			TextView price = (TextView)view.findViewById(R.id.Pack_Price);
			Button buy = (Button)view.findViewById(R.id.Buy_Button);						    
		    
			//TODO: This should not be hard-coded
			switch(position){
			case 0: pic.setImageResource(Utils.getDrawable(CoinsPurchaseActivity.this, "iap_0002"));
			break;			  
			case 1: pic.setImageResource(Utils.getDrawable(CoinsPurchaseActivity.this, "iap_0001"));
			break;		  
			case 2: pic.setImageResource(Utils.getDrawable(CoinsPurchaseActivity.this, "iap_0000"));
			break;		  
			}
		    		    
			// currentCoin is final so that the click handler buys the coin this row was bound to.
			// The Flurry purchase event is logged when the flow is launched, before any result is
			// known.
			buy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String type = currentCoin.getType();
					String productId = currentCoin.getProductId();
					PurchaseOrder(productId, type);
					FlurryAgent.logEvent("buyCoins_purchased");
				}
			});
		    
			amount.setText(currentCoin.getTitle());
			description.setText(currentCoin.getDesc());
			price.setText(currentCoin.getPrice());
			
			return view;
		}
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A failed or cancelled purchase stops here with a toast and Flurry error 9; no nonce
			// is fetched and nothing is consumed.
			if (result.isFailure()) {
	    		Log.e(TAG, "onIabPurchaseFinished(): Iab purchased finished with a failure result: " + result.toString());
                FlurryAgent.onError("9","Iab purchased finished with a failure result: " + result.toString(), "com.renvato.activities.BuyCoins.OnIabPurchaseFinishedListener");
                CharSequence text = "Ops... something wrong during the purchase. Please contact administrator support@coinshop.example";
				Toast toast = Toast.makeText(getApplicationContext(), text,
						Toast.LENGTH_LONG);
				
				toast.show();
			} else {
				Context context = getApplicationContext();
				
				int duration = Toast.LENGTH_LONG;
				String nonce_status, nonce_process, nonce_val, verifyResponse, verify_status;
				// Each HTTP task is started with execute() and then waited on with get(), so this
				// callback blocks until the server replies. Every reply is JSON carrying Status,
				// Process and Message.
				try {
					//1. get the nonce 
					HttpNonce nonceRequest = new HttpNonce();
					nonceRequest.execute();
					JSONObject nonce_response = new JSONObject(nonceRequest.get());
					nonce_status = nonce_response.getString("Status");
					nonce_process = nonce_response.getString("Process");
					nonce_val = nonce_response.getString("Message");
					
					//map order to nonce, for later use
					nonceTable.put(purchase.getOrderId(), nonce_val);
					
					// Only Status "1" is treated as a nonce failure. Any other value goes on to
					// verification, using Message as the nonce.
					if(nonce_status.equals("1")){
                        FlurryAgent.onError("8","Renvato server receipt verify error: " + nonce_process + " " + nonce_val + " userId=" + Constants.USER.getString("userId"),"com.renvato.activities.BuyCoins");
						CharSequence text = "Ops... something wrong when connecting to the Renvato server. Please contact administrator support@coinshop.example";
						Toast toast = Toast.makeText(context, text,
								duration);
						
						toast.show();						
					}
					else{
						//2. sent the nonce and receipt for Renvato server to verify
						HttpVerify receipt = new HttpVerify();
						// The server receives the receipt signature, the nonce, the receipt JSON
						// and this activity's payload.
						receipt.execute(purchase.getSignature(), nonce_val, purchase.getOriginalJson(), payload);
						JSONObject verify_response = new JSONObject(receipt.get());
						verify_status = verify_response.getString("Status");
						verify_response.getString("Process");
						verifyResponse = verify_response.getString("Message");
						// Only Status "0" leads to consumption; any other status reports Flurry
						// error 7 and leaves the purchase unconsumed.
						if(verify_status.equals("0")){	
							consumeItem();
						}
						else{
							//receipt verify error
	                        FlurryAgent.onError("7","Renvato server receipt verify error: " + verifyResponse +" userId=" + Constants.USER.getString("userId"),"com.renvato.activities.BuyCoins");
							CharSequence text = "Ops... something wrong during the receipt verification. Please contact administrator support@coinshop.example";
							Toast.makeText(context, text, duration).show();
						}					
					}
				} catch (JSONException e) {
					// The stack trace is rendered to a string for Flurry and the log. Codes 2, 3
					// and 4 are the same ones the consume listener uses for the same exception
					// types.
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					String errorStackTrace = sw.toString();
                    FlurryAgent.onError("2","JSONException: " + e.getMessage() + " errorStackTrace=" + errorStackTrace,"com.renvato.activities.BuyCoins");
		    		Log.e(TAG, "onIabPurchaseFinished(): JSONException: "+e.getMessage()+" errorStackTrace="+errorStackTrace);
				} catch (InterruptedException e) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					String errorStackTrace = sw.toString();
                    FlurryAgent.onError("3","InterruptedException: " + e.getMessage() + " errorStackTrace=" + errorStackTrace,"com.renvato.activities.BuyCoins");
		    		Log.e(TAG, "onIabPurchaseFinished(): InterruptedException: "+e.getMessage()+" errorStackTrace="+errorStackTrace);
				} catch (ExecutionException e) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					String errorStackTrace = sw.toString();
                    FlurryAgent.onError("4","ExecutionException: " + e.getMessage() + " errorStackTrace=" + errorStackTrace,"com.renvato.activities.BuyCoins");
		    		Log.e(TAG, "onIabPurchaseFinished(): ExecutionException: "+e.getMessage()+" errorStackTrace="+errorStackTrace);
				}
			}

		}
	};
	
	/**
	 * Asynchronous; the owned items arrive in mReceivedInventoryListener, which picks what to
	 * consume.
	 */
	public void consumeItem() {
	    buyHelper.queryInventoryAsync(mReceivedInventoryListener);
	}
    
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
    		= new IabHelper.QueryInventoryFinishedListener() {
     public void onQueryInventoryFinished(IabResult result,
        Inventory inventory) {

     if (result.isFailure()) {
        Log.e(TAG, "onQueryInventoryFinished(): Error querying purchased items: "+result);
     } else {


    	 // only the first owned item is consumed
    	 for(String item : Constants.SKU_LIST){
				// SKUs are checked in Constants.SKU_LIST order by hasDetails, and the break means
				// at most one consumeAsync per query.
				if (inventory.hasDetails(item)) {
					buyHelper.consumeAsync(inventory.getPurchase(item),
					        mConsumeFinishedListener);
					break;
	         }
		 }
       }
      }
    
    };
    
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener
	= new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Context context = getApplicationContext();
			int duration = Toast.LENGTH_LONG;
			// The order id is read before the success check because both branches use it: the
			// success branch looks up the nonce and the failure branch reports it.
			String orderId = purchase.getOrderId();
			String nonce, activateResponse, activate_status;
		
			try{
				if (result.isSuccess()) {
					CharSequence text = "Applying Coins to your account!!";	
					Toast toast = Toast.makeText(context, text,
							duration);
					toast.show();
					Log.d(TAG,"onConsumeFinish(): You have bought the " + purchase.getSku() + ". Excellent choice,User!");

					int newBalance;
					
					//1. get nonce  when consume items
					if(!nonceTable.has(orderId)){
						//failed to find nonce for this order id
                        FlurryAgent.onError("1","no nonce available when consuming purchased items for userId=" + Constants.USER.getString("userId"),"com.renvato.activities.BuyCoins.mConsumeFinishedListener.OnConsumeFinishedListener()");
	    				Log.e(TAG,"onConsumeFinish(): no nonce available when consuming purchased items.");

					}else{
					 // The nonce stored for this order by the purchase listener is reused for the
					 // coin-application call.
					 nonce = (String) nonceTable.get(orderId);
					
					//2. call CoinPKG to apply packages to user's balance
					HttpConsume coinPKG = new HttpConsume();
					// Sends the nonce, the user id and the receipt JSON, then blocks on get() for
					// the reply.
					coinPKG.execute(nonce, Constants.USER.getString("userId"), purchase.getOriginalJson());
					
					JSONObject activate_response = new JSONObject(coinPKG.get());
					activate_status = activate_response.getString("Status");
					activate_response.getString("Process");
					activateResponse = activate_response.getString("Message");
					
					//checking the return result
					if(activate_status.equals("0")){
						//success case
						//update user balance in main activity
						newBalance = activate_response.getInt("newBalance");
						// On Status "0" the balance is pushed to MainActivity, returned to the
						// caller as result code 121 with a "newBalance" extra, and this activity
						// finishes.
						MainActivity.getInstance().UpdateCoinBalance(newBalance);
						
						CharSequence text2 = purchase.getSku() + " Package has been applied to your account";	
						Toast toast2 = Toast.makeText(context, text2,
								duration);
						toast2.show();
						
						Bundle bundle = new Bundle();
						bundle.putInt("newBalance", newBalance);
						Intent mIntent = new Intent();
						mIntent.putExtras(bundle); 
						setResult(121, mIntent);
						finish();
						
					}else{
						// Any other status logs, reports Flurry error 5, shows a toast and moves
						// to MyBankActivity.
						Log.e(TAG,"onConsumeFinish(): apply coins to user account response: " + activateResponse);
						Log.e(TAG,"onConsumeFinish(): user balance not updated");
                        FlurryAgent.onError("5","apply coins to user account " + Constants.USER.getString("userId") + " response: " + activateResponse,"com.renvato.activities.BuyCoins");
						CharSequence text2 = "Error: user balance not updated. Please contact administrator support@coinshop.example";	
						Toast.makeText(context, text2, duration).show();
						
						toMyBankActivity();
					}
					}	
				} else {
                    // A failed consume reports Flurry error 6 with the SKU, order id and user id;
                    // no server call is made.
                    FlurryAgent.onError("6", "Item consume failed item=" + purchase.getSku() + "orderId=" + orderId + " userId=" + Constants.USER.getString("userId"), "com.renvato.activities.BuyCoins.mConsumeFinishedListener.OnConsumeFinishedListener()");
					CharSequence text = "Error: Item consume failed. Please contact administrator support@coinshop.example";	
					Toast toast = Toast.makeText(context, text,
							duration);
					toast.show();
		        	}
			} catch (JSONException e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				String errorStackTrace = sw.toString();
                FlurryAgent.onError("2","JSONException: " + e.getMessage() + " errorStackTrace=" + errorStackTrace,"com.renvato.activities.BuyCoins");
	    		Log.e(TAG, "onConsumeFinish(): JSONException: "+e.getMessage()+" errorStackTrace="+errorStackTrace);
			} catch (InterruptedException e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				String errorStackTrace = sw.toString();
                FlurryAgent.onError("3","InterruptedException: " + e.getMessage() + " errorStackTrace=" + errorStackTrace,"com.renvato.activities.BuyCoins");
	    		Log.e(TAG, "onConsumeFinish(): InterruptedException: "+e.getMessage()+" errorStackTrace="+errorStackTrace);
			} catch (ExecutionException e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				String errorStackTrace = sw.toString();
                FlurryAgent.onError("4","ExecutionException: " + e.getMessage() + " errorStackTrace=" + errorStackTrace,"com.renvato.activities.BuyCoins");
	    		Log.e(TAG, "onConsumeFinish(): ExecutionException: "+e.getMessage()+" errorStackTrace="+errorStackTrace);
			}	
		}
	};
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    // Pass on the activity result to the helper for handling
        if (buyHelper.handleActivityResult(requestCode, resultCode, data))  {
            // super is called only when buyHelper reports that it handled the result.
            super.onActivityResult(requestCode, resultCode, data);
    	}
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The helper is released once and the field nulled, so it is not used after this activity
		// is destroyed.
		if (buyHelper != null)
			buyHelper.dispose();
		buyHelper = null;
	}
	
    /**
     * OK button of the product-load error dialog; moves the user to MyBankActivity.
     */
    DialogInterface.OnClickListener errorDialogClickListner = new DialogInterface.OnClickListener()
 	{
     @Override
     public void onClick(DialogInterface dialog, int which) 
     {
    	 toMyBankActivity();
     }
 	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar up arrow, enabled in onCreate, just finishes this activity.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Opens MyBankActivity and finishes this one, so Back does not return to the purchase screen.
	 */
	private void toMyBankActivity(){
	
    Intent myBank = new Intent();
    myBank.setClass(CoinsPurchaseActivity.this, MyBankActivity.class);
    CoinsPurchaseActivity.this.startActivity(myBank);
	CoinsPurchaseActivity.this.finish();
	}
}
