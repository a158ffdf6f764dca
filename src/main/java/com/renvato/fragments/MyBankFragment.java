/*
 * Shows the user's coin balance and the amount in wager, refreshes both from the server and opens
 * the coin purchase screen. onCreateView starts Update, which shows a progress dialog along with
 * the locally stored balance and a zero wager. It then fetches both values in the background,
 * writes the balance back to the stored user and passes it to the main activity. A successful
 * purchase returns a new balance through onActivityResult, which replaces the displayed value, and
 * onDestroy stops a load that is still running together with its dialog.
 */
package com.renvato.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renvato.activities.MainActivity;
import com.renvato.activities.monetary.CoinsPurchaseActivity;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBankFragment extends Fragment {
	TextView balance;
	TextView inwager;
	Button getCoins;
	private static boolean ifOwnBalance;
	private static String userId;
	private static final String TAG = "MyBank";
	View view;
	JSONObject jsonObject;
	// The balance load, kept so onDestroy can stop it with its dialog.
	private Update balanceLoad;
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Renvato","resultCode= "+resultCode);
		Log.d("Renvato","requestCode= "+requestCode);
		// Only the purchase-success result code is handled; the new balance arrives as an int
		// extra and is converted to text.
		if(resultCode == Constants.Code_from_buyCoinsSuccessful)
		{
			// When the extra is missing, newBalance stays null and the displayed balance is left
			// unchanged.
			String newBalance = data.hasExtra("newBalance") ? String.valueOf(data.getIntExtra("newBalance", 0)) : null; // put as an int
			Log.d(TAG,"onActivityResult(): newBalance= "+newBalance);
			if(newBalance != null)
			{
				balance = (TextView)view.findViewById(R.id.more_mybank_balance);
				balance.setText(String.valueOf(Integer.parseInt(newBalance)));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.more_mybank, container,
				false);
		balanceLoad = new Update();
		balanceLoad.execute();
		
		getActivity().getActionBar().setTitle("My Bank");
		getCoins=(Button) view.findViewById(R.id.more_mybank_getcoins);
		getCoins.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent getCoins = new Intent();
				getCoins.setClass(getActivity(),CoinsPurchaseActivity.class);
				// onActivityResult checks only the result code and does not check this request
				// code.
				startActivityForResult(getCoins, 123);
			}
		});
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("myBank_shown");
		return view;
	}

	@Override
	public void onDestroy() {
		if (balanceLoad != null)
			Utils.cancelWithDialog(balanceLoad, balanceLoad.progress);
		super.onDestroy();
	}
	
	private class Update extends AsyncTask<Void,Void,Void>
	{
		private ProgressDialog progress = new ProgressDialog(getActivity());
		private String inwagerText;
    	private int balanceInt;
		
		@Override
		protected void onPreExecute() 
		{
		            progress.setCancelable(false);
		            progress.setTitle("Loading");
		            progress.setMessage("Wait while loading...");
		            progress.show();
		        		
		        	// The two fields are looked up here because both this method and onPostExecute
		        	// write to them.
		        	balance = (TextView) view.findViewById(R.id.more_mybank_balance);
					inwager = (TextView) view.findViewById(R.id.more_mybank_inwager);
				try {
					// The cached balance is shown right away while the fresh value loads;
					// balanceInt also keeps it as the fallback for onPostExecute.
					balance.setText(""+(balanceInt = Constants.USER.getInt("currentBalance")));
					inwager.setText("0");
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onPreExecute();
		 }
		@Override
		protected Void doInBackground(Void... arg0) 
		{
			try 
			{
				jsonObject = ConnectServer.GetJsonObjectGet(Constants.getURLBalance(Constants.USER.getString("userId")));
				balanceInt = jsonObject.getInt("currentBalance");
				inwagerText = jsonObject.getString("inWager");
				// Updating the stored user means the next screen that opens starts from the
				// balance the server just returned.
				Constants.USER.put("currentBalance", balanceInt);
			} 
			catch (JSONException e) 
			{
				FlurryAgent.onError("JSONException", e.getMessage(), e);
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			// If the request failed, balanceInt keeps the stored balance and inwagerText stays null,
			// so the screen shows that balance and an empty in-wager field.
			balance.setText(""+balanceInt);
			inwager.setText(inwagerText);
			// Passes the balance to the main activity so its coin display matches this screen.
			MainActivity.getInstance().UpdateCoinBalance(balanceInt);
			progress.dismiss();
			super.onPostExecute(result);
		}
	}
}
