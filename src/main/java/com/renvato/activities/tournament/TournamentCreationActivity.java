/*
 * Runs the screen where a user creates a tournament. The user enters a title and description,
 * toggles any of the NBA, EPL and MLB leagues, and picks start and end dates. The create button
 * checks these fields and then runs sendCreateTournament, which posts them as JSON. On success,
 * the first object in the reply feeds inviteMoreUsers, which opens InvitationActivity and closes
 * this screen; on failure an alert offers Retry or Home. The league flags and subscribeLeague, and
 * the date fields set by the pickers, are state shared between the click handlers and both
 * background tasks.
 */
package com.renvato.activities.tournament;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.renvato.activities.authenticator.LaunchPageActivity;
import com.renvato.activities.social.InvitationActivity;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.Constants;
import com.renvato.utils.DatePickerUtil;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TournamentCreationActivity extends Activity {
	
	private EditText title, description;
	private ImageView nba, epl;
	private ImageView mlbImangeView;
	private ImageView check_mark1, check_mark2, check_mark3;
	private Button startTime, endTime;
	private TextView createTournament;
	/**
	 * League toggles, all false until tapped; each logo click flips its flag, and the create
	 * button reads them to check that at least one league is chosen and to build subscribeLeague.
	 */
	private boolean ifNBA, ifEPL, ifMLB;
	
    /**
     * Rebuilt on every create click, in the order nba, mlb, epl. It is posted to the server as
     * subscribedLeagues and passed upper-cased to the invitation screen, and set to null after a
     * failed request.
     */
    JSONArray subscribeLeague = new JSONArray();
    JSONArray inviteUsers = new JSONArray();
    
	/**
	 * Sent as the start date. It starts as today in "yyyy-M-dd" form and becomes "y-M-d" after a
	 * pick. A cancelled picker sets it to the empty string.
	 */
	String tournamentStartingDate;
	/**
	 * Default end date, the next 20 June after today, set in onCreate; shown and sent unless the
	 * user picks another.
	 */
	String tournamentEndingDate;
    
    private static final String TAG = "create_tournament";
    
    /**
     * Fixed at the moment onCreate runs. Both pickers open on this date, and the start picker will
     * not scroll earlier than it.
     */
    Calendar tournmentCalendar;
    /**
     * The start date parts use the zero-based month of Calendar and DatePicker, so June is 5;
     * validation and the end picker's limit compare against them.
     */
    int startDateDay;
    int startDateMonth;
    int startDateYear;
    /**
     * True from the start because onCreate fills in today as a default; only cancelling the start
     * picker makes it false.
     */
    private boolean startDateSet = true;
    int endDateDay;
    int endDateMonth;
    int endDateYear;
    /**
     * Also true from the start because of the June 20 default; cancelling the end picker clears it
     * and makes validation fail until a new date is picked.
     */
    private boolean endDateSet = true;
    int startTimeHours;
    int startTimeMinutes;
    private boolean startTimeSet;
    int endTimeHours;
    int endTimeMinutes;
    private boolean endTimeSet;
    
	
    /**
     * Sets up analytics, then the views and default dates, then every listener; super.onCreate is
     * called only after all of that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    	FlurryAgent.onPageView();
    	FlurryAgent.logEvent("tournamentCreationPage_shown");
    	if (Constants.USER != null && Constants.USER.has("username")) {
    		try {
    			FlurryAgent.setUserId(Constants.USER.getString("username"));
    		} catch (JSONException e) {}
    	}
    	setContentView(R.layout.create_arena);
    	getActionBar().setTitle("Create Tournament");
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	title = (EditText)findViewById(R.id.tournament_title);
    	description = (EditText)findViewById(R.id.tournament_description);
    	
    	nba = (ImageView) findViewById(R.id.nba_button);
    	mlbImangeView = (ImageView) findViewById(R.id.mlb_button);
    	epl = (ImageView) findViewById(R.id.epl_button);
    	
    	startTime = (Button)findViewById(R.id.myDatePickerButton);
    	
    	check_mark1 = (ImageView) findViewById(R.id.league_pick_league_check1);    	
    	check_mark2 = (ImageView) findViewById(R.id.league_pick_league_check2);    	
    	check_mark3 = (ImageView) findViewById(R.id.league_pick_league_check3);
    	
    	endTime = (Button) findViewById(R.id.myDatePickerButton2);
    	
    	createTournament = (TextView) findViewById(R.id.create_tournament_bn);
    	
    	
    	/*
    	 * initialize date 
    	 */
    	tournmentCalendar = Calendar.getInstance();
    	// Month without padding and day padded to two digits, so 5 March 2015 shows as
    	// "2015-3-05", while a picked date shows as "2015-3-5".
    	SimpleDateFormat df = new SimpleDateFormat("yyyy-M-dd");
    	String formattedDate = df.format(tournmentCalendar.getTime());
    	startDateYear = tournmentCalendar.get(Calendar.YEAR);
    	startDateMonth = tournmentCalendar.get(Calendar.MONTH);
    	startDateDay = tournmentCalendar.get(Calendar.DAY_OF_MONTH);
    	
    	startTime.setText(formattedDate);
    	tournamentStartingDate = formattedDate;
    	// The clone keeps today's time of day, so on 20 June itself the two are equal rather than
    	// "after" and the default moves a year on. For example, 2015-06-20 gives 2016-06-20, while
    	// 2015-03-01 gives 2015-06-20.
    	Calendar defaultEnd = (Calendar) tournmentCalendar.clone();
    	defaultEnd.set(Calendar.MONTH, Calendar.JUNE);
    	defaultEnd.set(Calendar.DAY_OF_MONTH, 20);
    	if (!defaultEnd.after(tournmentCalendar)) {
    		defaultEnd.add(Calendar.YEAR, 1);
    	}
    	endDateYear = defaultEnd.get(Calendar.YEAR);
    	endDateMonth = defaultEnd.get(Calendar.MONTH);
    	endDateDay = defaultEnd.get(Calendar.DAY_OF_MONTH);
    	tournamentEndingDate = df.format(defaultEnd.getTime());
    	endTime.setText(tournamentEndingDate);

    	
    	// Each league toggle flips its flag, swaps between the plain and red logo, and shows or
    	// hides the matching check mark; EPL and MLB below work the same way.
    	nba.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (ifNBA == true) {
					ifNBA = false;
					nba.setImageResource(R.drawable.nba_logo);
					check_mark1.setVisibility(View.INVISIBLE);
				} else {
					ifNBA = true;
					nba.setImageResource(R.drawable.nba_logo_red);
					check_mark1.setVisibility(View.VISIBLE);
				}
				
			}
		});
    	
    	
    	
    	epl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (ifEPL == true) {
					ifEPL = false;
					epl.setImageResource(R.drawable.epl_logo);
					check_mark2.setVisibility(View.INVISIBLE);
				} else {
					ifEPL = true;
					epl.setImageResource(R.drawable.epl_logo_red);
					check_mark2.setVisibility(View.VISIBLE);
				}
				
			}
		});
 
    	
    	mlbImangeView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (ifMLB == true) {
					ifMLB = false;
					mlbImangeView.setImageResource(R.drawable.mlb_logo);
					check_mark3.setVisibility(View.INVISIBLE);
				} else {
					ifMLB = true;
					mlbImangeView.setImageResource(R.drawable.mlb_logo_red);
					check_mark3.setVisibility(View.VISIBLE);
				}
				
			}
		});
 
    	
    	
    	 startTime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stores the picked parts and marks the start as set; the end picker's lower limit
				// reads these parts.
				OnDateSetListener dateListener = new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						
						startDateYear = year;
						startDateMonth = monthOfYear;
						startDateDay = dayOfMonth;
						startDateSet = true;
								
						// The picker's month is zero-based, so one is added. Year 2015,
						// monthOfYear 5 and day 20 give "2015-6-20".
						tournamentStartingDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
						startTime.setText(tournamentStartingDate);	
						
					}
				};
				
				// Opens on the screen's creation date, not on the last date picked.
				DatePickerUtil datePicker = new DatePickerUtil(TournamentCreationActivity.this, 
						dateListener, tournmentCalendar.get(Calendar.YEAR), 
						tournmentCalendar.get(Calendar.MONTH), 
						tournmentCalendar.get(Calendar.DAY_OF_MONTH)
						);
				
				
				// Snaps any date before today back to today. The three tests cover an earlier
				// year, an earlier month in the same year, and an earlier day in the same month.
				// For example, with today 2015-03-10, scrolling to 2015-02-28 fails the month test
				// and resets the picker.
				datePicker.setOnDateChangedListener(new OnDateChangedListener() {
					
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						
						int myYear = tournmentCalendar.get(Calendar.YEAR);
			        	int myMonth = tournmentCalendar.get(Calendar.MONTH);
			        	int myDay = tournmentCalendar.get(Calendar.DAY_OF_MONTH);
			        	
			        	if (year < myYear) {
			        		view.updateDate(myYear, myMonth, myDay);
			        	}
			        	if (monthOfYear < myMonth && year == myYear) {
			        		view.updateDate(myYear, myMonth, myDay);
			        	}
			        	if (dayOfMonth < myDay && year == myYear && monthOfYear == myMonth) {
			        		view.updateDate(myYear, myMonth, myDay);
			        	}
						
					}
				});
				
				// Cancelling clears the start even if a date was picked earlier, so the create
				// button reports "Invalid Start Date" until a new pick is made.
				datePicker.setOnCancelListener(new OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						startDateSet = false;
						tournamentStartingDate = "";
					}
				});
		         
		         datePicker.show();
				
			}
		});
    	 
    	 
    	 
    	// Works like the start picker, but its lower limit is the day after the start date held at
    	// the time the picker is scrolled.
    	endTime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// end date pickup

				OnDateSetListener dateListener = new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						
						endDateYear = year;
						endDateMonth = monthOfYear;
						endDateDay = dayOfMonth;
						endDateSet = true;
								
						tournamentEndingDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
						endTime.setText(tournamentEndingDate);	
						
					}
				};
				DatePickerUtil datePicker = new DatePickerUtil(TournamentCreationActivity.this, 
						dateListener, tournmentCalendar.get(Calendar.YEAR), 
						tournmentCalendar.get(Calendar.MONTH), 
						tournmentCalendar.get(Calendar.DAY_OF_MONTH)
						);
				
				// keep the end date after the start date
		         datePicker.setOnDateChangedListener(new OnDateChangedListener() {
					
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
			        	
			        	// For example, with a start of 2015-06-20 (month 5), scrolling to June 20
			        	// or any earlier June day moves the picker to 2015-06-21.
			        	if (year < startDateYear) {
			        		view.updateDate(startDateYear, startDateMonth, startDateDay);
			        	}
			        	if (monthOfYear < startDateMonth && year == startDateYear) {
			        		view.updateDate(startDateYear, startDateMonth, startDateDay);
			        	}
			        	if (dayOfMonth <= startDateDay && year == startDateYear && monthOfYear == startDateMonth) {
			        		view.updateDate(startDateYear, startDateMonth, startDateDay + 1);
			        	}
						
					}
				});
		         
		         // add cancel listener
		         datePicker.setOnCancelListener(new OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clearing the flag makes the create button report "Invalid End Date"
						// until a new end date is picked.
						endDateSet = false;
						tournamentEndingDate = "";
					}
				});
		         
		         datePicker.show();
		         
			}
		});
    	

    	/*
    	 * Tournament creation button on click
    	 */

    	createTournament.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Title and description are trimmed before validation and before being sent.
				String tournamentTitle = title.getText().toString().trim();
		        String tournamentDesc = description.getText().toString().trim();
		        
		        // Collects every failure message rather than stopping at the first; an empty
		        // string at the end means all checks passed.
		        String error = "";
		        if (!Utils.isTournamentNameValid(tournamentTitle))
		        	error += " Invalid Title ";
		        
		        if (ifNBA == false & ifEPL == false & ifMLB == false) 
		        	error += " Please select a league type  ";
		        
		        // A fresh array on each click keeps repeated clicks from adding leagues twice, and
		        // replaces the null left by a failed request.
		        subscribeLeague = new JSONArray();
		        
		        if (ifNBA == true) {
		        	subscribeLeague.put("nba");
		        }

		        if (ifMLB == true) {
		        	subscribeLeague.put("mlb");
		        }
		        
		        if (ifEPL == true) {
		        	subscribeLeague.put("epl");
		        }
		        
		        if (!startDateSet) {
		        	error += " Invalid Start Date  ";
		        }
		        
		        // The end must come after the start, whichever of the two was picked last.
		        if (!endDateSet || endDateYear * 10000 + endDateMonth * 100 + endDateDay
		        		<= startDateYear * 10000 + startDateMonth * 100 + startDateDay) {
		        	// Each date is packed as year*10000 + month*100 + day with the zero-based
		        	// month, so 20 June 2015 becomes 20150520; because month and day both stay
		        	// under 100, these numbers order the same way as the dates.
		        	error += " Invalid End Date  ";
		        }
		        
		        // When any check failed, a toast lists every message, the error is logged to
		        // analytics, and no request is sent.
		        if (!error.equals("")) {
		        	Toast.makeText(getBaseContext(), "Please fix the following: " + error,
		        			Toast.LENGTH_LONG).show();
					FlurryAgent.onError("TournamentCreationValidation", "error", getClass().getSimpleName());
		        	return; 
		        }
		        else {
	            	// The argument order here (title, description, start, end) is the order
	            	// doInBackground reads from params[0] to params[3].
	            	sendCreateTournament newTournament = new sendCreateTournament();
	            	newTournament.execute(tournamentTitle, tournamentDesc, tournamentStartingDate, tournamentEndingDate);
	            	Map<String, String> flurryParams = new HashMap<String, String>();
					flurryParams.put("tournamentTitle", tournamentTitle);
					flurryParams.put("tournamentDesc", tournamentDesc);
					flurryParams.put("tournamentStartingDate", tournamentStartingDate);
					flurryParams.put("tournamentEndingDate", tournamentEndingDate);
			    	FlurryAgent.logEvent("tournamentCreationPage_createButton_clicked", flurryParams);
		        }


			}
		});
    	

    	super.onCreate(savedInstanceState);
    }
    
    /**
     * The action bar's Up arrow closes this screen; other menu items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
    /**
     * Opens the invitation screen for a newly created tournament while showing a progress dialog
     * that cannot be cancelled. Its params are, in order, tournament id, title, start date, end
     * date and description.
     */
    private class inviteMoreUsers extends AsyncTask<String, Void, Void> {

    	ProgressDialog progress = new ProgressDialog(TournamentCreationActivity.this);
			@Override
		protected void onPreExecute() {
    		progress.setCancelable(false);
    		progress.setTitle("Loading");
    		progress.setMessage("Wait while loading...");
    		progress.show();
    		super.onPreExecute();
    	}	
			
			@Override
			protected Void doInBackground(String... params) {

	            Intent inviteMoreUser = new Intent(getBaseContext(), InvitationActivity.class);
	            inviteMoreUser.putExtra("tournamentId", params[0]);
	            inviteMoreUser.putExtra("tournamentTitle", params[1]);
	            inviteMoreUser.putExtra("tournamentStartDate", params[2]);
	            inviteMoreUser.putExtra("tournamentEndDate", params[3]);
	            // Upper-casing the JSON text turns ["nba","epl"] into ["NBA","EPL"], the form
	            // TournamentInfoActivity checks for.
	            inviteMoreUser.putExtra("tournamentLeagues", subscribeLeague.toString().toUpperCase());
	            
	            // A null or empty description is replaced with the default text "This is a
	            // Tournament".
	            if (!(params[4] == null || params[4].isEmpty())) {
	            	inviteMoreUser.putExtra("tournamentDescription", params[4]);
	            } else {
	            	inviteMoreUser.putExtra("tournamentDescription", "This is a Tournament");
	            }
	            inviteMoreUser.putExtra("fromRanking", false);
	            
	            startActivity(inviteMoreUser);
	            // Finishing here takes the creation screen off the back stack, so going back from
	            // the invitation screen does not return to the form.
	            finish();
	            
	            return null;
			}
			
			@Override
	         protected void onPostExecute(Void result) {
	           progress.dismiss();
	           super.onPostExecute(result);
			}
		}

    
    /**
     * Posts the new tournament to the server and hands its reply to the UI thread.
     */
    private class sendCreateTournament extends AsyncTask<String, Void, JSONArray> {

			@Override
			protected JSONArray doInBackground(String... params) {
				JSONObject jsonObjectSend = new JSONObject();
				JSONArray serverResponse = null; 

				try {
					// The session token comes from the logged-in user stored in Constants.USER.
					jsonObjectSend.put("sessionToken", Constants.USER.get("sessionToken").toString());
		            jsonObjectSend.put("title", params[0]);
		            jsonObjectSend.put("description", params[1]);
		            jsonObjectSend.put("startDate", params[2]);
		            jsonObjectSend.put("expireDate", params[3]);
		            // The league and invitee arrays are nested as JSON arrays, not as strings.
		            jsonObjectSend.put("subscribedLeagues", subscribeLeague);
		            jsonObjectSend.put("invitingUserIds",inviteUsers);

		            serverResponse = ConnectServer.sendRequestPostJsonArrayResponse(jsonObjectSend,
							Constants.getURLMakeTournament());
					
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "sendCreateTorunment(): doInBackground(): failed to create Json object");
				}
				return serverResponse;
			}
			

			@Override
			protected void onPostExecute(JSONArray result) {
				String tournamentIdSend = "";
				String tournamentName = "";
				String tournamentStartDate = "";
				String tournamentEndDate = "";
				String description_send = "";
				try {
					// The first array element reports the outcome. A failure carries an "error"
					// key; a success carries tournamentId, title, startDate and expireDate. A null
					// result (the request could not be built, for example without a session) or an
					// empty one is a failure too.
					if (result == null || result.optJSONObject(0) == null || result.getJSONObject(0).has("error")) {
						
							Log.e(TAG, "sendCreateTorunment(): OnPostExecute(): Error when creating tournament: " + result);
							// Retry only shows a toast and leaves the form as filled in, so the
							// user can press create again; Home opens LaunchPageActivity and
							// closes this screen.
							AlertDialog alertDialog = new AlertDialog.Builder(TournamentCreationActivity.this).create();
							  
							alertDialog.setMessage("Error creating tournment");
						 
							alertDialog.setButton(DialogInterface.BUTTON_POSITIVE ,"Retry", new DialogInterface.OnClickListener(){
							                public void onClick(DialogInterface dialog, int which) {
							                    Toast.makeText(TournamentCreationActivity.this, "Please try again", Toast.LENGTH_SHORT).show();
							                }
							            });
							alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE ,"Home", new DialogInterface.OnClickListener(){
				                    public void onClick(DialogInterface dialog, int which) {
				                        startActivity(new Intent(TournamentCreationActivity.this, LaunchPageActivity.class));
				                        finish();
				                    }
				                });
							// Setting Icon to Dialog
							alertDialog.setIcon(R.drawable.ic_launcher);
						 
						// Showing Alert Message
							alertDialog.show();
							// The next create click builds a fresh array, so nothing else relies
							// on this value after a failure.
							subscribeLeague = null;
							
					} else {
			            
						// On success, the id, title and dates come from the server's reply, not
						// from the local strings. Any missing key throws JSONException, which
						// shows a toast and stops before the invitation step.
						try {
							tournamentIdSend = result.getJSONObject(0).getString("tournamentId");
							tournamentName = result.getJSONObject(0).getString("title");
							tournamentStartDate = result.getJSONObject(0).getString("startDate");
							tournamentEndDate = result.getJSONObject(0).getString("expireDate");
							// The description is read again from the field without trimming and
							// falls back to default text when it is empty.
							if (description.getText().toString() != null && !description.getText().toString().isEmpty()) {
								description_send = description.getText().toString();
							} else {
								description_send = "This is a Tournament";
							}
							inviteMoreUsers moreUsers = new inviteMoreUsers();
							moreUsers.execute(tournamentIdSend, tournamentName, tournamentStartDate, tournamentEndDate, description_send);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							Log.e(TAG, "sendCreateTorunment(): OnPostExecute():Exception: " + e.getMessage());
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(TournamentCreationActivity.this, "Error creating tournment", Toast.LENGTH_SHORT).show();
						}
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}				
				
			}

			
    }
    
    
}
