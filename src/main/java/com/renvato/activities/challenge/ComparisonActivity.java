/*
 * Shows the current user's bets on one game's questions beside another user's, as a list of rows
 * plus a summary bar, and lets the finished screen be shared as an image. onCreate reads the game,
 * the opponent and the challenge state from saved state or intent extras, binds the views and
 * starts Update. Update fetches both users' question arrays in the background, sums wagers and
 * profits into the shared fields, then calls updateUI, which attaches ItemAdapter to read those
 * same arrays. After a one-second wait, SetShareIntentAsync captures the screen to a PNG and hands
 * a send intent to the menu's share provider; finish returns the current user's array to the
 * caller.
 */
package com.renvato.activities.challenge;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renvato.activities.MainActivity;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComparisonActivity extends Activity{
	
	/** RenvaTo: information for and between pairwise comparison */
	private TextView userName1;
	/**
	 * Both labels are filled only in updateUI, after the question arrays have loaded.
	 */
	private TextView userName2;
	/**
	 * Summed profits for a finished challenge; for an open one updateUI overwrites them with the
	 * wager totals, so the bars always read these two fields.
	 */
	private int currentUserProfit = 0;
	private int otherUserProfit = 0;
	/**
	 * Running totals of userWager over questions with placedBet true, added to in
	 * Update.doInBackground.
	 */
	private int currentUserWager = 0;
	private int otherUserWager = 0;
	private String gameId;
	private String otherUserId;
	private String otherUserPicURL;
	private String otherUserAvartar;
	private String otherUserName;
	private String currentUserBadge;
	private String otherUserBadge;
	private String homeUrl;
	private String awayUrl;
	private TextView header;
	/**
	 * True when the challenge is over: rows and totals show questionProfit and the header shows
	 * win, tie or lose. False: rows and totals show userWager.
	 */
	private boolean ifPast;
	private String challengeStatus;
	private boolean fromTutorial;
	private TextView no_badge_pick1,no_badge_pick2;
	private ImageView badge_pick1,badge_pick2;
	/**
	 * The plain fields hold the summary amounts as text; the underscored ones are the bars whose
	 * layout weights updateUI sets from the same amounts.
	 */
	public TextView pick1netwinTV;
	public TextView pick2netwinTV;
	public TextView pick1netwinTV_;
	public TextView pick2netwinTV_;
	private static final String TAG = "ComparisonPage";
	private ImageView userPic1;
	private ImageView userPic2;
	
	/** RenvaTo: ImageLoader for loading game questions and their respective info */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private DisplayImageOptions options = Constants.options;
	
	/** RenvaTo: Json Objects and Arrays for holding comparable game questions and their respective info */
	private JSONArray currentUserQuestions;
	private JSONArray otherUserQuestions;
	
	/** RenvaTo: related variables and layout for about sharing functions */
	private static final String FILENAME = "screencapture.png";
	private ShareActionProvider mShareActionProvider;

	/** RenvaTo: Activity States functions */	
	
	@Override
	protected void onStart() {
		// Opens an analytics session per visible period and tags it with the username when the
		// global profile has one; a JSON error just leaves the session untagged.
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("profileComparisonPage_shown");
		if(Constants.USER!= null && Constants.USER.has("username")){
			try {
				FlurryAgent.setUserId(Constants.USER.getString("username"));
			} catch (JSONException e) {
		}}
		// Forces onCreateOptionsMenu to run again, so mShareActionProvider is looked up afresh for
		// this start.
		invalidateOptionsMenu();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Closes the session opened in onStart, so calls stay paired.
		FlurryAgent.onEndSession(this);
	}
	
	/** RenvaTo: Initialize the Content View */
	public void updateUI()	{
		
		// Reads the username from the global profile; if the profile is missing or lacks the key,
		// the error is reported and the list is still built below.
		try {
			userName1.setText(Constants.USER.getString("username"));
			userName2.setText(otherUserName);
		} catch (Exception e) {
			FlurryAgent.onError("JSONException", e.getMessage(), e);
		}
	
		// Creating the adapter here rather than in onCreate means getCount runs only once both
		// question arrays have been fetched.
		adapter = new ItemAdapter();
		ListView listview = (ListView)findViewById(R.id.comparison_question_item);
		listview.setAdapter(adapter);
		adapter.areAllItemsEnabled();
		LinearLayout.LayoutParams param1=null,param2=null;

		// For an open challenge there is no profit yet, so the wager totals take its place and the
		// summary bars compare stakes.
		if(ifPast==true){
			
		}else{
			currentUserProfit = currentUserWager;
			otherUserProfit = otherUserWager;
		}
		// If either side is zero, both bars get weight 10 and split the row evenly, whatever the
		// other amount is.
		if(currentUserProfit==0||otherUserProfit==0){
			param1=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,10);
			param2=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,10);
		}else{
			// Weights follow the amounts. Both negative uses absolute values, so -300 and -100
			// give 300:100 and the first bar takes three quarters. A negative side facing a
			// positive one gets weight 0 and the positive side fills the row.
			if(currentUserProfit<0&&otherUserProfit<0){
				param1=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,Math.abs(currentUserProfit));
				param2=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,Math.abs(otherUserProfit));
			}else if(currentUserProfit<0){
				param1=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,0);
				param2=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,otherUserProfit);
			}else if(otherUserProfit<0){
				param2=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,0);
				param1=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,currentUserProfit);
			}else{
				param2=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,otherUserProfit);
				param1=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,currentUserProfit);
			}
		}
		// Both params are assigned on every branch above, so neither setLayoutParams receives
		// null.
		pick1netwinTV_.setLayoutParams(param1);
		pick2netwinTV_.setLayoutParams(param2);
		
		// Only positive amounts get a leading plus; zero and negative amounts are shown as
		// getShortNum formats them.
		if(currentUserProfit>0){
			pick1netwinTV.setText("+"+Utils.getShortNum(currentUserProfit));
		}else{
			pick1netwinTV.setText(""+Utils.getShortNum(currentUserProfit));
		}
		if(otherUserProfit>0){
			pick2netwinTV.setText("+"+Utils.getShortNum(otherUserProfit));
		}else{
			pick2netwinTV.setText(""+Utils.getShortNum(otherUserProfit));
		}
		

		// A null badge hides the badge image and shows the no-badge text instead. Badges are null
		// for open challenges, since onCreate reads them only from the past branch.
		if(currentUserBadge==null){
			this.badge_pick1.setVisibility(View.GONE);
			this.no_badge_pick1.setVisibility(View.VISIBLE);
		}else{
			// Only these three exact strings change the image; any other non-null value, including
			// an empty one, leaves the image the layout already shows.
			if(currentUserBadge.equals("GoldMetalScore")){
				badge_pick1.setImageResource(R.drawable.badge_1tier);}
			else if(currentUserBadge.equals("SilverMetalScore")){
				badge_pick1.setImageResource(R.drawable.badge_2tier);}
			else if(currentUserBadge.equals("BronzeMetalScore")){
				badge_pick1.setImageResource(R.drawable.badge_3tier);}
		}
		if(otherUserBadge==null){
			this.badge_pick2.setVisibility(View.GONE);
			this.no_badge_pick2.setVisibility(View.VISIBLE);
		}else{
			if(otherUserBadge.equals("GoldMetalScore")){
				badge_pick2.setImageResource(R.drawable.badge_1tier);
			}
			else if(otherUserBadge.equals("SilverMetalScore")){
				badge_pick2.setImageResource(R.drawable.badge_2tier);
			}
			else if(otherUserBadge.equals("BronzeMetalScore")){
				badge_pick2.setImageResource(R.drawable.badge_3tier);
			}
		}
	}
	
		
	/** RenvaTo: functions about sharing */	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps the share provider so the screenshot intent can be attached once it is ready;
		// until then the share item has no intent.
		getMenuInflater().inflate(R.menu.share_menu, menu);

		MenuItem item = menu.findItem(R.id.menu_item_share);
		mShareActionProvider = (ShareActionProvider) item.getActionProvider();
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up works like Back: after a tutorial it opens MainActivity first, then finish
				// hands the question list back as the result.
				if(fromTutorial){
					Log.e(TAG, "Has Tutorial Extra");
					Intent mIntent = new Intent(ComparisonActivity.this, MainActivity.class);
					startActivity(mIntent);
				}
				finish();
				isHandled = true;
				break;
			default:
				isHandled = super.onOptionsItemSelected(item);
				break;
		}
		return isHandled;
	}
	
	/**
	 * The screenshot can be ready before the menu exists; in that case the intent is dropped
	 * rather than dereferencing a null provider.
	 */
	private void setShareIntent(Intent shareIntent) {
		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(shareIntent);
		}
	}
	
	/**
	 * Called on the UI thread from SetShareIntentAsync, so the capture sees the laid-out list and
	 * header.
	 */
	private Intent getScreenCaptureShareIntent() {
		FlurryAgent.logEvent("Challenge_Comparison_Share");
		
		Bitmap screenshot = takeScreenShot(this);
		// Every share writes the same file in the root of external storage, replacing the previous
		// capture.
		File f = new File(Environment.getExternalStorageDirectory(), FILENAME);
		savePic(screenshot, f.getPath());
		
		// The send intent points at the file by a file Uri and carries an image MIME type with
		// empty subject and text.
		Uri uri = Uri.fromFile(f);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_SUBJECT, "");
        share.putExtra(Intent.EXTRA_TEXT, "");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        return share;
	}

	/** RenvaTo: functions for Activity Start Up Life Cycle */	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		/** grab user profile */
		if(Utils.hasProfileInfo(this)&& Constants.USER == null){
			// Loads the stored profile only when none is held in memory, so a profile already set
			// elsewhere is kept. Later code reads pictureUrl, avatarCode and userId from it.
			try {
				Constants.USER = new JSONObject(Utils.getProfileInfo(this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// After recreation the saved fields come back from the bundle and the intent is not read;
		// homeUrl and awayUrl stay unset until row 0 of the list sets them.
		if (savedInstanceState != null) {
			// Saved profits are restored here, but Update resets and sums them again once the
			// arrays are fetched.
			otherUserId = savedInstanceState.getString("EXTRA_OTHER_USER_ID", "");
			gameId = savedInstanceState.getString("EXTRA_GAME_ID", "");
			otherUserProfit = savedInstanceState.getInt("EXTRA_OTHER_USER_PROFIT", 0);
			otherUserBadge = savedInstanceState.getString("EXTRA_OTHER_USER_BADGE", "");
			otherUserPicURL = savedInstanceState.getString("EXTRA_OTHER_USER_PIC", "");
			otherUserAvartar = savedInstanceState.getString("EXTRA_OTHER_USER_AVATAR", null);
			currentUserProfit = savedInstanceState.getInt("EXTRA_CURRENT_USER_PROFIT", 0);
			currentUserBadge = savedInstanceState.getString("EXTRA_CURRENT_USER_BADGE", "");
			otherUserName = savedInstanceState.getString("EXTRA_OTHER_USER_NAME", "");
			fromTutorial = savedInstanceState.getBoolean("EXTRA_FROM_TUTORIAL", false);
			ifPast = savedInstanceState.getBoolean("EXTRA_IF_PAST", false);
			challengeStatus = savedInstanceState.getString("EXTRA_CHALLENGE_STATUS", "");
		} else {
			// A first launch requires intent extras; ifPast decides which set of extras is read.
			homeUrl = getIntent().getExtras().getString("homeUrl");
			awayUrl = getIntent().getExtras().getString("awayUrl");
			fromTutorial = getIntent().getExtras().getBoolean("isTutorial");
			
			if(!getIntent().getExtras().getBoolean("ifPast")){
				gameId = getIntent().getExtras().getString("gameId");
				otherUserId = getIntent().getExtras().getString("userId");
				otherUserPicURL = getIntent().getExtras().getString("otherUserPic");
				otherUserAvartar = getIntent().getExtras().getString("otherUserAvartar");
				otherUserName = getIntent().getExtras().getString("userName");
				ifPast=false;
				challengeStatus = getIntent().getExtras().getString("challengeStatus");
			}else{
				ifPast=true;
				gameId=getIntent().getExtras().getString("gameId");
				otherUserId=getIntent().getExtras().getString("userId");
				// Only a finished challenge carries badges; an open one leaves both null.
				currentUserBadge = getIntent().getExtras().getString("currentUserBadge");
				otherUserBadge = getIntent().getExtras().getString("otherUserBadge");
				otherUserPicURL = getIntent().getExtras().getString("otherUserPic");
				otherUserAvartar = getIntent().getExtras().getString("otherUserAvartar");
				otherUserName = getIntent().getExtras().getString("userName");
				challengeStatus = getIntent().getExtras().getString("challengeStatus");
			}
		}
		
		// The layout must be set before any findViewById below, or each lookup would return null.
		setContentView(R.layout.comparison_page);
		
		userName1 = (TextView) findViewById(R.id.comparison_page_item_title1);
		userName2 = (TextView) findViewById(R.id.comparison_page_item_title2);
		userPic1 = (ImageView) findViewById(R.id.comparison_page_item_photo1);
		userPic2 = (ImageView) findViewById(R.id.comparison_page_item_photo2);
		
		// This first custom view has no logos; row 0 of the adapter later replaces it with one
		// showing both pick logos.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBar abar = getActionBar();
		abar.setCustomView(R.layout.custom_actionbar_for_game_detail);
		abar.setTitle("Back");
	    View viewActionBar = getLayoutInflater().inflate(R.layout.custom_actionbar_for_game_detail, null);
	    ImageView homeLogo = (ImageView)viewActionBar.findViewById(R.id.custom_actionbar_for_game_detail_home);
	    ImageView awayLogo = (ImageView)viewActionBar.findViewById(R.id.custom_actionbar_for_game_detail_away);
	    header= (TextView) findViewById(R.id.comparison_page_header);
		
	    // For an open challenge the summary row is relabelled, because it shows summed stakes, not
	    // net wins.
	    if(!ifPast){
			TextView totalLabel = (TextView) findViewById(R.id.comparison_item_question);
			totalLabel.setText("Total Wager");
		}
	    
	    // The underscored views are the summary bars sized by weight; the others carry the amounts
	    // as text.
	    pick1netwinTV_ = (TextView) findViewById(R.id.comparison_item_netwin_pick1_bg);
	    pick2netwinTV_ = (TextView) findViewById(R.id.comparison_item_netwin_pick2_bg);
	    pick1netwinTV = (TextView) findViewById(R.id.comparison_item_netwin_leftCoin_text);
		pick2netwinTV = (TextView) findViewById(R.id.comparison_item_netwin_rightCoin_text);
		
		no_badge_pick1= (TextView)findViewById(R.id.comparison_page_pick1);
		no_badge_pick2= (TextView)findViewById(R.id.comparison_page_pick2);
		badge_pick1= (ImageView)findViewById(R.id.comparison_page_pick1_badge);
		badge_pick2= (ImageView)findViewById(R.id.comparison_page_pick2_badge);
		
		// Writes false to the popUpForCompare flag in its private preferences file each time this
		// screen is created; commit writes it synchronously.
		SharedPreferences popUpForCompare = getSharedPreferences("popUpForCompare", Context.MODE_PRIVATE);
    	SharedPreferences.Editor edit = popUpForCompare.edit();
    	edit.putBoolean("popUpForCompare", false);
        edit.commit();
		
        String currentUserPicURL = null;
		String currentUserAvartar = null;
		// Missing keys leave both values null, so the current user's picture falls through to the
		// image loader with a null URL.
		try {
			currentUserPicURL=Constants.USER.getString("pictureUrl");
			currentUserAvartar = Constants.USER.getString("avatarCode");
		} catch (JSONException e) {
			FlurryAgent.onError("JSONException", e.getMessage(), e);
		}
		ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		Log.e(TAG, "otherUserAvartar=" + otherUserAvartar);
		// An avatar code that is non-null, non-empty and not the text "null" selects a bundled
		// drawable; otherwise the picture URL is loaded over the network.
		if(otherUserAvartar != null && !otherUserAvartar.equals("null") && !otherUserAvartar.isEmpty()){
			userPic2.setImageResource(Utils.getDrawable(this,otherUserAvartar));
		} else {
			imageLoader.displayImage(otherUserPicURL, userPic2, options, animateFirstListener);}
		
		if(currentUserAvartar!= null && !currentUserAvartar.equals("null") && !currentUserAvartar.isEmpty()){
			userPic1.setImageResource(Utils.getDrawable(this,currentUserAvartar));}
		else{
			imageLoader.displayImage(currentUserPicURL, userPic1, options, animateFirstListener);}
		
		// Each photo opens the profile screen for its own user; the current user's id comes from
		// the global profile at click time.
		userPic2.setOnClickListener(new View.OnClickListener() {	@Override
										public void onClick(View v) {
												Utils.StartProfileActivity4others(ComparisonActivity.this, otherUserId);
											}});
		userPic1.setOnClickListener(new View.OnClickListener() {	@Override
										  public void onClick(View v) {
												try{
													Utils.StartProfileActivity4others(ComparisonActivity.this,Constants.USER.getString("userId"));
												}catch(JSONException e){e.printStackTrace();}
											}});
		
		// challengeStatus must be non-null here. ACTIVE in any case shows Game On; every other
		// status shows Waiting. For past challenges Update later replaces this text.
		if(challengeStatus.equalsIgnoreCase("ACTIVE")){
			header.setText("Game On");
			header.setTextColor(getResources().getColor(R.color.custom_green));
		}else{
			header.setText("Waiting...");
			header.setTextColor(getResources().getColor(R.color.custom_dark_grey));
		} 
		
		// The task is kept in a field so onDestroy can cancel it and its dialog.
		update=new Update();
		update.execute();
		FlurryAgent.onPageView();
		// Called after the task starts; the dialog shown in onPreExecute does not depend on it.
		super.onCreate(savedInstanceState);
	}
		
	private ItemAdapter adapter;
	// Kept so that onDestroy can drop a comparison still loading, with its dialog.
	private Update update;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Relies on update having been assigned in onCreate.
		Utils.cancelWithDialog(update, update.progress);
	}
	
	/**
	 * Runs once per onCreate. The background step only fills the shared fields; every view change
	 * happens in onPreExecute and onPostExecute on the UI thread.
	 */
	private class Update extends AsyncTask<Void, Void, Void> {
		/**
		 * Built with the activity as context when the task object is created; the user cannot
		 * dismiss it, so the screen stays blocked until onPostExecute.
		 */
		private ProgressDialog progress = new ProgressDialog(ComparisonActivity.this);
		
		@Override
		protected void onPreExecute() {
			progress.setCancelable(false);
			progress.setTitle("Comparing");
			progress.setMessage("You versus " + otherUserName);
			progress.show();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{

				// Both requests run one after the other on the background thread; the same gameId
				// with different user ids returns each user's answers to the same questions.
				currentUserQuestions = ConnectServer.GetJsonArrayGet(Constants.getURLGamesQuestion(Constants.USER.getString("userId"), gameId));
				otherUserQuestions = ConnectServer.GetJsonArrayGet(Constants.getURLGamesQuestion(otherUserId,gameId));
				// Both lists are walked with one index. The other user's list must be at least as
				// long as the current user's and in the same question order. The profits are summed
				// afresh, so totals restored from saved state are not counted twice.
				currentUserProfit = 0;
				otherUserProfit = 0;
				// Example: two placed bets of 100 and 50 with profits 100 and -50 give a wager
				// total of 150 and, for a finished challenge, a profit of 50. A JSON error stops
				// the loop, and the totals keep what was added so far.
				for(int i = 0; i<currentUserQuestions.length(); i++){
					// Questions without a placed bet add nothing to either total.
					if(currentUserQuestions.getJSONObject(i).getJSONObject("userInfo").getBoolean("placedBet")){
						currentUserWager +=currentUserQuestions.getJSONObject(i).getJSONObject("userInfo").getInt("userWager");				
						// Profit is read only for finished challenges; open ones may not have a
						// questionProfit to read.
						if(ifPast==true){	currentUserProfit +=currentUserQuestions.getJSONObject(i).getJSONObject("userInfo").getInt("questionProfit");}
					}
					if(otherUserQuestions.getJSONObject(i).getJSONObject("userInfo").getBoolean("placedBet")){
							otherUserWager +=otherUserQuestions.getJSONObject(i).getJSONObject("userInfo").getInt("userWager");
						if(ifPast==true){	otherUserProfit +=otherUserQuestions.getJSONObject(i).getJSONObject("userInfo").getInt("questionProfit");}
					}
				}
		
			}catch(JSONException e){
				FlurryAgent.onError("JSONException", e.getMessage(), e);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// updateUI must run first: it attaches the adapter and sets the bars, and the code
			// below overwrites texts it set.
			updateUI();
			// Ties compare equal totals, so two users with no placed bets tie at 0.
			if(ifPast==true){
				if(currentUserProfit>otherUserProfit){
					header.setText("YOU WIN!!");
					header.setTextColor(getResources().getColor(R.color.custom_orange));
				}else if(currentUserProfit==otherUserProfit){
					header.setText("YOU TIE!!");
					header.setTextColor(getResources().getColor(R.color.custom_dark_grey));
				}else{
					header.setText("YOU LOSE!!");
					header.setTextColor(getResources().getColor(R.color.custom_bule));
				}
			}else{
				// For an open challenge the amounts are shown without the plus that updateUI adds
				// to positive values.
				if(ifPast==false){
					pick1netwinTV.setText(Utils.getShortNum(currentUserWager));
					pick2netwinTV.setText(Utils.getShortNum(otherUserWager));
				}
			}
			// The dialog is dismissed only after the views are filled, then the share capture is
			// scheduled so it sees the final screen.
			progress.dismiss();
			super.onPostExecute(result);
			
			SetShareIntentAsync setShareIntentAsync = new SetShareIntentAsync();
			setShareIntentAsync.execute();
		}
	}
	
	/** Waits briefly so the finished layout is on screen before it is captured for sharing */
	private class SetShareIntentAsync extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Sleeps on the background thread so the UI thread can draw the list before onPostExecute
		 * captures it.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
			    Thread.sleep(1000);
			} catch(InterruptedException ex) {
			    ex.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, where reading the view's drawing cache is allowed.
			setShareIntent(getScreenCaptureShareIntent());
		}
	}
	
	/**
	 * Returns a copy of the window below its visible top edge. Example: a 1080x1920 display with
	 * frame.top 75 gives a 1080x1845 bitmap taken from y = 75.
	 */
	private static Bitmap takeScreenShot(Activity activity) {
	    // View is the parent containing the layout you want a screenshot of
	    View view = activity.getWindow().getDecorView();
	    // Enabling and building the cache renders the whole window into a bitmap that can be
	    // cropped.
	    view.setDrawingCacheEnabled(true);
	    view.buildDrawingCache();     
	    Bitmap drawingCache = view.getDrawingCache();
	    // Calculate status bar height
	    Rect frame = new Rect();
	    view.getWindowVisibleDisplayFrame(frame);
	    // The visible frame's top edge is taken as the status bar height, so those rows are cut
	    // off.
	    int statusBarHeight = frame.top;
	    // The crop size comes from the default display, so the decor view's cache must be at least
	    // this large.
	    int width = activity.getWindowManager().getDefaultDisplay().getWidth();
	    int height = activity.getWindowManager().getDefaultDisplay().getHeight();
	    // Remove status bar
	    
	    Bitmap screenshot = Bitmap.createBitmap(drawingCache, 0, statusBarHeight, width, height - statusBarHeight);
	     // The cache is destroyed and recycled once the cropped copy exists; the copy is what the
	     // caller owns.
	     view.destroyDrawingCache();
	     drawingCache.recycle();
	    return screenshot;
	}
	
	/**
	 * Writes b as a PNG at strFileName and recycles b afterwards, so the caller must not use the
	 * bitmap again. Failures are only printed and leave no file or a partial one.
	 */
	private static void savePic(Bitmap b, String strFileName) {
	    FileOutputStream fos = null;
	    try{
	    	
	    	File file = new File(strFileName);
	    	// An existing file is deleted first; the result is only logged, and the stream below
	    	// truncates the file either way.
	    	if(file.exists()){
		    	Log.e(TAG, strFileName + " exists");
		    	boolean isSuccess = file.delete();
		    	Log.e(TAG, "is delete successful: " + isSuccess);
	    	} else{
	    		Log.e(TAG, strFileName + " does not exists");}
	    	
	        fos = new FileOutputStream(strFileName);
	        if (null != fos) {
	            // PNG is lossless, so the quality value of 90 has no effect on the output.
	            b.compress(Bitmap.CompressFormat.PNG, 90, fos);
	            fos.flush();
	            fos.close();
	            b.recycle();
	    	}
	    }
	    catch (FileNotFoundException e) {e.printStackTrace();} 
	    catch (IOException e) {e.printStackTrace();}
	}
	
	/**  RenvaTo: functions for the ListView adaptor  */	
	private class ItemAdapter extends BaseAdapter{
		/**
		 * One listener for all rows, used when loading the pick logos into the action bar.
		 */
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        	public ItemAdapter(){
		}
		public int getCount(){
			// currentUserQuestions is filled before updateUI attaches this adapter, so it must be
			// non-null by then.
			return currentUserQuestions.length();
		}
		/**
		 * Items are identified by position alone; getView reads the arrays directly.
		 */
		public Object getItem(int position){
			return position;
		}
		public long getItemId(int position){
			return position;
		}
		/**
		 * Caches each row's view lookups in the row's tag, so a recycled row skips findViewById.
		 */
		private class ViewHolder{
			public TextView question;
			public TextView questionOrder;	
			public TextView pick1;
			public TextView pick2;
			public TextView pick1QuestionTV;
			public TextView pick2QuestionTV;
			public TextView pick1QuestionTV_;
			public TextView pick2QuestionTV_;
			public ImageView crown1;
			public ImageView crown2;
		}
		
		/**
		 * Row position indexes both users' arrays, and pick names for both columns come from the
		 * current user's question, so both arrays must list the same questions in the same order.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.comparison_items, parent, false);
				holder = new ViewHolder();
				holder.question = (TextView)convertView.findViewById(R.id.comparison_item_question);
				holder.questionOrder = (TextView)convertView.findViewById(R.id.comparison_item_question_order);
				holder.pick1 = (TextView)convertView.findViewById(R.id.comparison_item_pick1);
				holder.pick2 = (TextView)convertView.findViewById(R.id.comparison_item_pick2);
				holder.crown2 = (ImageView)convertView.findViewById(R.id.comparison_item_rightMark);
				holder.crown1 = (ImageView)convertView.findViewById(R.id.comparison_item_leftMark);
				holder.pick1QuestionTV_ = (TextView) convertView.findViewById(R.id.comparison_item_pick1_bg);
				holder.pick2QuestionTV_ = (TextView) convertView.findViewById(R.id.comparison_item_pick2_bg);
				holder.pick1QuestionTV = (TextView) convertView.findViewById(R.id.comparison_item_leftCoin_text);
				holder.pick2QuestionTV = (TextView) convertView.findViewById(R.id.comparison_item_rightCoin_text);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			try{
				String numField;
				// One field name drives both columns' amounts and bar weights: profit for a
				// finished challenge, stake for an open one.
				if(ifPast==true){numField="questionProfit";}
				else{numField="userWager";}
				
				JSONObject item = currentUserQuestions.getJSONObject(position);
				holder.question.setText(item.getString("content"));
				// Binding row 0 rebuilds the action bar with both pick logos taken from the first
				// question; it repeats whenever row 0 is bound again, such as after scrolling back
				// to the top.
				if(position==0){
					ActionBar abar = getActionBar();
					abar.setCustomView(R.layout.custom_actionbar_for_game_detail);
					homeUrl=item.getString("pick1LogoUrl");
					awayUrl=item.getString("pick2LogoUrl");
					View viewActionBar = getLayoutInflater().inflate(R.layout.custom_actionbar_for_game_detail, null);
				    ImageView homepic = (ImageView)viewActionBar.findViewById(R.id.custom_actionbar_for_game_detail_home);
				    ImageView awaypic = (ImageView)viewActionBar.findViewById(R.id.custom_actionbar_for_game_detail_away);
				    
				    imageLoader.displayImage(homeUrl, homepic, options, animateFirstListener);
					imageLoader.displayImage(awayUrl, awaypic, options, animateFirstListener);
				    // Centred and full height, so the logo view sits in the middle of the bar next
				    // to the title and Up arrow.
				    ActionBar.LayoutParams param = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.MATCH_PARENT,Gravity.CENTER);
				    abar.setCustomView(viewActionBar, param);
				    abar.setDisplayShowCustomEnabled(true);
				    abar.setDisplayShowTitleEnabled(true);
				    abar.setDisplayHomeAsUpEnabled(true);
				    abar.setHomeButtonEnabled(true);
				}
				holder.question.setSelected(true);//for scroll text
				// The typeface is loaded from the asset each time a row is bound.
				Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/BreeSerif-Regular.ttf");
				holder.question.setTypeface(tf);
				// Rows are labelled from 1, so position 0 shows as Q1.
				holder.questionOrder.setText("Q"+(position+1)+":");
		
				JSONObject userInfo = item.getJSONObject("userInfo");
				// The left column comes from the current user's data: amount, chosen pick and
				// result mark.
				if(userInfo.getBoolean("placedBet")){
					if(ifPast==true){	
						// Only positive profits get the $+ prefix; zero and losses show as $ plus
						// getShortNum's text.
						if(userInfo.getInt("questionProfit")>0){
							holder.pick1QuestionTV.setText("$+"+Utils.getShortNum(userInfo.getInt(numField)));
						}else{
							holder.pick1QuestionTV.setText("$"+Utils.getShortNum(userInfo.getInt(numField)));
						}
						// userPick 1 names pick1; any other value names pick2. With no userPick
						// key the pick text is left as it was.
						if(userInfo.has("userPick")){
							if(userInfo.getInt("userPick")==1){
								holder.pick1.setText(item.getString("pick1"));
							}else{
								holder.pick1.setText(item.getString("pick2"));
							}
						}
						// userPickStatus 1 shows a check mark; any other value shows a cross and
						// recolours the pick text.
						if(userInfo.getInt("userPickStatus")==1){
							holder.crown1.setImageResource(R.drawable.check_mark_white);
							
						}else{
							holder.crown1.setImageResource(R.drawable.cross_mark_white);
							holder.pick1.setTextColor(getResources().getColor(R.color.custom_green));
						}
					}else{
						// Open challenge: the stake is shown and the result stays a question mark.
						holder.pick1QuestionTV.setText("$"+Utils.getShortNum(userInfo.getInt(numField)));
						holder.crown1.setImageResource(R.drawable.question_mark_white);

						if(userInfo.has("userPick")){
							if(userInfo.getInt("userPick")==1){
								holder.pick1.setText(item.getString("pick1"));
							}else{
								holder.pick1.setText(item.getString("pick2"));
							}
						}
						
					}
				}else{
					// No bet placed: amount 0 and pick ?? with an unknown mark, for open and
					// finished challenges alike.
					holder.pick1QuestionTV.setText("0");
					holder.pick1.setText("??");
					holder.crown1.setImageResource(R.drawable.question_mark_white);
					
				}
				
				// Same position in the other user's array; fewer entries there than in the current
				// user's makes getJSONObject throw, and the rest of the row is left unset.
				JSONObject item2 = otherUserQuestions.getJSONObject(position);
				JSONObject userInfo2 = item2.getJSONObject("userInfo");
				if(userInfo2.getBoolean("placedBet")){
					if(ifPast==true){	
						// The right column follows the same rules as the left, with its lost pick
						// in its own colour.
						if(userInfo2.getInt(numField)>0){
							holder.pick2QuestionTV.setText("$+"+Utils.getShortNum(userInfo2.getInt(numField)));
						}else{
							holder.pick2QuestionTV.setText("$"+Utils.getShortNum(userInfo2.getInt(numField)));
						}
						if(userInfo2.has("userPick")){
							if(userInfo2.getInt("userPick")==1){
								holder.pick2.setText(item.getString("pick1"));
							}else{
								holder.pick2.setText(item.getString("pick2"));
							}
						}
						if(userInfo2.getInt("userPickStatus")==1){
							holder.crown2.setImageResource(R.drawable.check_mark_white);
						}else{
							holder.crown2.setImageResource(R.drawable.cross_mark_white);
							holder.pick2.setTextColor(getResources().getColor(R.color.custom_bule));
						}
					}else{
						holder.pick2QuestionTV.setText("$"+Utils.getShortNum(userInfo2.getInt(numField)));
						holder.crown2.setImageResource(R.drawable.question_mark_white);
						if(userInfo2.has("userPick")){
							if(userInfo2.getInt("userPick")==1){
								holder.pick2.setText(item.getString("pick1"));
							}else{
								holder.pick2.setText(item.getString("pick2"));
							}
						}
					}
				}else{
					holder.pick2.setText("??");
					holder.pick2QuestionTV.setText("0");
					holder.crown2.setImageResource(R.drawable.question_mark_white);
				}
				
				LinearLayout.LayoutParams param1,param2;
				// Same weighting as the summary bars: a zero on either side splits 10:10.
				// Otherwise, stakes of 200 and 50 give weights 200:50, and the left bar takes 80
				// percent.
				if(userInfo.getInt(numField)==0||userInfo2.getInt(numField)==0){
					param1=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,10);
					param2=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,10);
				}else{
					// Both negative compares absolute losses; one negative gives that side weight
					// 0.
					if(userInfo.getInt(numField)<0&&userInfo2.getInt(numField)<0){
						param1=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,Math.abs(userInfo.getInt(numField)));
						param2=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,Math.abs(userInfo2.getInt(numField)));
					}else if(userInfo.getInt(numField)<0){
						param1=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,0);
						param2=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,userInfo2.getInt(numField));
					}else if(userInfo2.getInt(numField)<0){
						param2=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,0);
						param1=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,userInfo.getInt(numField));
					}else{
						param2=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,userInfo2.getInt(numField));
						param1=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,userInfo.getInt(numField));
					}
				}
				// Reached only when every read above succeeded; on a JSON error the row keeps
				// whatever bars it had before.
				holder.pick1QuestionTV_.setLayoutParams(param1);
				holder.pick2QuestionTV_.setLayoutParams(param2);
				
			}catch (JSONException e){
				e.printStackTrace();
				Log.e(TAG, "ItemAdapter(): getView(): Exception: failed to read Json object");
			}
			return convertView;
		}
	}
	
	@Override
	public void finish(){
		Log.d(TAG, "CommentsList Activity: finish() begins");
		// Every exit through Up or Back goes through here, so the caller always gets RESULT_OK
		// with the question list.
		Bundle bundle = new Bundle();
		// The current user's question list goes back to the caller under "comments". It must be
		// non-null whenever Up or Back reaches finish.
		bundle.putString("comments", currentUserQuestions.toString());
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		super.finish();}
	
	@Override
	public void onBackPressed(){
		// After a tutorial, Back opens MainActivity before this screen closes.
		if(fromTutorial){
			Log.e(TAG, "Has Tutorial Extra");
			Intent mIntent = new Intent(ComparisonActivity.this, MainActivity.class);
			startActivity(mIntent);
		}
		finish();}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	// Saves identity, badges, status and profits. Wagers and the question arrays are not
    	// saved; the Update task started in onCreate fetches and sums them again.
    	savedInstanceState.putString("EXTRA_OTHER_USER_ID", otherUserId);
    	savedInstanceState.putString("EXTRA_GAME_ID", gameId);
    	savedInstanceState.putInt("EXTRA_OTHER_USER_PROFIT",otherUserProfit);
    	savedInstanceState.putString("EXTRA_OTHER_USER_BADGE", otherUserBadge);
    	savedInstanceState.putString("EXTRA_OTHER_USER_PIC",otherUserPicURL);
    	savedInstanceState.putString("EXTRA_OTHER_USER_AVATAR", otherUserAvartar);
    	savedInstanceState.putInt("EXTRA_CURRENT_USER_PROFIT", currentUserProfit);
    	savedInstanceState.putString("EXTRA_CURRENT_USER_BADGE", currentUserBadge);
    	savedInstanceState.putString("EXTRA_OTHER_USER_NAME", otherUserName);	
    	savedInstanceState.putBoolean("EXTRA_FROM_TUTORIAL", fromTutorial);	
    	savedInstanceState.putBoolean("EXTRA_IF_PAST", ifPast);
    	savedInstanceState.putString("EXTRA_CHALLENGE_STATUS", challengeStatus);
        super.onSaveInstanceState(savedInstanceState);
    }
 }
