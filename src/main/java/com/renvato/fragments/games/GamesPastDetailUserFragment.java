/*
 * Builds a result card from the arguments that newInstance packs into a Bundle. The pick status
 * chooses one colour and headline, and the question JSON fills the pick, odds, wager, profit and
 * winner lines. Because the values live in the arguments, the fragment can be recreated through
 * its empty constructor and still show the same card.
 */
package com.renvato.fragments.games;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page 0 of the past question pager: the current user's own result for the question, read from
 * the question JSON (userInfo, pool odds, winnerPick) and coloured by userPickStatus
 * (0 tie, 1 win, 2 loss).
 */
public class GamesPastDetailUserFragment extends Fragment {
	private static final String TAG = "Games_Past_Detail_User";

	public static GamesPastDetailUserFragment newInstance(int userPickStatus, String jsonObject) {
		GamesPastDetailUserFragment myFragment = new GamesPastDetailUserFragment();

		Bundle args = new Bundle();
		args.putInt("EXTRA_USER_PICK_STATUS", userPickStatus);
		args.putString("EXTRA_JSON_OBJECT", jsonObject);
		myFragment.setArguments(args);

		return myFragment;
	}

	public GamesPastDetailUserFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A missing status gives -1, which falls to the default case: grey text and no headline.
		int userPickStatus = getArguments().getInt("EXTRA_USER_PICK_STATUS", -1);
		JSONObject jsonObject;
		try {
			// Missing or unparseable JSON becomes an empty object, so the card shows no winner and
			// the no-pick message instead of failing.
			jsonObject = new JSONObject(getArguments().getString("EXTRA_JSON_OBJECT", ""));
		} catch (JSONException e) {
			jsonObject = new JSONObject();
		}

		View view = inflater.inflate(R.layout.games_detail_viewpager_user, container, false);

		TextView status = (TextView) view.findViewById(R.id.games_detail_user_status);
		TextView pick = (TextView) view.findViewById(R.id.games_detail_user_pick);
		TextView wager = (TextView) view.findViewById(R.id.games_detail_user_wager);
		TextView profit = (TextView) view.findViewById(R.id.games_detail_user_profit);
		TextView winner = (TextView) view.findViewById(R.id.games_detail_user_winner);
		View amounts = view.findViewById(R.id.games_detail_user_amounts);

		int color;
		switch (userPickStatus) {
		case 0:
			color = getResources().getColor(R.color.custom_dark_grey);
			status.setText("YOU TIED!!");
			break;
		case 1:
			color = getResources().getColor(R.color.custom_orange);
			status.setText("YOU WON!!");
			break;
		case 2:
			color = getResources().getColor(R.color.custom_bule);
			status.setText("YOU LOST!!");
			break;
		default:
			color = getResources().getColor(R.color.custom_dark_grey);
			status.setText("");
			break;
		}
		// Only the status, pick and profit views take the colour; wager and winner keep the colour
		// set in the layout.
		status.setTextColor(color);
		pick.setTextColor(color);
		profit.setTextColor(color);

		try {
			int winnerPick = jsonObject.optInt("winnerPick", 0);
			// A winnerPick of 1 or 2 names the key that holds the winning answer, e.g. 2 reads
			// pick2; any other value, including the default 0, leaves the winner line empty.
			if (winnerPick == 1 || winnerPick == 2) {
				winner.setText("Winner: " + jsonObject.getString("pick" + winnerPick));
			} else {
				winner.setText("");
			}

			JSONObject userInfo = jsonObject.optJSONObject("userInfo");
			// Without a userPick the headline is cleared even for a win or loss status, and the
			// wager and profit row is hidden.
			if (userInfo == null || !userInfo.has("userPick")) {
				status.setText("");
				pick.setText("You made no pick on this question");
				amounts.setVisibility(View.GONE);
			} else {
				int userPick = userInfo.getInt("userPick");
				String odds = "";
				JSONObject pool = jsonObject.optJSONObject("pool");
				// Odds are stored per pick, e.g. userPick 1 reads pool.pick1odds, and 1.5 prints
				// as " (odds: 1.5x)"; a missing pool or key drops the odds text.
				if (pool != null && pool.has("pick" + userPick + "odds")) {
					odds = " (odds: " + pool.getDouble("pick" + userPick + "odds") + "x)";
				}
				pick.setText("Your pick: " + jsonObject.getString("pick" + userPick) + odds);
				wager.setText("$" + userInfo.getInt("userWager"));
				profit.setText("$" + userInfo.getInt("questionProfit"));
				amounts.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			// A missing required key, such as userWager, stops filling at that point and leaves
			// the fields already set; it is reported to Flurry instead of crashing.
			FlurryAgent.onError("JSONException", e.getMessage(), e);
		}

		return view;
	}
}
