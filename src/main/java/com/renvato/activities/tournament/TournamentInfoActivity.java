/*
 * Shows one tournament's details, read-only, from intent extras: title, description, start and end
 * dates, and leagues. Dates are shown again as "yyyy-MM-dd", and each league named in the
 * upper-case JSON array lights its logo and check mark. The Up arrow closes the screen.
 */
package com.renvato.activities.tournament;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.neopixl.pixlui.components.textview.TextView;
import com.wingo.renvato.nbadraft.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class TournamentInfoActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tournament_info);
		getActionBar().setTitle("Tournament Information");
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	TextView title = (TextView) findViewById(R.id.tournament_info_title);
    	title.setText(getIntent().getExtras().getString("tournamentTitle"));
    	TextView desc = (TextView) findViewById(R.id.tournament_info_desc);
    	
    	// The literal text "null" in the description extra is shown as an empty description.
    	if (getIntent().getExtras().getString("tournamentDescription").equals("null")) {
    		desc.setText("");
    	} else {
    		desc.setText(getIntent().getExtras().getString("tournamentDescription"));
    	}
    	
    	
   //// show league info /////////
    	ImageView nba = (ImageView) findViewById(R.id.nba_button);
    	ImageView epl = (ImageView) findViewById(R.id.epl_button);
    	ImageView mlbImageView = (ImageView) findViewById(R.id.mlb_button);
    	
    	ImageView check_mark1 = (ImageView) findViewById(R.id.league_pick_league_check1);    	
    	ImageView check_mark2 = (ImageView) findViewById(R.id.league_pick_league_check2);    	
    	ImageView check_mark3 = (ImageView) findViewById(R.id.league_pick_league_check3);
    	
    	Date startDate = null;
    	Date endDate = null;
    	
    	// When parsing, digit counts are not enforced, so "2015-6-20" is accepted. It is then
    	// redisplayed as "2015-06-20". A date that can't be read is shown as it was given.
    	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    	// Both dates are parsed in one try block. If the start date fails to parse, the end date
    	// is never parsed, so both stay null and are shown as given.
    	try {
			startDate = df.parse(getIntent().getExtras().getString("tournamentStartDate"));
			endDate = df.parse(getIntent().getExtras().getString("tournamentEndDate"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	
    	
    	TextView startDateText = (TextView) findViewById(R.id.tournament_info_startDate);
    	startDateText.setText(startDate != null ? df.format(startDate) : getIntent().getExtras().getString("tournamentStartDate"));
    	
    	TextView endDateText = (TextView) findViewById(R.id.tournament_info_endDate);
    	endDateText.setText(endDate != null ? df.format(endDate) : getIntent().getExtras().getString("tournamentEndDate"));
    	
		// Matching is exact and case-sensitive, so only "NBA", "MLB" and "EPL" count; a leagues
		// extra that cannot be parsed leaves every logo plain.
		boolean ifNBA = false;
		boolean ifEPL = false;
		boolean ifMLB = false;
		try {
	    	JSONArray leagues = new JSONArray(getIntent().getExtras().getString("tournamentLeagues"));
	    	for (int i = 0; i < leagues.length(); i++){
	    		if (leagues.get(i).equals("NBA"))
	    			ifNBA = true;
	    		if (leagues.get(i).equals("MLB"))
	    			ifMLB = true;
	    		if (leagues.get(i).equals("EPL"))
	    			ifEPL = true;
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	if (ifNBA) {
    		nba.setImageResource(R.drawable.nba_logo_red);
    		check_mark1.setVisibility(View.VISIBLE);
    	}
    	if (ifEPL) {
    		epl.setImageResource(R.drawable.epl_logo_red);
    		check_mark2.setVisibility(View.VISIBLE);
    	}
    	if (ifMLB) {
    		mlbImageView.setImageResource(R.drawable.mlb_logo_red);
    		check_mark3.setVisibility(View.VISIBLE);
    	}
		
	}

	/**
	 * Adds no items to the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The action bar's Up arrow closes this screen.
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
	
}
