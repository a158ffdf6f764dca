/*
 * Shows one question of a game, with its two picks, odds, money pools and commenters, and lets the
 * user wager coins on a pick. onCreate restores its parameters from saved state or intent extras,
 * builds an action bar with both team logos, and starts the Update task. That task's background
 * fetch stores the server's question JSON in the shared jsonObject field, and its onPostExecute
 * calls initPage to fill the pool figures, bars, doughnut chart, betters lists, comment preview
 * and wager strip. The chosen side lives in isFirstOption and the chosen wager in betPosition;
 * refreshExpectEarn reads both, and the bet button copies them into the fields that BetOrder posts
 * to the server. On success BetOrder sends the user to friend picking or the main screen, or just
 * finishes, depending on the tutorial extras and ifNewPick.
 */
package com.renvato.activities.games;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.ParseInstallation;
import com.renvato.activities.MainActivity;
import com.renvato.activities.authenticator.BetTutorialActivity;
import com.renvato.activities.challenge.PickFriendsActivity;
import com.renvato.activities.monetary.MyBankActivity;
import com.renvato.activities.social.CommentsActivity;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.renvato.widget.HorizontalListView;
import com.renvato.widget.RoundedImageView;
import com.wingo.renvato.nbadraft.R;

import java.util.HashMap;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.achartengine.chart.DoughnutChart;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BetActivity extends Activity {
	private static final String TAG = "BetPage";
	/**
	 * Information gotten from data
	 * 
	 */
	private JSONObject jsonObject = new JSONObject();
	/**
	 * True means pick 1 is the selected side and false means pick 2. ChangePickCheckOption sets
	 * it, and refreshExpectEarn and the bet button read it to choose the odds and the pick number
	 * sent to the server.
	 */
	private boolean isFirstOption = true;
	/**
	 * Index into wagerArray of the selected wager. While it is -1, refreshExpectEarn leaves the
	 * expected-earn text untouched and a tap on the bet button does nothing.
	 */
	private int betPosition = -1;// initial value
	/**
	 * Payout multipliers for pick 1 and pick 2, read from the pool in initPage. They stay 0 until
	 * the question has loaded.
	 */
	private double odd1 = 0;
	private double odd2 = 0;
	private String imageurl = "";
	/**
	 * Comments
	 */
	private JSONArray comments = new JSONArray();
	private MenuItem item; // item for show user balance in actionbar
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = Constants.options;
	/**
	 * Send to servers
	 */
	private int questionId;
	/**
	 * The bet button's click handler copies values into pick, wager, questionId and sessionToken
	 * just before BetOrder starts, and BetOrder reads them on its background thread. pick is 1 or
	 * 2.
	 */
	private int pick;
	private int wager;
	/**
	 * Wager amounts offered to the user, built from the current balance in setUpBetPart. It stays
	 * null for a past question because that path never builds it.
	 */
	private int[] wagerArray;
	/**
	 * Read from the server only when ifProcessed is true. Otherwise it stays 0, so neither side is
	 * painted orange in the betters lists or the pie chart.
	 */
	private int winnerPick;
	private String sessionToken;

	private HorizontalListView wagerList;
	private BaseAdapter wagerAdapter;
	/**
	 * The wager item whose coin icon is visible. Its icon is hidden when another wager is tapped.
	 */
	private View currentview;
	/**
	 * Shown in parentheses under the question until ChangePickCheckOption replaces it with the
	 * selected pick's name.
	 */
	private String playerPick;
	/**
	 * ispast hides the wager area and selects the past or upcoming analytics events. ifPlaying
	 * hides the bet area. ifNewPick sends the user to friend picking after a successful bet.
	 * ifProcessed turns on the winner highlighting.
	 */
	private boolean ispast;
	private boolean ifPlaying = false;
	private boolean ifNewPick = false;
	private boolean ifProcessed = false;

	private LinearLayout pick1ll, pick2ll;
	private String homeUrl;
	private String awayUrl;

	/**
	 * Together these identify the question to fetch. They are kept in saved state so that a
	 * recreated screen fetches the same question again.
	 */
	private String intentGameId;
	private String intentQuestionId;

	// The question load and the bet, kept so onDestroy can close their dialogs.
	private Update questionLoad;
	private BetOrder betorder;

	private void setComments(JSONArray comments) {
		this.comments = comments;
	}

	private JSONArray getComments() {
		return this.comments;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop. ispast is already set because
		// onCreate runs before onStart.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.onPageView();
		if (ispast)
			FlurryAgent.logEvent("PastDetailsPage_shown");
		else
			FlurryAgent.logEvent("UpcomingDetailsPage_shown");
		// The user id is attached to analytics only when the cached profile has a username.
		if (Constants.USER != null && Constants.USER.has("username")) {
			try {
				FlurryAgent.setUserId(Constants.USER.getString("username"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Get the data from the intent or the saved state

		Intent intent = getIntent();
		// Constants.USER is a static that can be null on a fresh start. It is reloaded from the
		// stored profile, or the guest profile when none is stored, because later steps read
		// userId, sessionToken and currentBalance from it.
		if (Constants.USER == null) {
			try {
				Constants.USER = new JSONObject(Utils.getProfileInfo(this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Restores the state written by onSaveInstanceState under the same keys. A missing string
		// falls back to "" and a missing boolean to false.
		if (savedInstanceState != null) {
			Log.e(TAG, " bet activity not null loading data");
			imageurl = savedInstanceState.getString(
					"EXTRA_BET_IMAGE_URL", "");
			playerPick = savedInstanceState.getString(
					"EXTRA_BET_PLAYER_PICK", "");
			isFirstOption = savedInstanceState.getBoolean(
					"EXTRA_BET_IS_FIRST_OPTION", false);
			ispast = savedInstanceState.getBoolean("EXTRA_BET_IS_PAST",
					false);
			ifPlaying = savedInstanceState.getBoolean(
					"EXTRA_BET_IF_PLAYING", false);
			ifNewPick = savedInstanceState.getBoolean(
					"EXTRA_BET_IF_NEW_PICK", false);
			ifProcessed = savedInstanceState.getBoolean(
					"EXTRA_BET_IF_PROCESSED", false);

			homeUrl = savedInstanceState.getString(
					"EXTRA_BET_HOME_URL", "");

			awayUrl = savedInstanceState.getString(
					"EXTRA_BET_AWAY_URL", "");

			intentGameId = savedInstanceState.getString(
					"EXTRA_BET_GAME_ID", "");

			intentQuestionId = savedInstanceState.getString(
					"EXTRA_BET_QUESTION_ID", "");

			Log.e(TAG, "Intent game ID -->  " + intentGameId);

		} else {
			Log.e(TAG, " bet activity null loading data");
			// First launch reads the values straight from the intent extras, so the caller must
			// supply a bundle. An absent boolean extra reads as false and an absent string extra
			// as null.
			imageurl = intent.getExtras().getString("imageurl");
			playerPick = intent.getExtras().getString("playerPick");
			isFirstOption = intent.getExtras().getBoolean("isFirstOption");
			ispast = intent.getExtras().getBoolean("ispast");
			ifPlaying = intent.getExtras().getBoolean("ifPlaying");
			ifNewPick = intent.getExtras().getBoolean("ifNewPick");
			ifProcessed = intent.getExtras().getBoolean("ifProcessed");

			homeUrl = intent.getExtras().getString("homeUrl");
			awayUrl = intent.getExtras().getString("awayUrl");

			intentGameId = intent.getExtras().getString("gameId");

			intentQuestionId = intent.getExtras().getString("questionId");

			Log.e(TAG, "Intent game ID -->  " + intentGameId);

		}

		// Set the content view of the layout
		setContentView(R.layout.betpage);
		// add actionbar for the page
		ActionBar abar = getActionBar();
		abar.setCustomView(R.layout.custom_actionbar_for_game_detail);
		abar.setTitle("Back");

		// custom actionbar with the home and away team pictures
		View viewActionBar = getLayoutInflater().inflate(
				R.layout.custom_actionbar_for_game_detail, null);
		ImageView homepic = (ImageView) viewActionBar
				.findViewById(R.id.custom_actionbar_for_game_detail_home);
		ImageView awaypic = (ImageView) viewActionBar
				.findViewById(R.id.custom_actionbar_for_game_detail_away);
		// Both team logos load asynchronously into the custom action bar views, using the shared
		// display options.
		imageLoader.displayImage(homeUrl, homepic, options,
				animateFirstListener);
		imageLoader.displayImage(awayUrl, awaypic, options,
				animateFirstListener);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		abar.setCustomView(viewActionBar, params);
		abar.setDisplayShowCustomEnabled(true);
		abar.setDisplayShowTitleEnabled(true);
		abar.setDisplayHomeAsUpEnabled(true);
		abar.setHomeButtonEnabled(true);

		// get json object from server
		questionLoad = new Update(intentGameId, intentQuestionId);
		// From here on the page views keep their layout defaults until the fetch ends and
		// onPostExecute calls initPage.
		questionLoad.execute();

		FlurryAgent.onPageView();

		SharedPreferences tutorialOverlay = this.getSharedPreferences(
				"tutorialOverlay", Context.MODE_PRIVATE);
		// The bet tutorial opens only when the key exists and holds true. With no key stored
		// nothing is shown, whereas onBackPressed treats a missing key as true.
		if (tutorialOverlay.contains("tutorial")) {
			boolean tutorial = tutorialOverlay.getBoolean("tutorial", true);
			if (tutorial) {
				Intent intentTutorial = new Intent(this,
						BetTutorialActivity.class);
				startActivity(intentTutorial);
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// The question load belongs to this screen: it is cancelled, so its onPostExecute never
		// runs on it, and its dialog is closed with it. A bet still running goes on to the server
		// and its follow-up steps; only its dialog goes with the screen.
		Utils.cancelWithDialog(questionLoad, questionLoad.progress);
		// betorder stays null until the first tap on the bet button, so it must be checked before
		// its dialog is touched.
		if (betorder != null && betorder.progress.isShowing()) {
			betorder.progress.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Take appropriate action for each action item click
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the action bar.
			result = true;
			// When opened from the tutorial pick flow, Up marks the tutorial as done and opens the
			// main screen. This screen is not finished on that branch; every other launch simply
			// finishes.
			if (this.getIntent().hasExtra("tutorialPicked")) {
				SharedPreferences tutorialOverlay = this.getSharedPreferences(
						"tutorialOverlay", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = tutorialOverlay.edit();
				edit.putBoolean("tutorial", false);
				edit.commit();
				this.startActivity(new Intent(this, MainActivity.class));
			} else {
				finish();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The coin action view shows the user's balance, and tapping it opens the bank screen.
		item = menu.findItem(R.id.action_coins);
		item.getActionView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BetActivity.this,
						MyBankActivity.class);
				startActivity(intent);
			}
		});

		try {
			TextView coinNum = (TextView) item.getActionView().findViewById(
					R.id.actionbar_coins_action_balance);
			// The balance is read once from the cached user profile when the menu is built,
			// shortened by Utils.getShortNum. A profile without currentBalance leaves the default
			// text and logs an error.
			coinNum.setText("" + Utils.getShortNum(
					Constants.USER.getInt("currentBalance")));
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "OnCreateOptionsMenu(): Exception: failed to read user Json object");
		}
		return super.onCreateOptionsMenu(menu);
	}


	/**
	 * Fetches the details of one question. The JSONObject result type is not used for the data:
	 * doInBackground writes the shared jsonObject field and returns null, and onPostExecute
	 * reaches the data through initPage.
	 */
	private class Update extends AsyncTask<Void, Void, JSONObject> {
		private ProgressDialog progress = new ProgressDialog(
				BetActivity.this);

		private String gameId, questionId;

		public Update(String gameId, String questionId) {
			super();
			this.gameId = gameId;
			this.questionId = questionId;

		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so it blocks the screen until onPostExecute or
			// onDestroy dismisses it.
			progress.setCancelable(false);
			progress.setTitle("Loading");
			progress.setMessage("Wait while loading...");
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				// If the cached user has no userId, the exception leaves jsonObject at its
				// previous value, which is an empty object on a first load. initPage then throws
				// on "pool", and its own catch leaves the page unfilled.
				jsonObject = ConnectServer
						.GetJsonObjectGet(Constants.getURLGamesQuestionsDetails(
								Constants.USER.getString("userId"), this.gameId,
								this.questionId));
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "UPdate(): doInBackground(): Exception: failed to create Json object");
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The page is filled before the dialog closes, so the user never sees it half built.
			initPage(gameId);
			progress.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Posts the selected bet to the server on a background thread, then routes the user according
	 * to the response and the launch extras.
	 */
	private class BetOrder extends AsyncTask<Void, Void, Void> {
		private JSONObject jsonObjectResult;
		private ProgressDialog progress = new ProgressDialog(
				BetActivity.this);

		@Override
		protected void onPreExecute() {
			progress.setCancelable(false);
			progress.setTitle("Loading");
			progress.setMessage("Processing your bet...");
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The request holds the session token, the numeric question id, the pick (1 or 2) and
			// the wager amount, all copied by the bet button just before execute.
			JSONObject request = new JSONObject();
			try {
				request.put("sessionToken", sessionToken);
				request.put("questionId", questionId);
				request.put("pick", pick);
				request.put("wager", wager);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "BetOrder(): doInBackground(): Execption: failed to create Json request object");
			}
			// The server reply is kept in a field so that onPostExecute, which runs on the UI
			// thread, can judge success.
			jsonObjectResult = ConnectServer.sendRequest(request,
					Constants.getURLMakeBet());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Success is judged only by a non-empty "date" in the reply. If the field is missing,
			// optString returns "", the failure toast shows, and the screen stays open so the user
			// can try again.
			if (jsonObjectResult.optString("date").equals("")) {
				Toast.makeText(BetActivity.this, "Fail to Bet!!",
						Toast.LENGTH_LONG).show();
			} else {
				// addUnique puts the question id into the installation's "questions" list without
				// adding a duplicate.
				ParseInstallation.getCurrentInstallation().addUnique(
						"questions", questionId);

				// In the tutorial flow a new pick continues to friend picking with fromTutorial
				// set. Otherwise the tutorial is marked done and the main screen opens.
				if (BetActivity.this.getIntent().hasExtra("fromTutorial")) {
					Log.e(TAG, "Has Tutorial Extra");
					if (ifNewPick) {
						Intent intent = new Intent(
								BetActivity.this.getBaseContext(),
								PickFriendsActivity.class);
						System.out.println("Bet Acitivty" + intentGameId);
						intent.putExtra("gameId", intentGameId);
						intent.putExtra("fromRanking", false);
						intent.putExtra("fromTutorial", true);
						BetActivity.this.startActivity(intent);
					} else {
						SharedPreferences tutorialOverlay = BetActivity.this
								.getSharedPreferences("tutorialOverlay", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = tutorialOverlay.edit();
						edit.putBoolean("tutorial", false);
						edit.commit();

						BetActivity.this.startActivity(new Intent(
								BetActivity.this, MainActivity.class));
					}
				} else {
					Log.e(TAG, "Has Tutorial Extra");
					// Outside the tutorial, the running main screen's coin balance and new-bet
					// display are updated with the pick and wager before this screen closes.
					MainActivity.getInstance().UpdateCoinBalance();
					MainActivity.getInstance().ShowNewBet(pick, wager);

					if (ifNewPick) {
						Intent intent = new Intent(
								BetActivity.this.getBaseContext(),
								PickFriendsActivity.class);
						System.out.println("Bet Acitivty" + intentGameId);
						intent.putExtra("gameId", intentGameId);
						intent.putExtra("fromRanking", false);
						BetActivity.this.startActivity(intent);
					}
				}
				// Every successful path finishes this screen, including the ones that have just
				// started another activity.
				finish();
			}
			super.onPostExecute(result);
			// The dialog is dismissed on both the failure path and the success path.
			progress.dismiss();
		}
	}

	/**
	 * Lists the betters of one side, showing at most two. isFirst selects pick 1 colors (green) or
	 * pick 2 colors (blue); the winning side's rows turn orange once the question is processed.
	 */
	private class BettersListAdapter extends BaseAdapter {
		private JSONArray jsonarray;
		private ViewHolder holder;
		private boolean isFirst;

		public BettersListAdapter(JSONArray jsonarray, boolean isFirst) {
			super();
			this.jsonarray = jsonarray;
			this.isFirst = isFirst;
		}

		// number of items that are shown in the better list (at most two items)
		@Override
		public int getCount() {
			// Caps the rows at two. For example, 5 betters give 2 rows, 1 gives 1, and an empty
			// array gives none.
			return (jsonarray.length() <= 2 ? jsonarray.length() : 2);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			// A new row is inflated only when no recycled view is offered. Its child views are
			// looked up once and kept in a holder in the view's tag, so recycled rows reuse that
			// holder.
			if (convertView == null) {
				view = getLayoutInflater().inflate(
						R.layout.betpage_better_list_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) view
						.findViewById(R.id.betpage_better_list_item_name);
				holder.photo = (RoundedImageView) view
						.findViewById(R.id.betpage_better_list_item_photo);
				holder.wage = (TextView) view
						.findViewById(R.id.betpage_better_list_item_wage);
				holder.fblogo = (ImageView) view
						.findViewById(R.id.betpage_better_list_item_fb_logo);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// The side's base color is applied first and then replaced with orange when this
			// adapter's side matches winnerPick. Because winnerPick is 0 until a processed
			// question is read, unprocessed rows keep the base color.
			if (this.isFirst) {
				holder.name.setTextColor(getResources().getColor(
						R.color.custom_green));
				if ((ifProcessed) & (winnerPick == 1)) {
					holder.name.setTextColor(getResources().getColor(
							R.color.custom_orange));
					holder.photo.setBorderColor(getResources().getColor(
							R.color.custom_orange));
				}
			} else {
				holder.name.setTextColor(getResources().getColor(
						R.color.custom_bule));
				if ((ifProcessed) & (winnerPick == 2)) {
					holder.name.setTextColor(getResources().getColor(
							R.color.custom_orange));
					holder.photo.setBorderColor(getResources().getColor(
							R.color.custom_orange));
				}
			}

			try {
				JSONObject item = jsonarray.getJSONObject(position);
				holder.name.setText(item.getString("name"));
				holder.wage.setText("$" + item.getString("wager"));
				// The follow indicator is made visible only for a better whose isFollowing flag is
				// present and true.
				if (item.has("isFollowing")) {
					if (item.getBoolean("isFollowing")) {
						holder.fblogo.setVisibility(View.VISIBLE);
					}
				}

				// An empty avatarCode means the better has a remote picture. Any other code is
				// turned into a bundled drawable by Utils.getDrawable.
				if (item.getString("avatarCode").isEmpty()) {
					imageLoader.displayImage(item.getString("pictureURL"),
							holder.photo, options, animateFirstListener);
				} else {
					holder.photo.setImageResource(Utils.getDrawable(BetActivity.this,item.getString("avatarCode")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "BettersListAdapter(): getView(): Exception: failed to read Json object");
			}
			return view;
		}

		private class ViewHolder {
			public TextView name;
			public RoundedImageView photo;
			public TextView wage;
			public ImageView fblogo;
		}
	}

	/**
	 * Initialize the page
	 */
	private void initPage(final String gameId) {
		// declare UI from xml file
		pick1ll = (LinearLayout) findViewById(R.id.betpage_pick1_linearlayout);
		pick2ll = (LinearLayout) findViewById(R.id.betpage_pick2_linearlayout);

		ImageView pick1pic = (ImageView) findViewById(R.id.betpage_pick1_pic);
		ImageView pick2pic = (ImageView) findViewById(R.id.betpage_pick2_pic);
		final TextView content = (TextView) findViewById(R.id.betpage_content);
		final TextView userPickTV = (TextView) findViewById(R.id.betpage_userPick);
		final RoundedImageView playerPic = (RoundedImageView) findViewById(R.id.betpage_playerPictureUrl);

		TextView totalPickPeopleNum = (TextView) findViewById(R.id.betpage_total_pick_people_number);
		TextView pick1odds = (TextView) findViewById(R.id.betpage_pick1odds);
		TextView pick2odds = (TextView) findViewById(R.id.betpage_pick2odds);
		final TextView pick1 = (TextView) findViewById(R.id.betpage_pick1);
		final TextView pick2 = (TextView) findViewById(R.id.betpage_pick2);
		TextView pick1_ = (TextView) findViewById(R.id.betpage_pick1_);
		TextView pick2_ = (TextView) findViewById(R.id.betpage_pick2_);
		TextView pick1AverageTV = (TextView) findViewById(R.id.betpage_pick1Amount);
		TextView pick2AverageTV = (TextView) findViewById(R.id.betpage_pick2Amount);
		TextView pick1AverageTV_ = (TextView) findViewById(R.id.betpage_pick1Amount_bg);
		TextView pick2AverageTV_ = (TextView) findViewById(R.id.betpage_pick2Amount_bg);
		TextView pick1TotalTV = (TextView) findViewById(R.id.betpage_pick1Amount_total);
		TextView pick2TotalTV = (TextView) findViewById(R.id.betpage_pick2Amount_total);
		TextView pick1TotalTV_ = (TextView) findViewById(R.id.betpage_pick1Amount_total_bg);
		TextView pick2TotalTV_ = (TextView) findViewById(R.id.betpage_pick2Amount_total_bg);
		TextView pick1NumPeople = (TextView) findViewById(R.id.betpage_pick1numpeople);
		TextView pick2NumPeople = (TextView) findViewById(R.id.betpage_pick2numpeople);
		TextView viewAll = (TextView) findViewById(R.id.games_detail_viewall);

		RelativeLayout betArea = (RelativeLayout) findViewById(R.id.bet_area);
		RelativeLayout coin_area = (RelativeLayout) findViewById(R.id.betpage_item_coin_area);
		FrameLayout pic_area = (FrameLayout) findViewById(R.id.betpage_playerPictureArea);
		TextView playerBetAmount = (TextView) findViewById(R.id.betpage_item_playerBetAmount);

		ListView pick1BettersList = (ListView) findViewById(R.id.betpage_pick1Betters);
		ListView pick2BettersList = (ListView) findViewById(R.id.betpage_pick2Betters);

		ImageView leftCoinAvg = (ImageView) findViewById(R.id.betpage_leftCoin);
		ImageView rightCoinAvg = (ImageView) findViewById(R.id.betpage_rightCoin);
		ImageView leftCoinTot = (ImageView) findViewById(R.id.betpage_leftCoin_1);
		ImageView rightCoinTot = (ImageView) findViewById(R.id.betpage_rightCoin_1);

		// Getting the Json objects from the data we have gotten
		try {
			// Every getX below throws JSONException when a key is missing. The outer catch then
			// abandons the rest of the fill, so a missing key also skips every later section, such
			// as the chart, the lists and the wager strip.
			if (jsonObject != null) {
				JSONObject pool = this.jsonObject.getJSONObject("pool");
				final JSONArray pick1Betters = this.jsonObject.getJSONObject(
						"betters").getJSONArray("pick1Betters");
				final JSONArray pick2Betters = this.jsonObject.getJSONObject(
						"betters").getJSONArray("pick2Betters");
				// View all hands both complete better arrays, as JSON text, and both pick names to
				// the full betters screen. The lists on this page show only the first two of each
				// side.
				viewAll.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(BetActivity.this,
								GameBettersActivity.class);
						intent.putExtra("pick1Betters", pick1Betters.toString());
						intent.putExtra("pick2Betters", pick2Betters.toString());
						intent.putExtra("pick1", pick1.getText());
						intent.putExtra("pick2", pick2.getText());
						startActivity(intent);
					}
				});

				// The winning side's area, amount bars, coins, person icon and divider turn orange
				// only for a processed question whose winnerPick is 1 or 2.
				if (ifProcessed) {
					winnerPick = this.jsonObject.getInt("winnerPick");

					if (winnerPick == 1) {
						betArea.setBackgroundResource(R.drawable.bet_area_pick1);

						pick1AverageTV_
								.setBackgroundResource(R.color.custom_orange);
						pick1AverageTV
								.setBackgroundResource(R.color.custom_orange);
						pick1TotalTV_
								.setBackgroundResource(R.color.custom_orange);
						pick1TotalTV
								.setBackgroundResource(R.color.custom_orange);
						leftCoinAvg.setBackgroundResource(R.color.custom_orange);
						leftCoinTot.setBackgroundResource(R.color.custom_orange);

						ImageView check1 = (ImageView) findViewById(R.id.games_detail_viewpager1_pick1_photo);
						check1.setImageResource(R.drawable.games_orange_person);
						TextView pick1devider = (TextView) findViewById(R.id.games_detail_viewpager1_pick1_divider);
						pick1devider.setBackgroundResource(R.color.custom_orange);
					} else if (winnerPick == 2) {
						betArea.setBackgroundResource(R.drawable.bet_area_pick2);
						pick2AverageTV_
								.setBackgroundResource(R.color.custom_orange);
						pick2AverageTV
								.setBackgroundResource(R.color.custom_orange);
						pick2TotalTV_
								.setBackgroundResource(R.color.custom_orange);
						pick2TotalTV
								.setBackgroundResource(R.color.custom_orange);
						rightCoinAvg
								.setBackgroundResource(R.color.custom_orange);
						rightCoinTot
								.setBackgroundResource(R.color.custom_orange);
						ImageView check2 = (ImageView) findViewById(R.id.games_detail_viewpager1_pick2_photo);
						check2.setImageResource(R.drawable.games_orange_person);
						TextView pick2devider = (TextView) findViewById(R.id.games_detail_viewpager1_pick2_divider);
						pick2devider
								.setBackgroundResource(R.color.custom_orange);
					}
				}

				imageLoader.displayImage(
						this.jsonObject.getString("pick1LogoUrl"), pick1pic,
						options, animateFirstListener);
				imageLoader.displayImage(
						this.jsonObject.getString("pick2LogoUrl"), pick2pic,
						options, animateFirstListener);

				// check if the user has bet this question or not
				int userPick = -1;
				// A missing userInfo object or userPick key leaves userPick at -1, which means the
				// user has not bet on this question.
				try {
					if (this.jsonObject.getJSONObject("userInfo").has(
							"userPick"))
						userPick = this.jsonObject.getJSONObject("userInfo")
								.getInt("userPick");
				} catch (Exception e) {
					Log.e(TAG, "InitPage(): Exception(): failed to read user info Json object");
				}

				// The bet area is hidden while the game is being played.
				if (ifPlaying) {
					findViewById(R.id.betpage_betarea).setVisibility(View.GONE);
				}

				// if the user has already bet the question
				if (userPick != -1) {
					// For an existing bet, the coin area showing the user's wager replaces the
					// player picture, and the bet area is hidden.
					coin_area.setVisibility(View.VISIBLE);
					pic_area.setVisibility(View.GONE);
					playerBetAmount.setText(String.valueOf(this.jsonObject
							.getJSONObject("userInfo").getInt("userWager")));
					findViewById(R.id.betpage_betarea).setVisibility(View.GONE);
				}

				// An image value that starts with "avatar" is a bundled avatar code. Anything else
				// is loaded as a remote URL.
				if (!imageurl.startsWith("avatar")) {
					imageLoader.displayImage(imageurl, playerPic, options,
							animateFirstListener);
				} else {
					playerPic.setImageResource(Utils.getDrawable(BetActivity.this, imageurl));
				}

				// The total is the sum of both sides' bettor counts.
				totalPickPeopleNum.setText(""
						+ (pool.getInt("pick1NumPeople") + pool
								.getInt("pick2NumPeople")));
				odd1 = pool.getDouble("pick1odds");
				odd2 = pool.getDouble("pick2odds");

				pick1odds.setText("Odds: " + odd1 + "x");
				pick2odds.setText("Odds: " + odd2 + "x");
				pick1.setText(this.jsonObject.getString("pick1"));
				pick2.setText(this.jsonObject.getString("pick2"));
				pick1TotalTV.setText(String.valueOf(pool.getInt("pick1Amount")));
				pick2TotalTV.setText(String.valueOf(pool.getInt("pick2Amount")));

				// Average wager per bettor uses integer division, so 250 coins from 3 people show
				// 83. A side with no bettors shows "0", which avoids dividing by zero.
				if (pool.getInt("pick1NumPeople") > 0)
					pick1AverageTV.setText(String.valueOf(pool
							.getInt("pick1Amount")
							/ pool.getInt("pick1NumPeople")));
				else
					pick1AverageTV.setText("0");
				if (pool.getInt("pick2NumPeople") > 0)
					pick2AverageTV.setText(String.valueOf(pool
							.getInt("pick2Amount")
							/ pool.getInt("pick2NumPeople")));
				else
					pick2AverageTV.setText("0");

				pick1AverageTV.setTextColor(Color.WHITE);
				pick2AverageTV.setTextColor(Color.WHITE);
				pick1TotalTV.setTextColor(Color.WHITE);
				pick2TotalTV.setTextColor(Color.WHITE);

				// The bars are weighted only when at least one person has bet. Each bar has zero
				// width and a layout weight equal to its side's average or total. For example,
				// averages of 83 and 40 give the two average bars weights 83 and 40, so they share
				// the row in that ratio. The averages are parsed back from the text set just
				// above.
				if ((pool.getInt("pick2NumPeople") != 0)
						| (pool.getInt("pick1NumPeople") != 0)) {
					// bar widths are weighted by the average and total amounts
					int pick1Amount_avage = Integer.parseInt(pick1AverageTV
							.getText().toString());
					int pick2Amount_avage = Integer.parseInt(pick2AverageTV
							.getText().toString());

					int pick1Amount_total = pool.getInt("pick1Amount");
					int pick2Amount_total = pool.getInt("pick2Amount");
					LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
							0, ViewGroup.LayoutParams.MATCH_PARENT, pick1Amount_avage);
					LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
							0, ViewGroup.LayoutParams.MATCH_PARENT, pick2Amount_avage);
					LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(
							0, ViewGroup.LayoutParams.MATCH_PARENT, pick1Amount_total);
					LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(
							0, ViewGroup.LayoutParams.MATCH_PARENT, pick2Amount_total);
					pick1AverageTV_.setLayoutParams(param1);
					pick2AverageTV_.setLayoutParams(param2);

					pick1TotalTV_.setLayoutParams(param3);
					pick2TotalTV_.setLayoutParams(param4);
				}

				content.setText(this.jsonObject.getString("content"));
				Typeface tf = Typeface.createFromAsset(getAssets(),
						"fonts/BreeSerif-Regular.ttf");
				content.setTypeface(tf);
				userPickTV.setText("(" + playerPick + ")");
				pick1_.setText(this.jsonObject.getString("pick1"));
				pick2_.setText(this.jsonObject.getString("pick2"));
				pick1NumPeople.setText(pool.getString("pick1NumPeople"));
				pick2NumPeople.setText(pool.getString("pick2NumPeople"));
				// With no bettors on either side the chart gets 1 and 1, which draws equal halves
				// and keeps the start-angle division from becoming 0/0.
				if ((pool.getInt("pick2NumPeople") == 0)
						& (pool.getInt("pick1NumPeople") == 0)) {
					AddPieChart(1, 1);
				} else {
					AddPieChart(pool.getInt("pick1NumPeople"),
							pool.getInt("pick2NumPeople"));
				}

				// set better list for each option
				BettersListAdapter pick1BettersAdapter = new BettersListAdapter(
						pick1Betters, true);
				BettersListAdapter pick2BettersAdapter = new BettersListAdapter(
						pick2Betters, false);

				pick1BettersList.setAdapter(pick1BettersAdapter);
				pick2BettersList.setAdapter(pick2BettersAdapter);

				// size both lists to fit the longer list's items
				int num = pick1BettersAdapter.getCount() > pick2BettersAdapter
						.getCount() ? pick1BettersAdapter.getCount()
						: pick2BettersAdapter.getCount();
				View view = getLayoutInflater().inflate(
						R.layout.betpage_better_list_item, null);
				// measure(0, 0) measures the row with unspecified size limits, giving its natural
				// height.
				view.measure(0, 0);
				ViewGroup.LayoutParams params = pick1BettersList
						.getLayoutParams();
				params.height = view.getMeasuredHeight() * num;
				pick1BettersList.setLayoutParams(params);
				pick2BettersList.setLayoutParams(params);

				pick1BettersList
						.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {

								// The row position is used directly as the index into the full
								// better array. This holds because the rows show the array's first
								// entries in order.
								try {
									Utils.StartProfileActivity4others(
											BetActivity.this, pick1Betters
													.getJSONObject(arg2)
													.getString("userId"));
								} catch (JSONException e) {
									e.printStackTrace();
									Log.e(TAG, "InitPage(): Pick1: OnItemClick(): Exception: failed to read Json object");
								}

							}
						});
				pick2BettersList
						.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {

								try {
									Utils.StartProfileActivity4others(
											BetActivity.this, pick2Betters
													.getJSONObject(arg2)
													.getString("userId"));
								} catch (JSONException e) {
									e.printStackTrace();
									Log.e(TAG, "InitPage(): Pick2: OnItemClick(): Exception: failed to read Json object");
								}

							}
						});

				// Without an existing bet the user may switch sides, starting from the side passed
				// in by the caller. With a bet, the display is fixed to the recorded pick and no
				// click listeners are attached.
				if (userPick == -1) {
					// set default pick option
					ChangePickCheckOption(isFirstOption, ispast);

					// set click method for pick1 and pick2 linear layout
					pick1ll.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							ChangePickCheckOption(true, ispast);
						}
					});
					pick2ll.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							ChangePickCheckOption(false, ispast);
						}
					});
				} else {
					isFirstOption = userPick == 1 ? true : false;
					ChangePickCheckOption(isFirstOption, ispast);
				}

				// set up bet part for the page
				setUpBetPart(ispast);

				// set comments
				setComments(this.jsonObject.getJSONArray("comments"));
				// The comment preview receives the server's question id as text, and the caller's
				// game id, for the comments screen.
				showComments(getComments(),
						this.jsonObject.getString("questionId"), gameId);

				// Analytics for the loaded page record both pick names and the question text. The
				// user's pick and wager are added only when a bet already exists.
				Map<String, String> articleParams = new HashMap<String, String>();

				articleParams.put("homeTeam",
						this.jsonObject.getString("pick1"));
				articleParams.put("awayTeam",
						this.jsonObject.getString("pick2"));
				articleParams.put("question content",
						this.jsonObject.getString("content"));

				if (this.jsonObject.getJSONObject("userInfo").has("userPick")) {
					articleParams.put("userPick", Integer.toString(this.jsonObject.getJSONObject("userInfo").getInt("userPick")));
					articleParams.put("userWager", Integer.toString(this.jsonObject.getJSONObject("userInfo").getInt("userWager")));
				}

				if (ispast)
					FlurryAgent.logEvent("PastDetailsPage_shown_loaded",
							articleParams);
				else
					FlurryAgent.logEvent("UpcomingDetailsPage_shown_loaded",
							articleParams);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "InitPage(): Exception: failed to create Json object");
		}
	}

	/**
	 * Add ui chart to the page
	 * 
	 * @param p1
	 *            number of people bet pick1
	 * @param p2
	 *            number of people bet pick2
	 */
	private void AddPieChart(int p1, int p2) {
		// Draws a two-slice doughnut of bettor counts, pick 1 first, into the pie chart container,
		// with a "VS" label over its center.
		DefaultRenderer mRenderer = new DefaultRenderer();
		MultipleCategorySeries mSeries = new MultipleCategorySeries("");
		// Color of each Pie Chart Sections
		int[] COLORS = new int[] {
				getResources().getColor(R.color.custom_green),
				getResources().getColor(R.color.custom_bule) };
		// Number of people on each pick
		double[] VALUES = new double[] { p1, p2 };
		// These slice names are never displayed, because labels and the legend are switched off
		// below.
		String[] NAMES = new String[] { "86", "15" };
		// The winning slice is drawn in orange instead of its side color. With winnerPick 0 the
		// chart keeps green and blue.
		if (winnerPick == 1) {
			COLORS = new int[] {
					getResources().getColor(R.color.custom_orange),
					getResources().getColor(R.color.custom_bule) };
		} else if (winnerPick == 2) {
			COLORS = new int[] {
					getResources().getColor(R.color.custom_green),
					getResources().getColor(R.color.custom_orange) };
		}
		mRenderer.setZoomButtonsVisible(false);
		// The start angle is chosen so that the pick 1 slice, drawn first, ends at 270 degrees.
		// For example, counts 3 and 1 give 270 - 270 = 0, and equal counts give 270 - 180 = 90.
		mRenderer.setStartAngle((float) (270 - 360 * (VALUES[0] / (VALUES[0] + VALUES[1]))));
		mRenderer.setDisplayValues(false);

		mRenderer.setPanEnabled(false);
		mRenderer.setLabelsColor(Color.BLACK);
		mRenderer.setShowLegend(false);
		mRenderer.setShowLabels(false);
		mRenderer.setScale(1f);
		mRenderer.setZoomEnabled(false);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.TRANSPARENT);
		mSeries.add(NAMES, VALUES);
		// This later call sets the scale the chart is drawn with, which is 1.2.
		mRenderer.setScale((float) 1.2);
		for (int i = 0; i < COLORS.length; i++) {
			SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
			renderer.setColor(COLORS[i]);
			mRenderer.addSeriesRenderer(renderer);
		}

		// Each call adds a new chart view and a new label to the container. initPage calls this
		// method once per load.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.betpage_piechat);
		// Creating a Doughnut Chart
		DoughnutChart pc = new DoughnutChart(mSeries, mRenderer);
		GraphicalView mChartView = new GraphicalView(this, pc);
		layout.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mChartView.repaint();
		TextView tv = new TextView(getApplicationContext());
		tv.setText("VS");
		tv.setTextSize(20);
		tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
		tv.setTextColor(getResources().getColor(R.color.custom_grey));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(tv, lp);
	}

	/**
	 * Change user pick when user clicks on different option
	 * 
	 * @param isfirst
	 * @param past
	 */
	private void ChangePickCheckOption(boolean isfirst, boolean past) {
		ImageView pick1check = (ImageView) findViewById(R.id.betpage_pick1_check);
		ImageView pick2check = (ImageView) findViewById(R.id.betpage_pick2_check);
		TextView userPickTV = (TextView) findViewById(R.id.betpage_userPick);
		TextView pick1Content = (TextView) findViewById(R.id.betpage_pick1);
		TextView pick2Content = (TextView) findViewById(R.id.betpage_pick2);

		// The user's recorded pick is read again here. When there is none, the exception leaves
		// -1, and no check mark is changed.
		int userPick = -1;
		try {
			userPick = this.jsonObject.getJSONObject("userInfo").getInt(
					"userPick");
		} catch (Exception e) {
			// the user has not picked yet
		}

		// The selected side gets the red_button background and the other side green_button, and
		// the pick line shows the selected side's name. A check mark appears only when the
		// selected side matches the pick the user already recorded.
		if (isfirst) {
			pick1ll.setBackgroundResource(R.drawable.red_button);
			pick2ll.setBackgroundResource(R.drawable.green_button);
			userPickTV.setText("(" + pick1Content.getText() + ")");
			if (userPick == 1) {
				pick1check.setVisibility(View.VISIBLE);
				pick2check.setVisibility(View.INVISIBLE);
			}
		} else {
			pick2ll.setBackgroundResource(R.drawable.red_button);
			pick1ll.setBackgroundResource(R.drawable.green_button);
			userPickTV.setText("(" + pick2Content.getText() + ")");
			if (userPick == 2) {
				pick2check.setVisibility(View.VISIBLE);
				pick1check.setVisibility(View.INVISIBLE);
			}
		}
		// isFirstOption must be updated before refreshExpectEarn, because that method reads it to
		// choose which odds to use.
		this.isFirstOption = isfirst;
		refreshExpectEarn();
	}

	/**
	 * Set up bet component for the page
	 * 
	 * @param past
	 */
	private void setUpBetPart(boolean past) {
		// if the question is past
		if (past) {
			// For a past question nothing else is set up, so wagerArray stays null and betPosition
			// stays -1.
			findViewById(R.id.betpage_betarea).setVisibility(View.GONE);
		} else {
			// get the wager options from the user's balance
			try {
				// The wager options come from the cached current balance. If the profile lacks it,
				// wagerArray stays null.
				wagerArray = Utils.getIntArrayFromBalance(Constants.USER.getInt("currentBalance"));
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "SetUpBetPart(): Exception: failed to read user Json object");
			}
			// get horizontal listview from xml file and customize it. show the
			// bet options and set the default choice at position 4
			wagerList = (HorizontalListView) findViewById(R.id.betpage_horizontal_listview);
			wagerAdapter = new BaseAdapter() {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Each call inflates a new view and loads the typeface again; convertView is
					// not reused.
					int amount = wagerArray[position];
					View view = getLayoutInflater().inflate(
							R.layout.betpage_bet_item, null);

					TextView tv = (TextView) view
							.findViewById(R.id.betpage_bet_item_amount);

					tv.setText(Utils.getShortNum(amount));
					Typeface tf = Typeface.createFromAsset(getAssets(),
							"fonts/Lato-Regular.ttf");
					tv.setTypeface(tf);

					// set default choice of bet at position 4
					if (position == 4) {
						view.findViewById(R.id.betpage_bet_item_coin)
								.setVisibility(View.VISIBLE);
						currentview = view;
						betPosition = 4;
						refreshExpectEarn();
					}
					return view;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public int getCount() {
					return wagerArray.length;
				}
			};
			wagerList.setAdapter(wagerAdapter);

			// set click method of listview
			wagerList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tapping the wager that is already selected does nothing. The previous coin
					// icon is hidden only when a wager had been selected before.
					if (betPosition != position) {
						// change the view on layout
						view.findViewById(R.id.betpage_bet_item_coin)
								.setVisibility(View.VISIBLE);
						if (betPosition != -1) {
							currentview.findViewById(
									R.id.betpage_bet_item_coin).setVisibility(
									View.INVISIBLE);
						}
						betPosition = position;
						currentview = view;
						refreshExpectEarn();
					}
				}
			});

			// set click method for bet button
			final Button betButton = (Button) findViewById(R.id.betpage_bet_bn);
			// The pick tutorial flag is stored in its own preferences file, separate from the bet
			// tutorial flag.
			final SharedPreferences PicktutorialOverlay = this
					.getSharedPreferences("PicktutorialOverlay", Context.MODE_PRIVATE);
			betButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Users without a stored profile are shown the login dialog instead of placing
					// a bet.
					if (Utils.hasProfileInfo(BetActivity.this)) {
						if (betPosition != -1) {
							// collect the bet data to send to the server
							try {
								// The values are copied into fields before execute because
								// BetOrder reads them from its background thread. A missing key
								// aborts the bet before any request is made.
								sessionToken = Constants.USER
										.getString("sessionToken");
								questionId = jsonObject.getInt("questionId");
								pick = isFirstOption ? 1 : 2;
								wager = wagerArray[betPosition];

								String pickText;

								Map<String, String> flurryBetParams = new HashMap<String, String>();
								String wagerAmount = Integer
										.toString(wagerArray[betPosition]);
								flurryBetParams.put("wager", wagerAmount);

								if (pick == 1) {
									pickText = jsonObject.getString("pick1");
								} else {
									pickText = jsonObject.getString("pick2");
								}
								// The pick tutorial is marked as seen on every bet tap, before the
								// server replies.
								SharedPreferences.Editor edit = PicktutorialOverlay
										.edit();
								edit.putBoolean("PickTutorial", false);
								edit.commit();
								flurryBetParams.put("userPickText", pickText);
								FlurryAgent.logEvent("bet_on_question",
										flurryBetParams);

								// The task is kept in a field so onDestroy can dismiss its dialog.
								// While the task runs, its non-cancelable dialog covers the
								// screen.
								betorder = new BetOrder();
								betorder.execute();

							} catch (JSONException e) {
								e.printStackTrace();
								Log.e(TAG,
										"SetUpBetPart(): OnClick(): Exception: failed to read user Json object");
							}
						}
					} else {
						Utils.popUpDialogToLogIn(BetActivity.this);
					}
				}
			});
		}
	}

	/**
	 * Update expected earn for user
	 */
	private void refreshExpectEarn() {
		// The expected earn is the chosen side's odds times the selected wager, truncated to an
		// integer. For example, odds of 1.85 on a wager of 25 give 46.25, which shows as +46.
		TextView expectCoin = (TextView) findViewById(R.id.betpage_expect_coin);
		if (betPosition != -1) {
			if (isFirstOption)
				expectCoin.setText("+"
						+ (int) (odd1 * wagerArray[betPosition]));
			else
				expectCoin.setText("+"
						+ (int) (odd2 * wagerArray[betPosition]));

		}
	}

	/**
	 * Display the comments area
	 * 
	 * @param commentArray
	 */
	private void showComments(final JSONArray commentArray,
			final String questionId, final String gameId) {
		// Sets the underlined comment count and shows a preview of the last entry in the comments
		// list.
		View comment = findViewById(R.id.games_detail_viewpager1_comments);
		View comment_area = findViewById(R.id.games_detail_viewpager1_comments_area);
		TextView num = (TextView) findViewById(R.id.games_detail_viewpager1_comments_num);
		// The count is taken from the comments field, which setComments filled just before this
		// call.
		SpannableString content1 = new SpannableString(comments.length()
				+ " Comments");
		content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
		num.setText(content1);
		comment_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BetActivity.this,
						CommentsActivity.class);
				intent.putExtra("commentslist", getComments().toString());
				intent.putExtra("questionId", questionId);
				intent.putExtra("gameId", gameId);
				// The request code must match the check in onActivityResult.
				startActivityForResult(intent, Constants.Code_Commentslist_Request);
			}
		});

		// With no comments the preview block is hidden. onActivityResult makes it visible again
		// once comments arrive.
		if (comments.length() == 0) {
			comment.setVisibility(View.GONE);
		} else {
			try {
				int commentslength = comments.length();
				JSONObject item = comments.getJSONObject(commentslength - 1);
				TextView name = (TextView) comment
						.findViewById(R.id.games_detail_comments_item_name);
				TextView content = (TextView) comment
						.findViewById(R.id.games_detail_comments_item_content);
				RoundedImageView photo = (RoundedImageView) comment
						.findViewById(R.id.games_secondlevel_item_photo);
				name.setText(item.getString("name"));
				content.setText(item.getString("body"));
				String userPicUrl = item.getString("pictureURL");
				// The org.json getString call turns a JSON null into the text "null", so that text
				// is treated like an empty code and the remote picture is used.
				if (item.getString("avatarCode") != null
						&& !"null".equals(item.getString("avatarCode"))
						&& !item.getString("avatarCode").isEmpty()) {
					photo.setImageResource(Utils.getDrawable(this, item
							.getString("avatarCode")));
				} else {
					imageLoader.displayImage(userPicUrl, photo, options,
							animateFirstListener);
				}
			} catch (JSONException e) {
				// A malformed comment is reported to analytics, and the preview stays partly
				// filled.
				FlurryAgent.onError("JSONException", e.getMessage(), e);
				Log.e(TAG, "ShowComments(): OnClick(): Exception: failed to read comments Json object");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the comments screen started in showComments is handled
		// here.
		if (requestCode == Constants.Code_Commentslist_Request
				&& resultCode == Activity.RESULT_OK) {
			try {
				// The returned list replaces the field, so the next visit to the comments screen
				// starts from the updated list.
				comments = new JSONArray(data.getStringExtra("comments"));
				int commentslength = comments.length();
				// An empty returned list leaves the preview and the count on screen unchanged.
				if (commentslength > 0) {
					JSONObject item = comments.getJSONObject(commentslength - 1);
					View comment = findViewById(R.id.games_detail_viewpager1_comments);
					TextView name = (TextView) comment
							.findViewById(R.id.games_detail_comments_item_name);
					TextView content = (TextView) comment
							.findViewById(R.id.games_detail_comments_item_content);
					RoundedImageView photo = (RoundedImageView) comment
							.findViewById(R.id.games_secondlevel_item_photo);
					name.setText(item.getString("name"));
					content.setText(item.getString("body"));
					String userPicUrl = item.getString("pictureURL");
					if (item.getString("avatarCode") != null
							&& !"null".equals(item.getString("avatarCode"))
							&& !item.getString("avatarCode").isEmpty()) {
						photo.setImageResource(Utils.getDrawable(this,
								item.getString("avatarCode")));
					} else {
						imageLoader.displayImage(userPicUrl, photo, options,
								animateFirstListener);
					}
					TextView num = (TextView) findViewById(R.id.games_detail_viewpager1_comments_num);
					SpannableString content1 = new SpannableString(
							comments.length() + " comments");
					content1.setSpan(new UnderlineSpan(), 0, content1.length(),
							0);
					num.setText(content1);
					// The preview may have been hidden by showComments when there were no
					// comments, so it is shown again here.
					comment.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "OnActivityResult(): Exception: failed to read comments Json object");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The keys written here must match the keys read back in onCreate's saved-state branch.
		savedInstanceState.putString("EXTRA_BET_IMAGE_URL", imageurl);
		savedInstanceState.putString("EXTRA_BET_PLAYER_PICK",
				playerPick);
		savedInstanceState.putBoolean("EXTRA_BET_IS_FIRST_OPTION",
				isFirstOption);
		savedInstanceState.putBoolean("EXTRA_BET_IS_PAST", ispast);
		savedInstanceState.putBoolean("EXTRA_BET_IF_PLAYING", ifPlaying);
		savedInstanceState.putBoolean("EXTRA_BET_IF_NEW_PICK",
				ifNewPick);
		savedInstanceState
				.putBoolean("EXTRA_BET_IF_PROCESSED", ifProcessed);

		savedInstanceState.putString("EXTRA_BET_HOME_URL", homeUrl);
		savedInstanceState.putString("EXTRA_BET_AWAY_URL", awayUrl);
		savedInstanceState.putString("EXTRA_BET_GAME_ID", intentGameId);
		savedInstanceState.putString("EXTRA_BET_QUESTION_ID",
				intentQuestionId);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Handle tutorial when back button is pressed
	 */
	@Override
	public void onBackPressed() {

		// A missing tutorial key reads as true here, so the first Back press marks the tutorial as
		// done and opens the main screen. Later presses simply finish this screen.
		SharedPreferences tutorialOverlay = this.getSharedPreferences(
				"tutorialOverlay", Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = tutorialOverlay.edit();
		boolean tutorial = tutorialOverlay.getBoolean("tutorial", true);
		if (tutorial) {
			edit.putBoolean("tutorial", false);
			edit.commit();
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else
			finish();
	}
}
