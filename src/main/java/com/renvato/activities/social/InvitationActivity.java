/*
 * Lets the user invite people to a tournament from two tabs, friends inside the app and phone
 * contacts, each a fragment stacked in one container. onCreate restores the tournament fields from
 * saved state or the launching intent, builds both fragments, adds them hidden or recovers them by
 * tag, and calls update() to show the selected one. The isFriendsFragShown flag carries the tab
 * choice; tab clicks log an analytics event, flip it and call update(). When not opened from the
 * ranking screen, the options menu adds a ranking action that hands the tournament fields to
 * TournamentRankingActivity and closes this screen.
 */
package com.renvato.activities.social;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renvato.activities.tournament.TournamentRankingActivity;
import com.renvato.fragments.InvitationPhoneContactsFragment;
import com.renvato.fragments.InvitationRenvatoFriendsFragment;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONException;

public class InvitationActivity extends Activity {

	private static final String TAG = "Contact_List";
	private InvitationPhoneContactsFragment phoneContactsFragment = null;
	private InvitationRenvatoFriendsFragment renvatoFriendsFragment =null;
	public TextView phoneContactsTextView;
	public TextView renvatoFriendsTextView;
	/**
	 * False on a fresh launch, so the Contact tab is shown first; on recreation it follows whether
	 * the restored Friends fragment is visible.
	 */
	private boolean isFriendsFragShown = false;
	/**
	 * Holds the ranking menu item once onCreateOptionsMenu inflates it.
	 */
	private MenuItem item;
	private String  tournamentId;
	private String  tournamentTitle;
	private String  tournamentDescription;
	private String tournamentStartDate;
	private String tournamentEndDate;
	private String tournamentLeagues;
	/**
	 * Set when this screen is reached from the ranking screen; while true, onCreateOptionsMenu
	 * adds no ranking action.
	 */
	private boolean fromRanking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called first, so that on recreation the restored fragments are there to be found below.
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		//------retrieving tournament info from state --------
		if(savedInstanceState != null)
		{
			// Values written by onSaveInstanceState are read back under the same keys, with "" and
			// false as defaults for missing ones.
			tournamentId = savedInstanceState.getString("EXTRA_TOURNAMENT_ID", "");
			tournamentTitle = savedInstanceState.getString("EXTRA_TOURNAMENT_TITLE", "");
			tournamentDescription = savedInstanceState.getString("EXTRA_TOURNAMENT_DESCRIPTION", "");
			tournamentLeagues = savedInstanceState.getString("EXTRA_TOURNAMENT_LEAGUES", "");
			tournamentStartDate = savedInstanceState.getString("EXTRA_TOURNAMENT_START_DATE", "");
			tournamentEndDate = savedInstanceState.getString("EXTRA_TOURNAMENT_END_DATE", "");
			fromRanking = savedInstanceState.getBoolean("EXTRA_FROM_RANKING", false);

		}
		else
		{
			// On a fresh launch the intent's extras are read directly, so the launching code has
			// to supply them.
			tournamentId = intent.getExtras().getString("tournamentId");
			tournamentTitle = intent.getExtras().getString("tournamentTitle");
			tournamentDescription = intent.getExtras().getString("tournamentDescription");
			tournamentStartDate = intent.getExtras().getString("tournamentStartDate");
			tournamentEndDate = intent.getExtras().getString("tournamentEndDate");
			tournamentLeagues = intent.getExtras().getString("tournamentLeagues");
			fromRanking = intent.getExtras().getBoolean("fromRanking");
		}

		//get the action bar
		ActionBar actionBar = getActionBar();

		//enable the back button
		actionBar.setDisplayHomeAsUpEnabled(true);

		// An analytics session is started here and the page view and invitePage_shown are logged,
		// with the username attached when Constants.USER has one; a JSONException there is
		// ignored.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("invitePage_shown");
		if (Constants.USER != null && Constants.USER.has("username")){
			try {
				FlurryAgent.setUserId(Constants.USER.getString("username"));
			} catch (JSONException e){
			}
		}

		this.setContentView(R.layout.more_myranking);

		renvatoFriendsTextView = (TextView) this.findViewById(R.id.more_myranking_all);

		phoneContactsTextView = (TextView) this.findViewById(R.id.more_myranking_weekly);

