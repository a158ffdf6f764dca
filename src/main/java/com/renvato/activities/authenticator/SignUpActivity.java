/*
 * Registration screen: it collects username, email, password and an avatar code, checks the
 * username and email with Utils, and posts them on a background task. An avatar picked in
 * AvatarSectionActivity comes back through onActivityResult and is shown in onResume. Success
 * stores the profile, links the Parse installation to the user id and opens LeaguePickActivity.
 * Failure shows an alert offering Retry or Home.
 */
package com.renvato.activities.authenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.parse.ParseInstallation;
import com.renvato.activities.profile.AvatarSectionActivity;
import com.renvato.activities.profile.LeaguePickActivity;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends Activity {
	private static final String TAG = "Sign_Up";
	private EditText Name;
	private EditText Email;
	private EditText Password;
	private ImageView Profileimage;
	private Button SignUp;
	/**
	 * Starts as "avatar_005" and is replaced by the picker's result; it is sent to the server as
	 * avatarCode.
	 */
	private String avatarString;//User selected avatarCode

	/**
	 * Drawable id of the picked avatar; 0 means nothing was picked, so onResume keeps the current
	 * image.
	 */
	int profileImg = 0;

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("signUpPage_shown");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.sign_up);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Name = (EditText) findViewById(R.id. sign_up_username);
		Email = (EditText) findViewById(R.id. sign_up_email);
		Password = (EditText) findViewById(R.id. sign_up_password);
		SignUp =(Button) findViewById(R.id.sign_up_sign_up_bn);
		Profileimage =(ImageView) findViewById(R.id.profile_image);
		// The initial image and the code are set together so the picture shown matches what is
		// sent.
		Profileimage.setImageResource(R.drawable.avatar_005);//set initial image
		avatarString = "avatar_005";
		Profileimage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("signUpPage_editAvatar");
				Intent i = new Intent(SignUpActivity.this,AvatarSectionActivity.class);
				// Request code 1 is matched in onActivityResult.
				startActivityForResult(i,1);
			}

		});

		SignUp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String name = Name.getText().toString().trim(); 
				String password = Password.getText().toString().trim();
				String email = Email.getText().toString().trim();
				// Nothing happens only when all three trimmed fields are empty. Otherwise the
				// username is checked first, then the email; the password gets no check here. For
				// example, an empty name with the other fields filled still reaches
				// isUsernameValid.
				if (name.equals("") && password.equals("") && email.equals("")){
					//TODO: pop up alert dialogue
				}else if (!Utils.isUsernameValid(name)){
					Toast.makeText(SignUpActivity.this,"Username is not valid, only letters, numbers and underscores are allowed.",Toast.LENGTH_LONG).show();
				}else if (!Utils.isEmailValid(email)){
					Toast.makeText(SignUpActivity.this,"Email is not valid",Toast.LENGTH_SHORT).show();
				}
				else{ //send to server in the background
					// Disabled so repeated taps cannot send duplicate sign-ups; onPostExecute
					// re-enables it.
					SignUp.setEnabled(false);
					SendSignUp sendsignup = new SendSignUp();
					// This argument order matches the indices read in doInBackground: 0 name, 1
					// email, 2 password, 3 avatar code.
					sendsignup.execute(name, email, password,avatarString);
				}
			}

		});
		FlurryAgent.onPageView();
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ((requestCode==1) && (resultCode == Activity.RESULT_OK)){
			// The "avatar" extra is read only for request 1 with RESULT_OK, so a cancelled picker
			// keeps the previous avatar.
			avatarString = data.getStringExtra("avatar");
			// Only the id is stored here; onResume, which runs after this callback when the screen
			// returns, applies the image.
			profileImg = Utils.getDrawable(this,avatarString);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(profileImg != 0){
			Profileimage.setImageResource(profileImg);
		}
	}
	private class SendSignUp extends AsyncTask<String, Void, JSONObject> {

		protected JSONObject doInBackground(String... params) { 
			JSONObject response = null;
			// Logs params[3], the avatar code.
			Log.d(TAG,"SendSignUP(): doInBackground():params="+params[3]);
			JSONObject request = new JSONObject();
			try {
				request.put("username", params[0]);
				request.put("email", params[1]);
				request.put("password", params[2]);
				request.put("avatarCode", params[3]);
				// Gender and region are always sent as empty strings.
				request.put("gender", "");
				request.put("region", "");
				response = ConnectServer.sendRequest(request, Constants.getURLSignUpNewUser());
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG,"SendSignUp(): doInBackground(): failed to create Json object");
			}
			return response;
		}  

		//call after if returned the JONobject
		protected void onPostExecute(final JSONObject result){ 
			// Re-enabled before branching, so the button is usable again after either outcome.
			SignUp.setEnabled(true);
			//From the documentation, there would only be error in the resault when there's an error
			if (result.has("error")){
				Log.e(TAG, "SendSignUP(): OnPostExecute(): Error when Signing Up: " + result);
				AlertDialog alertDialog = new AlertDialog.Builder(SignUpActivity.this).create();
				alertDialog.setMessage("Error Signing Up");

				// Retry only shows a toast; the user must press Sign Up again to resend.
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();//maybe can tell the user
					}
				});
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Home", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Home opens LaunchPageActivity from the same package and closes this
						// screen.
						startActivity(new Intent(SignUpActivity.this, LaunchPageActivity.class));
						finish();
					}
				});
				alertDialog.setIcon(R.id.icon);
				alertDialog.show();
				FlurryAgent.logEvent("signup_request_failed");
			}else{
				Utils.setProfileInfo(SignUpActivity.this, result);
				//get parse Installation user id 
				String userIdOfThisDeviceToken = ParseInstallation.getCurrentInstallation().getString("userId");
				Log.d(TAG,"SendSignUP(): OnPostExecute():getparsseUserId Result:"+userIdOfThisDeviceToken);
				try {
					Log.d(TAG,"SendSignUP(): OnPostExecute(): current userId:"+Constants.USER.getString("userId"));
					// The same check as in sign-in: the installation is saved only when its userId
					// is missing, empty or different.
					if( ((userIdOfThisDeviceToken == null) || (userIdOfThisDeviceToken == "")
							|| !(userIdOfThisDeviceToken.equals(Constants.USER.getString("userId")))) ){
						//save current user id to installation
						Log.d(TAG,"SendSignUP(): OnPostExecute(): Save current device token");
						ParseInstallation.getCurrentInstallation().put("userId", Constants.USER.getString("userId"));
						ParseInstallation.getCurrentInstallation().saveInBackground();
					} 
					// Unlike sign-in, the analytics user id and success event are recorded
					// whenever reading the userId succeeds, whether or not the installation
					// changed.
					FlurryAgent.setUserId(Constants.USER.getString("username"));
					FlurryAgent.logEvent("signup_request_successful");
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					Log.e(TAG,"SendSignUP(): OnPostExecute():Exception: "+e.getMessage());
				}catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG,"SendSignUP(): OnPostExecute(): Exception: failed to read user Json object");
				}
				
				//sign up succeeded
				startActivity(new Intent(SignUpActivity.this, LeaguePickActivity.class));
				// The success code is set before finish, so the caller receives Code_from_SignUp.
				setResult(Constants.Code_from_SignUp);
				finish();
			}//done with if else
		}
	}
}
