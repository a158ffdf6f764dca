/*
 * Lets the user pick whom to challenge for one game. Two tab-like text views switch between a
 * friends fragment and a phone-contacts fragment, both stacked hidden in one container. onCreate
 * shows a rules dialog on the first visit only, clears the tutorial-overlay flag, starts a Flurry
 * session, reads gameId, then builds or restores both fragments before calling update(). update()
 * follows isFriendsFragShown to color the tabs and show exactly one fragment. Back, the home icon
 * and the done action all close the screen. When the intent carries "fromTutorial", each of them
 * first opens MainActivity.
 */
package com.renvato.activities.challenge;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renvato.activities.MainActivity;
import com.renvato.fragments.ChallengeRenvatoFriendsFragment;
import com.renvato.fragments.InvitationPhoneContactsFragment;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONException;

public class PickFriendsActivity extends Activity {

	private static final String TAG = "Contact_List";

	private String gameId;
	private MenuItem doneItem;
	public TextView phoneContactsTextView;
	public TextView renvatoFriendsTextView;
	private boolean fromTutorial;
	private InvitationPhoneContactsFragment phoneContactsFragment = null;
	private ChallengeRenvatoFriendsFragment renvatoFriendsFragment = null;
	private boolean fromRanking;
	private boolean isFriendsFragShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called first, so fragments restored from saved state exist before they are looked up
		// below.
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		// GetPreference, set default to true to show always the tutorial pop-up
		SharedPreferences preferencesPopUpTutorial = getSharedPreferences("popUpChallengeTutorial", MODE_PRIVATE);

		// Defaults to true, so a missing key means this is the first visit and the dialog appears.
		// A stored false suppresses it.
		boolean popUpTheTutorial = true;
		if (preferencesPopUpTutorial.contains("popUpChallengeTutorial"))
			popUpTheTutorial = preferencesPopUpTutorial.getBoolean("popUpChallengeTutorial", true);

		if (popUpTheTutorial) popUpRules();

		SharedPreferences.Editor settingPopUpTutorial = preferencesPopUpTutorial.edit();

		// Writes false only after the dialog was shown, so the rules appear once per install of
		// these preferences.
		if (popUpTheTutorial) {
			// Mark as not first access
			settingPopUpTutorial.putBoolean("popUpChallengeTutorial", false);
			settingPopUpTutorial.commit();
		}

		// Only the presence of the extra matters; its value is never read.
		if (getIntent().hasExtra("fromTutorial")) {
			this.fromTutorial = true;
		}
		else {
			this.fromTutorial = false;

		}

		// Mark as already took the tutorialOverlay
		SharedPreferences settings = getSharedPreferences("tutorialOverlay", MODE_PRIVATE);
		// Reaching this screen also marks the overlay tutorial as done, using the same file and
		// key as TutorialActivity.
		SharedPreferences.Editor settingUI = settings.edit();
		settingUI.putBoolean("tutorial", false);
		settingUI.commit();

		// Show a back icon in the title bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Mark the session start
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		// counting page views
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("challengePage_shown");

		// The Flurry user id is set only when USER has a username. A JSONException here is
		// ignored.
		if (Constants.USER != null && Constants.USER.has("username")) {
			try {
				FlurryAgent.setUserId(Constants.USER.getString("username"));
			}
			catch (JSONException e) {
			}
		}

		// The intent must carry extras containing "gameId", or getExtras() returns null and this
		// line throws.
		this.gameId = intent.getExtras().getString("gameId");
		System.out.println("Challenge Activity:" + this.gameId);

		setContentView(R.layout.more_myranking);

		// The ranking layout is reused: the "all" view becomes the Friends tab and the "weekly"
		// view the Contact tab.
		this.renvatoFriendsTextView = (TextView) this.findViewById(R.id.more_myranking_all);
		this.phoneContactsTextView = (TextView) this.findViewById(R.id.more_myranking_weekly);

		this.renvatoFriendsTextView.setText("Friends");
		this.phoneContactsTextView.setText("Contact");

		String userId = null;
		getActionBar().setTitle("Start a challenge");
		try {
			// Constants.USER must be non-null here. If "userId" is missing, the exception is
			// printed and the fragment receives a null userId.
			userId = Constants.USER.getString("userId");
		}
		catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (savedInstanceState == null) {
			this.renvatoFriendsFragment = ChallengeRenvatoFriendsFragment.newInstance(userId, this.gameId, this.fromTutorial);
			this.phoneContactsFragment = InvitationPhoneContactsFragment.newInstance("https://fb.me/YOUR_APP_LINK_ID");

			// Both fragments are added hidden. update() then shows exactly one, so switching tabs
			// never recreates them. A recreated screen takes back the ones it had.
			FragmentTransaction transOperation = getFragmentManager().beginTransaction();

			transOperation.add(R.id.more_content, this.renvatoFriendsFragment, "friends");
			transOperation.add(R.id.more_content, this.phoneContactsFragment, "contacts");
			transOperation.hide(this.renvatoFriendsFragment);
			transOperation.hide(this.phoneContactsFragment);
			transOperation.commit();
		} else {
			// These tags must match the ones passed to add() above, or the lookups return null and
			// update() fails.
			this.renvatoFriendsFragment = (ChallengeRenvatoFriendsFragment) getFragmentManager().findFragmentByTag("friends");
			this.phoneContactsFragment = (InvitationPhoneContactsFragment) getFragmentManager().findFragmentByTag("contacts");
		}