		renvatoFriendsTextView.setText("Friends");
		phoneContactsTextView.setText("Contact");
		getActionBar().setTitle("Invite Contacts");
		// The app user id comes from Constants.USER; if the "userId" key is missing the
		// JSONException is printed and null is passed to the friends fragment together with the
		// tournament id.
		String userId = null;
		try {
			userId = Constants.USER.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		renvatoFriendsFragment = InvitationRenvatoFriendsFragment.newInstance(userId, this.tournamentId);
		phoneContactsFragment = InvitationPhoneContactsFragment.newInstance("https://fb.me/YOUR_APP_LINK_ID");

		// Both fragments are added hidden, with tags, to one container. On recreation the restored
		// ones are taken instead, with the tab that was shown. update() below picks the visible
		// one, so they must exist before it runs.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.more_content, renvatoFriendsFragment, "Friends");
			ft.add(R.id.more_content, phoneContactsFragment, "Contact");
			ft.hide(renvatoFriendsFragment);
			ft.hide(phoneContactsFragment);
			ft.commit();
		} else {
			renvatoFriendsFragment = (InvitationRenvatoFriendsFragment) getFragmentManager().findFragmentByTag("Friends");
			phoneContactsFragment = (InvitationPhoneContactsFragment) getFragmentManager().findFragmentByTag("Contact");
			// Visibility of the restored Friends fragment decides the tab, e.g. if Friends was
			// shown before recreation the flag becomes true and update() keeps Friends on screen.
			isFriendsFragShown = !renvatoFriendsFragment.isHidden();
		}

		renvatoFriendsTextView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Only a switch to the other tab logs an event and reruns update(); tapping the
				// current tab does nothing.
				if(!isFriendsFragShown){
					FlurryAgent.logEvent("invitePage_renvatoContants_clicked");
					isFriendsFragShown = true;
					update();
				}
			}
		});

		phoneContactsTextView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(isFriendsFragShown){
					FlurryAgent.logEvent("invitePage_phoneContants_clicked");
					isFriendsFragShown = false;
					update();
				}
			}
		});
		update();
	}

	/**
	 * Colours the selected label white with custom_bule text and the other label the reverse, then
	 * shows one fragment and hides the other in a single transaction. The keyboard is hidden after
	 * either switch.
	 */
	private void update() {

		if(isFriendsFragShown){
			phoneContactsTextView.setBackgroundColor(getResources().getColor(R.color.custom_bule));
			phoneContactsTextView.setTextColor(Color.parseColor("#77a7c7"));
			renvatoFriendsTextView.setBackgroundColor(Color.parseColor("#ffffff"));
			renvatoFriendsTextView.setTextColor(getResources().getColor(R.color.custom_bule));


			FragmentTransaction ft = getFragmentManager().beginTransaction();

			ft.show(renvatoFriendsFragment);
			ft.hide(phoneContactsFragment);

			ft.commit();
			Utils.hide_keyboard(this);
		}else{
			renvatoFriendsTextView.setBackgroundColor(getResources().getColor(R.color.custom_bule));
			renvatoFriendsTextView.setTextColor(Color.parseColor("#77a7c7"));
			phoneContactsTextView.setBackgroundColor(Color.parseColor("#ffffff"));
			phoneContactsTextView.setTextColor(getResources().getColor(R.color.custom_bule));

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.hide(renvatoFriendsFragment);
			ft.show(phoneContactsFragment);

			ft.commit();
			Utils.hide_keyboard(this);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;

		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// For example, with fromRanking false the tournament_main menu is inflated and the ranking
		// action opens TournamentRankingActivity with the six tournament extras, then finishes
		// this activity; with fromRanking true no items are added.
		if(fromRanking==false)
		{
			//get the action bar
			ActionBar actionBar = getActionBar();

			//enable the back button
			actionBar.setDisplayHomeAsUpEnabled(true);


			getMenuInflater().inflate(R.menu.tournament_main, menu);

			item = menu.findItem(R.id.action_ranking);
			item.getActionView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(InvitationActivity.this,TournamentRankingActivity.class);
					intent.putExtra("tournamentId", tournamentId);
					intent.putExtra("tournamentTitle", tournamentTitle);
					intent.putExtra("tournamentDescription", tournamentDescription);
					intent.putExtra("tournamentStartDate", tournamentStartDate);
					intent.putExtra("tournamentEndDate", tournamentEndDate);
					intent.putExtra("tournamentLeagues", tournamentLeagues);
					startActivity(intent);
					finish();
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Writes every field that onCreate restores, under the same EXTRA_ keys.
		savedInstanceState.putString("EXTRA_TOURNAMENT_ID", tournamentId);
		savedInstanceState.putString("EXTRA_TOURNAMENT_TITLE", tournamentTitle);
		savedInstanceState.putString("EXTRA_TOURNAMENT_DESCRIPTION", tournamentDescription);
		savedInstanceState.putString("EXTRA_TOURNAMENT_LEAGUES", tournamentLeagues);
		savedInstanceState.putString("EXTRA_TOURNAMENT_START_DATE",tournamentStartDate);
		savedInstanceState.putString("EXTRA_TOURNAMENT_END_DATE", tournamentEndDate);
		savedInstanceState.putBoolean("EXTRA_FROM_RANKING", fromRanking);

		super.onSaveInstanceState(savedInstanceState);
	}

}
