/*
 * Shows the user's upcoming games as a three-level expandable list: each game row opens a nested
 * list of its questions, and each question opens a panel with its two picks and pool figures.
 * GetGames loads the game list; on the first load it also prefetches the first game's questions,
 * builds the outer adapter, and then handles the tutorial redirect and push-notification jump. On
 * later pulls it drops the question caches instead. GetGameQuestions fills gameQuestions and
 * sparseGameId, keyed by the game's list position, and getChildrenCount reads that cache.
 * currentgroupposition and currentchildposition record the last expanded game and question, so
 * ShowNewBet and the challenge-counter methods edit the cached JSON in place. Row and pick taps
 * open BetActivity through BetClickListener, and each load ends with a balance refresh or a
 * pick-league prompt.
 */
package com.renvato.fragments.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renvato.UILApplication;
import com.renvato.activities.MainActivity;
import com.renvato.activities.authenticator.TutorialActivity;
import com.renvato.activities.challenge.ChallengeListActivity;
import com.renvato.activities.challenge.PickFriendsActivity;
import com.renvato.activities.games.BetActivity;
import com.renvato.activities.profile.LeaguePickActivity;
import com.renvato.activities.tournament.TournamentCreationActivity;
import com.renvato.fragments.upcomingGames_challenges;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.renvato.widget.RoundedImageView;
import com.wingo.renvato.nbadraft.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own pull-to-refresh listener in onCreateView, so a pull from the top ends up
 * in Refresh.
 */
public class GamesUpcomingFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ExpandableListView> {
	private static final String TAG = "Games_Upcoming_Fragment";
	private PullToRefreshExpandableListView list = null;
	private BaseExpandableListAdapter listadapter = null;
	/**
	 * The latest game list. It stays null until the first GetGames finishes, and getGroupCount
	 * returns 0 while it is null.
	 */
	private JSONArray gamesJsonArray = null;
	/**
	 * Question arrays keyed by game position. A missing entry makes getChildrenCount return 0 for
	 * that game. The whole array is replaced on every pull refresh, because the same position can
	 * refer to a different game after a reload.
	 */
	private SparseArray<JSONArray> gameQuestions = new SparseArray<JSONArray>();
	/**
	 * Game ids keyed by position, written when questions are fetched. The bet listeners built in
	 * the inner rows read their gameId from here.
	 */
	private SparseArray<String> sparseGameId = new SparseArray<String>();
	private LayoutInflater Layoutinflater = null;
	/**
	 * Pixel heights measured once by MeasureHeight. getHeight uses them to set the nested question
	 * list to a fixed height.
	 */
	private int GroupHeight = 0;
	private int ChildHeight = 0;
	private int HeaderHeight = 0;
	
