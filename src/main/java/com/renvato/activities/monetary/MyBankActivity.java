/*
 * Shows MyBankFragment inside BaseFragmentContainer and runs a Flurry session while the activity
 * is started, tagging it with the username when Constants.USER has one.
 */
package com.renvato.activities.monetary;

import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.renvato.activities.BaseFragmentContainer;
import com.renvato.fragments.MyBankFragment;
import com.renvato.utils.Constants;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONException;

public class MyBankActivity extends BaseFragmentContainer{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the fragment field is set by the time the base
		// class's onCreate runs.
		fragment = new MyBankFragment();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.onPageView();
		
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
		FlurryAgent.onEndSession(this);
	}
}
