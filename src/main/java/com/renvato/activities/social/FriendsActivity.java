/*
 * Shows a user's followers and followings as two tabs over one content container, each tab a
 * FriendsFragment built for the same user id. onCreate reads the user id from saved state or the
 * launching intent, adds or recovers both fragments, wires the two tab labels, and calls update().
 * update() colours the labels and shows one fragment while hiding the other. The flag
 * isFollowersFragShown is the only tab state: click handlers flip it and update() applies it,
 * while onStart and onStop open and close an analytics session.
 */
package com.renvato.activities.social;

import android.app.ActionBar;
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
import com.renvato.fragments.FriendsFragment;
import com.renvato.utils.Constants;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONException;

public class FriendsActivity extends Activity {

	private static final String TAG = "Game_Detail_Betters";
	private TextView followersTextView;
	private TextView followingTextView;
	private FriendsFragment followersFragment = null;
	private FriendsFragment followingsFragment = null;
	/**
	 * True selects the followers tab; it starts true on a fresh launch and on recreation is read
	 * back from whether the restored followers fragment is hidden.
	 */
	private boolean isFollowersFragShown = true;
	private String userId;

	@Override
	protected void onStart() {
		super.onStart();
		// The session opened here is closed in onStop; the username from Constants.USER is
		// attached when present, and a JSONException there is ignored so the session still runs.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("followerList_shown");
		if (Constants.USER != null && Constants.USER.has("username")){
			try {
				FlurryAgent.setUserId(Constants.USER.getString("username"));
			} catch (JSONException e){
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
		// Called first, so that on recreation the restored fragments are there to be found below.
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Saved state wins over the intent, so a recreated screen keeps the id it was saved with;
		// a missing saved key yields "". If reading the intent extras throws, the exception is
		// logged and userId stays null.
		if (savedInstanceState != null) {
			this.userId = savedInstanceState.getString("EXTRA_USER_ID", "");
		} else {
			try {
				this.userId = intent.getExtras().getString("userId");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG,"onCreate(): Exception: failed to get userId");
			}
		}

		this.setContentView(R.layout.more_myranking);

		//get the action bar
		ActionBar actionBar = getActionBar();

		//enable the back button
		actionBar.setDisplayHomeAsUpEnabled(true);

		followersTextView = (TextView) this.findViewById(R.id.more_myranking_weekly);
		followingTextView = (TextView) this.findViewById(R.id.more_myranking_all);

		followersTextView.setText("Followers");
		followingTextView.setText("Following");
		// These instances are kept only on a fresh launch; on recreation they are replaced by the
		// restored fragments found by tag.
		followersFragment = FriendsFragment.newInstance(userId, "followers");
		followingsFragment = FriendsFragment.newInstance(userId, "followings");

		// Both fragments are added once, with tags, to the same container and start hidden. On
		// recreation the restored ones are taken instead, with the tab that was shown. update()
		// only hides and shows them, so they must be there before it runs.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.more_content, followersFragment, "followers");
			ft.add(R.id.more_content, followingsFragment, "followings");
			ft.hide(followersFragment);
			ft.hide(followingsFragment);
			ft.commit();
		} else {
			followersFragment = (FriendsFragment) getFragmentManager().findFragmentByTag("followers");
			followingsFragment = (FriendsFragment) getFragmentManager().findFragmentByTag("followings");
			isFollowersFragShown = !followersFragment.isHidden();
		}

		// Each label acts only when its tab is not already selected, e.g. tapping Following while
		// followers show sets the flag to false and calls update(), while a second tap does
		// nothing.
		followersTextView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!isFollowersFragShown){
					isFollowersFragShown = true;
					update();
				}
			}
		});

		followingTextView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(isFollowersFragShown){
					isFollowersFragShown = false;
					update();
				}
			}
		});


		update();
		FlurryAgent.onPageView();
	}

	/**
	 * The selected label gets a white background with custom_bule text, the other label the
	 * reverse scheme; one transaction then hides one fragment and shows the other.
	 */
	private void update() {

		if(isFollowersFragShown){
			followingTextView.setBackgroundColor(getResources().getColor(R.color.custom_bule));
			followingTextView.setTextColor(Color.parseColor("#77a7c7"));
			followersTextView.setBackgroundColor(Color.parseColor("#ffffff"));
			followersTextView.setTextColor(getResources().getColor(R.color.custom_bule));

			FragmentTransaction ft = getFragmentManager().beginTransaction();

			ft.hide(followingsFragment);
			ft.show(followersFragment);

			ft.commit();
		}else{
			followersTextView.setBackgroundColor(getResources().getColor(R.color.custom_bule));
			followersTextView.setTextColor(Color.parseColor("#77a7c7"));
			followingTextView.setBackgroundColor(Color.parseColor("#ffffff"));
			followingTextView.setTextColor(getResources().getColor(R.color.custom_bule));

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.show(followingsFragment);
			ft.hide(followersFragment);

			ft.commit();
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
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Stored under the key onCreate reads back on recreation.
		savedInstanceState.putString("EXTRA_USER_ID", userId);
		super.onSaveInstanceState(savedInstanceState);
	}

}
