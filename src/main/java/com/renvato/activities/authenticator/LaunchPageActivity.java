package com.renvato.activities.authenticator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.appsee.Appsee;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.flurry.android.FlurryAgent;
import com.neopixl.pixlui.components.textview.TextView;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.renvato.UILApplication;
import com.renvato.activities.MainActivity;
import com.renvato.activities.profile.LeaguePickActivity;
import com.renvato.activities.social.CommentsActivity;
import com.renvato.activities.tournament.TournamentRankingActivity;
import com.renvato.fragments.launchPage_questions;
import com.renvato.sync.ConnectServer;
import com.renvato.sync.TwitterAPICall;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;
import com.wingo.renvato.nbadraft.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the first scene of the application to users. 
 * It displays title of this app with picture backgrounds
 */

public class LaunchPageActivity extends FragmentActivity {
	
	
	//Declare variables on this page, [buttons for future use]
	private String picURL = "";
	private Dialog progressDialog;
	private String parseSessionToken = "";
	private Button SignIn;
	private Button SignUp;
	private TextView SkipForNow;
	SharedPreferences pushNotification;
	private String pushType;
	
	private CirclePageIndicator mIndicator;
	private ViewPager mPager;
	private LaunchPagerAdapter mAdapter;
	private String followerId;
	
	private JSONArray commentsArray = new JSONArray();
	private getCommentsList getlist;
	private String questionId;
	private String gameId;
	private static final String TAG = "LaunchPage";
	protected UILApplication app;

	/**
	 * The Method starts the analytics session for this page
	 * @return void
	 */
    @Override
    protected void onStart() {
        super.onStart();
        // This session is paired with onEndSession in onStop, and the key comes from string
        // resources.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
        FlurryAgent.onPageView();
    }

    /**
	 * The Method will be called for stopping current running session
	 * @return void
	 */
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    Timer timer;
    int page = 0;
    
    class RemindTask extends TimerTask{

		  @Override
		  public void run() {
			  // TimerTask runs on the Timer thread, so the pager change is posted to the UI
			  // thread.
			  runOnUiThread(new Runnable() {
				  public void run(){
					  // Ticks show pages 0, 1, 2 and 3 in turn, and the fifth tick cancels the
					  // timer. page is incremented after it is used.
					  if(page>3){
						  timer.cancel();
					  }else{
						  mPager.setCurrentItem(page++);
					  }
				  }
			  });
		  }
    }
    
    public void pageSwitcher(int seconds) {
        timer = new Timer();
        // The first tick fires immediately, and then one fires every seconds*1000 ms.
        // pageSwitcher(2) gives 2000 ms.
        timer.scheduleAtFixedRate(new RemindTask(), 0, 
                    seconds*1000);
    }

