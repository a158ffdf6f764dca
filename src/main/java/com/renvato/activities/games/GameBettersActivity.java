/*
 * Shows the betters of a game question split between its two picks, as two tabs over two list
 * fragments that share one container. onCreate takes the two JSON arrays of betters and the two
 * pick labels from the intent or from saved state. It labels each tab with its betters count and
 * adds both fragments hidden on first creation. Tab clicks flip isBettersPick1FragShown and call
 * update, which restyles both labels and shows one fragment while hiding the other.
 * onSaveInstanceState stores the arrays and labels under the keys onCreate reads back.
 */
package com.renvato.activities.games;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renvato.fragments.games.GameBettersFragment;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameBettersActivity extends Activity {
	
	private static final String TAG = "Game_Detail_Betters";

	///////////////////////////////////////////////////////////////////////
	//  Variables
	///////////////////////////////////////////////////////////////////////
	private GameBettersFragment bettersPick1Fragment = null;
	/**
	 * After update runs, one of the two fragments is shown and the other is hidden in
	 * R.id.more_content.
	 */
	private GameBettersFragment bettersPick2Fragment = null;
	
	
	private String pickText1;
	private String pickText2;

	private TextView pick1TextView;
	private TextView pick2TextView;

	/**
	 * Selected tab. It starts on pick 1, and on re-creation it is read back from whether the
	 * restored pick-1 fragment is hidden.
	 */
	private boolean isBettersPick1FragShown = true;

	/**
	 * Betters for each pick. Every parse failure in onCreate falls back to an empty array, so
	 * these are set before the labels and fragments use them.
	 */
	private JSONArray jsonArray1;
	private JSONArray jsonArray2;

	
	@Override
	protected void onStart() {
		super.onStart();
		// Opens the analytics session that onStop closes, and logs the page view and event each
		// time the screen starts.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("gameDetails_bettersPage_shown");
		
		// The user id is set only when the cached user object has a username; a JSON read failure
		// leaves it unset.
		if((Constants.USER != null && Constants.USER.has("username"))) {
		    try {
				String UserName =  Constants.USER.getString("username");
				FlurryAgent.setUserId(UserName);
		    } catch (JSONException e) {
			}
		}
	}
	
	@Override
    protected void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// First, so that a re-created screen has its fragments back before they are looked up below.
		super.onCreate(savedInstanceState);
		
		//Get user info
		if (Utils.hasProfileInfo(this) && Constants.USER == null) {
			// The stored profile is parsed into the shared Constants.USER only when one is saved
			// and none is cached yet; malformed JSON leaves USER null.
			try {
				Constants.USER = new JSONObject(Utils.getProfileInfo(this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Intent intent = getIntent();
		
		// Handle Saved Instance
		if(savedInstanceState != null) {
			
			// Get and Re-Create 2 Json Arrays 
			try {
				// The "" default is not valid JSON, so a missing key throws and both arrays fall
				// back to empty, even when only the second key is missing.
				jsonArray1 = new JSONArray(savedInstanceState.getString("EXTRA_JSON_ARRAY_1", ""));
				jsonArray2 = new JSONArray(savedInstanceState.getString("EXTRA_JSON_ARRAY_2", ""));
			} catch (JSONException e) {
				e.printStackTrace(); 
				
				// Intializ 2 Json Arrays to empty.
				jsonArray1 = new JSONArray();
				jsonArray2 = new JSONArray();
			}
			
			// Get 2 text
			pickText1 = savedInstanceState.getString("EXTRA_PICK_1", "");
			pickText2 = savedInstanceState.getString("EXTRA_PICK_2", ""); 
			
		} else {
			
			// Init 2 jsonArrays
			try {
				jsonArray1 = new JSONArray(intent.getExtras().getString("pick1Betters"));
				jsonArray2 = new JSONArray(intent.getExtras().getString("pick2Betters"));
			} catch (JSONException e) {
				e.printStackTrace();
				jsonArray1 = new JSONArray();
				jsonArray2 = new JSONArray();
			}
			
			// Init 2 texts
			pickText1 = intent.getExtras().getString("pick1");
			pickText2 = intent.getExtras().getString("pick2");
		}
		
		

		setContentView(R.layout.more_myranking);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		pick1TextView = (TextView) findViewById(R.id.more_myranking_weekly);
		pick2TextView = (TextView) findViewById(R.id.more_myranking_all);
		

		//Get Jsonarray
		try {
			// The arrays are parsed again from the intent's extras on every creation, so the
			// counts and fragments below come from the extras, or are empty if that parsing fails.
			jsonArray1 = new JSONArray(intent.getExtras().getString("pick1Betters"));
			jsonArray2 = new JSONArray(intent.getExtras().getString("pick2Betters"));
		} catch (JSONException e) {
			jsonArray1 = new JSONArray();
			jsonArray2 = new JSONArray();
			e.printStackTrace();
			Log.e(TAG, "onCreate(): Exception: failed to create Json Array");
			
		}
		
		getActionBar().setTitle("View All");
		
		
		// Pick labels with betters count
		pick1TextView.setText(pickText1 + "(" + jsonArray1.length() + ")");
		// The count is appended with no space: text "Over" with 3 betters gives "Over(3)".
		pick2TextView.setText(pickText2 + "(" + jsonArray2.length() + ")");
		
		// Fragments
		bettersPick1Fragment = GameBettersFragment.newInstance(jsonArray1.toString());
		// Each fragment gets its array as a JSON string; on re-creation these new instances are
		// replaced by the tagged ones found below.
		bettersPick2Fragment = GameBettersFragment.newInstance(jsonArray2.toString());
		
		// They are added once, with tags; a re-created screen takes the restored ones instead,
		// with the tab that was shown.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			
			transaction.add(R.id.more_content, bettersPick1Fragment, "Pick1");
			transaction.add(R.id.more_content, bettersPick2Fragment, "Pick2");
			
			// Both start hidden; the update call at the end of onCreate shows the selected one.
			transaction.hide(bettersPick1Fragment);
			transaction.hide(bettersPick2Fragment);
			
			transaction.commit();
		} else {
			bettersPick1Fragment = (GameBettersFragment) getFragmentManager().findFragmentByTag("Pick1");
			bettersPick2Fragment = (GameBettersFragment) getFragmentManager().findFragmentByTag("Pick2");
			isBettersPick1FragShown = !bettersPick1Fragment.isHidden();
		}
		
		// pick1TextView listener
		pick1TextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicking the tab that is already selected does nothing, so no extra transaction
				// is committed.
				if(!isBettersPick1FragShown) {
					isBettersPick1FragShown = true;
					update();
				}
			}
		});
		
		
		// pick2TextView listener
		pick2TextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isBettersPick1FragShown) {
					isBettersPick1FragShown = false;
					update();
				}
			}
		});
		
		// Update !!
		update();
		
		FlurryAgent.onPageView();
	}
	
	// Update style + Show / Hide text View 
	private void update() {
		// The selected tab gets a white background with custom_bule text, and the other gets a
		// custom_bule background with the parsed text color. Each branch commits one transaction
		// that hides one fragment and shows the other.
		if(isBettersPick1FragShown) {
			
			// pick 2
			pick2TextView.setBackgroundColor(getResources().getColor(R.color.custom_bule));
			pick2TextView.setTextColor(Color.parseColor("#77a7c7"));
			
			// pick 1
			pick1TextView.setBackgroundColor(Color.WHITE);
			pick1TextView.setTextColor(getResources().getColor(R.color.custom_bule));
			
			
			// hide pick 2, show pick 1 fragment.
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.hide(bettersPick2Fragment);
			transaction.show(bettersPick1Fragment);
			transaction.commit();
			
			
			
		} else {
			
			// pick 1
			pick1TextView.setBackgroundColor(getResources().getColor(R.color.custom_bule));
			pick1TextView.setTextColor(Color.parseColor("#77a7c7"));
			
			// pick 2
			pick2TextView.setBackgroundColor(Color.WHITE);
			pick2TextView.setTextColor(getResources().getColor(R.color.custom_bule));
			
			// hide pick1, show pick 2 fragment.
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.show(bettersPick2Fragment);
			transaction.hide(bettersPick1Fragment);
			transaction.commit();
			
		}
		
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			
			case android.R.id.home:
				finish();
				return true;
	
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {		
		// Keys match those read in onCreate; a null pick text is read back there as the ""
		// default.
		savedInstanceState.putString("EXTRA_JSON_ARRAY_1", jsonArray1.toString());
		savedInstanceState.putString("EXTRA_JSON_ARRAY_2", jsonArray2.toString());
		
		savedInstanceState.putString("EXTRA_PICK_1", pickText1);
		savedInstanceState.putString("EXTRA_PICK_2", pickText2);
		
		super.onSaveInstanceState(savedInstanceState);
	}

}
