/*
 * Shows the ranking of one past game in one of two lists: all players, or only followed players
 * plus the current user. onCreateView sets up the two tab buttons, starts GetRanking and may show
 * a hint dialog. Each tab click runs GetRanking or GetFollowingRanking, which fetch JSON rows on a
 * worker thread. On the UI thread they then store the rows, set followingToggle and install a new
 * ItemAdapter and row click handler. ItemAdapter reads followingToggle to choose which stored
 * array it counts and draws, and currentUserBadge and currentUserProfit are shared by the tasks,
 * the adapter and the click handlers.
 */
package com.renvato.fragments.games;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.renvato.widget.RoundedImageView;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create it through newInstance, because onCreateView reads the game id from the arguments bundle
 * and getArguments() is null on a fragment that never had arguments set.
 */
public class GamePastRankingRankFragment extends Fragment {
	ItemAdapter adapter;
	private String gameId;
	ListView listview;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The person drawable is shown while loading, for an empty URI and on failure; images are
	 * cached in memory and on disk, and EXIF orientation is applied.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.more_rank_person)
			.showImageForEmptyUri(R.drawable.more_rank_person)
			.showImageOnFail(R.drawable.more_rank_person).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true).build();
	/**
	 * Last rows fetched for all players. A fetch that yields no rows leaves the old value, and
	 * list positions index straight into this array.
	 */
	private JSONArray jsonArray;
	/**
	 * Last rows fetched for the following list, kept the same way as jsonArray.
	 */
	private JSONArray jsonArrayFollowing;
	private TextView all;
	private TextView following;
	/**
	 * false selects jsonArray and true selects jsonArrayFollowing. Each onPostExecute sets it
	 * before building the adapter, so getCount and getView read the array that was just stored.
	 */
	private boolean followingToggle = false;
	/**
	 * Holds the stored popUpForCompare flag once it has been read; it starts true, so the hint
	 * shows when nothing is stored.
	 */
	private boolean popUp = true;
	/**
	 * The current user's badge and profit in this game, passed to the comparison screen on every
	 * row click other than the user's own row.
	 */
	private String currentUserBadge;
	private int currentUserProfit;
	public static GamePastRankingRankFragment newInstance(String gameId) {
		GamePastRankingRankFragment myFragment = new GamePastRankingRankFragment();
		Bundle args = new Bundle();
		args.putString("EXTRA_GAME_ID", gameId);
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Defaults to an empty string when the bundle has no game id.
		gameId = getArguments().getString("EXTRA_GAME_ID", "");
		SharedPreferences.Editor edit;
		SharedPreferences popUpForCreateTournament = getActivity()
				.getSharedPreferences("popUpForCreateTournament", Context.MODE_PRIVATE);
		// Example: with no stored key, count becomes 1 and 1 is written. On the next visit the
		// stored 1 gives count 2, nothing is written, and the value stays 1.
		int count = 0;
		if (popUpForCreateTournament.contains("popUpForCreateTournament")) {
			count = popUpForCreateTournament.getInt("popUpForCreateTournament", 0) + 1;
		} else {
			count++;

		}
		edit = popUpForCreateTournament.edit();

		if (count == 1) {
			edit.putInt("popUpForCreateTournament", count);
			edit.commit();

		}
		// Inflated with no parent; the fragment attaches the returned view itself.
		View view = inflater.inflate(R.layout.game_past_ranking_ranking, null);
		listview = (ListView) view
				.findViewById(R.id.game_past_ranking_ranking_listview);
		all = (TextView) view
				.findViewById(R.id.profile_fragment_statistics_monthlybn);
		following = (TextView) view
				.findViewById(R.id.profile_fragment_statistics_allbn);
		// The all-players tab restyles both buttons and fetches again on every click; no earlier
		// result is reused.
		all.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				all.setBackgroundResource(R.drawable.profile_textview_roundcorner_left_selected);
				all.setTextColor(Color.WHITE);
				following.setBackgroundResource(R.drawable.profile_textview_roundcorner_right);
				following.setTextColor(getResources().getColor(
						R.color.custom_green));
				GetRanking rankingLoad = new GetRanking();
				rankingLoad.execute();
			}
		});
		// The following tab logs an analytics event, restyles both buttons and starts a fresh
		// fetch of the following ranking.
		following.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("profilePage_History_all_shown");
				all.setBackgroundResource(R.drawable.profile_textview_roundcorner_left);
				following.setTextColor(Color.WHITE);
				following
						.setBackgroundResource(R.drawable.profile_textview_roundcorner_right_selected);
				all.setTextColor(getResources().getColor(R.color.custom_green));
				GetFollowingRanking followingLoad = new GetFollowingRanking();
				followingLoad.execute();
			}
		});
		// The first load always shows all players. The task finishes later on the UI thread, so
		// the hint dialog normally appears before the list is filled.
		GetRanking rankingLoad = new GetRanking();
		rankingLoad.execute();
		showPopUp();
		return view;
	}

	/**
	 * Shows the hint when the popUpForCompare key is missing or its stored value is true; a stored
	 * false suppresses it and also sets popUp to false.
	 */
	private void showPopUp() {
		SharedPreferences popUpForCompare = getActivity().getSharedPreferences("popUpForCompare",
				Context.MODE_PRIVATE);
		if (popUpForCompare.contains("popUpForCompare")) {
			popUp = popUpForCompare.getBoolean("popUpForCompare", true);
			if (popUp) {
				popUpDialogToExit(getActivity());
			}
		} else
			popUpDialogToExit(getActivity());

	}

	/**
	 * The Got it handler does nothing, and the dialog closes by itself when its button is pressed.
	 */
	public void popUpDialogToExit(Activity context) {
		new AlertDialog.Builder(context)
				.setTitle("Click on any user to compare head to head")
				.setPositiveButton("Got it", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
					}
				}).show();
	}

	/**
	 * Fetches the full ranking on a worker thread. onPostExecute runs on the UI thread and then
	 * takes the rows, switches the list to them and replaces the adapter and the row click
	 * handler. If reading userId throws, the error is logged and jsonArray keeps its previous
	 * value.
	 */
	private class GetRanking extends AsyncTask<Void, Void, Void> {
		// Filled in the background and handed to the list in onPostExecute, on the UI thread.
		private JSONArray rows = null;
		@Override
		protected Void doInBackground(Void... params) {
			// Constants.USER.getString throws JSONException if the user object has no userId; rows
			// then stays null and no request is made.
			try {
				rows = ConnectServer
						.GetJsonArrayGet(Constants.getURLGamesPastRanking(
								Constants.USER.getString("userId"), gameId));

			} catch (JSONException e) {
				FlurryAgent.onError("JSONException", e.getMessage(), e);
			}
			return null;
		}

		@SuppressLint("DefaultLocale") 
		protected void onPostExecute(Void result) {
			// A null rows keeps the previously stored array, so the list redraws the last good
			// data.
			if (rows != null) {
				jsonArray = rows;
			}
			followingToggle = false;
			// The user's own badge and profit are taken here, as the user's row may never be drawn.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject row = jsonArray.optJSONObject(i);
				if (row.optString("username").equals(Constants.USER.optString("username"))) {
					currentUserBadge = row.optString("badge");
					currentUserProfit = row.optInt("gameProfit");
				}
			}
			// A new adapter is installed on each fetch rather than notifying the old one, so the
			// list restarts from the array selected by followingToggle.
			adapter = new ItemAdapter();
			listview.setAdapter(adapter);
			// The handler reads the jsonArray field at click time. getItemId returns the position,
			// so position n always means jsonArray index n.
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position,
										long id) {

					try {
						// Tapping one's own row opens a profile screen with the user's id. Any
						// other row opens the head-to-head comparison.
						if (jsonArray.getJSONObject(position)
								.getString("username")
								.equals(Constants.USER.getString("username"))) {

							Utils.StartProfileActivity4others(getActivity(),
									jsonArray.getJSONObject(position)
											.getString("userId"));

						} else {
							// The current user's profit and badge come from the fields that
							// GetRanking.onPostExecute fills in.
							Utils.StartCompareUser(
									getActivity(),
									jsonArray.getJSONObject(position)
											.getString("userId"),
									gameId,
									jsonArray.getJSONObject(position)
											.getString("username"),
									jsonArray.getJSONObject(position).getInt(
											"gameProfit"),
									currentUserProfit,
									jsonArray.getJSONObject(position).getString(
											"badge"),
									currentUserBadge,
									jsonArray.getJSONObject(position).getString(
											"pictureURL"),
									jsonArray.getJSONObject(position).optString(
											"avatarCode"),
									true,
									"ACTIVE",
									"",
									"", false);
						}

					} catch (JSONException e) {
						// A missing or mistyped field in the clicked row lands here, and no screen
						// is opened.
						FlurryAgent.onError("JSONException", e.getMessage(), e);
					}

				}
			});
			super.onPostExecute(result);
		}
	}

	/**
	 * Same flow as GetRanking, but fetches the following ranking into jsonArrayFollowing.
	 */
	private class GetFollowingRanking extends AsyncTask<Void, Void, Void> {
		// Filled in the background and handed to the list in onPostExecute, on the UI thread.
		private JSONArray rows = null;

		@Override
		protected Void doInBackground(Void... params) {

			try {

				rows = ConnectServer
						.GetJsonArrayGet(Constants.getURLGamesPastFollowingRanking(
								Constants.USER.getString("userId"), gameId));

			} catch (JSONException e) {

				FlurryAgent.onError("JSONException", e.getMessage(), e);

			}
			return null;
		}

		protected void onPostExecute(Void result) {
			// As in GetRanking, a null result keeps the previous following rows.
			if (rows != null) {
				jsonArrayFollowing = rows;
			}
			// Set to true before the adapter is built, so getCount returns
			// jsonArrayFollowing.length().
			followingToggle = true;

			adapter = new ItemAdapter();
			listview.setAdapter(adapter);

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position,
										long id) {

					try {
						// Same choice as in the all-players handler, but indexed into
						// jsonArrayFollowing. Hidden rows still hold their positions, so indices
						// match.
						if (jsonArrayFollowing.getJSONObject(position)
								.getString("username")
								.equals(Constants.USER.getString("username"))) {

							Utils.StartProfileActivity4others(getActivity(),
									jsonArrayFollowing.getJSONObject(position)
											.getString("userId"));

						} else {

							Utils.StartCompareUser(
									getActivity(),
									jsonArrayFollowing.getJSONObject(position)
											.getString("userId"),
									gameId,
									jsonArrayFollowing.getJSONObject(position)
											.getString("username"),
									jsonArrayFollowing.getJSONObject(position)
											.getInt("gameProfit"),
									currentUserProfit,
									jsonArrayFollowing.getJSONObject(position)
											.getString("badge"),currentUserBadge,
									jsonArrayFollowing.getJSONObject(position)
											.getString("pictureURL"),
									jsonArrayFollowing.getJSONObject(position)
											.optString("avatarCode"),true,
											"ACTIVE",
											"","", false);
						}

					} catch (JSONException e) {
						FlurryAgent.onError("JSONException", e.getMessage(), e);
					}

				}
			});

			super.onPostExecute(result);
		}

	}

	/**
	 * Draws rows from whichever array followingToggle selects. One adapter is created per finished
	 * fetch.
	 */
	@SuppressLint("DefaultLocale") 
	private class ItemAdapter extends BaseAdapter {

		/**
		 * Caches the row's child views so recycled rows skip findViewById; it is stored as the row
		 * view's tag.
		 */
		private class ViewHolder {
			public TextView name;
			public TextView rank;
			public TextView gameProfit;
			public RoundedImageView photo;
			public ImageView fblogo;
			public ImageView badge;
			public TextView tier;
		}

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		@Override
		public int getCount() {
			// Example: with followingToggle false and 25 rows in jsonArray, the list has 25 rows.
			return (!followingToggle) ? jsonArray.length() : jsonArrayFollowing
					.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row data; callers index the JSON arrays
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@SuppressLint("DefaultLocale") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// A new row is inflated and its holder built only when there is no view to recycle.
			// Otherwise the tag holds the earlier holder.
			if (convertView == null) {
				view = getActivity().getLayoutInflater().inflate(
						R.layout.games_past_ranking_ranking_item, parent,
						false);
				holder = new ViewHolder();
				holder.tier = (TextView) view
						.findViewById(R.id.games_past_ranking_ranking_item_tier);
				holder.name = (TextView) view
						.findViewById(R.id.games_past_ranking_ranking_item_name);
				holder.photo = (RoundedImageView) view
						.findViewById(R.id.games_past_ranking_ranking_item_photo);
				holder.fblogo = (ImageView) view
						.findViewById(R.id.games_past_ranking_ranking_item_fb_logo);
				holder.gameProfit = (TextView) view
						.findViewById(R.id.games_past_ranking_ranking_item_gain);
				holder.rank = (TextView) view
						.findViewById(R.id.games_past_ranking_ranking_item_rank);
				holder.badge = (ImageView) view
						.findViewById(R.id.games_past_ranking_ranking_item_badge);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			try {
				if (followingToggle) {
					JSONObject jsonObject = jsonArrayFollowing.getJSONObject(position);
					// Only followed users and the current user are shown in this list
					if (!jsonObject.getBoolean("isFollowing") && !(jsonObject.getString("username").equals(Constants.USER.getString("username")))) {

						view.setVisibility(View.GONE);
					} else {
						// Needed because a recycled row may have been set to GONE while drawing an
						// earlier position.
						view.setVisibility(View.VISIBLE);

						// The follow logo changes only when the row has an isFollowing key.
						if (jsonObject.has("isFollowing")) {
							if (jsonObject.getBoolean("isFollowing")) {
								holder.fblogo.setVisibility(View.VISIBLE);
							} else {
								holder.fblogo.setVisibility(View.INVISIBLE);
							}
						}
						// Positive profit gets a plus sign in front of the getShortNum text. Zero
						// and negative values get no prefix.
						if (jsonObject.getInt("gameProfit") > 0)
							holder.gameProfit.setText("+"
									+ Utils.getShortNum(jsonObject
											.getInt("gameProfit")));

						else
							holder.gameProfit.setText(Utils.getShortNum(jsonObject
									.getInt("gameProfit")));

						holder.name.setText(jsonObject.getString("username"));
						holder.rank.setText(jsonObject.getString("rank"));
						// Every branch sets all three text colours, so a recycled row never keeps
						// red from the user's own row.
						if (jsonObject.getString("username").equals(
								Constants.USER.getString("username"))) {

							// In the following list only the profit is refreshed here; the badge
							// keeps the value from the all-players fetch.
							currentUserProfit = jsonObject.getInt("gameProfit");
							holder.name.setTextColor(getResources().getColor(
									R.color.custom_red));
							holder.gameProfit.setTextColor(getResources()
									.getColor(R.color.custom_red));
							holder.rank.setTextColor(getResources().getColor(
									R.color.custom_red));
						} else {

							holder.name.setTextColor(getResources().getColor(
									R.color.custom_green));
							holder.gameProfit.setTextColor(getResources()
									.getColor(R.color.custom_green));
							holder.rank.setTextColor(getResources().getColor(
									R.color.custom_green));

						}

						String PictureUrl = jsonObject.getString("pictureURL");
						// A row with a non-empty avatarCode shows a local drawable from
						// Utils.getDrawable. A row without one loads pictureURL through the image
						// loader with the options above.
						if (!jsonObject.has("avatarCode")) {
							imageLoader.displayImage(PictureUrl, holder.photo,
									options, animateFirstListener);
						} else {
							if (jsonObject.getString("avatarCode") != null
									&& jsonObject.getString("avatarCode") != "null"
									&& !jsonObject.getString("avatarCode")
									.isEmpty())
								holder.photo
										.setImageResource(Utils.getDrawable(
												getActivity(),
												jsonObject.getString("avatarCode")));
							else
								imageLoader.displayImage(PictureUrl,
										holder.photo, options,
										animateFirstListener);
						}
						String badgeText = jsonObject.getString("badge");
						// GoldMetalScore, SilverMetalScore and BronzeMetalScore map to Top 10%,
						// Top 20% and Top 30% with tier drawables 1 to 3.
						if (badgeText.equals("GoldMetalScore")) {
							holder.tier.setText("Top 10%");
							holder.tier.setVisibility(View.VISIBLE);
							holder.badge.setImageResource(R.drawable.badge_1tier);
							holder.badge.setVisibility(View.VISIBLE);
						} else if (badgeText.equals("SilverMetalScore")) {
							holder.tier.setText("Top 20%");
							holder.tier.setVisibility(View.VISIBLE);
							holder.badge.setImageResource(R.drawable.badge_2tier);
							holder.badge.setVisibility(View.VISIBLE);
						} else if (badgeText.equals("BronzeMetalScore")) {
							holder.tier.setText("Top 30%");
							holder.tier.setVisibility(View.VISIBLE);
							holder.badge.setImageResource(R.drawable.badge_3tier);
							holder.badge.setVisibility(View.VISIBLE);
						} else {
							// Any other badge hides the tier text and blanks the badge, so a
							// recycled row does not keep an earlier badge. INVISIBLE keeps the
							// badge's space in the layout.
							holder.tier.setVisibility(View.GONE);
							holder.badge.setVisibility(View.INVISIBLE);
						}

					}
				} else {

					// In the all-players list every row is shown, so there is no visibility test
					// here.
					JSONObject jsonObject = jsonArray.getJSONObject(position);

					if (jsonObject.has("isFollowing")) {
						if (jsonObject.getBoolean("isFollowing")) {
							holder.fblogo.setVisibility(View.VISIBLE);
						} else {

							holder.fblogo.setVisibility(View.INVISIBLE);
						}
					}
					if (jsonObject.getInt("gameProfit") > 0)
						holder.gameProfit.setText("+"
								+ Utils.getShortNum(jsonObject
										.getInt("gameProfit")));

					else
						holder.gameProfit.setText(Utils.getShortNum(jsonObject
								.getInt("gameProfit")));

					holder.name.setText(jsonObject.getString("username"));
					holder.rank.setText(jsonObject.getString("rank"));
					if (jsonObject.getString("username").equals(
							Constants.USER.getString("username"))) {
						// Both were already set from the all-users list in GetRanking.onPostExecute.
						currentUserBadge =jsonObject
								.getString("badge");
						currentUserProfit = jsonObject.getInt("gameProfit");
						holder.name.setTextColor(getResources().getColor(
								R.color.custom_red));
						holder.gameProfit.setTextColor(getResources().getColor(
								R.color.custom_red));
						holder.rank.setTextColor(getResources().getColor(
								R.color.custom_red));
					} else {

						holder.name.setTextColor(getResources().getColor(
								R.color.custom_green));
						holder.gameProfit.setTextColor(getResources().getColor(
								R.color.custom_green));
						holder.rank.setTextColor(getResources().getColor(
								R.color.custom_green));

					}

					// Same picture choice as in the following branch: a local avatar when
					// avatarCode is set, otherwise the remote pictureURL.
					String PictureUrl = jsonObject.getString("pictureURL");
					if (!jsonObject.has("avatarCode")) {
						imageLoader.displayImage(PictureUrl, holder.photo,
								options, animateFirstListener);
					} else {
						if (jsonObject.getString("avatarCode") != null
								&& jsonObject.getString("avatarCode") != "null"
								&& !jsonObject.getString("avatarCode")
								.isEmpty())
							holder.photo.setImageResource(Utils.getDrawable(
									getActivity(),
									jsonObject.getString("avatarCode")));
						else
							imageLoader.displayImage(PictureUrl, holder.photo,
									options, animateFirstListener);
					}

					// Same badge-to-tier mapping as the following branch, including the reset for
					// unknown badges.
					String badgeText = jsonObject.getString("badge");
					if (badgeText.equals("GoldMetalScore")) {
						holder.tier.setText("Top 10%");
						holder.tier.setVisibility(View.VISIBLE);
						holder.badge.setImageResource(R.drawable.badge_1tier);
						holder.badge.setVisibility(View.VISIBLE);
					} else if (badgeText.equals("SilverMetalScore")) {
						holder.tier.setText("Top 20%");
						holder.tier.setVisibility(View.VISIBLE);
						holder.badge.setImageResource(R.drawable.badge_2tier);
						holder.badge.setVisibility(View.VISIBLE);
					} else if (badgeText.equals("BronzeMetalScore")) {
						holder.tier.setText("Top 30%");
						holder.tier.setVisibility(View.VISIBLE);
						holder.badge.setImageResource(R.drawable.badge_3tier);
						holder.badge.setVisibility(View.VISIBLE);
					} else {
						holder.tier.setVisibility(View.GONE);
						holder.badge.setVisibility(View.INVISIBLE);
					}

				}

			} catch (JSONException e) {

				// A missing field stops filling the row at that point, and the fields not yet set
				// keep what the recycled view held.
				FlurryAgent.onError("JSONException", e.getMessage(), e);

			}
			// The row is returned even after an exception, so the list keeps its count of rows.
			return view;
		}
	}
}
