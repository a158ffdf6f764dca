/*
 * Lets the user choose which of four sports leagues to follow, then saves that choice and moves on
 * to the next screen. onCreate sets the four flags from the application's stored league list and
 * shows each chosen league with a red logo and a visible check mark. Each logo's click handler
 * flips its own flag and swaps the image. The continue handler rejects an empty choice and
 * otherwise runs SaveLeagues. SaveLeagues rebuilds the league lists and then uses the pending push
 * type in shared preferences to open comments, another user's profile or the main screen.
 */
package com.renvato.activities.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.parse.ParseInstallation;
import com.renvato.UILApplication;
import com.renvato.activities.MainActivity;
import com.renvato.activities.social.CommentsActivity;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen where the user toggles which leagues to follow. Choices live in the four flags and are
 * only written to the app when the continue button starts SaveLeagues.
 */
public class LeaguePickActivity extends Activity{
	private ImageView nba_logo;
	private ImageView nba_draft_logo;
	private ImageView epl_logo;
	private ImageView mlb_logo;
	private ImageView check_mark1;
	private ImageView check_mark2;
	private ImageView check_mark3;
	private ImageView check_mark4;
	private Button RequestPasswordReset;
	private TextView title;
	private TextView continueButton;
	private TextView tellUs;
	private static final String TAG = "league_pick";
    /**
     * While the screen is open these four flags are the whole selection. onCreate seeds them, each
     * logo handler flips one of them, and SaveLeagues reads all four.
     */
    private boolean ifNBA  = false;
    private boolean ifMLB  = false;
    private boolean ifEPL  = false;
    private boolean ifNBADRAFT  = false;
    /**
     * Taken from getApplication() in onCreate and again in SaveLeagues. Its league list is both
     * where the flags start from and where the saved choice goes.
     */
    protected UILApplication app;
    /**
     * Starts empty, so a failed fetch still hands the comments screen a valid empty JSON array
     * string.
     */
    private JSONArray commentsArray = new JSONArray();
    /**
     * Only assigned when a comment push is being routed, which is why onDestroy checks it for
     * null.
     */
    private getCommentsList getlist;
    /**
     * questionId and gameId are read from preferences just before getCommentsList runs; they build
     * its request URL and are passed on as extras.
     */
    private String questionId;
    private String gameId;
    /**
     * Filled only on the userProfile push path, with an empty string when the key is missing.
     */
    private String followerId;

	@Override
	protected void onStart() {
		super.onStart();
        FlurryAgent.onStartSession(this,getString(R.string.flurry_api_key));
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("leaguePick_shown");
        
    }

    @Override
    protected void onStop() {
    	super.onStop();
        FlurryAgent.onEndSession(this);
    }
	
    /**
     * Never null once onCreate has run. "comment" and "userProfile" pick special routes, and any
     * other value, including the empty string, leads to the main screen.
     */
    private String pushType;
	/**
	 * Holds the data of a pending push. It is cleared on the comment and userProfile paths, so the
	 * next time this screen is created pushType falls back to "" and the main screen path is
	 * taken.
	 */
	SharedPreferences pushNotification;
	@Override
	 protected void onCreate(Bundle savedInstanceState) {		
		getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.league_pick);
      
        getActionBar().setTitle("Pick Sports");

		nba_logo = (ImageView) findViewById(R.id.nba_button);
		nba_draft_logo = (ImageView) findViewById(R.id.nba_draft_button);
		check_mark1 = (ImageView) findViewById(R.id.league_pick_league_check1);
		check_mark2 = (ImageView) findViewById(R.id.league_pick_league_check2);
		check_mark3 = (ImageView) findViewById(R.id.league_pick_league_check3);
		check_mark4 = (ImageView) findViewById(R.id.league_pick_league_check4);
		title = (TextView) findViewById(R.id.league_pick_title);
		epl_logo = (ImageView) findViewById(R.id.epl_button);
		mlb_logo = (ImageView) findViewById(R.id.mlb_button);
		continueButton = (TextView) findViewById(R.id.league_pick_league_pick_bn);
		tellUs = (TextView) findViewById(R.id.tell_us_bn);
        app=(UILApplication)getApplication();
        pushNotification = getSharedPreferences("PushNotification", Context.MODE_PRIVATE);
    	// Falls back to an empty string when no push is pending, so the equals() checks in
    	// SaveLeagues.onPostExecute never see null.
    	if(pushNotification.contains("pushType")) {
    		pushType = pushNotification.getString("pushType", "");
    	}
    	else {
    		pushType = "";
    	}
        