	private boolean popUp = false;
	
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Team logos use the green shield drawable while loading, for an empty URL and on failure, and
	 * are cached in memory and on disk.
	 */
	private DisplayImageOptions options_team = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.shield_green)
			.showImageForEmptyUri(R.drawable.shield_green)
			.showImageOnFail(R.drawable.shield_green).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true).build();

	/**
	 * Same placeholder scheme as the team logos, with the person drawable, for user and player
	 * pictures.
	 */
	private DisplayImageOptions options_person = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.more_rank_person)
			.showImageForEmptyUri(R.drawable.more_rank_person)
			.showImageOnFail(R.drawable.more_rank_person).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true).build();

	/**
	 * Set by the outer onGroupExpanded. Read by ShowNewBet, both challenge-counter updaters and
	 * onSaveInstanceState.
	 */
	private int currentgroupposition = 0;
	/**
	 * Set by the inner onGroupExpanded to the question last opened, and paired with
	 * currentgroupposition in ShowNewBet.
	 */
	private int currentchildposition = 0;
	// The question load of the game last opened, kept so onDestroy can stop it with its dialog.
	private GetGameQuestions questionLoad;
	/**
	 * Restored in onCreate from the keys onSaveInstanceState writes. Defaults are "" and false.
	 */
	private String instanceGameId = "";
	private boolean instanceState;

	protected UILApplication app;

	/**
	 * Overwritten from the "tutorialOverlay" preferences when the first load finishes.
	 */
	boolean tutorial = true;

	/**
	 * Game id taken from the "PushNotification" preferences with underscores replaced by dots,
	 * then matched against each gameId after the first load. It is empty when no key is stored.
	 */
	String pushEventKey;
	SharedPreferences pushNotification;
	
	/**
	 * Pager adapter with two pages, built in onCreate from the host's support FragmentManager.
	 */
	ChallengesPagerAdapter mAdapter;


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The cast requires the host activity to be a FragmentActivity, otherwise it throws a
		// ClassCastException. This runs before super.onCreate.
		mAdapter = new ChallengesPagerAdapter(((FragmentActivity)getActivity()).getSupportFragmentManager());
		
		// The bundle is null on first creation. On re-creation the keys match those written in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			instanceState = savedInstanceState.getBoolean("EXTRA_INSTANCE_STATE", false);
			instanceGameId = savedInstanceState.getString("EXTRA_GAME_ID", "");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The tournament popup check runs on every view creation, and runs again on each pull
		// refresh.
		showPopUp();
		
		pushNotification = getActivity().getSharedPreferences("PushNotification", Context.MODE_PRIVATE);
		if (pushNotification.contains("gameKey")) {
			pushEventKey = pushNotification.getString("gameKey", "").replace("_", ".");
		}
		else
			pushEventKey = "";

		// Must be assigned before MeasureHeight, which inflates its sample rows through this
		// inflater.
		Layoutinflater = getActivity().getLayoutInflater();
		MeasureHeight();
		
		View gamesLayout = inflater.inflate(R.layout.games_upcoming, container, false);
		
		list = (PullToRefreshExpandableListView) gamesLayout.findViewById(R.id.games_upcoming_expandablelistview);
		// The built-in indicator is removed because each game row shows its own "+" or "-" text,
		// switched in onGroupCollapsed and getChildView.
		list.getRefreshableView().setGroupIndicator(null);
		// Only pull from the top is enabled, so onPullUpToRefresh stays empty.
		list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		list.setOnRefreshListener(this);

		ListView inner = list.getRefreshableView();

		inner.setDividerHeight(0);

		// true marks the first load. It prefetches game 0's questions, builds the adapter, and
		// runs the tutorial and push-key handling.
		GetGames gamesLoad = new GetGames(true);   
		gamesLoad.execute();

		return gamesLayout;
	}
	
	/**
	 * Shows the create-tournament dialog only when the stored counter is exactly 1, then stores 2
	 * so it never shows again from here. A missing or 0 counter shows nothing, and nothing in this
	 * method raises the counter from 0 to 1.
	 */
	private void showPopUp() {
		SharedPreferences popUpForCreateTournament = getActivity().getSharedPreferences("popUpForCreateTournament", Context.MODE_PRIVATE);
		int count = 0;
		if (popUpForCreateTournament.contains("popUpForCreateTournament")) {
			count = popUpForCreateTournament.getInt("popUpForCreateTournament", 0);
		}

		if (count == 1) {
			popUpDialogToCreateTournament(getActivity());
			SharedPreferences.Editor edit = popUpForCreateTournament.edit();
			edit.putInt("popUpForCreateTournament", ++count);
			edit.commit();
		}
	}
	
	/**
	 * Called when the first load returns no games and the user follows fewer than two leagues.
	 * "Pick League" opens LeaguePickActivity, and "Not now" only dismisses the dialog.
	 */
	public void popUpDialogToPickLeague(Activity context) {
		new AlertDialog.Builder(context)
		.setTitle("Oops... No more games")
		.setMessage("Why don't you choose more sports!" )
		.setPositiveButton("Pick League", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				startActivity(new Intent(getActivity(), LeaguePickActivity.class));
			}
		})
		.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 

			}
		})
		.show();
	}
	/**
	 * "Create" opens TournamentCreationActivity, and "Later" only dismisses the dialog.
	 */
	public void popUpDialogToCreateTournament(Activity context) {
		new AlertDialog.Builder(context)
		.setTitle("Create tournament to compete with friends!")
		.setPositiveButton("Create", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				Intent intent = new Intent(getActivity(), TournamentCreationActivity.class);
				startActivity(intent);
			}
		})
		.setNegativeButton("Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 

			}
		})
		.show();
	}

	private void cacheGameQuestions() {
		// Starts silent fetches, with no progress dialog and no expand, for positions 1 through 4
		// that are not cached yet. Position 0 is left to GetGames. A position past the end of
		// gamesJsonArray makes getJSONObject throw inside the task, so nothing is stored for it.
		for (int i = 1; i < 5; i++) {
			if (gameQuestions.get(i) == null) {

				GetGameQuestions ggf;
				if (i == 0) {
					ggf = new GetGameQuestions(i, false, false);
				} else {
					ggf = new GetGameQuestions(i, false, false);
				}

				ggf.execute();
			}
		}
	}

	/**
	 * Returns the list's own LayoutParams with height changed, not a copy. Height is GroupHeight
	 * per question, plus one ChildHeight when a question is expanded, plus HeaderHeight when the
	 * header is present. For example, with 100, 250 and 80 and three questions, expanded with a
	 * header: 300 + 250 + 80 = 630. Only one child is counted because the inner onGroupExpanded
	 * collapses all other questions and each question has a single child.
	 */
	private ViewGroup.LayoutParams getHeight(boolean hasheader,
			boolean isexpand, ExpandableListView list, int number) {
		ViewGroup.LayoutParams params;
		
		params = list.getLayoutParams();
		params.height = isexpand ? (GroupHeight * number + ChildHeight)
				: GroupHeight * number;
		if (hasheader){
			params.height += HeaderHeight;
		}	
		return params;
	}

	/**
	 * measure(0, 0) passes MeasureSpec.UNSPECIFIED for both dimensions, so each value is the
	 * layout's natural height. The header height is taken from the
	 * game_upcoming_secondlevel_footer layout.
	 */
	private void MeasureHeight() {
		View headerview = Layoutinflater.inflate(
				R.layout.game_upcoming_secondlevel_footer, null);
		headerview.measure(0, 0);
		HeaderHeight = headerview.getMeasuredHeight();
		View childview = Layoutinflater.inflate(
				R.layout.games_thirdlevel_item, null);
		View groupview = Layoutinflater.inflate(
				R.layout.games_secondlevel_item, null);
		childview.measure(0, 0);
		groupview.measure(0, 0);
		ChildHeight = childview.getMeasuredHeight();
		GroupHeight = groupview.getMeasuredHeight();
	}

	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ExpandableListView> refreshView) {
		// Reloads the games and repeats the tournament popup check.
		Refresh();
		showPopUp();
	}

	@Override
	public void onPullUpToRefresh(
			PullToRefreshBase<ExpandableListView> refreshView) {
	}

	public void Refresh() {
		// Shows the refresh indicator. The refresh branch of GetGames.onPostExecute later calls
		// onRefreshComplete to stop it.
		list.setRefreshing();
		GetGames gamesLoad = new GetGames(false); 
		FlurryAgent.logEvent("pull_refresh");
		gamesLoad.execute();
	}

	/**
	 * One instance per load. The constructor flag chooses between first-load setup and a cache
	 * reset when the result arrives.
	 */
	private class GetGames extends AsyncTask<Void, Void, Void> {

		private int balanceInt = 0;
		private boolean isCalledOncreate = false;
		// Filled in the background and handed to the list in onPostExecute, on the UI thread.
		private JSONArray games = new JSONArray();
		public GetGames(Boolean isCalledOncreate) {
			this.isCalledOncreate = isCalledOncreate;
		}

		@Override
		protected void onPreExecute() {
			// The inner list is disabled while loading and enabled again near the end of
			// onPostExecute.
			list.getRefreshableView().setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// The array starts empty, so an exception in the request leaves an empty list rather
				// than the previous games.
				app = (UILApplication) getActivity().getApplication();
				// The request uses the league chosen by Constants.Filter_Game_Page. app is also
				// read later in onPostExecute for the tutorial extra and the league count.
				games = ConnectServer.GetJsonArrayGet(Constants
						.getURLGamesUpcoming(Constants.USER.getString("userId"),
								app.getLeagues().get(Constants.Filter_Game_Page)));
				// Prefetching game 0's questions lets the first game expand right away. An empty
				// question array is not stored, so game 0 then has no child until it is expanded
				// and fetched again.
				if (isCalledOncreate) {
					if (games.length() > 0) {
						String gameId = games.getJSONObject(0).getString("gameId");
						sparseGameId.put(0, gameId);
						JSONArray questionJsonArray = ConnectServer.GetJsonArrayGet(Constants.getURLGamesQuestion(Constants.USER.getString("userId"), gameId));
						if (questionJsonArray.length() > 0) {
							gameQuestions.put(0, questionJsonArray);
						}
					}
				}

				Map articleParams = new HashMap();
				articleParams.put("league", app.getLeagues().get(Constants.Filter_Game_Page));
				FlurryAgent.logEvent("gameList_upcoming_update", articleParams);

			}
			catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {   
			// Assigned even when the request failed, so the list then shows no games.
			gamesJsonArray = games;

			// The adapter is created only on the first finished load. Later loads take the else
			// branch and reuse it.
			if (listadapter == null) {
				listadapter = new BaseExpandableListAdapter() {

					@Override
					public void onGroupCollapsed(int groupPosition) {
						int firstPosition = list.getRefreshableView().getFirstVisiblePosition() - list.getRefreshableView().getHeaderViewsCount();  // This is the same as child #0
						int wantedChild = groupPosition - firstPosition;
						// Say, first visible position is 8, you want position 10, wantedChild will now be 2
						// So that means your view is child #2 in the ViewGroup:
						if (wantedChild < 0 || wantedChild >= list.getRefreshableView().getChildCount()) {
							Log.e("Upcoming_fragment", "onGroupCollapsed: incorrect wantedChild for first 1st level getchildview: wantedChild="+wantedChild+
									"grouppositio="+groupPosition+"firstPosition="+firstPosition+" refreshableViewChildCount="+list.getRefreshableView().getChildCount());
							return;
						}

						View view = list.getRefreshableView().getChildAt(wantedChild);
						TextView plus = (TextView) view
								.findViewById(R.id.games_firstlevel_item_plus);
						plus.setText("+");
						super.onGroupCollapsed(groupPosition);
					}

					@Override
					public void onGroupExpanded(final int groupPosition) {

						// When questions are missing, a fetch with a progress dialog starts. Its
						// onPostExecute notifies the adapter and expands this group again once the
						// questions are stored.
						if (gameQuestions.get(groupPosition) == null) {
							questionLoad = new GetGameQuestions(groupPosition); 
							questionLoad.execute();
						}

						// Keeps at most one game open at a time, which the single-child height in
						// getHeight relies on.
						for (int i = 0; i < listadapter.getGroupCount(); i++) {
							if (i != groupPosition)
								list.getRefreshableView().collapseGroup(i);
						}
						currentgroupposition = groupPosition;
						super.onGroupExpanded(groupPosition);
					}

					@Override
					public boolean isChildSelectable(int groupPosition,
							int childPosition) {

						return false;
					}

					@Override
					public boolean hasStableIds() {
						return false;
					}

					@Override
					public View getGroupView(final int groupPosition,
							boolean isExpanded, View convertView,
							ViewGroup parent) {
						View view = Layoutinflater.inflate(
								R.layout.games_firstlevel_item, parent, false);
						TextView time = (TextView) view
								.findViewById(R.id.games_firstlevel_item_time);
						ImageView people = (ImageView) view
								.findViewById(R.id.games_firstlevel_item_people);
						ImageView coin = (ImageView) view
								.findViewById(R.id.games_firstlevel_item_coin);
						TextView numPeople = (TextView) view
								.findViewById(R.id.games_firstlevel_item_numpeople);
						TextView numFollowing = (TextView) view
								.findViewById(R.id.games_firstlevel_item_numfollowing); 
						TextView userWager = (TextView) view
								.findViewById(R.id.games_firstlevel_item_userWager);                                         
						TextView home = (TextView) view
								.findViewById(R.id.games_firstlevel_item_home);
						TextView away = (TextView) view
								.findViewById(R.id.games_firstlevel_item_away);
						
						TextView gameStatusInd = (TextView) view
								.findViewById(R.id.games_firstlevel_item_game_status);
						
						TextView homeScore = (TextView) view
								.findViewById(R.id.games_firstlevel_item_home_score);
						TextView awayScore = (TextView) view
								.findViewById(R.id.games_firstlevel_item_away_score);
						
						ImageView homePic = (ImageView) view
								.findViewById(R.id.games_firstlevel_item_home_picurl);
						ImageView awayPic = (ImageView) view
								.findViewById(R.id.games_firstlevel_item_away_picurl);
						
						TextView expandLogo = (TextView) view
								.findViewById(R.id.games_firstlevel_item_plus);

						JSONObject gameItem = new JSONObject();
						try {
							gameItem = gamesJsonArray.getJSONObject(groupPosition);
							time.setText(Utils.ParseUTCDate(gameItem.getString("date")));
							
							numPeople.setText(gameItem.getString("numPeople"));
							
							// The following count is shown only when profile info exists, the game
							// has userInfo and the count is positive.
							if (Utils.hasProfileInfo(getActivity()) && gameItem.has("userInfo") &&
									gameItem.getJSONObject("userInfo").getInt("followingNumPeople") > 0)
								numFollowing.setText("("+ gameItem.getJSONObject("userInfo").getInt("followingNumPeople") +" Following)");
							
							
							home.setText(gameItem.getJSONObject("home").getString("teamname").toUpperCase());
							away.setText(gameItem.getJSONObject("away").getString("teamname").toUpperCase());
							
							// Before the event, the score fields are hidden and the expand sign is
							// shown. Any other status shows both scores and the "playing" label.
							if (gameItem.getString("gameStatus").equalsIgnoreCase("pre-event")) {
								homeScore.setVisibility(View.INVISIBLE);
								awayScore.setVisibility(View.INVISIBLE);
								expandLogo.setVisibility(View.VISIBLE);
							} else {
								homeScore.setText(gameItem.getJSONObject("home").getString("score").toUpperCase());
								awayScore.setText(gameItem.getJSONObject("away").getString("score").toUpperCase());
								gameStatusInd.setText("playing");
								gameStatusInd.setVisibility(View.VISIBLE);
							}
							
							imageLoader.displayImage(gameItem.getJSONObject("home").getString("teamLogoUrl"), homePic, options_team, animateFirstListener);
							imageLoader.displayImage(gameItem.getJSONObject("away").getString("teamLogoUrl"), awayPic, options_team, animateFirstListener);
							
							// After a bet, the row swaps the people counts for the coin icon and
							// the user's total wager.
							if (gameItem.has("userInfo")) {
								userWager.setText(gameItem.getJSONObject("userInfo").getString("userWager"));

								if (gameItem.getJSONObject("userInfo").getBoolean("placedBet") ) {
									people.setVisibility(View.GONE);
									numPeople.setVisibility(View.GONE);
									numFollowing.setVisibility(View.GONE);
									coin.setVisibility(View.VISIBLE);
									userWager.setVisibility(View.VISIBLE);
								}
							}
							
						} catch (JSONException e) {
							FlurryAgent.onError("14", "JSONException : "+ e.getMessage(), "com.renvato.fragments.Games_Upcoming_Fragment");

							Log.e("Upcoming_fragment", e.getMessage());
						}

						return view;
					}

					@Override
					public long getGroupId(int groupPosition) {
						return 0;
					}

					@Override
					public int getGroupCount() {
						return gamesJsonArray == null ? 0 : gamesJsonArray.length();
					}

					@Override
					public Object getGroup(int groupPosition) {
						return null;
					}

					@Override
					public int getChildrenCount(int groupPosition) {
						return gameQuestions.get(groupPosition) == null ? 0 : 1;
					}

					@Override
					public View getChildView(final int groupposition,
							int childPostition, boolean isLastChild,
							View convertView, ViewGroup parent) {

						// Finds the parent game row the same way onGroupCollapsed does, then hides
						// its divider and shows "-" when that row is visible.
						int firstPosition = list.getRefreshableView().getFirstVisiblePosition() - list.getRefreshableView().getHeaderViewsCount();  // This is the same as child #0
						int wantedChild = groupposition - firstPosition;
						// Say, first visible position is 8, you want position 10, wantedChild will now be 2
						// So that means your view is child #2 in the ViewGroup:
						if (wantedChild < 0 || wantedChild >= list.getRefreshableView().getChildCount()) {
							Log.e("Upcoming_fragment", "getChildView: incorrect wantedChild for first 1st level getchildview: wantedChild="+wantedChild+
									"groupposition="+groupposition+"firstPosition="+firstPosition+" refreshableViewChildCount="+list.getRefreshableView().getChildCount());
						} else {
							View viewLevelOne = list.getRefreshableView().getChildAt(wantedChild);
							View divider = viewLevelOne.findViewById(R.id.games_firstlevel_divider);
							divider.setVisibility(View.GONE);
							
							TextView plus = (TextView) viewLevelOne.findViewById(R.id.games_firstlevel_item_plus);
							plus.setText("-");
						}
						list.getRefreshableView().setDividerHeight(0);
						// Not null here, since getChildrenCount only returns 1 when this position
						// is cached.
						final JSONArray jsonArrayItem = gameQuestions.get(groupposition);
						View view = Layoutinflater.inflate(
								R.layout.games_upcoming_secondlevel, parent,
								false);
						final ExpandableListView secondExpandableListView = (ExpandableListView) view
								.findViewById(R.id.games_secondlevel_expandablelistview);
						secondExpandableListView.setGroupIndicator(null);
						secondExpandableListView.setDividerHeight(0);
						// A new header is inflated on every call. It is attached to the nested
						// list only in the non-mid-event cases below.
						final View headerview = Layoutinflater.inflate(
								R.layout.game_upcoming_secondlevel_challenges,
								null);                      // headerView
						// true when the game's userInfo reports no bet placed. A missing userInfo
						// throws before the assignment, and the exception is printed, leaving the
						// initial true.
						boolean ifNewPick = true;
						boolean ifInvitation = false;
						try {
							if (!gamesJsonArray.getJSONObject(groupposition).getJSONObject("userInfo").getBoolean("placedBet")) {
								ifNewPick = true;
							} else {
								ifNewPick = false;
							}

							// The header text is chosen in this order: all three counters zero
							// gives "Challenge"; any received invitation gives "Accept" and sets
							// ifInvitation; then active challenges; then sent invitations.
							// Received is checked before active, so it wins when both are
							// positive. For example, activeCounter 3 with nothing received gives
							// "You have 3 active challenges" and "View".
							if (gamesJsonArray.getJSONObject(groupposition).has("challenge")) {
								TextView content = (TextView) headerview
										.findViewById(R.id.games_upcoming_secondlevel_footer_content);
								TextView button = (TextView) headerview
										.findViewById(R.id.games_upcoming_secondlevel_footer_rank);
								ImageView red_dot = (ImageView) headerview.findViewById(R.id.button1);

								JSONObject challengeJSON = gamesJsonArray.getJSONObject(groupposition).getJSONObject("challenge");                            


								if (challengeJSON.getInt("activeCounter") == 0 &&
										challengeJSON.getInt("invitationReceivedCounter") == 0 &&
										challengeJSON.getInt("invitationSentCounter") == 0) {
									content.setText("More fun with friends");
									button.setText("Challenge");
								} else if (challengeJSON.getInt("invitationReceivedCounter") > 0) {
									// With one invitation only the first opponent's name is used.
									// With more, " and etc" is added after that first name.
									if (challengeJSON.getInt("invitationReceivedCounter") == 1)
										content.setText(challengeJSON.getJSONArray("invitationReceived").getJSONObject(0).getString("opponentName") + " is challenging you");
									else 
										content.setText(challengeJSON.getJSONArray("invitationReceived").getJSONObject(0).getString("opponentName") + " and etc are challenging you");
									button.setText("Accept");
									ifInvitation = true;
								} else if (challengeJSON.getInt("activeCounter") > 0) {
									String plural="";
									if (challengeJSON.getInt("activeCounter") > 1)
										plural = "s";
									content.setText("You have "+ challengeJSON.getInt("activeCounter")+ " active challenge"+plural);
									button.setText("View");
									red_dot.setVisibility(View.GONE);
								} else  {
									String plural="";
									if (challengeJSON.getInt("invitationSentCounter") > 1)
										plural = "s";
									content.setText("You have "+ challengeJSON.getInt("invitationSentCounter")+ " pending challenge"+plural);
									button.setText("View");
									red_dot.setVisibility(View.GONE);
								}
							}


						} catch (JSONException e2) {
							e2.printStackTrace();
						}



						// Stays null if the status cannot be read.
						String gameStatus = null;
						try {
							gameStatus = gamesJsonArray.getJSONObject(groupposition).getString("gameStatus");
						} catch (JSONException e2) {
							e2.printStackTrace();
						}

						// During a game the nested list gets no header and no item click listener,
						// and its height counts only the question rows.
						if (gameStatus.equalsIgnoreCase("mid-event")) {
							secondExpandableListView.setLayoutParams(getHeight(false, false,
									secondExpandableListView, jsonArrayItem.length()));
						} 
						else {
							// Before the game, the header is attached only when the user has
							// already bet on the game or has a received invitation.
							if (ifNewPick == true && ifInvitation == false)
								secondExpandableListView.setLayoutParams(getHeight(false, false,
										secondExpandableListView, jsonArrayItem.length()));
							
							else {
								secondExpandableListView.addHeaderView(headerview);
								secondExpandableListView.setLayoutParams(getHeight(true, false,
										secondExpandableListView, jsonArrayItem.length()));
							}
							
							secondExpandableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1,
										int arg2, long arg3) {
									FlurryAgent.logEvent("send_custom_question");
									// Position 0 is the challenge header when it was attached
									// above.
									if (arg2 == 0) {
										try {
											String gameId = gamesJsonArray.getJSONObject(groupposition).getString("gameId");
											String homeUrl = gamesJsonArray.getJSONObject(groupposition)
													.getJSONObject("home").getString("teamLogoUrl");
											String awayUrl = gamesJsonArray.getJSONObject(groupposition)
													.getJSONObject("away").getString("teamLogoUrl");
											
											TextView buttonText = (TextView) headerview.findViewById(R.id.games_upcoming_secondlevel_footer_rank);
											
											// The branch follows the header button text.
											// "Challenge" opens friend picking for a new
											// challenge, and "Accept" or "View" opens the game's
											// challenge list.
											if ("Challenge".equals(buttonText.getText().toString())) {
												Intent intent = new Intent(getActivity(), PickFriendsActivity.class);
												intent.putExtra("gameId", gameId);
												intent.putExtra("homeUrl", homeUrl);
												intent.putExtra("awayUrl", awayUrl);
												intent.putExtra("fromRanking", false);
												startActivity(intent);
											} else {
												Intent intent = new Intent(getActivity(), ChallengeListActivity.class);
												intent.putExtra("gameId", gameId);
												intent.putExtra("ifPast", false);
												intent.putExtra("homeUrl", homeUrl);
												intent.putExtra("awayUrl", awayUrl);
												startActivity(intent);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}


							});
						}


						// Inner adapter for one game. Groups are its questions, and each question
						// has one child: the two-pick panel. groupposition is the outer game
						// position captured from getChildView.
						BaseExpandableListAdapter secondBaseExpandableListAdapter = new BaseExpandableListAdapter() {

							@Override
							public void onGroupCollapsed(int groupPosition) {
								String gameStatus = null;
								try {
									gameStatus = gamesJsonArray.getJSONObject(groupposition).getString("gameStatus");
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								JSONArray questionItems = gameQuestions.get(groupposition);
								if (questionItems.length() > 2 || gameStatus.equalsIgnoreCase("mid-event")) {
									secondExpandableListView.setLayoutParams(getHeight(false, false,
											secondExpandableListView, gameQuestions.get(groupposition).length()));
								}
								super.onGroupCollapsed(groupPosition);
							}

							@Override
							public void onGroupExpanded(int groupPosition) {
								// Keeps a single question open so the expanded height counts just
								// one ChildHeight.
								for (int i = 0; i < secondExpandableListView.getExpandableListAdapter().getGroupCount(); i++) {
									if (i != groupPosition)
										secondExpandableListView.collapseGroup(i);
								}
								String gameStatus = null;
								try {
									gameStatus = gamesJsonArray.getJSONObject(groupposition).getString("gameStatus");
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								JSONArray questionItems = gameQuestions.get(groupposition);
								// The header height is added only for four or fewer questions
								// outside mid-event. For example, five questions give GroupHeight
								// × 5 + ChildHeight with no header allowance.
								if (questionItems.length() <= 4 && !gameStatus.equalsIgnoreCase("mid-event")) {
									secondExpandableListView.setLayoutParams(getHeight(true, true,
											secondExpandableListView, gameQuestions.get(groupposition).length()));
								} else {
									secondExpandableListView.setLayoutParams(getHeight(false, true,
											secondExpandableListView, gameQuestions.get(groupposition).length()));
								}
								// Records the opened question for ShowNewBet, which marks the bet
								// on this index of the current game.
								currentchildposition = groupPosition;
								super.onGroupExpanded(groupPosition);
							}

							@Override
							public boolean isChildSelectable(int arg0, int arg1) {
								return false;
							}

							@Override
							public boolean hasStableIds() {
								return false;
							}

							@Override
							public View getGroupView(final int groupPosition,
									boolean arg1, View arg2, ViewGroup arg3) {
								View view = Layoutinflater.inflate(
										R.layout.games_secondlevel_item, arg3, false);
								TextView content = (TextView) view
										.findViewById(R.id.games_secondlevel_item_content);
								content.setSelected(true);
								Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BreeSerif-Regular.ttf");
								content.setTypeface(tf);
								TextView playerBetAmount = (TextView) view
										.findViewById(R.id.games_secondlevel_item_playerBetAmount);                       
								TextView playerPick = (TextView) view
										.findViewById(R.id.games_secondlevel_item_content_pick);
								final RoundedImageView pic = (RoundedImageView) view
										.findViewById(R.id.games_secondlevel_item_photo);
								final RoundedImageView pic2 = (RoundedImageView) view
										.findViewById(R.id.games_secondlevel_item_photo2);
								ImageView fbLogo = (ImageView) view
										.findViewById(R.id.games_secondlevel_item_fb_logo);
								ImageView fbLogo2 = (ImageView) view
										.findViewById(R.id.games_secondlevel_item_fb_logo2);
								TextView totalInPool = (TextView) view
										.findViewById(R.id.games_secondlevel_item_totalinpool);
								ImageView corner = (ImageView) view
										.findViewById(R.id.games_secondlevel_item_corner);
								RelativeLayout coin_area = (RelativeLayout) view
										.findViewById(R.id.games_secondlevel_item_coin_area);
								RelativeLayout layout = (RelativeLayout) view
										.findViewById(R.id.games_secondlevel_item_people_area);
								JSONObject jb = new JSONObject();
								boolean isPicked = false;
								try {
									jb = gameQuestions.get(groupposition).getJSONObject(groupPosition);
									JSONObject pool = jb.getJSONObject("pool");

									content.setText(jb.getString("content"));
									// Shows the number of people in the pool. For example, 12 on
									// pick 1 and 30 on pick 2 shows "42".
									totalInPool.setText("" + (pool.getInt("pick1NumPeople") + pool.getInt("pick2NumPeople")));
								} catch (JSONException e) {
									FlurryAgent.onError("11", "JSONException : "+ e.getMessage(), "com.renvato.fragments.Games_Upcoming_Fragment");

									Log.e("Upcoming_fragment", e.getMessage());
								}
								// isPicked stays false when the question has no userInfo or no
								// placedBet key.
								JSONObject userInfo = null;
								try {
									if (jb.has("userInfo")) {
										userInfo = jb.getJSONObject("userInfo");       
										if (userInfo.has("placedBet")) {
											isPicked = userInfo.getBoolean("placedBet");
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

								try {
									// For a question the user has bet on, tapping the row opens
									// BetActivity outside playing mode, with the user's picture
									// and chosen pick text as preview.
									if (isPicked) {

										String gameId = sparseGameId.get(groupposition);
										final String questionId = jb.getString("questionId");
										String previewPlayerPickTextString = "";
										String previewImageLoaderURL;
										// Prefers the avatar code as the preview image and falls
										// back to the picture URL when the code is empty.
										if (Constants.USER.getString("avatarCode").isEmpty())
											previewImageLoaderURL = Constants.USER.getString("pictureUrl");
										else 
											previewImageLoaderURL = Constants.USER.getString("avatarCode");

										// A userPick of 1 selects pick1's text, and any other
										// value selects pick2's.
										if (jb.getJSONObject("userInfo").has("userPick")) {
											if (jb.getJSONObject("userInfo").getInt("userPick") == 1)
												previewPlayerPickTextString = jb.getString("pick1");
											else
												previewPlayerPickTextString = jb.getString("pick2");
										}
										final String homeUrl = gamesJsonArray.getJSONObject(groupposition)
												.getJSONObject("home").getString("teamLogoUrl");
										final String awayUrl = gamesJsonArray.getJSONObject(groupposition)
												.getJSONObject("away").getString("teamLogoUrl");

										String gameStatus2 = gamesJsonArray.getJSONObject(groupposition).getString("gameStatus");

										if (gameStatus2.equalsIgnoreCase("mid-event")) {
										}

										view.setOnClickListener(new BetClickListener(false, true, gameId, questionId,
												previewImageLoaderURL, previewPlayerPickTextString, homeUrl, awayUrl, false));     

										corner
										.setVisibility(View.VISIBLE);
										coin_area.setVisibility(View.VISIBLE);
										pic.setVisibility(View.GONE);
										// pic2 first shows the player's picture or avatar. The
										// followingPlayerExistsInQuestion branch below sets it
										// again.
										String userPicUrl = jb.getString("playerPictureUrl");
										if (jb.getString("playerAvatarCode").isEmpty())
											imageLoader.displayImage(userPicUrl, pic2,
													options_person, animateFirstListener);
										else 
											pic2.setImageResource(Utils.getDrawable(getActivity(), jb.getString("playerAvatarCode")));


										String playerPickTextString = "";
										try {
											// Wager text comes from Utils.getShortNum. A
											// JSONException in this block is ignored, and an
											// unread pick leaves the label as "()".
											playerBetAmount.setText(Utils.getShortNum(userInfo.getInt("userWager")));


											if (userInfo.has("userPick")) {
												if (userInfo.getInt("userPick") == 1)
													playerPickTextString = jb.getString("pick1");
												else
													playerPickTextString = jb.getString("pick2");
											}
										} catch (JSONException e1){
										}
										playerPick.setText("(" + playerPickTextString + ")");
										playerPick.setTextColor(getResources().getColor(R.color.custom_red));
										String constantsUserUrl = Constants.USER.getString("pictureUrl");
										String constantsUserAvatar = Constants.USER.getString("avatarCode");
										// The user's own picture goes in pic, as an avatar
										// drawable when the code is non-empty, or otherwise loaded
										// from the URL.
										if (constantsUserAvatar.isEmpty())
											imageLoader.displayImage(constantsUserUrl, pic,
													options_person, animateFirstListener);
										else
											pic.setImageResource(Utils.getDrawable(getActivity(), constantsUserAvatar));


										// When a followed player is in the question, pic2 shows
										// that player and the second Facebook badge. Otherwise it
										// shows the question's player again.
										if (jb.getBoolean("followingPlayerExistsInQuestion"))                                     {
											String followingUserUrl = jb.getString("followingPlayerPictureUrl");
											if (jb.getString("followingPlayerAvatarCode").isEmpty() ||
													jb.getString("followingPlayerAvatarCode") == "null")
												imageLoader.displayImage(followingUserUrl, pic2,
														options_person, animateFirstListener); 
											else 
												pic2.setImageResource(Utils.getDrawable(getActivity(), jb.getString("followingPlayerAvatarCode")));
											fbLogo2.setVisibility(View.VISIBLE);
										}
										else 
										{
											String otherUserUrl = jb.getString("playerPictureUrl");
											if (jb.getString("playerAvatarCode").isEmpty()) {
												imageLoader.displayImage(otherUserUrl, pic2,
														options_person, animateFirstListener);
											} else { 
												pic2.setImageResource(Utils.getDrawable(getActivity(), jb.getString("playerAvatarCode")));
											}
										} 

									} else {    
										// Without a bet, pic and the pick label show the followed
										// player's pick when there is one, otherwise the
										// question's player pick.
										if (jb.getBoolean("followingPlayerExistsInQuestion")) {
											playerPick.setText("(" + jb.getString("followingPlayerPick") + ")");
											String followingPlayerUrl = jb.getString("followingPlayerPictureUrl");
											if (jb.getString("followingPlayerAvatarCode").isEmpty() ||
													jb.getString("followingPlayerAvatarCode") == "null")
												imageLoader.displayImage(followingPlayerUrl, pic,
														options_person, animateFirstListener);
											else 
												pic.setImageResource(Utils.getDrawable(getActivity(), jb.getString("followingPlayerAvatarCode")));
											fbLogo.setVisibility(View.VISIBLE);
										}
										else {
											playerPick.setText("(" + jb.getString("playerPick") + ")");
											String playerPicUrl = jb.getString("playerPictureUrl");
											if (jb.getString("playerAvatarCode").isEmpty() ||
													jb.getString("playerAvatarCode") == "null")
												imageLoader.displayImage(jb.getString("playerPictureUrl"), pic,
														options_person, animateFirstListener);
											else 
												pic.setImageResource(Utils.getDrawable(getActivity(), jb
														.getString("playerAvatarCode")));

										}

										String gameStatus2 = gamesJsonArray.getJSONObject(groupposition).getString("gameStatus");

										// Only unbet questions in a mid-event game get a row tap,
										// opening BetActivity in playing mode. Pre-event unbet
										// questions are bet through the child panel's pick areas.
										if (gameStatus2.equalsIgnoreCase("mid-event")) {
											final String gameId = sparseGameId.get(groupposition);
											final String questionId = jb.getString("questionId");
											String previewPlayerPickTextString = "";
											String previewImageLoaderURL;
											if (Constants.USER.getString("avatarCode").isEmpty())
												previewImageLoaderURL = Constants.USER.getString("pictureUrl");
											else 
												previewImageLoaderURL = Constants.USER.getString("avatarCode");
											final String homeUrl = gamesJsonArray.getJSONObject(groupposition)
													.getJSONObject("home").getString("teamLogoUrl");
											final String awayUrl = gamesJsonArray.getJSONObject(groupposition)
													.getJSONObject("away").getString("teamLogoUrl");

											view.setOnClickListener(new BetClickListener(true, true, gameId, questionId, 
													previewImageLoaderURL, previewPlayerPickTextString, homeUrl, awayUrl, false));
										}	        
									}
								} catch (JSONException e) {
									FlurryAgent.onError("12", "JSONException : "+ e.getMessage(), "com.renvato.fragments.Games_Upcoming_Fragment");

									Log.e("Upcoming_fragment", e.getMessage());
								}
								return view;
							}

							@Override
							public long getGroupId(int arg0) {
								return 0;
							}

							@Override
							public int getGroupCount() {
								JSONArray j = gameQuestions.get(groupposition);
								return j != null ? j.length() : 0;                         
							}

							@Override
							public Object getGroup(int arg0) {
								return null;
							}

							@Override
							public int getChildrenCount(int arg0) {
								return 1;
							}

							// Two-pick panel for question arg0. Each pick area opens BetActivity
							// with isFirstOption true or false.
							@Override
							public View getChildView(final int arg0, final int arg1,
									boolean arg2, View arg3, ViewGroup arg4) {
								View view = Layoutinflater.inflate(
										R.layout.games_thirdlevel_item, arg4, false);
								TextView pick1 = (TextView) view
										.findViewById(R.id.games_thirdlevel_item_pick1);
								TextView pick2 = (TextView) view
										.findViewById(R.id.games_thirdlevel_item_pick2);
								ImageView pick1check = (ImageView) view
										.findViewById(R.id.games_thirdlevel_item_pick1_check);
								ImageView pick2check = (ImageView) view
										.findViewById(R.id.games_thirdlevel_item_pick2_check);
								ImageView pick1pic = (ImageView) view
										.findViewById(R.id.games_thirdlevel_item_pick1_pic);
								ImageView pick2pic = (ImageView) view
										.findViewById(R.id.games_thirdlevel_item_pick2_pic);
								LinearLayout pick1ll = (LinearLayout) view
										.findViewById(R.id.games_thirdlevel_item_pick1_linearlayout);
								LinearLayout pick2ll = (LinearLayout) view
										.findViewById(R.id.games_thirdlevel_item_pick2_linearlayout);

								TextView pick1Amount = (TextView) view
										.findViewById(R.id.games_thirdlevel_item_pick1Amount);  
								TextView pick1NumPeople = (TextView) view
										.findViewById(R.id.games_thirdlevel_item_pick1NumPeople);
								TextView pick1odds = (TextView) view
										.findViewById(R.id.games_thirdlevel_item_pick1odds);

								TextView pick2Amount = (TextView) view
										.findViewById(R.id.games_thirdlevel_item_pick2Amount);  
								TextView pick2NumPeople = (TextView) view
										.findViewById(R.id.games_thirdlevel_item_pick2NumPeople);
								TextView pick2odds = (TextView) view
										.findViewById(R.id.games_thirdlevel_item_pick2odds);
								try {
									// A question without userInfo throws at the placedBet check.
									// The exception is logged, and the panel keeps its names and
									// logos but gets no listeners or pool figures.
									JSONObject jb = gameQuestions.get(groupposition)
											.getJSONObject(arg0);
									imageLoader.displayImage(jb.getString("pick1LogoUrl"), pick1pic,
											options_team, animateFirstListener);
									imageLoader.displayImage(jb.getString("pick2LogoUrl"), pick2pic,
											options_team, animateFirstListener);
									JSONObject pool = jb.getJSONObject("pool");
									pick1.setText(jb.getString("pick1"));
									pick2.setText(jb.getString("pick2"));

									final String gameId = sparseGameId.get(groupposition);
									final String questionId = jb.getString("questionId");
									
									boolean isPicked = false;
									if (jb.getJSONObject("userInfo").has("placedBet")) {
										isPicked = jb.getJSONObject("userInfo").getBoolean("placedBet");
									}
									
									String previewPlayerPickTextString = "";
									String previewImageLoaderURL;
									if (isPicked) {
										
										// Both branches pick the same preview image: the avatar
										// code when present and non-empty, otherwise the picture
										// URL. Only the picked branch fills in the preview pick
										// text.
										if (Constants.USER.has("avatarCode") && !Constants.USER.getString("avatarCode").isEmpty())
											previewImageLoaderURL = Constants.USER.getString("avatarCode");
										else 
											previewImageLoaderURL = Constants.USER.getString("pictureUrl");
										
										if (jb.getJSONObject("userInfo").has("userPick")) {
											if (jb.getJSONObject("userInfo").getInt("userPick") == 1)
												previewPlayerPickTextString = jb.getString("pick1");
											else
												previewPlayerPickTextString = jb.getString("pick2");
										}
									} else {
										if (Constants.USER.has("avatarCode") && !Constants.USER.getString("avatarCode").isEmpty())
											previewImageLoaderURL = Constants.USER.getString("avatarCode");
										else 
											previewImageLoaderURL = Constants.USER.getString("pictureUrl");
									}
									final String homeUrl = gamesJsonArray.getJSONObject(groupposition)
											.getJSONObject("home").getString("teamLogoUrl");
									final String awayUrl = gamesJsonArray.getJSONObject(groupposition)
											.getJSONObject("away").getString("teamLogoUrl");
									// Taken from the game's userInfo, not the question's, so it
									// reports whether the user has bet on any question of this
									// game.
									final boolean ifNewPick = !gamesJsonArray.getJSONObject(groupposition)
											.getJSONObject("userInfo").getBoolean("placedBet") ? true:false;
									
									pick1ll.setOnClickListener(new BetClickListener(false, true, gameId, questionId,
											previewImageLoaderURL, previewPlayerPickTextString, homeUrl, awayUrl, ifNewPick));                                              

									pick2ll.setOnClickListener(new BetClickListener(false, false, gameId, questionId,
											previewImageLoaderURL, previewPlayerPickTextString, homeUrl, awayUrl, ifNewPick));
									pick1Amount.setText(pool.getString("pick1Amount"));
									pick1NumPeople.setText(pool.getString("pick1NumPeople"));                           
									pick1odds.setText("Odds:" + pool.getString("pick1odds") + "X");

									pick2Amount.setText(pool.getString("pick2Amount"));
									pick2NumPeople.setText(pool.getString("pick2NumPeople"));                           
									pick2odds.setText("Odds:" + pool.getString("pick2odds") + "X");

									// The chosen pick gets a check mark and a red background. A
									// value other than 1 or 2 leaves both picks plain.
									if (jb.getJSONObject("userInfo").has("userPick")) {
										switch (jb.getJSONObject("userInfo").getInt("userPick")) {
										case 1:
											pick1check.setVisibility(View.VISIBLE);
											pick1ll.setBackgroundResource(R.drawable.red_button);
											break;
										case 2:
											pick2check.setVisibility(View.VISIBLE);
											pick2ll.setBackgroundResource(R.drawable.red_button);
											break;
										default:
											break;
										}
									}
								} catch (JSONException e) {
									FlurryAgent.onError("13", "JSONException : "+ e.getMessage(), "com.renvato.fragments.Games_Upcoming_Fragment");

									Log.e("Upcoming_fragment", e.getMessage());
									e.printStackTrace();
								}
								// Logged each time a pick panel view is built, including when the
								// JSON step failed.
								FlurryAgent.logEvent("questionPreview_shown");
								return view;
							}

							@Override
							public long getChildId(int arg0, int arg1) {
								return 0;
							}

							@Override
							public Object getChild(int arg0, int arg1) {
								return null;
							}
						};

						// The nested adapter is rebuilt whenever the outer list asks for this
						// child view.
						secondExpandableListView.setAdapter(secondBaseExpandableListAdapter);
						FlurryAgent.logEvent("questionList_shown");
						return view;
					}

					@Override
					public long getChildId(int groupPosition, int childPosition) {
						return 0;
					}

					@Override
					public Object getChild(int groupPosition, int childPosition) {
						return null;
					}
				};

				list.getRefreshableView().setAdapter(listadapter);

				// Looks for the first game with status "pre-event" to show in the tutorial. index
				// stays 0 when none matches; for example, statuses [mid-event, pre-event] give
				// index 1.
				SharedPreferences tutorialOverlay = getActivity().getSharedPreferences("tutorialOverlay", Context.MODE_PRIVATE);
				int count = gamesJsonArray.length();  
				int i = 0, index = 0;
				
				// Find the first game that has not started yet, for the tutorial
				Outerloop:
					for (i = 0; i < count; i++) {
						try {

							if (gamesJsonArray.getJSONObject(i).getString("gameStatus").equals("pre-event")) {
								index = i;
								break Outerloop;						
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// When the preference exists, the tutorial opens and the host finishes only if
					// the stored flag is true. This method writes only true, so once set, the
					// tutorial opens on every first load. With no games, getJSONObject(0) throws
					// before startActivity, so nothing opens, nothing finishes, and the preference
					// stays unwritten.
					if (tutorialOverlay.contains("tutorial")) {
						tutorial = tutorialOverlay
								.getBoolean("tutorial", true);
						if (tutorial) {
							try { 
								Intent intent = new Intent(getActivity(), TutorialActivity.class);
								intent.putExtra("gameFilter",
										app.getLeagues().get(Constants.Filter_Game_Page));
								intent.putExtra("gameObjectTutorial",
										gamesJsonArray.getJSONObject(index)
										.toString());
								startActivity(intent);
								getActivity().finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {  
						try {
							Intent intent = new Intent(getActivity(), TutorialActivity.class);
							intent.putExtra("gameFilter", app.getLeagues().get(Constants.Filter_Game_Page)); 
							intent.putExtra("gameObjectTutorial", gamesJsonArray.getJSONObject(index).toString());
							startActivity(intent);

							SharedPreferences.Editor edit = tutorialOverlay.edit();
							edit.putBoolean("tutorial", true);
							edit.commit();
							getActivity().finish();           
						} catch (Exception e) {
							e.printStackTrace();
						}
				} 

				// Looks for the game named by the push key. On the first match it selects and
				// scrolls to that game and expands it, which fetches its questions when they are
				// not cached, and then clears every entry in the PushNotification preferences.
				if (pushEventKey != null && pushEventKey != "") {
					for (i = 0; i < gamesJsonArray.length(); i++) {
						try {
							if (gamesJsonArray.getJSONObject(i).getString("gameId").equals(pushEventKey)) {
								list.getRefreshableView().setSelection(i);
								list.getRefreshableView().smoothScrollToPosition(i);
								list.getRefreshableView().expandGroup(i);
								SharedPreferences.Editor edit = pushNotification.edit();
								edit.clear().commit();
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				} else {
					// With no push key, game 0 opens only if its questions were prefetched. The
					// adapter is notified first so getChildrenCount sees the cache.
					if (gameQuestions.get(0) != null) {
						listadapter.notifyDataSetChanged();
						list.getRefreshableView().expandGroup(0);
					}
				}
			} else {

				// Positions may now refer to different games, so both caches start empty. Each
				// game fetches its questions again when expanded.
				gameQuestions = new SparseArray<JSONArray>();
				sparseGameId = new SparseArray<String>();
				listadapter.notifyDataSetChanged();
				list.onRefreshComplete();
			}

			list.getRefreshableView().setEnabled(true);

			// The league prompt appears only on the first load, with no games and fewer than two
			// leagues. Every other case refreshes the coin balance, including a refresh that
			// returns no games.
			if (gamesJsonArray.length() == 0 && isCalledOncreate && app.getLeagues().size() < 2) {
				popUpDialogToPickLeague(getActivity());
			} else {
				new updateUserBalance().execute();
			}


			super.onPostExecute(result);
		}

	}

	/**
	 * Carries values captured when a row is built into BetActivity's extras. ispast is always
	 * false from here.
	 */
	private class BetClickListener implements View.OnClickListener {


		private boolean isFirstOption;
		private String gameId;
		private String questionId;
		private String imageurl;
		private String playerPick;
		private String homeUrl;
		private String awayUrl;
		/**
		 * true only for the row tap on an unbet mid-event question.
		 */
		private boolean ifPlaying;
		/**
		 * Whether the user has not yet bet on the game. It is true only for the pick-panel
		 * listeners, since both row listeners pass false.
		 */
		private boolean ifNewPick;

		public BetClickListener(boolean ifPlaying, boolean isFirstOption, String gameId, String questionId, String imageurl,
				String playerPick, String homeUrl, String awayUrl, boolean ifNewPick) {
			this.isFirstOption = isFirstOption;
			this.gameId = gameId;
			this.questionId = questionId;
			this.imageurl = imageurl;
			this.playerPick = playerPick;
			this.homeUrl = homeUrl;
			this.awayUrl = awayUrl;
			this.ifPlaying = ifPlaying;
			this.ifNewPick = ifNewPick;
		}

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(getActivity(), BetActivity.class);
			intent.putExtra("isFirstOption", isFirstOption);
			intent.putExtra("gameId", gameId);
			intent.putExtra("questionId", questionId);
			intent.putExtra("imageurl", imageurl);
			intent.putExtra("playerPick", playerPick);
			intent.putExtra("ispast", false);
			intent.putExtra("homeUrl", homeUrl);
			intent.putExtra("awayUrl", awayUrl);
			intent.putExtra("ifPlaying", ifPlaying);
			intent.putExtra("ifNewPick", ifNewPick);
			// BetActivity is started with a request code; onActivityResult only delegates to
			// super.
			startActivityForResult(intent, Constants.RefreshAfterMakeBetRequest);
		}
	}

	/**
	 * This fetches one game's questions into gameQuestions at the game's position. The one-argument
	 * form shows progress and expands the group when done.
	 */
	private class GetGameQuestions extends AsyncTask<Void, Void, JSONArray> {

		/**
		 * Game position used to read gamesJsonArray and as the key for both caches.
		 */
		private int position;
		private boolean showQuestionsEnabled = true;
		private boolean showProgressEnabled = true;

		/**
		 * Built with getActivity() when the task is constructed, so a task can only be created
		 * while the fragment is attached.
		 */
		private ProgressDialog progress = new ProgressDialog(getActivity());

		/**
		 * Uses both defaults of true: a progress dialog while loading, and expanding the group
		 * once loaded. This is the form the outer onGroupExpanded uses.
		 */
		public GetGameQuestions(int position) {
			this.position = position;
		}
		
		public GetGameQuestions(int position, boolean showQuestionsEnabled, boolean showProgressEnabled) {
			this.position = position;
			this.showQuestionsEnabled = showQuestionsEnabled;
			this.showProgressEnabled = showProgressEnabled;
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so it blocks input until onPostExecute dismisses it
			// or the fragment's onDestroy stops the load.
			if (this.showProgressEnabled) {
				progress.setCancelable(false);
				progress.setTitle("Loading");
				progress.setMessage("Wait while loading...");
				progress.show();
			}
			super.onPreExecute();
		}

		@Override
		protected JSONArray doInBackground(Void... arg0) {
			JSONArray jsonArray = null;
			try {
				// The id is stored before the request, so sparseGameId holds it even when the
				// fetch then fails.
				String gameId = gamesJsonArray.getJSONObject(position).getString("gameId");
				sparseGameId.put(position, gameId);
				jsonArray = ConnectServer.GetJsonArrayGet(Constants
						.getURLGamesQuestion(Constants.USER.getString("userId"), gameId)); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonArray;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// Dismissed only while it is still showing.
			if (this.showProgressEnabled && progress != null) {
				if (progress.isShowing()) 
					progress.dismiss();
			}
			// A null result, from a JSONException here, leaves the cache unchanged, so the next
			// expand of the same game tries again.
			if (result != null) {
				gameQuestions.put(position, result);
				if (showQuestionsEnabled) {
					listadapter.notifyDataSetChanged();
					list.getRefreshableView().expandGroup(position);
				}

				super.onPostExecute(result);
			}
		}

	}

	/**
	 * Fetches the user's balance, stores it as currentBalance in Constants.USER and passes it to
	 * MainActivity's coin display when that is the host. A failed request or parse changes
	 * nothing.
	 */
	private class updateUserBalance extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jsonBankObject = null;
			try {
				jsonBankObject = ConnectServer
						.GetJsonObjectGet(Constants.getURLBalance(Constants.USER
								.getString("userId")));
			} catch (JSONException e) {
			}

			return jsonBankObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				if (result.has("currentBalance")) {
					try {
						int balanceInt = result.getInt("currentBalance");  
						Constants.USER.put("currentBalance", balanceInt);

						Activity mainAct =  getActivity();
						if (mainAct instanceof MainActivity) {
							((MainActivity)mainAct).UpdateCoinBalance (balanceInt);
						}
					} catch (JSONException e) {
						return;
					}
					super.onPostExecute(result);
				}
			}
		}


	}

	public void ShowNewBet(int userPick, int userWager) {
		// Marks the cached question at (currentgroupposition, currentchildposition) as bet with
		// the given pick and wager, then adds the wager to the game's total. For example, a game
		// total of 200 and a new wager of 50 gives 250. The size check only confirms that some
		// game's questions are cached.
		if (gameQuestions.size() > 0) {
			try { 
				gameQuestions.get(currentgroupposition).getJSONObject(currentchildposition).getJSONObject("userInfo").put("placedBet", true);
				gameQuestions.get(currentgroupposition).getJSONObject(currentchildposition).getJSONObject("userInfo").put("userPick", userPick);
				gameQuestions.get(currentgroupposition).getJSONObject(currentchildposition).getJSONObject("userInfo").put("userWager", userWager);
				gamesJsonArray.getJSONObject(currentgroupposition).getJSONObject("userInfo").put("placedBet", true);
				int n = gamesJsonArray.getJSONObject(currentgroupposition).getJSONObject("userInfo").getInt("userWager");
				gamesJsonArray.getJSONObject(currentgroupposition).getJSONObject("userInfo").put("userWager", n+userWager);
				// Redraws so the game row shows the coin and the new total, and the question shows
				// the pick.
				listadapter.notifyDataSetChanged();
			} catch (JSONException e) {
				FlurryAgent.onError("10", "ShowNewBet failed: "+ e.getMessage()+
						"  currentgroupposition: "+currentgroupposition+"  sparseArray: "+gameQuestions.toString(), "com.renvato.fragments.Games_Upcoming_Fragment");

				Log.e("Upcoming_fragment", e.getMessage());
				Log.e("Upcoming_fragment","currentgroupposition: "+currentgroupposition);
				Log.e("Upcoming_fragment","sparseArray: "+gameQuestions.toString());
			}
		}
	}

	/**
	 * This edits the cached challenge counters of the last expanded game. The accepted invitations
	 * move from the received counter to the active one. The header text picks up the change on its
	 * next redraw; this method does not trigger one.
	 */
	public void updateAcceptChallengeCounter(int numChallengeAccepted) {

		try {
			// Moves the accepted count from received to active. For example, 3 received and 1
			// active with 2 accepted gives 1 received and 3 active.
			int invitationReceivedCounter = gamesJsonArray.getJSONObject(currentgroupposition).getJSONObject("challenge").getInt("invitationReceivedCounter");
			int activeCounter = gamesJsonArray.getJSONObject(currentgroupposition).getJSONObject("challenge").getInt("activeCounter");   
			gamesJsonArray.getJSONObject(currentgroupposition).getJSONObject("challenge").put("invitationReceivedCounter", invitationReceivedCounter - numChallengeAccepted);
			gamesJsonArray.getJSONObject(currentgroupposition).getJSONObject("challenge").put("activeCounter", activeCounter + numChallengeAccepted);
		} catch (JSONException e) {
			Log.e("Upcoming_fragment", e.getMessage());
			Log.e("Upcoming_fragment","currentgroupposition: "+currentgroupposition);
			Log.e("Upcoming_fragment","sparseArray: "+gameQuestions.toString());
		}
	}


	public void updateNewChallengeCounter(int numNewChallenge) {
		try {
			// Replaces the sent-invitation counter with the given number instead of adding to it.
			gamesJsonArray.getJSONObject(currentgroupposition).getJSONObject("challenge").put("invitationSentCounter", numNewChallenge);
		} catch (JSONException e) {
			Log.e("Upcoming_fragment", e.getMessage());
			Log.e("Upcoming_fragment","currentgroupposition: "+currentgroupposition);
			Log.e("Upcoming_fragment","sparseArray: "+gameQuestions.toString());
		}
	}
	
	@Override
	public void onDestroy() {
		// Only the question load stored by the outer onGroupExpanded is passed to
		// Utils.cancelWithDialog along with its progress dialog.
		if (questionLoad != null)
			Utils.cancelWithDialog(questionLoad, questionLoad.progress);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			// Saves the last expanded game's id. A JSONException, such as an index past the end,
			// skips both keys, so onCreate then keeps its defaults.
			savedInstanceState.putString("EXTRA_GAME_ID", gamesJsonArray.getJSONObject(currentgroupposition).getString("gameId"));
			savedInstanceState.putBoolean("EXTRA_INSTANCE_STATE", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Two pages, both made by upcomingGames_challenges.newInstance(1). Any other position returns
	 * null.
	 */
	private class ChallengesPagerAdapter extends FragmentPagerAdapter {
		public ChallengesPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {

			return 2; 
		}
		
		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			android.support.v4.app.Fragment fragment = null;
			
			switch (position) {
			case 0:
				fragment = upcomingGames_challenges.newInstance(1);
				break;
			case 1:
				fragment = upcomingGames_challenges.newInstance(1);
				break;
			default :
				break;
			}
			return fragment;
		}
	

		}  
	
}