	/**
	 * The onCreate method loads the stored user profile and pending push notification data
	 * when this activity is started, set up background and test for whether user already login or not
	 * @param savedInstanceState
	 * @return void
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate() starts");
		super.onCreate(savedInstanceState);
		// Appsee is started on every onCreate, before any navigation decision is made.
		Appsee.start(getString(R.string.appsee_key));
        try {
			// Constants.USER starts from Constants.userString. It is replaced below when a stored
			// profile exists.
			Constants.USER = new JSONObject(Constants.userString);
		} catch (JSONException e2) {
			e2.printStackTrace();
			Log.e(TAG, "onCreate(): Exception: failed to created user Json object");
		}
        getActionBar().hide();  
        // This file holds the pending push data written elsewhere.
        pushNotification =getSharedPreferences("PushNotification", Context.MODE_PRIVATE);
        // A missing pushType key becomes "", which falls through to the Facebook token check.
        if(pushNotification.contains("pushType")){
			pushType = pushNotification.getString("pushType", "");
		}else{
			pushType="";
		}
        if(Utils.hasProfileInfo(this)){
			try {
				Constants.USER = new JSONObject(Utils.getProfileInfo(this));
				// This runs for profiles that have pictureUrl but no avatarCode. An empty
				// pictureUrl gets the default "avatar_001", and any picture gets an empty
				// avatarCode. The local profile is changed first, then UpdateProfile sends the
				// same code to the server.
				if(Constants.USER.has("pictureUrl") && !Constants.USER.has("avatarCode")){
					if(Constants.USER.getString("pictureUrl").isEmpty()){
						Constants.USER.put("avatarCode", "avatar_001");
						UpdateProfile updateAvatar = new UpdateProfile();
						updateAvatar.execute("avatar_001");
					}else{
						Constants.USER.put("avatarCode", "");
						UpdateProfile updateAvatar = new UpdateProfile();
						updateAvatar.execute("");
					}
				}
				//detect if user has leagues, if not, then go to pick leagues page
				app = (UILApplication) getApplication();
				// An empty league list sends the user to LeaguePickActivity without calling
				// finish(), so this page stays on the back stack under it.
				if(app.getLeagues().isEmpty()){
					Intent intent = new Intent(LaunchPageActivity.this, LeaguePickActivity.class);
					startActivity(intent);
				}else{
					if(pushType.equals("comment")){
						this.questionId = pushNotification.getString("questionKey", "");
						this.gameId = pushNotification.getString("gameKey", "");
						// The comments screen is opened by the task's onPostExecute, once the list
						// is here.
						getlist = new getCommentsList();
						getlist.execute();
						
					}else if(pushType.equals("userProfile")){
						this.followerId = pushNotification.getString("followerId", "");
						SharedPreferences.Editor edit = pushNotification.edit();
						edit.clear().commit();
						// followerId defaults to "" when the push stored no id.
						Utils.StartProfileActivity4others(this, this.followerId);
						finish();
					}else if(pushType.equals("acceptTournament")){
						Intent intent = new Intent(LaunchPageActivity.this,TournamentRankingActivity.class);
						// Every tournament field defaults to "" when the push did not store it.
						intent.putExtra("tournamentId", pushNotification.getString("tournamentId", ""));
						intent.putExtra("tournamentTitle", pushNotification.getString("tournamentTitle", ""));
						intent.putExtra("tournamentDescription", pushNotification.getString("tournamentDescription", ""));
						intent.putExtra("tournamentStartDate", pushNotification.getString("tournamentStartDate", ""));
						intent.putExtra("tournamentEndDate", pushNotification.getString("tournamentEndDate", ""));
						intent.putExtra("tournamentLeagues", pushNotification.getString("tournamentLeagues", ""));
						SharedPreferences.Editor edit = pushNotification.edit();
						edit.clear().commit();
						startActivity(intent);
						finish();
					}else{
						//check if facebook access token is expired, if so, then request to refresh 
						  AccessToken accessToken=AccessToken.getCurrentAccessToken();
						  // A null token (no Facebook login) goes straight to MainActivity. Only
						  // an existing, expired token triggers facebookLogIn.
						  if(accessToken!=null&& accessToken.isExpired()){
							  //get the new access token , store it to parse server and fb friend list
							  Log.d(TAG,"facebook access token expired");
							  facebookLogIn(); 
						  }else{
							  Intent intent = new Intent(LaunchPageActivity.this, MainActivity.class);
							  startActivity(intent);
							  finish();
						  }
						
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				Log.e(TAG, "onCreate(): Execption: failed to created user Json object");
			}	
		}
        // finish() in the branches above only asks for the activity to close and does not leave
        // onCreate. The layout, pager and buttons are therefore still built on every path.
        setContentView(R.layout.launch_page);
        mAdapter = new LaunchPagerAdapter(getSupportFragmentManager());

        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(0,false);
        
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        // The timer starts on every onCreate and is cancelled only by RemindTask itself.
        pageSwitcher(2);
        
        mIndicator.setFillColor(getResources().getColor(R.color.custom_dark_grey));
        
        SignUp = (Button) this.findViewById(R.id.sign_in_sign_up_bn);
        SignIn = (Button) this.findViewById(R.id.log_in_bn );
        SkipForNow = (TextView) this.findViewById(R.id.sign_in_skip_for_now_bn );
        
        SignIn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Result code 101 from this request closes the launch page in onActivityResult.
				startActivityForResult(new Intent(LaunchPageActivity.this, SignInActivity.class),Constants.Code_from_Launch);
			}
        });
        
        SkipForNow.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Skipping also discards any pending push before leaving for league picking.
				SharedPreferences pushNotification =getSharedPreferences("PushNotification", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pushNotification.edit();
				edit.clear().commit();
				startActivity(new Intent(LaunchPageActivity.this, LeaguePickActivity.class));
				finish();
			}
        });
        
        SignUp.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				startActivityForResult(new Intent(LaunchPageActivity.this, SignUpActivity.class),Constants.Code_from_Launch);
        	}
        });  
	}
	
	/**
		* The onActivityResult closes this page when sign in / sign up (request code 100) returns 101,
		* otherwise passes the result to Parse's Facebook utils unless the result code is 104
		* @param requestCode, resultCode, data
		* @return void
		*/
	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 100 is both sign in and sign up, and result 101 closes this page. Any
		// result other than 104 is passed to Parse's Facebook utils, including results from those
		// two screens.
		if (requestCode ==Constants.Code_from_Launch && resultCode==Constants.Code_from_SignUp){
    		finish();
    	}else if (resultCode!=Constants.Code_from_SignUp_Cancel){
    		ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    	}
	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A comments fetch still running when this page goes is cancelled, and its dialog closed
	 * @return void
	 */
	@Override
	protected void onDestroy() {
		if (getlist != null)
			Utils.cancelWithDialog(getlist, getlist.progress);
		super.onDestroy();
	}
	