    	 // Matching uses the exact names "NBA", "MLB", "EPL" and "NBADRAFT", the same strings
    	 // SaveLeagues writes back. For example, a stored list of ["EPL","NBA"] sets ifNBA and
    	 // ifEPL and leaves the other two flags false.
    	 if(!app.getLeagues().isEmpty()) {
    		if(app.getLeagues().contains("NBA")) {
    			ifNBA = true;
    		}
    		if(app.getLeagues().contains("MLB")) {
    			ifMLB = true;
    		}
    		if(app.getLeagues().contains("EPL")) {
    			ifEPL = true;
    		}
    		if(app.getLeagues().contains("NBADRAFT")) {
    			ifNBADRAFT = true;
    		}
    	}
        
    	// The logo and check mark pairs are NBA with check_mark1, EPL with check_mark2, NBA draft
    	// with check_mark3 and MLB with check_mark4. The toggle handlers below use the same
    	// pairing, so a change here must be matched there.
    	if(ifNBA) {
        	nba_logo.setImageResource(R.drawable.nba_logo_red);
        	check_mark1.setVisibility(View.VISIBLE);
    	}
    	if(ifNBADRAFT) {
    		nba_draft_logo.setImageResource(R.drawable.nba_draft_red);
        	check_mark3.setVisibility(View.VISIBLE);
    	}
    	if(ifEPL) {
        	epl_logo.setImageResource(R.drawable.epl_logo_red);
        	check_mark2.setVisibility(View.VISIBLE);
    	}
    	if(ifMLB) {
        	mlb_logo.setImageResource(R.drawable.mlb_logo_red);
        	check_mark4.setVisibility(View.VISIBLE);
    	}
        
    	// Opens a mail composer with the subject and body filled in, and the body ends with the
    	// current username. If Constants.USER has no "username", getString throws before
    	// startActivity, so no composer opens and only a stack trace is printed.
    	tellUs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryAgent.logEvent("sportsLeagueFeedback_clicked");
        		
                Intent send = new Intent(Intent.ACTION_SENDTO);
                String uriText = "mailto:feedback@app.example";
                Uri uri = Uri.parse(uriText);