		this.renvatoFriendsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tab that is already selected does nothing and logs no event.
				if (!isFriendsFragShown) {
					FlurryAgent.logEvent("invitePage_renvatoContants_clicked");
					isFriendsFragShown = true;
					update();
				}
			}
		});

		this.phoneContactsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFriendsFragShown) {
					FlurryAgent.logEvent("invitePage_phoneContants_clicked");
					isFriendsFragShown = false;
					update();
				}
			}
		});

		// Friends is the initial tab; a recreated screen keeps the tab it showed.
		isFriendsFragShown = savedInstanceState == null || !this.renvatoFriendsFragment.isHidden();
		update();
	}

	/**
	 * Builds the first-visit rules dialog with the current user's name and picture. If USER lacks
	 * any field, the defaults stay: a name of " " and an empty picture URL.
	 */
	private void popUpRules() {
		final Dialog rules = new Dialog(this);
		rules.setContentView(R.layout.friends_challenge_tutorial);
		rules.setTitle("How to challenge friends");

		final TextView userName1 = (TextView) rules.findViewById(R.id.comparison_page_item_title1);
		final TextView userName2 = (TextView) rules.findViewById(R.id.comparison_page_item_title2);
		final ImageView userPic1 = (ImageView) rules.findViewById(R.id.comparison_page_item_photo1);
		final ImageView userPic2 = (ImageView) rules.findViewById(R.id.comparison_page_item_photo2);
		String currentUserPicURL = "";
		String currentUserAvartar = "";
		String currentUserName = " ";
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = Constants.options;

		try {
			currentUserPicURL = Constants.USER.getString("pictureUrl");
			currentUserName = Constants.USER.getString("username");
			currentUserAvartar = Constants.USER.getString("avatarCode");
		}
		catch (JSONException e) {
			FlurryAgent.onError("JSONException", e.getMessage(), e);
		}

		// Set text
		userName1.setText(currentUserName);
		userName2.setText("Friends");

		// Set pictures
		ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		// A stored avatar code wins over the picture URL. It is skipped when it is null, empty or
		// the literal text "null"; for example, "null" falls back to loading pictureUrl.
		if (currentUserAvartar != null && !"null".equals(currentUserAvartar) && !currentUserAvartar.isEmpty())
			userPic1.setImageResource(Utils.getDrawable(this, currentUserAvartar));
		else
			imageLoader.displayImage(currentUserPicURL, userPic1, options, animateFirstListener);

		rules.show();

		final TextView declineButton = (TextView) rules.findViewById(R.id.ranking_rules_btn);

		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rules.dismiss();
			}
		});
	}

	/**
	 * The selected tab gets a white background with custom_bule text, and the other tab the
	 * reverse. One transaction shows the matching fragment and hides the other, and the keyboard
	 * is hidden after either switch.
	 */
	private void update() {
		if (this.isFriendsFragShown) {
			this.phoneContactsTextView.setBackgroundColor(getResources().getColor(R.color.custom_bule));
			this.phoneContactsTextView.setTextColor(Color.parseColor("#77a7c7"));
			this.renvatoFriendsTextView.setBackgroundColor(Color.WHITE);
			this.renvatoFriendsTextView.setTextColor(getResources().getColor(R.color.custom_bule));
			FragmentTransaction transOperation = getFragmentManager().beginTransaction();
			transOperation.show(this.renvatoFriendsFragment);
			transOperation.hide(this.phoneContactsFragment);
			transOperation.commit();
			Utils.hide_keyboard(this);
		}
		else {
			this.renvatoFriendsTextView.setBackgroundColor(getResources().getColor(R.color.custom_bule));
			this.renvatoFriendsTextView.setTextColor(Color.parseColor("#77a7c7"));
			this.phoneContactsTextView.setBackgroundColor(Color.WHITE);
			this.phoneContactsTextView.setTextColor(getResources().getColor(R.color.custom_bule));
			FragmentTransaction transOperation = getFragmentManager().beginTransaction();
			transOperation.hide(this.renvatoFriendsFragment);
			transOperation.show(this.phoneContactsFragment);
			transOperation.commit();
			Utils.hide_keyboard(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:

				// Launched from the tutorial, MainActivity is started before finishing. Otherwise
				// the screen only closes.
				if (this.getIntent().hasExtra("fromTutorial")) {
					Log.e(TAG, "Has Tutorial Extra");
					startActivity(new Intent(this, MainActivity.class));
				}
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu and its done action are added only while fromRanking is false.
		if (!fromRanking) {
			// Show a back icon in the title bar
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getMenuInflater().inflate(R.menu.tournament_main, menu);
			this.doneItem = menu.findItem(R.id.action_ranking);
			// The done action behaves like back, but also tells MainActivity which activity called
			// it.
			this.doneItem.getActionView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (PickFriendsActivity.this.getIntent().hasExtra("fromTutorial")) {
						Log.e(TAG, "Has Tutorial Extra");
						Intent intent = new Intent(PickFriendsActivity.this, MainActivity.class);
						intent.putExtra("calling-activity", Constants.ACTIVITY_PICKFRIENDS);
						startActivity(intent);
					}
					PickFriendsActivity.this.finish();
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Same rule as the home icon: MainActivity opens only for intents carrying "fromTutorial".
		if (this.getIntent().hasExtra("fromTutorial")) {
			Log.e(TAG, "Has Tutorial Extra");
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// save the ranking flag
		savedInstanceState.putBoolean("EXTRA_FROM_RANKING", this.fromRanking);

		// The flag is put into the bundle before super runs, so it is saved together with the
		// fragment state.
		super.onSaveInstanceState(savedInstanceState);
	}

}