	/**
		* The onFacebookConnectClick call facebook log in method to connect to Facebook 
		* @param v (View)
		* @return void 
		*/
	public void onFacebookConnectClick(View v){
		facebookLogIn();
		
	}	
	
	/**
	 * The facebookLogInTest includes get permission to get access to user's public_profile, email, user_location, user_friends, user_birthday
	 * include an access token
	 * return the result as JSONArray
	 * store and execute the JSONArray
	 * @return void
	 */
	public void facebookLogInTest(){
		List<String> permissions =  Arrays.asList("public_profile", "email", "user_location", "user_friends", "user_birthday");
		AccessToken accessToken = new AccessToken("FB_ACCESS_TOKEN_PLACEHOLDER", "FB_APP_ID_PLACEHOLDER", "FB_USER_ID_PLACEHOLDER", permissions, null, null, new Date("2015-04-14T05:30:22.657Z"), null);
		
		// The friend list is only logged here, and nothing is stored.
		GraphRequest friendsListRequest = GraphRequest.newMyFriendsRequest(accessToken,new 
	        		  GraphRequest.GraphJSONArrayCallback(){
		  @Override
		  public void onCompleted(JSONArray users,GraphResponse response){
			  Log.d(TAG,"newMyFriendsRequest(): onCompleted():: User List Size: " + users.length());
			  Log.d(TAG,"newMyFriendsRequest(): onCompleted():: User List: " + users.toString());  
		  }
		});
			  
		GraphRequestBatch requestBatch = new GraphRequestBatch(friendsListRequest);		
		Log.d(TAG,"requestBatch.executeAsync()");
		requestBatch.executeAsync();
	
	}
	/**
	 * The method requests permission to access user's public_profile, email, user_location, user_friends, user_birthday, user_about_me
	 * request progress dialog
	 * get facebook's session Token from Parse
	 * get facebook's access token from facebook server
	 * update Facebook's Profile as userData on parse
	 * store user's Facebook Data to parse
	 * @return void 
	 */
    public void facebookLogIn(){
		//permissions that is needed for facebook authentication
		List<String> permissions =  Arrays.asList
				("public_profile", "email", "user_location", "user_friends", "user_birthday", "user_about_me");
		// A null user means the login was cancelled or failed. The error message is appended to
		// the log only when err is present.
		ParseFacebookUtils.logInWithReadPermissionsInBackground
		(this, permissions, new LogInCallback() {

			public void done(ParseUser user, ParseException err) {
				if (user == null) {
					String errorMessage = "";
					if(err!=null){
						errorMessage = err.getMessage();
					}
					Log.d(TAG,		
							"onFacebookConnectClick(): done(): Uh oh. The user cancelled the Facebook login."
									+ " error"+errorMessage);
					Toast.makeText(getApplicationContext(),
							"Facebook log in cancelled", 
							Toast.LENGTH_SHORT).show();
				} else if (user.isNew()) {
					// The dialog is kept in progressDialog so the server task's onPostExecute can
					// dismiss it.
					progressDialog = ProgressDialog.show
							(LaunchPageActivity.this, "", "Logging in...",
							true);
					// parseSessionToken must be set before storeFBDataToParse runs. The
					// friend-list callback in that batch later sends this field to the server
					// through createFBAccountOnServer.
					parseSessionToken = user.getSessionToken();
					Log.d(TAG,
							"onFacebookConnectClick(): done(): User signed up and logged in through Facebook!");
					//get facebook's access token from facebook server
					AccessToken accessToken =  AccessToken.getCurrentAccessToken();
					if(!accessToken.isExpired())
						//store user's Facebook Data to parse
						storeFBDataToParse(accessToken);
				} else {
					progressDialog = ProgressDialog.show
							(LaunchPageActivity.this, "", "Logging in...",
							true);
					Log.d(TAG,
							"onFacebookConnectClick(): done(): User logged in through Facebook!");
					//get facebook's access token from facebook server
					AccessToken accessToken =  AccessToken.getCurrentAccessToken();
						//update Facebook's Profile as userData on parse
						updateFBProfilePicToParse(accessToken);
						// For a returning user the server account request starts right away. It
						// does not wait for the picture and profile graph requests started on the
						// line above.
						parseSessionToken = user.getSessionToken();
						new createFBAccountOnServer().execute(parseSessionToken);
				}
			}
			
		});
		
    }
 /**
  * The onTwitterConnectClick call Twitter log in method to connect to Twitter
  * @param v (View)
  * return void
  */
    public void onTwitterConnectClick(View v){
    	
    	
    	twitterLogin();
    }
 /**
  * The twitterLogin uses Parse's ParseTwitterUtils call to login 
  * progress dialog show start
  * get twitter's session token from Parse
  * Call the server and pass the result back
  * store Twitter's Data to parse
  * @return void
  */
    public void twitterLogin(){
    	Log.d(TAG,
				"onTwitterConnectClick starts...");
    	
    	ParseTwitterUtils.logIn(this, new LogInCallback() {
    	  @Override
    	  public void done(ParseUser user, ParseException err) {
    	    if (user == null) {
    	      Log.d("MyApp",
					"onTwitterConnectClick(): Uh oh. The user cancelled the Twitter login.");
    	      Toast.makeText(getApplicationContext(),
					"Twitter log in cancelled", 
					Toast.LENGTH_SHORT).show();

    	    } else if (user.isNew()) {
    	    	progressDialog = ProgressDialog.show(LaunchPageActivity.this,"","Logging in...", true);
    	      Log.d("MyApp",
					"onTwitterConnectClick(): User signed up and logged in through Twitter!");
    	      // The Twitter user id comes from the Parse Twitter client, which is set once logIn
    	      // has succeeded.
    	      String twitterUserId=ParseTwitterUtils.getTwitter().getUserId();
    	      parseSessionToken = user.getSessionToken();
    	      // New and returning Twitter users take the same path: profile data is stored to
    	      // Parse, then the server account request is sent.
    	      new createTwitterAccountOnServer().execute(twitterUserId, parseSessionToken);
    	      
    	    } else {
    	    	progressDialog = ProgressDialog.show(LaunchPageActivity.this,
						"", "Logging in...", true);
    	      Log.d("MyApp",
					"onTwitterConnectClick(): User logged in through Twitter!");
    	      String twitterUserId=ParseTwitterUtils.getTwitter().getUserId();
    	      parseSessionToken = user.getSessionToken();
    	      new createTwitterAccountOnServer().execute(twitterUserId, parseSessionToken);
    	     
    	    }
    	  }
    	});
    }
    /**
     * The storeTwitterDataToParse method will fetch Twitter's name, screen name, profile image url, location
     * storing user's twitter details in String format
     * @param twitterUserId
     * @return void
     */
    private void storeTwitterDataToParse(String twitterUserId){
    	String twitterHandle="";
    	String twitterProfilePicUrl="";
    	String twitterLocation ="";
    	String twitterName="";
    	int twitterFollowerCount=0;
    	int twitterFriendCount=0;
    	String twitterTimeZone="";
    	String twitterDescription="";
    	JSONObject userProfile=TwitterAPICall.getUserProfile(twitterUserId);
    	// If the Twitter lookup returns an "error" key, the empty strings and zero counts set
    	// above are still written to the Parse user below.
    	if(!userProfile.has("error")){
    		twitterHandle=userProfile.optString("screen_name");
    		// Dropping "_normal" asks for the full-size image: "photo_normal.png" becomes
    		// "photo.png".
    		twitterProfilePicUrl=userProfile.optString("profile_image_url").replaceAll("_normal", "");
    		twitterLocation=userProfile.optString("location");
    		twitterName=userProfile.optString("name");
    		twitterFollowerCount = userProfile.optInt("followers_count");
    		twitterFriendCount = userProfile.optInt("friends_count");
    		twitterTimeZone=userProfile.optString("time_zone");
    		twitterDescription=userProfile.optString("description");
    	}
    	Log.d("twitter","twitterUserId: "+twitterUserId);
    	Log.d("twitter","twitterHandle: "+twitterHandle);
    	Log.d("twitter","twitterProfilePicUrl: "+twitterProfilePicUrl);
    	Log.d("twitter","twitterLocation: "+twitterLocation);
    	Log.d("twitter","twitterName: "+twitterName);
    	Log.d("twitter","twitterFollowerCount: "+twitterFollowerCount);
    	Log.d("twitter","twitterFriendCount: "+twitterFriendCount);
    	Log.d("twitter","twitterTimeZone: "+twitterTimeZone);
    	Log.d("twitter","twitterDescription: "+twitterDescription);
    	ParseUser currentUser = ParseUser.getCurrentUser();
    	currentUser.put("display_name", twitterName);
    	currentUser.put("pictureURL", twitterProfilePicUrl);
    	currentUser.put("twitterHandle", twitterHandle);
    	currentUser.put("region", twitterLocation);
    	currentUser.put("timeZone", twitterTimeZone);
    	currentUser.put("twitterFollowerCount", twitterFollowerCount);
    	currentUser.put("twitterFriendCount", twitterFriendCount);
    	currentUser.put("description", twitterDescription);
    	currentUser.saveInBackground();
    }
    /** 
     * The createTwitterAccountOnServer uses an async task to store the Twitter data to Parse
     * and to send the Parse session token to the server
     */
    private class createTwitterAccountOnServer extends AsyncTask<String, Void, JSONObject>{
    	
