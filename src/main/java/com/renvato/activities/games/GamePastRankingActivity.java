/*
 * Shows a finished game's results on two tabs. A statistics fragment is built from gain, loss,
 * badge and badge score, and a ranking fragment from the game id. These values come from the
 * launching intent, or after re-creation from the state that onSaveInstanceState writes. Both
 * fragments sit in one container, and the isRanking flag, flipped by the two tab labels, drives
 * update(), which restyles the labels and shows one fragment while hiding the other. Flurry
 * sessions open in onStart and close in onStop, with page views and events logged along the way.
 */
package com.renvato.activities.games;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renvato.fragments.games.GamePastRankingRankFragment;
import com.renvato.fragments.games.GamePastRankingStatisticsFragment;
import com.wingo.renvato.nbadraft.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class GamePastRankingActivity extends Activity {
	private GamePastRankingStatisticsFragment statistics = null;
	private GamePastRankingRankFragment ranking = null;

	/**
	 * True while the ranking tab is shown. It is not saved itself; on re-creation it is read back
	 * from the ranking fragment's hidden state.
	 */
	private boolean isRanking = true;

	private TextView statisticsTV;
	private TextView rankingTV;

	private int lose;
	private int gain;
	private int badgeScore;
	private String gameId;
	private String badge;

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));

		FlurryAgent.onPageView();

		// The Flurry user id is set only when USER exists and has a username; a JSONException
		// leaves the session running without one.
		if ((com.renvato.utils.Constants.USER != null)
				&& com.renvato.utils.Constants.USER.has("username")) {

			try {
				FlurryAgent.setUserId(com.renvato.utils.Constants.USER
						.getString("username"));
			} catch (JSONException e) {
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// First, so that a re-created screen has its fragments back before they are looked up below.
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		// Saved state wins over the intent, so values survive re-creation; a missing key falls
		// back to 0 or an empty string.
		if (savedInstanceState != null) {
			lose = savedInstanceState.getInt("EXTRA_LOSE", 0);
			gain = savedInstanceState.getInt("EXTRA_GAIN", 0);
			badge = savedInstanceState.getString("EXTRA_BADGE",
					"");
			badgeScore = savedInstanceState.getInt("EXTRA_BADGE_SCORE",
					0);

			gameId = savedInstanceState.getString("EXTRA_GAME_ID",
					"");
		} else {
			lose = intent.getExtras().getInt("lose");
			gain = intent.getExtras().getInt("gain");
			badge = intent.getExtras().getString("badge");
			badgeScore = intent.getExtras().getInt("badgeScore");

			gameId = intent.getExtras().getString("gameId");
		}

		setContentView(R.layout.more_myranking);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("Game Ranking");

		// Initialize the controls

		statisticsTV = (TextView) findViewById(R.id.more_myranking_all);
		rankingTV = (TextView) findViewById(R.id.more_myranking_weekly);

		statisticsTV.setText("Statistics");
		rankingTV.setText("Ranking");

		// These fresh instances are used only on a first start; on re-creation they are replaced
		// below by the restored fragments found by tag.
		statistics = GamePastRankingStatisticsFragment.newInstance(gain, lose,
				badge, badgeScore);
		ranking = GamePastRankingRankFragment.newInstance(gameId);

		// Both fragments share one container and start hidden, so update() decides which one is
		// visible. They are added once, with tags; a re-created screen takes the restored ones
		// instead, with the tab that was shown.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.add(R.id.more_content, statistics, "Statistics");
			transaction.add(R.id.more_content, ranking, "Ranking");
			transaction.hide(statistics);
			transaction.hide(ranking);

			transaction.commit();
		} else {
			statistics = (GamePastRankingStatisticsFragment) getFragmentManager().findFragmentByTag("Statistics");
			ranking = (GamePastRankingRankFragment) getFragmentManager().findFragmentByTag("Ranking");
			// For example, if statistics was showing before rotation, ranking is hidden, so
			// isRanking becomes false and update() keeps statistics visible.
			isRanking = !ranking.isHidden();
		}

		statisticsTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on the tab already selected does nothing, so no event is logged and no
				// transaction is committed.
				if (isRanking) {
					FlurryAgent.logEvent("PastGameRanking_Stats_shown");

					isRanking = false;
					update();
				}
			}
		});

		rankingTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isRanking) {
					FlurryAgent.logEvent("PastGameRanking_Ranking_shown");

					isRanking = true;
					update();
				}

			}
		});

		// Shows the ranking tab first, because isRanking starts true, or the restored tab.
		update();

		FlurryAgent.onPageView();
		// The badge value is attached as a parameter to the event below.
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("badge", badge);
		FlurryAgent.logEvent("PastGameRanking_RankingFragment_shown",
				articleParams);
	}

	// Highlights the selected tab and shows the matching fragment
	private void update() {

		// The selected label gets a white background and custom_bule text, while the other gets
		// the blue header and light text.
		if (isRanking) {
			// Components
			statisticsTV.setBackgroundResource(R.drawable.blue_header);
			statisticsTV.setTextColor(Color.parseColor("#77a7c7"));

			rankingTV.setBackgroundColor(Color.WHITE);
			rankingTV.setTextColor(getResources().getColor(R.color.custom_bule));

			// Fragments
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			// Showing one fragment and hiding the other in a single transaction switches tabs in
			// one commit.
			transaction.show(ranking);
			transaction.hide(statistics);
			transaction.commit();
		} else {
			// Components
			rankingTV.setBackgroundResource(R.drawable.blue_header);
			rankingTV.setTextColor(Color.parseColor("#77a7c7"));

			statisticsTV.setBackgroundColor(Color.WHITE);
			statisticsTV.setTextColor(getResources().getColor(
					R.color.custom_bule));

			// Fragments
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.hide(ranking);
			transaction.show(statistics);
			transaction.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes this screen and reports the item as handled; any other item goes to the
		// superclass, whose result is returned.
		boolean retVal = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// These keys must match those read in onCreate.
		state.putString("EXTRA_GAME_ID", gameId);
		state.putString("EXTRA_BADGE", badge);

		state.putInt("EXTRA_LOSE", lose);
		state.putInt("EXTRA_GAIN", gain);
		state.putInt("EXTRA_BADGE_SCORE", badgeScore);

		// The superclass call saves the fragment manager's state, including which fragment is
		// hidden, which onCreate uses to pick the tab.
		super.onSaveInstanceState(state);
	}
}
