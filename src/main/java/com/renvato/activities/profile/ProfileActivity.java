/*
 * Shows a profile fragment for the user id passed in the launching intent, and restores that id
 * from saved state when the activity is recreated. onCreate rebuilds Constants.USER from stored
 * profile info when it is missing, and onStart tags the analytics session with that user's
 * username. Statistics data reported through OnDataReceivedListener is passed on to the
 * ProfileFragment in the profile4others container.
 */
package com.renvato.activities.profile;

import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.renvato.activities.BaseFragmentContainer;
import com.renvato.fragments.profile.ProfileFragment;
import com.renvato.fragments.profile.ProfileStatisticsFragment;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseFragmentContainer implements ProfileStatisticsFragment.OnDataReceivedListener {
	private String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Parses only when no user object is loaded yet, so an existing Constants.USER is never
		// replaced. A parse failure leaves it null.
		if (Utils.hasProfileInfo(this) && Constants.USER==null) {
			try {
				Constants.USER = new JSONObject(Utils.getProfileInfo(this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// On first launch the id comes from the intent extra "userId" and a new ProfileFragment is
		// built before super.onCreate. On recreation only the id is restored, under the key that
		// onSaveInstanceState writes.
		if (savedInstanceState == null) {
			userId = getIntent().getExtras().getString("userId");
			fragment = ProfileFragment.newInstance(userId, false);
		}
		else {
			userId = savedInstanceState.getString("EXTRA_USER_ID", "");
		}
		
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        FlurryAgent.onStartSession(this,getString(R.string.flurry_api_key));
        FlurryAgent.onPageView();
		FlurryAgent.logEvent("profilePage_shown");
    	if (Constants.USER!=null && Constants.USER.has("username")) {
			try {
				FlurryAgent.setUserId(Constants.USER.getString("username"));
			} catch (JSONException e) {
				// Something went very wrong. JSON object doesn't have key "username".
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        FlurryAgent.onEndSession(this);
	}

	@Override
	public void onDataReceived(JSONObject data) {
		// Finds the fragment by container id on every call instead of trusting the field. The cast
		// assumes that container holds a ProfileFragment.
		fragment = getFragmentManager().findFragmentById(R.id.profile4others);
		((ProfileFragment) fragment).ReceiveCommandFromActivity(data);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("EXTRA_USER_ID", userId);
		super.onSaveInstanceState(savedInstanceState);
	}
}