		@Override
		protected JSONObject doInBackground(String... params) {
			// This runs on the background thread, so the synchronous Twitter profile lookup stays
			// off the UI thread.
			storeTwitterDataToParse(params[0]);
			JSONObject request = new JSONObject();
			JSONObject object = null;
			try {
				// params[0] is the Twitter user id and params[1] is the Parse session token, in
				// the order passed to execute().
				request.put("sessionToken", params[1]);
				// Twitter accounts are created through the same server URL that the Facebook flow
				// uses.
				object = ConnectServer.sendRequest(request, Constants.getURLNewFbUser());
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "createTwitterAccountOnServer(): doInBackground(): Exception: failed to create response Json object");
			}
			return object;
		}

	    @Override
	    protected void onPostExecute(JSONObject response) {
	    	Log.d(TAG,"createTwitterAccountOnServer(): onPostExecute(): response="+response);
	    	if(response.has("error")){
	    		AlertDialog alertDialog = new AlertDialog.Builder(LaunchPageActivity.this).create();
	            alertDialog.setMessage("Twitter login failed");
	            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                        	Toast.makeText(getApplicationContext(),
	                        			"Please try again", 
	                        			Toast.LENGTH_SHORT).show();
	                        }
	                    });

	            // set the icon
	            alertDialog.setIcon(R.id.icon);
	            alertDialog.show();
	    	}else{
	    		// The server response becomes the stored profile and must contain "userId", which
	    		// is read from Constants.USER right after.
	    		Utils.setProfileInfo(LaunchPageActivity.this, response);
	    		try {
	    			String userIdOfThisDeviceToken= ParseInstallation.getCurrentInstallation().getString("userId");
	    			// The device installation is rebound only when its stored userId is missing or
	    			// differs from the logged-in user. This keeps pushes for this device tied to
	    			// the current account, and Flurry gets the same id.
	    			if(userIdOfThisDeviceToken==null || userIdOfThisDeviceToken==""  || !userIdOfThisDeviceToken.equals(Constants.USER.getString("userId"))){
		    			ParseInstallation.getCurrentInstallation().put("userId", Constants.USER.getString("userId"));
		    			ParseInstallation.getCurrentInstallation().saveInBackground();	
		    			FlurryAgent.setUserId(Constants.USER.getString("userId"));
		    		}
	    		} catch (IllegalArgumentException e) {
	    			e.printStackTrace();
	    			Log.e(TAG, "createTwitterAccountOnServer(): onPostExecute(): Exception: "+e.getMessage());
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "createTwitterAccountOnServer(): onPostExecute(): Exception: failed to read Json object");
				}
	    		startActivity(new Intent(LaunchPageActivity.this, LeaguePickActivity.class));
	    		finish();
	    		super.onPostExecute(response);
	    	}
	    	// The dialog is dismissed on both success and failure. It is null if no login callback
	    	// has shown one yet.
	    	if(progressDialog != null && progressDialog.isShowing()){
	    		progressDialog.dismiss();
	    	}
	    }  
    
    }
   /**
    * The createFBAccountOnServer uses an async task to send the Parse session token to the server
    * and stores the returned profile
    */
    private class createFBAccountOnServer extends AsyncTask<String, Void, JSONObject>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject request = new JSONObject();
			JSONObject object = null;
			try {
				request.put("sessionToken", params[0]);
				object = ConnectServer.sendRequest(request, Constants.getURLNewFbUser());
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "createFBAccountOnServer(): doInBackground(): Exception: failed to create response Json object");
			}
			return object;
		}

	    @Override
	    protected void onPostExecute(JSONObject response) {
	    	Log.d(TAG,"createFBAccountOnServer(): onPostExecute(): response="+response);
	    	if(response.has("error")){
	    		AlertDialog alertDialog = new AlertDialog.Builder(LaunchPageActivity.this).create();
	            alertDialog.setMessage("Facebook login failed");
	            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                        	Toast.makeText(getApplicationContext(),
	                        			"Please try again", 
	                        			Toast.LENGTH_SHORT).show();
	                        }
	                    });

	            // set the icon
	            alertDialog.setIcon(R.id.icon);
	            alertDialog.show();
	    	}else{
	    		Utils.setProfileInfo(LaunchPageActivity.this, response);
	    		try {
					String userIdOfThisDeviceToken= ParseInstallation.getCurrentInstallation().getString("userId");
					if(userIdOfThisDeviceToken==null || userIdOfThisDeviceToken==""  || !userIdOfThisDeviceToken.equals(Constants.USER.getString("userId"))){
		    			ParseInstallation.getCurrentInstallation().put("userId", Constants.USER.getString("userId"));
		    			ParseInstallation.getCurrentInstallation().saveInBackground();
		    			FlurryAgent.setUserId(Constants.USER.getString("userId"));
		    		}
				} catch (IllegalArgumentException e) {
	    			e.printStackTrace();
	    			Log.e(TAG, "createFBAccountOnServer(): onPostExecute(): Exception: "+e.getMessage());
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "createFBAccountOnServer(): onPostExecute(): Exception: failed to read Json object");
				}
	    		startActivity(new Intent(LaunchPageActivity.this, LeaguePickActivity.class));
	    		finish();
	    		super.onPostExecute(response);
	    	}
	    	if(progressDialog != null && progressDialog.isShowing()){
	    		progressDialog.dismiss();
	    	}
	    }
	}
    /**
     * The updateFBProfilePicToParse method fetches the Facebook profile picture and profile
     * and stores them to Parse
     * @param accessToken access token
     */
    private void updateFBProfilePicToParse(AccessToken accessToken){
    	Log.d(TAG,"updateFBProfilePicToParse(): Begin");
    	GraphRequest mePictureRequest = getMePictureGraphRequest(accessToken);
    	// Both requests run independently and unbatched. Each one saves to the current Parse user
    	// on its own.
    	mePictureRequest.executeAsync();
    	GraphRequest meProfileRequest = getMeGraphRequest(accessToken);
    	meProfileRequest.executeAsync();
    }
    /**
     * This storeFBDataToParse builds the profile, picture and friend list graph requests
     * and runs them as one batch to store the results to Parse
     * @param accessToken access token
     */
   private void storeFBDataToParse(AccessToken accessToken){		 
	   Log.d(TAG,"storeFBDataToParse(): Begin");
		//update user's profile
		GraphRequest meProfileRequest = getMeGraphRequest(accessToken);
		//update profile picture
		GraphRequest mePictureRequest = getMePictureGraphRequest(accessToken);
		//friends' fbIds
		GraphRequest friendsListRequest = getMyFriendGraphRequest(accessToken);
		//batch request from above various graph request
		GraphRequestBatch requestBatch = new GraphRequestBatch(meProfileRequest,mePictureRequest,friendsListRequest );
		Log.d(TAG,"requestBatch.executeAsync()");
		//execute the request from above
		requestBatch.executeAsync();
	}
   /**
    * The extendFBTokenAndStartMainActivity method is to renew facebook access token
    * @param accessToken access token
    * @return void
    */
   private void extendFBTokenAndStartMainActivity(AccessToken accessToken){		 
	   //retrieve user's fb info 
	   facebookLogIn();
		
	}
   /**
    * The getMePictureGraphRequest method requests the Facebook profile picture
    * and stores its url to the current Parse user
    * @param accessToken
    * @return mePictureRequest
    */
    private GraphRequest getMePictureGraphRequest(AccessToken accessToken){
   	 Bundle params = new Bundle();
					// With redirect=false the Graph API returns JSON with data.url instead of the
					// image bytes, which is what the callback reads.
					params.putBoolean("redirect", false);
					params.putString("height", "200");
					params.putString("type", "normal");
					GraphRequest mePictureRequest = new GraphRequest(
					  accessToken, 
					  "/me/picture", 
					  params, 
					  HttpMethod.GET, 
					  new GraphRequest.Callback(){
					  @Override
					  public void onCompleted(GraphResponse response){
						  Log.d(TAG,"mePictureRequest(): onCompleted():: Begin");
						 try {
							JSONObject reponseJSON = response.getJSONObject();
							// A response without "data" leaves picURL and the Parse user
							// unchanged.
							if(reponseJSON.has("data")){
								picURL = reponseJSON.getJSONObject("data").getString("url");
								ParseUser.getCurrentUser().put("pictureURL",picURL);
							   	ParseUser.getCurrentUser().saveInBackground();
							}
						} catch (JSONException e) {
							Log.e(TAG,"failed to create response Json object");
							
						}
					  }
					});		
		return mePictureRequest;
    } 
   /**
    * The getMeGraphRequest method request for user's Facebook details
    * @param accessToken
    * @return meProfileRequest
    */
    private GraphRequest getMeGraphRequest(AccessToken accessToken){
  	   
     	 Log.d(TAG,"getMeGraphRequest() Begin");
   	   GraphRequest meProfileRequest = GraphRequest.newMeRequest(
   			   accessToken,new GraphRequest.GraphJSONObjectCallback(){
			   @Override
			   public void onCompleted(JSONObject user,GraphResponse response){
				   // request for user's about me
				   Log.d(TAG,"newMeRequest(): onCompleted():: Begin");
				   // A null user with no error does nothing.
				   if(user!=null){
					   ParseUser currentUser = ParseUser.getCurrentUser();
					   //user details with name, email and facebook id
					   String displayName = user.optString("name");
					   String email = user.optString("email");
					   String facebookId = user.optString("id");
					   String region = user.optString("region");
					   String gender = user.optString("gender");
					   String birthday =user.optString("birthday");
					   Log.d(TAG,"newMeRequest(): onCompleted():: displayName="+displayName);				   
					   if(email!=""){
						   currentUser.put("email", email);
					   }						   
					   // Name, id, region, gender and birthday are always written, even when
					   // empty. Email is written only when the check above passes.
					   currentUser.put("display_name", displayName);
					   currentUser.put("facebookId", facebookId);
					   currentUser.put("region", region);
					   currentUser.put("gender", gender);
					   currentUser.put("birthday", birthday);
					   //saves information to parse
					   currentUser.saveInBackground(new SaveCallback(){

						@Override
						public void done(ParseException e) {
							if (e == null) {
								Log.d(TAG, "SAVE SUCCESSFUL");
							} else {
								Log.d(TAG, "SAVE FAILED " + e.getMessage());
								Log.d(TAG, "SAVE FAILED " + e.getCode());
								Log.d(TAG, "SAVE FAILED " + e.getLocalizedMessage());
							}
							
						}
					   
				   });
				   
				   }
				   //on error log it, and log in again when the session is invalid (code 190)
				   else if(response.getError() != null){
						Log.d(TAG,("1The facebook session was invalidated."+response.getError().getErrorMessage()));
						Log.d(TAG, "category="+response.getError().getCategory());
						Log.d(TAG, "getErrorType="+response.getError().getErrorType());
						Log.d(TAG, "getErrorCode="+response.getError().getErrorCode());	
	    			   // Error code 190 restarts the whole Facebook login flow. Other error codes
	    			   // are only logged.
	    			   if(response.getError().getErrorCode()==190){
	    				   facebookLogIn();
	    			   }
				   }
			   }});
		return meProfileRequest;
   		
     }
   /**
    * The getMyFriendGraphRequest method request for user's friend from facebook
    * store friend details 
    * @param accessToken
    * @return friendsListRequest
    */
    private GraphRequest getMyFriendGraphRequest(AccessToken accessToken){
   	  GraphRequest friendsListRequest = GraphRequest.newMyFriendsRequest(
   			accessToken,new GraphRequest.
   			GraphJSONArrayCallback() {
				  @Override
					public void onCompleted(JSONArray users, GraphResponse response) {
						// user's friend list of Facebook 
						if(users!=null){
							Log.d(TAG,"newMyFriendsRequest(): onCompleted():: User List Size: " + users.length()); 	 
	    					if(users.length()>0){
	    						ParseUser currentUser = ParseUser.getCurrentUser();
	    						List<String> fbfriendId = new ArrayList<String>();
								for(int i=0;i<users.length();i++){
									JSONObject user = users.optJSONObject(i);
									// Only entries that carry a "name" key have their id stored.
									// The resulting list can be shorter than users.length().
									if(user.has("name")){
										fbfriendId.add(user.optString("id"));
										}
								}
								currentUser.put("fbFriends", fbfriendId);
								// The save callback starts the server account request whether the
								// save failed or not, because e is never checked.
								currentUser.saveInBackground(new SaveCallback(){					
									public void done(ParseException e) {
										    new createFBAccountOnServer().execute(parseSessionToken);
									}
								}); 
	    					}else if(users.length()==0){
	    						// Even with no friends the server account request is still sent,
	    						// as it is when the friend list request fails, so new Facebook
	    						// users always reach createFBAccountOnServer.
	    						new createFBAccountOnServer().execute(parseSessionToken);
	    					}	 
						}else if(response.getError() != null){
							Log.d(("The facebook session was invalidated."+response.getError().getErrorMessage()),
									("The facebook session was invalidated."+response.getError().getErrorMessage()));
							new createFBAccountOnServer().execute(parseSessionToken);
						}				 
     	}
		});
		return friendsListRequest;
    }

	/**
	 * Loads the comments of the question given by a comment push notification
	 */
	private class getCommentsList extends AsyncTask<Void, Void, Void> {
		/**
		 * The dialog is built with the activity as its context, so the task must be created from
		 * this activity.
		 */
		private ProgressDialog progress = new ProgressDialog(
				LaunchPageActivity.this);

		@Override
		protected void onPreExecute() {
			// The loading dialog cannot be dismissed by the user, and only onPostExecute (or
			// onDestroy) closes it.
			this.progress.setCancelable(false);
			this.progress.setTitle("Loading");
			this.progress.setMessage("Wait while loading...");
			this.progress.show();
			FlurryAgent.logEvent("getting comment list_request");
			super.onPreExecute();
		}

		protected Void doInBackground(Void... params) {
			try {
				JSONObject obj = ConnectServer.GetJsonObjectGet(Constants.getURLGamesQuestionComments(gameId,questionId));
				// If the request or parsing fails, commentsArray keeps its previous value.
				commentsArray = obj.getJSONArray("comments");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "getCommentsList(): doInBackground(): Exception: failed to get comment request Json object");
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			this.progress.dismiss();
			FlurryAgent.logEvent("commentsList_retrievedCommentsList");
			Intent intent = new Intent(LaunchPageActivity.this,CommentsActivity.class);
			intent.putExtra("commentslist",commentsArray.toString());
			intent.putExtra("questionId", questionId);
			intent.putExtra("gameId", gameId);
			SharedPreferences.Editor edit = pushNotification.edit();
			// clear() wipes the whole PushNotification file, not just pushType. This
			// consumes the pending push so the next launch does not open the same
			// screen again.
			edit.clear().commit();
			startActivity(intent);
			finish();
			super.onPostExecute(result);
		}
	}
	
	private class LaunchPagerAdapter extends FragmentPagerAdapter {
		public LaunchPagerAdapter(FragmentManager fm){
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			// Positions stay within 0..2 because getCount returns 3. The null return is never
			// reached by the pager.
			switch(position){
			case 0:
				return launchPage_questions.newInstance(0);
				
	        case 1: 
	        	return launchPage_questions.newInstance(1);
	        case 2:
	        	return launchPage_questions.newInstance(2);
			}
			return null;
		}
		
		@Override
		public int getCount(){
			return 3;
		}
	}

	private class UpdateProfile extends AsyncTask<String, Void, JSONObject> {
    	@Override
    	protected JSONObject doInBackground(String... params) {
    		JSONObject request = new JSONObject();
    		JSONObject object = null;
    		try {
    			// Both userId and sessionToken must already be in Constants.USER. Without them the
    			// JSON exception is logged and null is returned.
    			String userId = Constants.USER.getString("userId"); 
    			String sessionToken = Constants.USER.getString("sessionToken");
    			request.put("avatarCode",params[0]);
    			object = ConnectServer.UpdateJsonObject(request, Constants.getURLProfile(userId),sessionToken);
    		} catch (JSONException e) {
    			e.printStackTrace();
    			Log.e(TAG, "ProfilePageEdit(): doInBackground(): failed to Update Json object");
    		}

    		return object;
    	}

    	/**
    	 * result is the server response from UpdateJsonObject. An "error" key shows the dialog,
    	 * and anything else replaces the stored profile.
    	 */
    	protected void onPostExecute(JSONObject result) {
    		if(result.has("error")){
    			Log.e(TAG, "ProfileEditPage(): OnPostExecute(): Error when Updating Profile: "+ result);
    			AlertDialog alertDialog = new AlertDialog.Builder(LaunchPageActivity.this).create();
    			alertDialog.setMessage("Error Updating Profile");
    			// Retry does not send the request again. It only shows a toast.
    			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Retry",
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							Toast.makeText(getApplicationContext(),"Please try again", Toast.LENGTH_SHORT).show();
    						}
    					});
    			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Home",
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							// Home starts a new LaunchPageActivity and closes this one.
    							startActivity(new Intent(LaunchPageActivity.this,LaunchPageActivity.class));
    							finish();
    						}
    					});
    			alertDialog.setIcon(R.id.icon);
    			alertDialog.show();
    			FlurryAgent.logEvent("profileUpdate_request_failed");
    		}
    		else{
    			Utils.setProfileInfo(LaunchPageActivity.this, result);
    			//if profile is updated successfully
    			FlurryAgent.logEvent("profileUpdate_request_successful");
    		}
    	}
    }

}
