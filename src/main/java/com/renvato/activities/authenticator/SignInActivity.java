/*
 * Sign-in screen: the username and password are sent as JSON through ConnectServer on a background
 * AsyncTask. On success the returned profile is stored, the Parse installation is linked to the
 * user id, LeaguePickActivity opens and this screen finishes with Code_from_SignUp. A second task
 * posts an email for a password reset and reports the outcome in a toast. Back and up navigation
 * both finish with Code_from_SignUp_Cancel. A Flurry session spans onStart to onStop.
 */
package com.renvato.activities.authenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.parse.ParseInstallation;
import com.renvato.activities.profile.LeaguePickActivity;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends Activity{

	private static final String TAG = "Sign_In";
	private Button SignIn;
	private Button RequestPasswordReset;
	private EditText userName;
	private EditText passWord;

	@Override
	protected void onStart() {
		super.onStart();
		// The session opens here and closes in onStop, so each visible period of the screen counts
		// as one session.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("signInPage_shown");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	protected void onCreate(Bundle savedInstanceState) {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.sign_in);
		try {
			// Replaces the shared user object with one parsed from Constants.userString. On a
			// parse failure the error is logged and the previous value stays.
			Constants.USER = new JSONObject(
					Constants.userString);
		} catch (JSONException e1) {
			e1.printStackTrace();
			Log.e(TAG, "onCreate(): failed to create user Json object");
		}

		userName = (EditText) findViewById(R.id. sign_in_username);
		passWord = (EditText) findViewById(R.id. sign_in_password);
		SignIn = (Button) findViewById(R.id.sign_in_sign_in_bn);
		RequestPasswordReset =(Button) findViewById(R.id.sign_in_requestPasswordReset_bn);

		SignIn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String username = userName.getText().toString().trim();
				String password = passWord.getText().toString().trim();
				// Both fields are trimmed first, so whitespace alone counts as empty. The request
				// is skipped only when both are empty; a single empty field is still sent.
				if (username.equals("") && password.equals("")){
					//TODO: pop up alert dialogue
				}else{
					Login login = new Login();
					login.execute(username, password);
				}
			}

		});
		//Request Password Reset Event
		RequestPasswordReset.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Built in code to serve as the dialog's input field. Its text is read untrimmed
				// when Reset is pressed.
				final EditText et = new EditText(SignInActivity.this);
				new AlertDialog.Builder(SignInActivity.this)
				.setTitle("Forget Password?\nPlease enter your email")
				.setView(et)
				.setPositiveButton("Reset", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						RequestPasswordReset resetPW = new RequestPasswordReset();
						resetPW.execute(et.getText().toString());
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//do nothing
					}
				})
				.show();
			}

		});
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("signInPage_shown");
		super.onCreate(savedInstanceState);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The cancel code tells the calling activity that no sign-in took place.
			setResult(Constants.Code_from_SignUp_Cancel);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onBackPressed(){
		setResult(Constants.Code_from_SignUp_Cancel);
		super.onBackPressed();
	}
	//private class which would perform login from the sync class
	private class Login extends AsyncTask<String, Void, JSONObject> {
		/**
		 * params[0] is the username and params[1] the password. Returns the server reply, or null
		 * when the request object cannot be built.
		 */
		protected JSONObject doInBackground(String... params) {  
			JSONObject jsonObject = null;
			try {
				//the password goes in the POST body, never in the URL
				JSONObject requestParam = new JSONObject();
				requestParam.put("username", params[0]);
				requestParam.put("password", params[1]);
				jsonObject = ConnectServer.sendRequest(requestParam, Constants.getURLLogin());
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG,"Login(): doInBackground(): failed to create Json object");
			}

			return jsonObject;
		}

		//call after if returned the JONobject
		protected void onPostExecute(final JSONObject result){ 

			// Any reply with an "error" key counts as a failure and shows the same not-found
			// message, whatever the error text says.
			if (result.has("error")) {
				AlertDialog alertDialog = new AlertDialog.Builder(SignInActivity.this).create();
				alertDialog.setMessage("No user with this username found");

				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();//maybe can tell the user
					}
				});
				alertDialog.setIcon(R.id.icon);
				alertDialog.show();
				FlurryAgent.logEvent("signIn_request_failed");
			}else {
				// The profile is stored before the installation check below reads the userId from
				// Constants.USER.
				Utils.setProfileInfo(SignInActivity.this, result);
				try {
					//get parse Installation user id 
					String userIdOfThisDeviceToken = ParseInstallation.getCurrentInstallation().getString("userId");
					// The installation is written only when its userId is missing, empty or
					// different from the signed-in user's. saveInBackground returns at once and
					// saves asynchronously.
					if( ((userIdOfThisDeviceToken == null) || (userIdOfThisDeviceToken == "")
												|| !(userIdOfThisDeviceToken.equals(Constants.USER.getString("userId")))) ){
						//save current user id to installation
						ParseInstallation.getCurrentInstallation().put("userId", Constants.USER.getString("userId"));
						ParseInstallation.getCurrentInstallation().saveInBackground();
						// The analytics user id is set only inside this branch, so a user signing
						// in again on a device already linked to them does not set it here.
						FlurryAgent.setUserId(Constants.USER.getString("username"));
					}

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					Log.e(TAG,"OnPostExecute(): Exception: "+e.getMessage());
				}catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG,"OnPostExecute(): Exception: failed to read user Json object");
				}
				//sign in succeeded
				FlurryAgent.logEvent("signIn_request_successful");
				// The result code is set before finish, so the calling activity receives
				// Code_from_SignUp while LeaguePickActivity takes over.
				Intent i = new Intent(SignInActivity.this,LeaguePickActivity.class);
				startActivity(i);
				setResult(Constants.Code_from_SignUp);
				finish();
				super.onPostExecute(result);
			}
		}
	}
	
	private class RequestPasswordReset extends AsyncTask<String, Void, JSONObject> {
		/**
		 * Built when the task is constructed; the task is created in a click handler on the main
		 * thread.
		 */
		private ProgressDialog progress = new ProgressDialog(SignInActivity.this);
		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
			progress.setCancelable(false);
			progress.setTitle("Loading");
			progress.setMessage("Wait while loading...");
			progress.show();
			FlurryAgent.logEvent("passwordReset_request");
			super.onPreExecute();
		}
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject response;
			try {
				JSONObject requestParam = new JSONObject();
				requestParam.put("email", params[0]);
				response = ConnectServer.sendRequest(requestParam, Constants.getURLRequestPasswordReset());
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG,"RequestPasswordReset(): doInBackground(): failed to create Json object");
				// An empty object is returned instead of null when the request cannot be built.
				response = new JSONObject();
			}
			return response;
		}
		@Override
		protected void onPostExecute(final JSONObject result){
			progress.dismiss();
			try{//No error meaning success posted
				// Success means the reply serialises to exactly "{}". Any other reply is expected
				// to carry an "error" string for the toast; if that key is missing, getString
				// throws and the catch shows the generic message.
				if(result.toString().equals("{}")){
					Toast.makeText(SignInActivity.this,"Reset Email Has Been Sent To Your Email",Toast.LENGTH_SHORT).show();
				}else{//got error
					Toast.makeText(SignInActivity.this,result.getString("error"),Toast.LENGTH_SHORT).show();
				}
			}catch (Exception e){
				Log.e(TAG,"RequestPasswordReset(): OnPostExecute: "+ e.getMessage());
				Toast.makeText(SignInActivity.this,"Unknown Error: Please try again",Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}
	}
}
