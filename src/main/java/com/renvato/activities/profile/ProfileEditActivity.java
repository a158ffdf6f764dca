/*
 * Shows the signed-in user's profile from intent extras and lets a user with an avatar pick a new
 * one. It also opens league selection and logs out. When an avatar code is present, tapping the
 * photo opens AvatarSectionActivity with request code 1. The chosen code comes back through
 * onActivityResult, where it is kept in avatarString and profileImg and sent to the server by
 * UpdateProfile. onResume redraws the photo from profileImg. On success the reply is stored,
 * MainActivity's picture is reset, and a result carrying the code is set for the caller. A Flurry
 * session is opened in onStart and closed in onStop.
 */
package com.renvato.activities.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.ParseUser;
import com.renvato.activities.MainActivity;
import com.renvato.activities.authenticator.LaunchPageActivity;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditActivity extends Activity {
	private static final String TAG = "Profile_Edit_Page";
	/**
	 * Set only when the launching intent carries a usable avatar code; the photo click checks it,
	 * so users with just a remote picture cannot open the avatar picker.
	 */
	boolean hasAvatar = false;
	private TextView usernameTv;
	private TextView emailTv;
	private ImageView photoIv;
	private Button logoutBt;
	private Button leagueBt;
	/**
	 * Drawable resource id of the avatar chosen on this screen; 0 means none chosen yet, and
	 * onResume then leaves the photo as onCreate drew it.
	 */
	int profileImg = 0;
	/**
	 * Code returned by the avatar picker; onPostExecute reads it again to reset the main screen's
	 * picture and to fill the result extra.
	 */
	String avatarString = "";
	ParseUser currentUser = ParseUser.getCurrentUser();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = Constants.options;

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("profileEditPage_shown");

		// The user id is attached only when the global user JSON has a username; a read failure
		// leaves the session without one.
		if (Constants.USER != null && Constants.USER.has("username"))
			try {
				FlurryAgent.setUserId(Constants.USER.getString("username"));
			} catch (JSONException e) {
				
			}
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById below, or those calls return null.
		setContentView(R.layout.profile_edit);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("Profile");
		Intent intent = this.getIntent();
		// The launching intent must carry extras; each of these three values may still be absent.
		final String userName = intent.getExtras().getString("username");
		final String pictureUrl = intent.getExtras().getString("pictureUrl");
		final String email = intent.getExtras().getString("email");

		photoIv = (ImageView) findViewById(R.id.profile_edit_image);
		usernameTv = (TextView) findViewById(R.id.profile_edit_username);
		emailTv = (TextView) findViewById(R.id.profile_edit_email);
		logoutBt = (Button) findViewById(R.id.profile_edit_logout_bt);
		TextView editText = (TextView) this.findViewById(R.id.edit_text);
		leagueBt = (Button) findViewById(R.id.profile_edit_league_bt);
		usernameTv.setText(userName);
		emailTv.setText(email);
		
		// Three forms count as no avatar: a missing extra, the text "null", or an empty string.
		// For example, avatarCode "null" loads pictureUrl and hides the edit hint.
		if (intent.getExtras().getString("avatarCode") == null || intent.getExtras().getString("avatarCode").equals("null") || intent.getExtras().getString("avatarCode").isEmpty()) {
			imageLoader.displayImage(pictureUrl, photoIv, options, animateFirstListener);
			editText.setVisibility(View.GONE);
		} else {
			hasAvatar = true;
			// Utils.getDrawable turns the code into the resource id shown in place of the remote
			// picture.
			photoIv.setImageResource(Utils.getDrawable(this, intent.getExtras().getString("avatarCode")));;
			editText.setVisibility(View.VISIBLE);
		}
		
		photoIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasAvatar){
					FlurryAgent.logEvent("profileEditPage_editAvatar");
					Intent i = new Intent(ProfileEditActivity.this,AvatarSectionActivity.class);
					// Request code 1 is the only one onActivityResult acts on.
					startActivityForResult(i, 1);
				}
			}
		});

		leagueBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProfileEditActivity.this,
						LeaguePickActivity.class);
				startActivity(i);
				// This screen closes, so backing out of league selection does not return here.
				finish();
			}
		});

		logoutBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logout ends the Parse session, wipes the "Acitivity" preferences file and opens
				// the launch page. The caller gets Code_from_ProfileEdit with no extras.
				ParseUser.logOut();
				SharedPreferences share = getSharedPreferences("Acitivity", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = share.edit();
				editor.clear().commit();
				Intent intent = new Intent(ProfileEditActivity.this,
						LaunchPageActivity.class);
				startActivity(intent);
				setResult(Constants.Code_from_ProfileEdit);
				finish();
			}
		});
		FlurryAgent.onPageView();
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();

			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the avatar picker with RESULT_OK are handled; a cancelled pick keeps
		// the old picture and sends nothing. data is assumed non-null here.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				avatarString = data.getStringExtra("avatar");
				profileImg = Utils.getDrawable(this, avatarString);
				// A new task is built for each pick because an AsyncTask instance can execute only
				// once.
				UpdateProfile editPage = new UpdateProfile();
				editPage.execute(avatarString);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs after onActivityResult when returning from the picker, so the new avatar
		// shows at once, before the server replies.
		if (profileImg != 0) {
			photoIv.setImageResource(profileImg);
		}
	}

	/**
	 * Sends {"avatarCode": params[0]} to the current user's profile URL with the session token and
	 * returns the server's JSON reply.
	 */
	private class UpdateProfile extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			String userId = "";
			String SessionToken = "";
			JSONObject result = null;
			JSONObject request = new JSONObject();
			try {
				// Both values come from the global user JSON; if either is missing, nothing is
				// sent.
				userId = Constants.USER.getString("userId");
				SessionToken = Constants.USER.getString("sessionToken");
				request.put("avatarCode", params[0]);
				result = ConnectServer.UpdateJsonObject(request, Constants.getURLProfile(userId), SessionToken);
				
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG,"ProfilePageEdit(): doInBackground(): failed to Update Json object");
			}

			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			
			// The server reports a failed update through an "error" key in the reply; a null
			// result (no user id or token) fails the same way.
			if(result == null || result.has("error")){
				Log.e(TAG,"ProfileEditPage(): OnPostExecute(): Error when Updating Profile: "+result);
				AlertDialog alertDialog = new AlertDialog.Builder(ProfileEditActivity.this).create();
				alertDialog.setMessage("Error Updating Profile");
				// Retry only shows a toast; a new attempt starts when the user picks an avatar
				// again.
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Retry", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Toast.makeText(getApplicationContext(),"Please try again", Toast.LENGTH_SHORT).show();
								
							}
						});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"Home", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(ProfileEditActivity.this, LaunchPageActivity.class));
								finish();
							}
						});
				alertDialog.setIcon(R.id.icon);
				alertDialog.show();
				FlurryAgent.logEvent("profileUpdate_request_failed");
			}
			else{
				// On success the server's reply is saved as the stored profile info.
				Utils.setProfileInfo(ProfileEditActivity.this, result);
				try {
					// The main screen is reached through MainActivity's static instance and given
					// the same drawable id shown here.
					MainActivity.getInstance().resetProfilePicture(Utils.getDrawable(ProfileEditActivity.this, avatarString));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				FlurryAgent.logEvent("profileUpdate_request_successful");
			Intent intent = new Intent();
			intent.putExtra("avatarPic", avatarString);
			// The result is set but the screen stays open; the caller receives it when the user
			// leaves. avatarPic holds the code, not a resource id.
			setResult(Constants.Code_from_ProfileEdit, intent);
			}
		}
	}
}