                send.setData(uri);
                try {
					String userName = Constants.USER.getString("username");
                send.putExtra(Intent.EXTRA_SUBJECT, "Sports League Feedback");
                send.putExtra(Intent.EXTRA_TEXT, "My favourite sport is not on the list.\n \n  " +
                		"You should really add:\n \n   " +
                		"to the list of leagues in game.\n \n" + userName);
                startActivity(send);
				} catch (JSONException e) {
					e.printStackTrace();
				}
                
            }
        });
    	
    	// Every logo handler follows one pattern: a red image with a visible check means selected,
    	// and the plain image with an invisible check means not selected. The flag and the images
    	// must change together, or the saved choice will not match what is shown.
    	nba_draft_logo.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		if(ifNBADRAFT) {
        			ifNBADRAFT = false;
        			nba_draft_logo.setImageResource(R.drawable.nba_draft_logo);
        			check_mark3.setVisibility(View.INVISIBLE);
        		}
        		else {
        			ifNBADRAFT = true;
        			nba_draft_logo.setImageResource(R.drawable.nba_draft_red);
        			check_mark3.setVisibility(View.VISIBLE);
        		}
        	}
        });
        
        // Same toggle for NBA, using check_mark1.
        nba_logo.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		if(ifNBA) {
        			ifNBA = false;
        			nba_logo.setImageResource(R.drawable.nba_logo);
        			check_mark1.setVisibility(View.INVISIBLE);
        		}
        		else {
        			ifNBA = true;
        			nba_logo.setImageResource(R.drawable.nba_logo_red);
        			check_mark1.setVisibility(View.VISIBLE);
        		}
        	}
        });
        
        // Same toggle for EPL, using check_mark2.
        epl_logo.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		if(ifEPL) {
        			ifEPL = false;
        			epl_logo.setImageResource(R.drawable.epl_logo);
        			check_mark2.setVisibility(View.INVISIBLE);
        		}
        		else {
        			ifEPL = true;
        			epl_logo.setImageResource(R.drawable.epl_logo_red);
        			check_mark2.setVisibility(View.VISIBLE);
        		}
        	}
        });
        
        // Same toggle for MLB, using check_mark4.
        mlb_logo.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		if(ifMLB) {
        			ifMLB = false;
        			mlb_logo.setImageResource(R.drawable.mlb_logo);
        			check_mark4.setVisibility(View.INVISIBLE);
        		}
        		else {
        			ifMLB = true;
        			mlb_logo.setImageResource(R.drawable.mlb_logo_red);
        			check_mark4.setVisibility(View.VISIBLE);
        		}
        	}
        });
        
        // With no league chosen this only shows a dialog and saves nothing. Otherwise a fresh
        // SaveLeagues runs on each tap.
        this.continueButton.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		try{
        			// The non-short-circuit & still evaluates all four flags. The result is the
        			// same as with &&, since the operands have no side effects.
        			if(!ifNBA & !ifMLB & !ifNBADRAFT & !ifEPL) {
                		AlertDialog.Builder alertDialog = new AlertDialog.Builder(LeaguePickActivity.this);
        		        alertDialog.setTitle("Oops");
        		        alertDialog.setMessage("Pick at least one league");

        		        alertDialog.setNegativeButton("OKAY", new DialogInterface.OnClickListener() {
        		            public void onClick(DialogInterface dialog, int which) {
        		                dialog.cancel();
        		            }
        		        });

        		  
        		        alertDialog.setIcon(R.id.icon);
        		  
        		        alertDialog.create().show();
        			}
        			else {
                		// An AsyncTask instance can be executed only once, so each tap needs a new
                		// one.
                		SaveLeagues saveLeagues = new SaveLeagues();
                		saveLeagues.execute();
        			}
        		}
        		catch(Exception e) {        	
                }      		
        	}
        });
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("signInPage_shown");
        super.onCreate(savedInstanceState);
    }
	
	private class RequestPasswordReset extends AsyncTask<String, Void, JSONObject> {
        private ProgressDialog progress = new ProgressDialog(LeaguePickActivity.this);
		@Override
        protected void onPreExecute() {
            progress.setCancelable(false);
            progress.setTitle("Loading");
            progress.setMessage("Wait while loading...");
            progress.show();
            FlurryAgent.logEvent("passwordReset_request");
            super.onPreExecute();
        }
        
        @Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			try {
				JSONObject direction = new JSONObject();
				direction.put("email", params[0]);
				json = ConnectServer.sendRequest(direction, Constants.getURLRequestPasswordReset());
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "RequestPasswordReset(): doInBackground(): failed to create Json object");
				json = new JSONObject();
			}
			return json;
		}
        
        @Override
		protected void onPostExecute(JSONObject json) {
            progress.dismiss();
			try {
				if (json.toString().equals("{}")) {
					Toast.makeText(LeaguePickActivity.this, "Reset Email Has Been " +
							"Sent To Your Email", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LeaguePickActivity.this, json.getString("error"), Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				Log.e(TAG, "RequestPasswordReset(): OnPostExecute: " + e.getMessage());
				Toast.makeText(LeaguePickActivity.this, "Unknown Error: Please try again", Toast.LENGTH_SHORT).show();
			}
            super.onPostExecute(json);
        }
    }

	@Override
	protected void onDestroy() {
		// A comments fetch still running when this page goes is cancelled, and its dialog closed.
		if (getlist != null)
			Utils.cancelWithDialog(getlist, getlist.progress);
		super.onDestroy();
	}
	/**
	 * Fills commentsArray and always returns null; onPostExecute then opens the comments screen
	 * with it and finishes this one. gameId and questionId must be set before execute().
	 */
	private class getCommentsList extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Not cancelable, so the user cannot dismiss the dialog while the request is in flight.
         * onDestroy closes it if the page goes away.
         */
        private ProgressDialog progress = new ProgressDialog(LeaguePickActivity.this);
		@Override
        protected void onPreExecute() {
            progress.setCancelable(false);
            progress.setTitle("Loading");
            progress.setMessage("Wait while loading...");
            progress.show();
            FlurryAgent.logEvent("getting comment list_request");
            super.onPreExecute();
        }
        
        @Override
		protected JSONObject doInBackground(Void... params) {
			try {
				// The URL is built from the gameId and questionId that SaveLeagues.onPostExecute
				// stored just before execute().
				JSONObject json = ConnectServer.GetJsonObjectGet(Constants.getURLGamesQuestionComments(gameId, questionId));
				// On failure commentsArray keeps its previous value, which is empty until a fetch
				// succeeds.
				commentsArray = json.getJSONArray("comments");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "getCommentsList(): doInBackground(): Exception: failed to get comment request Json object");
			}
			// onPostExecute ignores this value and uses commentsArray instead.
			return null;
		}
        
        @Override
		protected void onPostExecute(JSONObject json) {
            progress.dismiss();
            FlurryAgent.logEvent("commentsList_retrievedCommentsList");
			Intent intent = new Intent(LeaguePickActivity.this, CommentsActivity.class);
			// The comments travel as a JSON string, so the receiving screen has to parse it.
			intent.putExtra("commentslist", commentsArray.toString());
			intent.putExtra("questionId", questionId);
			intent.putExtra("gameId", gameId);
			SharedPreferences.Editor edit = pushNotification.edit();
			// Clearing every key drops the pending push, so the next time this screen is created
			// it goes to the main screen instead of the comments again.
			edit.clear().commit();
			startActivityForResult(intent, Constants.Code_Commentslist_Request);
			finish();
            super.onPostExecute(json);
        }
    }
    /**
     * Runs after continue is tapped with at least one league selected. It replaces the saved
     * league lists with the current flags and then routes to the next screen on the UI thread.
     */
    private class SaveLeagues extends AsyncTask<Void, Void, Void> {
		/**
		 * Built fresh for each task, always in the order NBA, MLB, EPL, NBADRAFT, whatever order
		 * the logos were tapped in.
		 */
		JSONArray subscribeLeague = new JSONArray();	
        
        @Override
        protected Void doInBackground(Void... params) {
			app = (UILApplication)getApplication();
			// Both lists are emptied first, so saving replaces the old choice rather than merging
			// with it. For example, if the user deselects EPL, EPL is dropped from both lists.
			Constants.leagues.clear();
			app.leagues.clear();
			if(ifNBA) {
				Constants.leagues.add("NBA");
				app.addLeagues("NBA");
				subscribeLeague.put("NBA");
			}
			if(ifMLB) {
				Constants.leagues.add("MLB");
				app.addLeagues("MLB");
				subscribeLeague.put("MLB");
			}
			if(ifEPL) {
				Constants.leagues.add("EPL");
				app.addLeagues("EPL");
				subscribeLeague.put("EPL");
			}
			if(ifNBADRAFT) {
				Constants.leagues.add("NBADRAFT");
				app.addLeagues("NBADRAFT");
				subscribeLeague.put("NBADRAFT");
			}
			// The subscribe array is only put on the current installation and saved in the
			// background when profile info is stored.
			if(Utils.hasProfileInfo(LeaguePickActivity.this)) {
				ParseInstallation.getCurrentInstallation().put("subscribe", subscribeLeague);
				ParseInstallation.getCurrentInstallation().saveInBackground();
			}
			 // Called after both lists are rebuilt, so it sees the new selection.
			 app.saveInventory();
            return null;
        }
        
        @Override
		protected void onPostExecute(Void result) {
        	// Safe to call equals() because onCreate never leaves pushType null. For example, with
        	// "comment" the comments fetch starts here, and that task later finishes this screen.
        	if(pushType.equals("comment")) {
				questionId = pushNotification.getString("questionKey", "");
				gameId = pushNotification.getString("gameKey", "");
				getlist = new getCommentsList();
				getlist.execute();
				// The comments task opens the comments screen and finishes this one.
				return;
			}
			else if(pushType.equals("userProfile")) {
				followerId = pushNotification.getString("followerId", "");
	    		SharedPreferences.Editor edit = pushNotification.edit();
				edit.clear().commit();
				// Opens the profile of the user named by followerId, after the pending push has
				// been cleared.
				Utils.StartProfileActivity4others(LeaguePickActivity.this, followerId);
			}
        	
        	else {
	        	// No recognised push is pending, so the normal next screen opens.
	        	startActivity(new Intent(LeaguePickActivity.this, MainActivity.class));
        	}
        	// Runs on every other path, so Back from the next screen does not return here.
        	finish();
            super.onPostExecute(result);
        }
	}
    
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    // The Up button and Back both set result 104 before closing, so the caller gets the same
    // result code either way.
    switch (item.getItemId()) {
        case android.R.id.home:
            // This is called when the Home (Up) button is pressed
            // in the Action Bar.
		setResult(104);
        finish();
            return true;
    }
    return super.onOptionsItemSelected(item);
}

@Override
public void onBackPressed() {
	// Same result code as the Up button, set before the default back handling finishes the
	// activity.
	setResult(104);
	super.onBackPressed();
}
}
