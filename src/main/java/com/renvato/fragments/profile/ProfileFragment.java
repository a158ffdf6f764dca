/*
 * Shows a user's profile: header views filled in by ReceiveCommandFromActivity, a horizontal strip
 * of ranking banners fetched in the background, and two child fragments (statistics and history),
 * of which one is visible at a time. onCreate decides whether the profile belongs to the signed-in
 * user by comparing the argument id with the stored user, then starts the banner download.
 * onCreateView wires the buttons and adds or recovers the children, and for another user's profile
 * it checks the follow state. The isOwnProfile flag picks which id field, currentUserId or
 * followUserId, the tasks and click handlers use, and it survives recreation through
 * onSaveInstanceState.
 */
package com.renvato.fragments.profile;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renvato.activities.profile.ProfileEditActivity;
import com.renvato.activities.social.FriendsActivity;
import com.renvato.model.Banner;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.renvato.widget.HorizontalListView;
import com.wingo.renvato.nbadraft.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment { 
	/**
	 * Adapter over userBanners; setUpBanners calls notifyDataSetChanged on it after appending
	 * entries.
	 */
	private bannerAdapter hAdapter;
	private TextView statistics_bt;
	/**
	 * True shows the statistics child and false shows history; it starts true, so the first
	 * update() shows statistics.
	 */
	private boolean isStatistics = true;
	private TextView history_bt;
	private ProfileStatisticsFragment statisticsFragment;
	private ProfileHistoryFragment historyFragment;
	private TextView currentBalance;
	private TextView followerCount;
	private ImageView userPic;
	private TextView userName;
	private TextView userLevelName;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Loading, empty-URI and failed loads all show the same placeholder drawable, and results are
	 * cached in memory and on disk.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.more_rank_person)
			.showImageForEmptyUri(R.drawable.more_rank_person)
			.showImageOnFail(R.drawable.more_rank_person).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true).build();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private HorizontalListView hBanner;
	private TextView edit_bt;
	private boolean isOwnProfile;

	private String bannerMonth;
	private String bannerLeague;
	private int bannerRank = 1000000;
	/**
	 * Number of banners from the last accepted fetch. It stays 0 for an empty or error response,
	 * which hides the strip, and it is the denominator of each banner's "n / count" label.
	 */
	private int bannerCount = 0;
	private JSONArray serverBanners;
	private boolean ifBanner = false;
	/**
	 * Backing list shared with bannerAdapter; setUpBanners appends to it.
	 */
	public List<Banner> userBanners = new ArrayList<Banner>();
	/**
	 * Set only for another user's profile. currentUserId is set from the arguments for the own
	 * profile and is overwritten with the stored user id when the follow button is clicked.
	 */
	private String followUserId;
	private TextView followTxt;
	private TextView followButton;
	private String currentUserId;
	private String sessionToken;
	/**
	 * Written by ifFollowCheck and FollowOrder; while true, the follow button shows a toast
	 * instead of sending another request.
	 */
	private boolean ifFollowed;
	private JSONObject jsonObjectIffollowed;
	/**
	 * Avatar code currently shown, passed on to the edit screen; it stays empty until an avatar
	 * code is received.
	 */
	private String avatarString = "";

	/**
	 * The own-profile flag stored here is used only when onCreate cannot read the stored user id
	 * to compare against.
	 */
	public static ProfileFragment newInstance(String userId,
			boolean isOwnProfile) {
		ProfileFragment myFragment = new ProfileFragment();

		Bundle args = new Bundle();
		args.putString("EXTRA_USER_ID", userId);
		args.putBoolean("EXTRA_IS_OWN_PROFILE", isOwnProfile);
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// On first creation the children are built fresh; on recreation only the flag is restored,
		// and onCreateView recovers the children by tag.
		if (savedInstanceState == null) {
			this.statisticsFragment = ProfileStatisticsFragment
					.newInstance(getArguments().getString("EXTRA_USER_ID", ""));
			this.historyFragment = ProfileHistoryFragment
					.newInstance(getArguments().getString("EXTRA_USER_ID", ""));
			// For example, an argument "42" with a stored userId "42" gives an own profile. Any
			// exception while reading the stored user falls back to the flag passed to
			// newInstance.
			try {
				// Check if opening a friend's account or your account
				if (!getArguments()
						.getString("EXTRA_USER_ID", "")
						.equals(Constants.USER
								.getString("userId"))) {
					isOwnProfile = false;
				} else {
					isOwnProfile = true;
				}
			} catch (Exception e) {
				isOwnProfile = getArguments().getBoolean("EXTRA_IS_OWN_PROFILE",
						false);
			}
		} else {
			isOwnProfile = savedInstanceState.getBoolean("isOwnProfile");
		}
		// Only one of the two id fields is filled here; the other stays null unless the follow
		// click sets currentUserId.
		if (!isOwnProfile) {
			this.followUserId = getArguments().getString("EXTRA_USER_ID", "");
		} else {
			this.currentUserId = getArguments().getString("EXTRA_USER_ID", "");
		}

		// onCreate called so update banner data
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new UpdateBanner().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new UpdateBanner().execute();
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_layout, container, false);

		statistics_bt = (TextView) view
				.findViewById(R.id.profile_upcomming_bt);
		history_bt = (TextView) view.findViewById(R.id.profile_past_bt);
		userPic = (ImageView) view.findViewById(R.id.profile_layout_user_pic);
		userName = (TextView) view
				.findViewById(R.id.profile_layout_user_name);
		userLevelName = (TextView) view
				.findViewById(R.id.profile_layout_user_levelname);
		currentBalance = (TextView) view
				.findViewById(R.id.profile_currentBalance);
		followerCount = (TextView) view
				.findViewById(R.id.profile_followersCount);
		hBanner = (HorizontalListView) view.findViewById(R.id.horizontal_Banner);

		edit_bt = (TextView) view.findViewById(R.id.profile_edit_bt);

		// Both children go hidden into the same container under the tags "Stats" and "History",
		// which must match the findFragmentByTag lookups below; update() then shows one.
		if (savedInstanceState == null) {
			// Create the inner fragments
			FragmentTransaction fragmentTransaction = this
					.getChildFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.profile_layout_more_content,
					statisticsFragment, "Stats");
			fragmentTransaction.add(R.id.profile_layout_more_content,
					historyFragment, "History");
			fragmentTransaction.hide(statisticsFragment);
			fragmentTransaction.hide(historyFragment);
			fragmentTransaction.commit();
		} else {
			statisticsFragment = (ProfileStatisticsFragment) this
					.getChildFragmentManager().findFragmentByTag("Stats");
			historyFragment = (ProfileHistoryFragment) this
					.getChildFragmentManager().findFragmentByTag("History");
		}

		followButton = (TextView) view.findViewById(R.id.profile_follow_bt);
		// Acts only when Utils.hasProfileInfo is true. It reloads the session token and the
		// current user id from the stored user, which FollowOrder then reads on its background
		// thread, and logs an analytics event before deciding between the request and the toast.
		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.hasProfileInfo(getActivity())) {
					try {
						sessionToken = Constants.USER
								.getString("sessionToken");
						currentUserId = Constants.USER
								.getString("userId");
						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("userId", currentUserId);
						parameters.put("followUserId",
								followUserId);
						FlurryAgent.logEvent("profilePage_followUser",
								parameters);
						if (!ifFollowed) {
							FollowOrder order = new FollowOrder();
							order.execute();
						} else {
							Toast.makeText(getActivity(), "Already followed",
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		// Each tab button acts only when switching away from the other tab, so repeated taps
		// commit no redundant transactions.
		statistics_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isStatistics == false) {
					FlurryAgent.logEvent("profilePage_StatsFragment_shown");
					isStatistics = true;
					update();
				}
			}
		});
		history_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isStatistics) {
					FlurryAgent.logEvent("profilePage_HistoryFragment_shown");
					isStatistics = false;
					update();
				}
			}
		});
		hAdapter = new bannerAdapter();
		hBanner.setAdapter(hAdapter);

		// Applies the initial tab state to the buttons and the child fragments.
		update();

		// For another user's profile the edit button is hidden and the follow state is fetched;
		// for the own profile the follow button, balance and coin icon are hidden instead.
		if (isOwnProfile == false) {
			edit_bt.setVisibility(View.GONE);
			// ------------------Update data from server----------
			ifFollowCheck ifFollow = new ifFollowCheck();
			ifFollow.execute();

		}

		if (isOwnProfile == true) {
			edit_bt.setVisibility(View.VISIBLE);
			followButton.setVisibility(View.GONE);
			currentBalance.setVisibility(View.GONE);
			view.findViewById(R.id.profile_coin)
					.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Fetches the banners for whichever id matches isOwnProfile. The result is kept only when it
	 * is non-empty and its first element has no "error" key, and then setUpBanners either fills
	 * the strip or hides it.
	 */
	private class UpdateBanner extends AsyncTask<Void, Void, JSONArray> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			if (isOwnProfile) {
				return ConnectServer.GetJsonArrayGet(Constants
						.getURLBanner(currentUserId));
			} else {
				return ConnectServer.GetJsonArrayGet(Constants
						.getURLBanner(followUserId));
			}
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			try {
				if (result.length() > 0
						&& !result.getJSONObject(0).has("error")
						&& result.length() > 0) {

					// bannerCount and serverBanners are set together, because setUpBanners walks
					// serverBanners only when bannerCount is positive.
					bannerCount = result.length();
					serverBanners = result;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setUpBanners();
			super.onPostExecute(result);
		}

	}

	/**
	 * Turns each server entry into a Banner. For rank 2, league name "East" and date string "May",
	 * the text is "No.2 in East in May" with "silver_banner". An entry that lacks a field is
	 * skipped by the catch while the rest are still added.
	 */
	private void setUpBanners() {
		if (bannerCount > 0) {
			for (int i = 0; i < serverBanners.length(); i++) {
				try {
					JSONObject profileBanner = serverBanners.getJSONObject(i);
					String bannerDate = profileBanner.getString("bannerDateString");
					String league = ((JSONObject) profileBanner
							.get("league"))
							.getString("name");
					int rank = profileBanner.getInt("rank");
					
					// Create Banner Msg
					String bannerMsg = "";
					bannerMsg = "No.".concat("" + rank).concat(" in ")
							.concat(league).concat(" in ").concat(bannerDate);
					
					// Set Banner Color
					String bannerColor;
					// Rank 1 is gold, 2 silver and 3 red, and any other rank is blue; these names
					// are resolved to drawables by Utils.getDrawable in the adapter.
					switch (rank) {
					case 1:
						bannerColor = "gold_banner";
						break;
					case 2:
						bannerColor = "silver_banner";
						break;
					case 3:
						bannerColor = "red_banner";
						break;
					default:
						bannerColor = "blue_banner";
					}
					
					userBanners.add(new Banner(bannerMsg, rank, bannerDate, bannerColor));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Refreshes the strip after all entries are appended, then shows it.
			hAdapter.notifyDataSetChanged();
			hBanner.setVisibility(View.VISIBLE);
		}else{
    		hBanner.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The selected tab gets a white background and custom_bule text, and the other gets the header
	 * drawable and muted text. One transaction hides one child and shows the other, so both
	 * children must already be set by onCreate or onCreateView.
	 */
	private void update() {
		// Update button styles and show the selected fragment
		if (isStatistics) {
			// Setup button colors
			history_bt.setBackgroundResource(R.drawable.blue_header);
			history_bt.setTextColor(Color.parseColor("#77a7c7"));

			statistics_bt.setBackgroundColor(Color.parseColor("#ffffff"));
			statistics_bt.setTextColor(getResources().getColor(
					R.color.custom_bule));

			// Hide history fragment, show statistics fragment
			FragmentTransaction fragmentTransaction = this
					.getChildFragmentManager().beginTransaction();
			fragmentTransaction.hide(historyFragment);
			fragmentTransaction.show(statisticsFragment);
			fragmentTransaction.commit();
		} else {
			// Setup button colors
			statistics_bt.setBackgroundResource(R.drawable.blue_header);
			statistics_bt.setTextColor(Color.parseColor("#77a7c7"));

			history_bt.setBackgroundColor(Color.parseColor("#ffffff"));
			history_bt.setTextColor(getResources().getColor(
					R.color.custom_bule));

			// Hide statistics fragment, show history fragment
			FragmentTransaction fragmentTransaction = this
					.getChildFragmentManager().beginTransaction();
			fragmentTransaction.show(historyFragment);
			fragmentTransaction.hide(statisticsFragment);
			fragmentTransaction.commit();
		}
	}

	/* =========== COMMUNICATION BETWEEN ACTIVITY AND FRAGMENT ============ */
	/**
	 * Fills the profile views with the user data.
	 * 
	 * @param jsonObject
	 *            profile data sent by the hosting activity
	 */
	public void ReceiveCommandFromActivity(final JSONObject jsonObject) {
		// Every field is read with getString, so a missing key jumps to the catch and skips
		// everything after it, including the click listeners below.
		try {
			this.userName.setText(jsonObject
					.getString("username"));
			userLevelName.setText(jsonObject
					.getString("levelName"));
			this.currentBalance.setText(jsonObject
					.getString("currentBalance"));
			// The "N Followers" format is parsed back by FollowOrder, which takes the text before
			// the first space, so the two must stay in step.
			this.followerCount.setText(jsonObject
					.getString("followerCounter") + " Followers");

			// avatarCode is the user's chosen avatar; if it is not set, the
			// picture from pictureUrl is loaded instead
			String picUrl = jsonObject.getString("pictureUrl");
			if (jsonObject.getString("avatarCode") != null
					&& jsonObject.getString("avatarCode") != "null"
					&& !jsonObject.getString("avatarCode")
							.isEmpty()) {
				// Remembered so the edit screen receives the avatar code currently shown.
				avatarString = jsonObject
						.getString("avatarCode");
				this.userPic.setImageResource(Utils.getDrawable(getActivity(),
						jsonObject.getString("avatarCode")));
			} else {
				this.imageLoader.displayImage(picUrl, this.userPic,
						this.options, this.animateFirstListener);
			}

			// The action bar title takes the user name just set.
			getActivity().getActionBar().setTitle(userName.getText());

			// set onclick method after get all info
			this.followerCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							FriendsActivity.class);
					if (isOwnProfile) {
						intent.putExtra("userId", currentUserId);
					} else {
						intent.putExtra("userId", followUserId);
					}
					startActivity(intent);
				}
			});
			// Reads avatarString when clicked, so it passes the avatar chosen most recently,
			// including one returned by onActivityResult. The request code Code_from_Profile is
			// matched in onActivityResult.
			edit_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							ProfileEditActivity.class);
					try {
						intent.putExtra("username",
								jsonObject.getString("username"));
						intent.putExtra("pictureUrl",
								jsonObject.getString("pictureUrl"));
						if (jsonObject.has("avatarCode")) {
							intent.putExtra("avatarCode",
									avatarString);
						}
						intent.putExtra("email", jsonObject.getString("email"));
						startActivityForResult(intent, Constants.Code_from_Profile);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on the edit screen's result code. With an "avatarPic" extra the picture and
		// avatarString are updated; without it the hosting activity is finished.
		if (requestCode == Constants.Code_from_Profile && resultCode == Constants.Code_from_ProfileEdit) {
			if (data != null && data.hasExtra("avatarPic")) {
				avatarString = data.getExtras().getString("avatarPic");
				this.userPic.setImageResource(Utils.getDrawable(
						getActivity(),
						data.getExtras().getString("avatarPic")));
			} else {
				getActivity().finish();
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the flag is saved; the fragment manager restores the children under their tags.
		savedInstanceState.putBoolean("isOwnProfile", isOwnProfile);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Renders userBanners, reusing convertView when given one. Each label counts from one against
	 * bannerCount, so the second of five reads "2 / 5", and the background comes from the banner's
	 * colour name.
	 */
	private class bannerAdapter extends ArrayAdapter<Banner> {

		public bannerAdapter() {
			super(getActivity(), R.layout.banner_box, userBanners);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if (itemView == null) {
				itemView = getActivity().getLayoutInflater().inflate(
						R.layout.banner_box, parent, false);
			}

			Banner currentBanner = userBanners.get(position);

			TextView userBanner = (TextView) itemView
					.findViewById(R.id.profile_banner);
			TextView countBox = (TextView) itemView
					.findViewById(R.id.banner_counter);
			userBanner.setText(currentBanner.getText());
			userBanner.setBackgroundResource(Utils.getDrawable(
					getActivity(), currentBanner.getDrawable()));
			countBox.setText((position + 1) + " / "
					+ bannerCount);

			return itemView;
		}
	}

	/**
	 * Asks the server whether the stored user already follows followUserId. If any exception
	 * occurs, ifFollowed keeps its previous value and the button stays unchanged; on true the
	 * button is marked as followed.
	 */
	private class ifFollowCheck extends AsyncTask<Void, Void, Void> {

		private JSONObject jsonObjectResult;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				jsonObjectIffollowed = ConnectServer
						.GetJsonObjectGet(Constants
								.getURLCheckFollowingUser(
										Constants.USER
												.getString("userId"),
										followUserId));
				ifFollowed = jsonObjectIffollowed
						.getBoolean("isFollowing");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (ifFollowed) {
				followButton.setText("Followed");
				followButton.setBackgroundResource(R.drawable.pressed_red_box);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Shows a non-cancelable progress dialog, then sends sessionToken and followingUserId to the
	 * follow URL for currentUserId, both set by the click handler just before execute. The dialog
	 * is built in the constructor, on the UI thread, with the activity as context.
	 */
	private class FollowOrder extends AsyncTask<Void, Void, Void> {

		private JSONObject jsonObjectResult;
		private ProgressDialog progress;

		public FollowOrder() {
			progress = new ProgressDialog(getActivity());
		}

		@Override
		protected void onPreExecute() {
			progress.setCancelable(false);
			progress.setTitle("Loading");
			progress.setMessage("Follwing this friend...");
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("sessionToken", sessionToken);
				jsonObject.put("followingUserId", followUserId);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			jsonObjectResult = ConnectServer.sendRequest(jsonObject,
					Constants.getURLFollowing(currentUserId));

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (jsonObjectResult.optString("error") != "") {
				Toast.makeText(getActivity(), "Fail to follow!!",
						Toast.LENGTH_LONG).show();
			} else {
				followButton.setText("Followed");
				followButton
						.setBackgroundResource(R.drawable.pressed_red_box);
				ifFollowed = true;
				Toast.makeText(getActivity(), "Followed", Toast.LENGTH_LONG)
						.show();
				// Adds one to the shown count without refetching: "12 Followers" gives "12", then
				// 13, then "13 Followers".
				String followerText = followerCount.getText().toString();
				int spaceIndex = followerText.indexOf(" ");
				String number = followerText.substring(0, spaceIndex);

				int value = Integer.parseInt(number) + 1;
				followerCount.setText(String.valueOf(value) + " Followers");
			}
			super.onPostExecute(result);
			// The dialog is dismissed after the result is shown, whichever branch ran.
			progress.dismiss();
		}

	}
}
