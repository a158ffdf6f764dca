/*
 * Lets the user write a post and share it to Facebook through the Graph API, using the Facebook
 * account linked to the current Parse user. onCreate looks up that user and, if linked, asks for
 * the granted permissions asynchronously. The callback sets facebookCheck and shows the check mark
 * when publish_actions is granted, or else offers a dialog that calls setPermissionsFB. The send
 * button posts the typed text to /me/feed only while facebookCheck is true, and onActivityResult
 * hands login results back to ParseFacebookUtils so a permission request started from this
 * activity can finish.
 */
package com.renvato.activities.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.wingo.renvato.nbadraft.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialPostActivity extends Activity{

	private static final String TAG = "Social_Share_Fragment";

	EditText post;
	ImageView facebook;
	ImageView twitter;
	ImageView fb_check;
	/**
	 * Set true by checkPermissionsFB or setPermissionsFB; it gates both the Facebook button and
	 * posting.
	 */
	boolean facebookCheck = false;
	boolean twitterCheck = false;
	AccessToken facebookToken;
	ParseUser user;
	JSONArray permissionsFB;

	public void onCreate(Bundle savedInstanceState){
		this.setContentView(R.layout.social_share);

		TextView socialTextView = (TextView)this.findViewById(R.id.social_textView);
		post = (EditText)this.findViewById(R.id.social_post_text);
		facebook = (ImageView)this.findViewById(R.id.facebook_share_btn);
		twitter = (ImageView)this.findViewById(R.id.twitter_share_btn);
		Button sendPost = (Button)this.findViewById(R.id.social_post_btn);
		fb_check = (ImageView)this.findViewById(R.id.fb_share_check);
		ImageView twitterCheckView = (ImageView)this.findViewById(R.id.twitter_share_check);

		// With no current user the Facebook token is not read and the Facebook button does
		// nothing.
		user= ParseUser.getCurrentUser();
		if(user!=null)
		{
			if(ParseFacebookUtils.isLinked(user))
			{
				facebookToken = AccessToken.getCurrentAccessToken();
				checkPermissionsFB(facebookToken);		
			}
			else
			{
				facebookToken=null;
			}
		}

		facebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View w) {
				// Permission is requested only for a current Parse user, while Facebook is not
				// already marked as checked.
				if(!facebookCheck && user!=null)
				{
					setPermissionsFB();
				}
			}
		});

		sendPost.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg) {

				if(twitterCheck)
				{

				}
				// The post uses the access token current at send time, not the field read in
				// onCreate.
				if(facebookCheck)
				{
					Toast toast =  Toast.makeText(SocialPostActivity.this, "publishing post", Toast.LENGTH_LONG);
					toast.show();
					postToFacebook(AccessToken.getCurrentAccessToken());
				}
				// The alert appears whenever neither network is checked or there is no current
				// user.
				if((twitterCheck||facebookCheck)&&user!=null)
				{

				}
				else
				{
					AlertDialog.Builder alert_dialog = new AlertDialog.Builder(SocialPostActivity.this);
					alert_dialog.setTitle("No Facebook account Linked")
					.setMessage("Renvato is not a facebook account.")
					.setPositiveButton("Ok",new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog, int which) {
						}
					}).show();
				}
			}
		});

		super.onCreate(savedInstanceState);

	}

	public void postToTwitter()
	{

	}
	public void postToFacebook(AccessToken facebookToken)
	{

		Log.d(TAG, "facebookPost(): Begin");

		// The Graph request body holds redirect off, a link, the typed message, a fixed
		// description and a picture address; completion only logs and prints the response.
		Bundle params = new Bundle();
		params.putBoolean("redirect",false);
		params.putString( "link", "http://app.example" );
		params.putString( "message", post.getText().toString() );
		params.putString( "description", "More Fun with Friends!\nYou can connect your Renvato account with Facebook and easily find and challenge your friends.");
		params.putString("picture", "http://www.images.example/img/mockups.png");
		GraphRequest mePostRequest = new GraphRequest(
				facebookToken,
				"/me/feed",
				params,
				HttpMethod.POST,
				new GraphRequest.Callback() {

					@Override
					public void onCompleted(GraphResponse response) {

						Log.d(TAG, "mePermissionsRequest(): onCompleted():: Begin");
						System.out.println(response.toString());

					}

				});
		mePostRequest.executeAsync();
	}

	public void checkPermissionsFB(AccessToken facebookToken) {
		Log.d(TAG, "facebookPermissionCheck(): Begin");

		GraphRequest mePermissionsRequest = new GraphRequest(
				facebookToken,
				"/me/permissions",
				null,
				HttpMethod.GET,
				new GraphRequest.Callback() {

					@Override
					public void onCompleted(GraphResponse response) {
						Log.d(TAG, "mePermissionsRequest(): onCompleted():: Begin");
						try {
							JSONObject responseJSON = response.getJSONObject();
							// A missing JSON body or data field skips the loop and falls through
							// to the dialog below.
							if (responseJSON != null && responseJSON.has("data")) {

								// Only an entry with permission "publish_actions" and status
								// "granted" sets the flag; others are skipped, e.g.
								// publish_actions with status "declined" leaves it false.
								for (int i = 0; i < responseJSON.getJSONArray("data").length(); i++) {
									JSONObject user_Permission = responseJSON.getJSONArray("data").getJSONObject(i);
									if(user_Permission.getString("permission").equals("publish_actions"))
									{
										if(user_Permission.getString("status").equals("granted"))
										{
											facebookCheck = true;
											Toast toast = Toast.makeText(SocialPostActivity.this, "permission has been granted" , Toast.LENGTH_LONG);
											toast.show();
											fb_check.setVisibility(View.VISIBLE);
										}
									}

								}
							}

							// If the permission was not found granted, or the request failed, the
							// dialog's positive button calls setPermissionsFB.
							if (!facebookCheck) {

								AlertDialog.Builder alert_dialog = new AlertDialog.Builder(SocialPostActivity.this);
								alert_dialog.setTitle("Permissions not set")
								.setMessage("Renvato does not have permission to post to your social networks.Please enable permissions to post")
								.setPositiveButton("Enable Permissions",new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {

										setPermissionsFB();

									}

								}).setNegativeButton("Not Now",new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
							}

						} catch (JSONException e) {
							Log.e(TAG, "failed to create response Json object");
						}
					}

				});
		mePermissionsRequest.executeAsync();

	}
	public void checkPermissionsTwitter()
	{


	}
	/**
	 * Requires a non-null user; both callers reach it only after a current user was found. It
	 * starts the publish-permission link, then links the current access token, each in the
	 * background, and marks Facebook checked with the check mark shown right after starting them.
	 */
	public void setPermissionsFB()
	{
		System.out.println("User --> "+user.toString());
		ParseFacebookUtils.linkWithPublishPermissionsInBackground(user, this, Arrays.asList("publish_actions"));

		Log.d(TAG, "setPermissionsFb(): done(): User updated permissions in Facebook!");

		facebookToken = AccessToken.getCurrentAccessToken();
		System.out.println("facebook Token --> "+facebookToken);

		ParseFacebookUtils.linkInBackground(user, facebookToken);

		facebookCheck=true;
		System.out.println("permissions set");
		fb_check.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passed to ParseFacebookUtils first so the login flow launched with this activity gets
		// its result.
		ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
