/*
 * Shows the settled result of one game question for a player: the question, both picks with logos
 * and odds, the winning side, and whether the pick won, tied or lost. onCreate reads ids and
 * display values from the intent, builds a custom action bar and starts the Update task. Update
 * fetches the question JSON into the shared jsonObject field behind a progress dialog. On the UI
 * thread, initPage then fills the views from that field, and a two-page ViewPager gets a user
 * fragment and a pool fragment built from the same JSON.
 */
package com.renvato.activities.games;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renvato.activities.monetary.MyBankActivity;
import com.renvato.fragments.games.GamesPastDetailPoolFragment;
import com.renvato.fragments.games.GamesPastDetailUserFragment;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.renvato.widget.RoundedImageView;
import com.viewpagerindicator.CirclePageIndicator;
import com.wingo.renvato.nbadraft.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePastDetailActivity extends FragmentActivity {
	private static final String TAG = "Game_Past_Detail";
	
	///////////////////////////////////////////////////////////////////////
	//  Variables
	///////////////////////////////////////////////////////////////////////
	private JSONObject jsonObject = new JSONObject();
	
	/**
	 * Both pick rows are assigned in initPage, which must run before ChangePickCheckOption uses
	 * them.
	 */
	private LinearLayout pick1ll;
	private LinearLayout pick2ll;
	
	// For actionbar
	private MenuItem item;

	// Check if will pick first or second pick
	private boolean isFirstOption = true;
	
	/**
	 * The pager, its adapter and the indicator are created only in Update.onPostExecute, after the
	 * JSON has loaded.
	 */
	private DetailPagerAdapter mAdapter;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	private String gameId; 
	private String questionId;
	
	/**
	 * Pool odds for each pick, read in initPage.
	 */
	private double odd1 = 0;
	private double odd2 = 0;
	
	/**
	 * Result of the player's pick from the intent, which initPage treats as 0 tie, 1 win and 2
	 * loss; any other value leaves the result views as the layout sets them.
	 */
	private int userPickStatus = -1;
	private String playerPick;
	// The player whose pick is shown: another user's, from a profile's history. Else Constants.USER.
	private String userId;
	
	private String imageurl = "";	

	// The question load, kept so onDestroy can stop it with its dialog.
	private Update questionLoad;

	/**
	 * Every image load here uses this listener with the options shared from Constants.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private ImageLoader imageLoader = ImageLoader.getInstance(); 
	
	// Display Options for UILImageLoader
	private DisplayImageOptions options = Constants.options;
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("PastDetailsPage_shown");
	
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
		setContentView(R.layout.betpage_past);
		
		Intent intent = getIntent();
		
		// The local gameId and questionId shadow the fields; the Update constructor copies them
		// into the fields.
		String gameId = intent.getExtras().getString("gameId");
		String questionId = intent.getExtras().getString("questionId");
		imageurl = intent.getExtras().getString("imageurl");
		playerPick = intent.getExtras().getString("playerPick");
		// Starting highlight, used only when the loaded JSON has no stored userPick.
		isFirstOption = intent.getExtras().getBoolean("isFirstOption");
		userPickStatus = intent.getExtras().getInt("userPickStatus");
		userId = intent.getExtras().getString("userId");
		
		initalActionBar(intent);
		questionLoad = new Update(gameId, questionId);
		// Created here because onDestroy reads questionLoad and its dialog and passes both to
		// Utils.cancelWithDialog.
		questionLoad.execute();
		
		FlurryAgent.onPageView();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		Utils.cancelWithDialog(questionLoad, questionLoad.progress);
		super.onDestroy();
	}
	
	private void initalActionBar(Intent intent) {
		// Team image URLs come from the intent; the images load asynchronously into the custom
		// action bar view.
		String homeUrl = intent.getExtras().getString("homeUrl");
		String awayUrl = intent.getExtras().getString("awayUrl");
				
		ActionBar abar = getActionBar();
		View viewActionBar = getLayoutInflater().inflate(R.layout.custom_actionbar_for_game_detail,null);
		
		ImageView homepic = (ImageView) viewActionBar.findViewById(R.id.custom_actionbar_for_game_detail_home);
		ImageView awaypic = (ImageView) viewActionBar.findViewById(R.id.custom_actionbar_for_game_detail_away);
		
		// Load images from url
		imageLoader.displayImage(homeUrl, homepic, options, animateFirstListener);
		imageLoader.displayImage(awayUrl, awaypic, options, animateFirstListener);
		
		// The custom view is centered at its natural width and full bar height, next to the "Back"
		// title and the up button.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		abar.setCustomView(viewActionBar, params);
		abar.setDisplayShowCustomEnabled(true);
		abar.setDisplayShowTitleEnabled(true);
		abar.setDisplayHomeAsUpEnabled(true);
		abar.setHomeButtonEnabled(true);
		abar.setTitle("Back");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Add action Home to finish activity
		case android.R.id.home:
			finish();
			return true;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// The coins item's action view opens MyBankActivity on click and shows the user's balance.
		item = menu.findItem(R.id.action_coins);

		item.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GamePastDetailActivity.this,
						MyBankActivity.class));
			}
		});

		// Set current balance
		TextView balance;
		try {
			balance = (TextView) item.getActionView()
					.findViewById(R.id.actionbar_coins_action_balance);
			// The balance is shortened by Utils.getShortNum; if USER has no currentBalance, the
			// JSONException is logged and the text keeps its layout value.
			balance.setText("" + Utils.getShortNum(Constants.USER.getInt("currentBalance")));

		} catch (JSONException e) {
			// Something is wrong with User Object
			e.printStackTrace();
			Log.e(TAG, "onCreateOptionsMenu(): onClick(): Exception: failed to read USER Json object");

		} 



		return super.onCreateOptionsMenu(menu);
	}
	
	///////////////////////////////////////////////////////////////////////
	//  Init page helper
	///////////////////////////////////////////////////////////////////////
	private void initPage() {
		
		
		pick1ll = (LinearLayout)findViewById(R.id.betpage_pick1_linearlayout);
		pick2ll = (LinearLayout)findViewById(R.id.betpage_pick2_linearlayout);
		
		// var related to json
		String pick1logo = "";
		String pick2logo = "";
		

		// related views
		TextView content = (TextView) findViewById(R.id.betpage_content);
		
		ImageView pick1pic = (ImageView) findViewById(R.id.betpage_pick1_pic);
		ImageView pick2pic = (ImageView) findViewById(R.id.betpage_pick2_pic);
		
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/BreeSerif-Regular.ttf");
		
		content.setTypeface(tf);
		
		TextView userPickTV = (TextView) findViewById(R.id.betpage_userPick);
		
		TextView notification = (TextView)findViewById(R.id.betpage_past_notification);
		
		RoundedImageView playerPic = (RoundedImageView) findViewById(R.id.betpage_playerPictureUrl);
		playerPic.setBorderColor(getResources().getColor(R.color.custom_orange));
		
		TextView totalPickPeopleNum = (TextView) findViewById(R.id.betpage_total_pick_people_number);
		
		TextView pick1odds = (TextView) findViewById(R.id.betpage_pick1odds);
		TextView pick2odds = (TextView) findViewById(R.id.betpage_pick2odds);
		
		
		TextView pick1 = (TextView) findViewById(R.id.betpage_pick1);
		TextView pick2 = (TextView) findViewById(R.id.betpage_pick2);
	
		RelativeLayout betArea = (RelativeLayout)findViewById(R.id.bet_area);
		ImageView corner = (ImageView)findViewById(R.id.games_detail_viewpager1_corner);
		
		RelativeLayout coin_area = (RelativeLayout)findViewById(R.id.betpage_item_coin_area);
		FrameLayout pic_area = (FrameLayout)findViewById(R.id.betpage_playerPictureArea);
		ImageView coin_choice = (ImageView)findViewById(R.id.betpage_item_coin_choice);
		TextView playerBetAmount = (TextView)findViewById(R.id.betpage_item_playerBetAmount);
		

				// Get var from json
				try {
					// Every value is read inside one try, so the first missing key aborts the
					// rest: with no "pool" object, the count, odds, texts, pick handling and
					// analytics are all skipped.
					if(jsonObject != null) {
						pick1logo = jsonObject.getString("pick1LogoUrl");
						pick2logo = jsonObject.getString("pick2LogoUrl");
						
						imageLoader.displayImage(pick1logo, pick1pic, options, animateFirstListener);
						imageLoader.displayImage(pick2logo, pick2pic, options, animateFirstListener);
						
						//Change background
						switch(jsonObject.getInt("winnerPick")){
						case 0:
							break;
						case 1:	
							betArea.setBackgroundResource(R.drawable.bet_area_pick1);
							break;
						case 2:	
							betArea.setBackgroundResource(R.drawable.bet_area_pick2);
							break;
						default:
							break;
						
						}
						
						// Each known status sets the corner badge, the coin image, and a matching
						// message and text color.
						switch(userPickStatus){
						case 0:
							corner.setImageResource(R.drawable.corner_tie);
							corner.setVisibility(View.VISIBLE);
							userPickTV.setTextColor(getResources().getColor(R.color.custom_dark_grey));
							notification.setText("YOU TIED!!");
							coin_choice.setImageResource(R.drawable.tie_coin);
							notification.setTextColor(getResources().getColor(R.color.custom_dark_grey));
							break;
						case 1:	
							corner.setImageResource(R.drawable.corner_win);
							corner.setVisibility(View.VISIBLE);
							userPickTV.setTextColor(getResources().getColor(R.color.custom_orange));
							notification.setText("YOU WON!!");
							coin_choice.setImageResource(R.drawable.gold_coin);
							notification.setTextColor(getResources().getColor(R.color.custom_orange));
							break;
						case 2:	
							corner.setImageResource(R.drawable.corner_loss);
							corner.setVisibility(View.VISIBLE);
							coin_choice.setImageResource(R.drawable.blue_coin);
							userPickTV.setTextColor(getResources().getColor(R.color.custom_bule));
							notification.setText("YOU LOST!!");
							notification.setTextColor(getResources().getColor(R.color.custom_bule));
							break;
						default:
							break;
						}
						
						JSONObject pool = jsonObject.getJSONObject("pool");
						
						// Values beginning with "avatar" name a bundled drawable resolved by
						// Utils.getDrawable; anything else is loaded as a URL.
						if (!imageurl.startsWith("avatar")) {
							imageLoader.displayImage(imageurl, playerPic, options, animateFirstListener);
						}else{
							playerPic.setImageResource(Utils.getDrawable(this, imageurl));
						}
						
						// Total betters is the sum of both pools: 12 and 8 give "20".
						totalPickPeopleNum.setText("" + (pool.getInt("pick1NumPeople")+pool.getInt("pick2NumPeople")));
						
						odd1 = pool.getDouble("pick1odds");
						odd2 = pool.getDouble("pick2odds");
						
						// Odds print with Java's double formatting, so an odds value of 2 shows as
						// "odds: 2.0x".
						pick1odds.setText("odds: " + odd1 + "x");
						pick2odds.setText("odds: " + odd2 + "x");
					
						pick1.setText(jsonObject.getString("pick1"));
						pick2.setText(jsonObject.getString("pick2"));
						content.setText(jsonObject.getString("content"));
						
						userPickTV.setText("(" + playerPick + ")");
						
						// userPick stays -1 when userInfo or its userPick is missing; the inner
						// catch keeps that from stopping the rest of the page.
						int userPick = -1;
						try{
							userPick = jsonObject.getJSONObject("userInfo").getInt("userPick");
						}catch(Exception e){
							Log.e(TAG, "InitPage(): Exception: "+ e.getMessage());
						}
						// With no stored pick, both rows are clickable and start on the intent's
						// choice. With a stored pick, the coin area replaces the picture, the
						// profit is shown, and the highlight is fixed: 1 selects pick 1 and any
						// other value selects pick 2.
						if(userPick == -1){
							ChangePickCheckOption(isFirstOption);
							
							pick1ll.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									ChangePickCheckOption(true);
								}
							});
							
							pick2ll.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									ChangePickCheckOption(false);
								}
							});
						}else{
							coin_area.setVisibility(View.VISIBLE);
							pic_area.setVisibility(View.GONE);
							playerBetAmount.setText(String.valueOf(jsonObject.getJSONObject("userInfo").getInt("questionProfit")));
							isFirstOption = (userPick==1) ? true : false ;
							ChangePickCheckOption(isFirstOption);
						}
						
						// Analytics event for the loaded page
						Map<String, String> articleParams = new HashMap<String, String>();
						articleParams.put("homeTeam", jsonObject.getString("pick1"));
						articleParams.put("awayTeam", jsonObject.getString("pick2"));
						// userInfo values are added only when that object is present; a userInfo
						// without userWager or questionProfit throws and skips the event.
						if(jsonObject.has("userInfo")) {
						   articleParams.put("userPick", Integer.toString(jsonObject.getJSONObject("userInfo").getInt("userPick")));
						   articleParams.put("userWager", Integer.toString(jsonObject.getJSONObject("userInfo").getInt("userWager")));
						   articleParams.put("questionProfit", Integer.toString(jsonObject.getJSONObject("userInfo").getInt("questionProfit")));
						}
						articleParams.put("userPickStatus", Integer.toString(userPickStatus));
						articleParams.put("question content", jsonObject.getString("content"));
						FlurryAgent.logEvent("PastDetailsPage_shown_loaded", articleParams);

					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "InitPage(): onClick(): Exception: failed to read userInfo Json object");

				}

		
		
		
	}
	
	/**
	 * The chosen row gets red_button and a visible check, and the other gets green_button and an
	 * invisible check. The choice is then stored in isFirstOption.
	 */
	private void ChangePickCheckOption(boolean isfirst) {
		// Available variable
		ImageView pick1check = (ImageView)findViewById(R.id.betpage_pick1_check);
		ImageView pick2check = (ImageView)findViewById(R.id.betpage_pick2_check);
		
		if(isfirst) {
			pick1ll.setBackgroundResource(R.drawable.red_button);
			pick2ll.setBackgroundResource(R.drawable.green_button);
			
			// Change checked
			pick1check.setVisibility(View.VISIBLE);
			pick2check.setVisibility(View.INVISIBLE);
			
		} else {
			pick2ll.setBackgroundResource(R.drawable.red_button);
			pick1ll.setBackgroundResource(R.drawable.green_button);
			
			// Change checked
			pick2check.setVisibility(View.VISIBLE);
			pick1check.setVisibility(View.INVISIBLE);
			
		}
		
		// update current choice.
		isFirstOption = isfirst;
		
	}
	
	
	private class DetailPagerAdapter extends FragmentPagerAdapter {

		public DetailPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Both pages get jsonObject as a string when the pager asks for them, which is after the
		 * load, because the adapter is set in onPostExecute.
		 */
		@Override
		public Fragment getItem(int position) {

			Fragment fragment = null;

			switch (position) {

			case 0:
				// User Frag
				fragment = GamesPastDetailUserFragment.newInstance(userPickStatus, jsonObject.toString());
				break;

			case 1:
				// Pool Frag
				fragment = GamesPastDetailPoolFragment.newInstance(questionId, gameId, jsonObject.toString());
				break;

			}

			return fragment;
		}

		@Override
		public int getCount() {
			// getItem builds a fragment only for positions 0 and 1, matching this count.
			return 2;
		}
	}
	
	
	private class Update extends AsyncTask<Void, Void, JSONObject> {

		private String gameId;
		private String questionId;
		// dialog
		private ProgressDialog progress = new ProgressDialog(GamePastDetailActivity.this);

		/**
		 * The dialog is built with the activity as its context.
		 */
		public Update(String gameId, String questionId) {
			this.gameId = gameId;
			this.questionId = questionId;
			
			// These assignments fill the activity's fields, which DetailPagerAdapter passes to
			// the pool fragment.
			GamePastDetailActivity.this.gameId = gameId;
			GamePastDetailActivity.this.questionId = questionId;
		}

		@Override
		protected void onPreExecute() {

	        // set dialog message
			progress.setCancelable(false);
			// The dialog is not cancelable, so the screen stays blocked until onPostExecute
			// dismisses it.
			progress.setTitle("Loading");
			progress.setMessage("Wait while loading...");
			progress.show();

			super.onPreExecute();

		}

		@Override
		protected JSONObject doInBackground(Void... params) {

			try {
				// The response is stored in jsonObject instead of being returned, so result is
				// always null. onPostExecute reads the field through initPage. If no userId is
				// given and USER has none, jsonObject keeps its empty initial value.
				jsonObject = ConnectServer.GetJsonObjectGet(Constants.getURLGamesQuestionsDetails(userId != null ? userId : Constants.USER.getString("userId"),
								gameId, questionId));
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "Update(): doInBackground(): Exception: failed to get Games Question Json object");

			}

			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			// initPage runs first, so the views and pick rows are filled before the pager's
			// fragments are attached.
			initPage();
			

			mAdapter = new DetailPagerAdapter(getSupportFragmentManager());

			mPager = (ViewPager) findViewById(R.id.pager);
			mPager.setAdapter(mAdapter);

			mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
			mIndicator.setViewPager(mPager);

			mIndicator
					.setFillColor(getResources().getColor(R.color.custom_dark_grey));

			// The dialog is dismissed last, even when the load failed and initPage stopped at its
			// first missing key.
			progress.dismiss();

			super.onPostExecute(result);
		}

	}

}
