/*
 * Shows the user's past games as a pull-to-refresh list with three levels: a game row expands into
 * that game's questions, and each question expands into one detail row with both picks and their
 * pools. Update fetches the coin balance and the game list in the background. On its first run it
 * builds the top-level adapter; on later runs it clears the per-game caches and notifies that
 * adapter. Expanding a game starts GetGameQuestions, which stores the questions in gameQuestions
 * and the game id in sparseGameId under the group position, then expands the group again so
 * getChildView can build a nested list sized from the row heights measured in MeasureHeight. Taps
 * open challenge, ranking, bet or detail activities through intents, and a game id left by a push
 * notification is selected and expanded on the first load.
 */
package com.renvato.fragments.games;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.renvato.activities.challenge.ChallengeListActivity;
import com.renvato.activities.games.BetActivity;
import com.renvato.activities.games.GamePastDetailActivity;
import com.renvato.activities.games.GamePastRankingActivity;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.renvato.widget.RoundedImageView;
import com.wingo.renvato.nbadraft.R;
import com.winsontan520.wversionmanager.library.WVersionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class GamesPastFragment extends Fragment implements
		PullToRefreshBase.OnRefreshListener2<ExpandableListView> {
	private static final String TAG = "Games_Past_Fragment";
	/**
	 * The pull-to-refresh wrapper. Adapter, selection, expand and collapse calls all go to the
	 * inner ExpandableListView returned by getRefreshableView.
	 */
	private PullToRefreshExpandableListView list = null;
	/**
	 * Top-level adapter, built once when the first Update finishes. While it is null the next
	 * Update counts as a first load; once it is set, every later Update takes the refresh branch.
	 */
	private BaseExpandableListAdapter listadapter = null;
	/**
	 * One JSON object per past game, and group position i reads index i. Update replaces it only
	 * when its fetch produced a non-null array.
	 */
	private JSONArray gamesJsonArray = null;
	/**
	 * Questions per game, keyed by group position and not by game id, so a refresh must clear it
	 * because positions can point to other games. A missing or null entry means the game's
	 * questions are not loaded, and that game shows no child.
	 */
	private SparseArray<JSONArray> gameQuestions = new SparseArray<JSONArray>();
	/**
	 * Game id per group position, written by GetGameQuestions in the background and read by the
	 * question rows when they build their click listeners.
	 */
	private SparseArray<String> sparseGameId = new SparseArray<String>();
	/**
	 * Inflater taken from the activity in onCreateView. It must be set before MeasureHeight and
	 * before any adapter builds a row.
	 */
	private LayoutInflater Layoutinflater = null;
	/**
	 * Natural pixel heights of a question row, a question detail row and a rank header.
	 * MeasureHeight measures them once, and getHeight adds them up to give each nested question
	 * list an explicit height.
	 */
	private int GroupHeight = 0;
	private int ChildHeight = 0;
	private int HeaderHeight = 0;
	/**
	 * Set in Update's background step and used to read the league filter for the games request.
	 */
	protected UILApplication app;

	/**
	 * Listener passed to every displayImage call in both adapters.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Options for team and pick logos. The shield image is shown while loading, for an empty URL
	 * and on failure, and results are cached in memory and on disk.
	 */
	private DisplayImageOptions options_team = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.shield_green)
			.showImageForEmptyUri(R.drawable.shield_green)
			.showImageOnFail(R.drawable.shield_green).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true).build();

	/**
	 * Same options for user and player pictures, using the generic person image as the
	 * placeholder.
	 */
	private DisplayImageOptions options_person = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.more_rank_person)
			.showImageForEmptyUri(R.drawable.more_rank_person)
			.showImageOnFail(R.drawable.more_rank_person).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true).build();

	/**
	 * Balance response, written in Update's background step and read again in its onPostExecute to
	 * decide whether to push the balance to MainActivity.
	 */
	JSONObject jsonBankObject;
	// The question load of the game last opened, kept so onDestroy can stop it with its dialog.
	private GetGameQuestions questionLoad;
	/**
	 * Id of the game a push notification points to. It is the empty string when no notification is
	 * pending.
	 */
	String pushEventKey;
	/**
	 * Preferences holding the pending push target. They are cleared once the matching game has
	 * been shown.
	 */
	SharedPreferences pushNotification;

	/**
	 * Pulling down from the top runs the same reload as Refresh.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		Refresh();
	}

	/**
	 * Left empty because onCreateView sets the list to PULL_FROM_START, so pull-up refresh is not
	 * enabled.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
	}

	/**
	 * Reads any pending push target, measures row heights, inflates the layout and wires the
	 * pull-to-refresh list, then starts the first Update. The adapter does not exist until that
	 * task finishes.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// gameKey holds the id of the game a push notification points to.
		pushNotification = getActivity().getSharedPreferences("PushNotification", Context.MODE_PRIVATE);

		// With no stored key the target becomes the empty string, so the push lookup in Update is
		// skipped.
		if (pushNotification.contains("gameKey")){
			pushEventKey = pushNotification.getString("gameKey", "");
		} else {
			pushEventKey = "";
		}

		Layoutinflater = getActivity().getLayoutInflater();
		// Needs Layoutinflater, assigned just above. getHeight runs only from adapter callbacks
		// after Update finishes, so the heights are ready by then.
		MeasureHeight();
		View view = inflater.inflate(R.layout.games_upcoming, container, false);
		list = (PullToRefreshExpandableListView) view.findViewById(R.id.games_upcoming_expandablelistview);
		// Removes the default expand arrow from game rows.
		list.getRefreshableView().setGroupIndicator(null);
		list.setMode(PullToRefreshBase.Mode.PULL_FROM_START); // Set Pulling down view
		list.setOnRefreshListener(this);

		Update update = new Update();
		update.execute();

		return view;
	}

	/**
	 * Height for a nested question list: number question rows, plus one detail row when a question
	 * is open, plus a header when one is shown. Only one detail height is added because the nested
	 * adapter collapses every other question on expand. Example: GroupHeight 100, ChildHeight 250,
	 * HeaderHeight 60, 4 questions, expanded with a header gives 400 + 250 + 60 = 710. The list's
	 * own LayoutParams object is changed and returned, and the caller sets it back.
	 */
	private ViewGroup.LayoutParams getHeight(boolean hasheader, boolean isexpand, ExpandableListView list, int number){
		ViewGroup.LayoutParams params = list.getLayoutParams();
		params.height = isexpand? GroupHeight*number+ChildHeight: GroupHeight*number;
		if (hasheader){
			params.height += HeaderHeight;
		}
		return params;
	}

	/**
	 * Inflates one question row, one detail row and one rank header without a parent and measures
	 * each with UNSPECIFIED. The heights therefore come from the layouts as inflated, with no row
	 * data in them.
	 */
	private void MeasureHeight(){
		View Childview = this.Layoutinflater.inflate(R.layout.games_thirdlevel_item, null);
		View Groupview = this.Layoutinflater.inflate(R.layout.games_secondlevel_item, null);
		View Headerview = this.Layoutinflater.inflate(R.layout.games_past_secondlevel_header, null);
		Childview.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		Groupview.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		Headerview.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		ChildHeight = Childview.getMeasuredHeight();
		GroupHeight = Groupview.getMeasuredHeight();
		HeaderHeight = Headerview.getMeasuredHeight();
	}

	@Override
	public void onDestroy() {
		// questionLoad stays null until a game without cached questions is expanded, so nothing is
		// cancelled if no fetch was ever started.
		if (questionLoad != null)
			Utils.cancelWithDialog(questionLoad, questionLoad.progress);
		super.onDestroy();
	}

	/**
	 * Shows the refreshing indicator and starts a new Update. Update's refresh branch calls
	 * onRefreshComplete when the data is back.
	 */
	public void Refresh() {
		list.setRefreshing();
		Update update = new Update();
		update.execute();
	}

	/**
	 * Loads the balance and the past games off the UI thread, then builds or refreshes the list
	 * and updates the balance display on the UI thread.
	 */
	private class Update extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays 0 when the balance response has no currentBalance.
		 */
		private int balanceInt = 0;
		// Filled in the background and handed to the list in onPostExecute, on the UI thread.
		private JSONArray games = null;
		@Override
		protected void onPreExecute() {
			// The list is disabled while loading and enabled again at the end of onPostExecute.
			list.getRefreshableView().setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				app =(UILApplication)getActivity().getApplication();

		        // First request: the current user's balance, keyed by the userId stored in
		        // Constants.USER.
		        jsonBankObject = ConnectServer
		        .GetJsonObjectGet(Constants
		        .getURLBalance(Constants.USER.getString("userId")));

		        // The shared user object is updated only when the response actually carries a
		        // balance.
		        if (jsonBankObject.has("currentBalance")){
			        balanceInt = jsonBankObject.getInt("currentBalance");
			        Constants.USER.put("currentBalance",balanceInt);
		        }

				// If the games request throws, the list is left empty. If an earlier step throws,
				// the previous list stays in place.
				games = new JSONArray();
				// Second request: the user's past games for the league picked by the filter at
				// Filter_Game_Page.
				games = ConnectServer.GetJsonArrayGet(Constants.getURLGamesPast(Constants.USER.getString("userId"),
						app.getLeagues().get(Constants.Filter_Game_Page)));

				// log activity event to flurry
				Map<String, String> articleParams = new HashMap<String, String>();
				// Reached only when both requests returned without throwing, so the event is
				// logged only for a completed update.
				articleParams.put("league",app.getLeagues().get(Constants.Filter_Game_Page));
				FlurryAgent.logEvent( "gameList_past_update",articleParams );

			} catch (Exception e) {
				// Any failure is only printed. onPostExecute still runs with whatever this step
				// managed to set.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (games != null) {
				gamesJsonArray = games;
			}
			//link with list
			if (listadapter == null) {
				// Groups are games. An expanded game whose questions are loaded has one child,
				// which holds a whole nested question list.
				listadapter = new BaseExpandableListAdapter() {
					@Override
					public long getChildId(int groupPosition, int childPosition) {
						// Ids are always 0, and hasStableIds below returns false to match.
						return 0;
					}

					@Override
					public int getChildrenCount(int groupPosition) {
						// A game row has no child until its questions are loaded into gameQuestions.
						// After that it has exactly one child, which is the whole nested question
						// list.
						return gameQuestions.get(groupPosition) == null ? 0 : 1;
					}

					// Writes the challenge summary into the header and returns true when any of
					// the active, received or sent counters is nonzero. With active challenges it
					// reports wins first, then losses, then ties, e.g. winningCounter 2 gives "You
					// won 2 challenges" and 1 gives "You won 1 challenge". With none active and
					// none received it shows the sent count as pending. With received invitations
					// but none active it changes no text and still returns true.
					boolean populateChallengePreview(TextView content,
							TextView button, int groupposition) throws JSONException {
						boolean ifChallenges = true;
						// The non-short-circuit & reads all three counters every time, so a
						// missing counter throws JSONException and the caller's catch skips the
						// rest of the header setup.
						ifChallenges = !((gamesJsonArray.getJSONObject(groupposition).getJSONObject("challenge").getInt("activeCounter")==0)&
								(gamesJsonArray.getJSONObject(groupposition).getJSONObject("challenge").getInt("invitationReceivedCounter")==0)&
								(gamesJsonArray.getJSONObject(groupposition).getJSONObject("challenge").getInt("invitationSentCounter")==0));
						if (ifChallenges) {
							if (gamesJsonArray.getJSONObject(groupposition).getJSONObject("challenge").getInt("activeCounter") > 0){
								if (gamesJsonArray.getJSONObject(groupposition).getJSONObject("challenge").getInt("winningCounter") > 0) {
									String plural = "";
									if (gamesJsonArray.getJSONObject(groupposition).getJSONObject("challenge").getInt("winningCounter") > 1) {
										plural = "s";
									}
									content.setText(
											"You won " + gamesJsonArray.getJSONObject(groupposition).
													getJSONObject("challenge").getInt("winningCounter") +
													" challenge"+plural);
								}
								else if (gamesJsonArray.getJSONObject(groupposition).getJSONObject("challenge").getInt("losingCounter") > 0) {
									String plural = "";
									if (gamesJsonArray.getJSONObject(groupposition).getJSONObject("challenge").getInt("losingCounter") > 1) {
										plural = "s";
									}
									content.setText(
											"You lost " + gamesJsonArray.getJSONObject(groupposition).
													getJSONObject("challenge").getInt("losingCounter") +
													" challenge"+plural);
								}
								else {
									String plural = "";
									// Reached when challenges are active but neither wins nor
									// losses are positive.
									if (gamesJsonArray.getJSONObject(groupposition).getJSONObject("challenge").getInt("tieCounter") > 1) {
										plural = "s";
									}
									content.setText(
											"You tie " + gamesJsonArray.getJSONObject(groupposition).
													getJSONObject("challenge").getInt("tieCounter") +
													" challenge"+plural);
								}
								button.setText("View");
							}
							else if (gamesJsonArray.getJSONObject(groupposition).getJSONObject("challenge").getInt("invitationReceivedCounter") <= 0) {
								content.setText(gamesJsonArray.getJSONObject(groupposition).
										getJSONObject("challenge").getInt("invitationSentCounter")+
										" challenges pending");
								button.setText("View");
							}
						}
						return ifChallenges;
					}

					// Builds the nested question list for one expanded game. It is only reached
					// when gameQuestions has a non-null entry for the group, because
					// getChildrenCount returns 0 otherwise.
					@Override
					public View getChildView(final int groupposition, int childPosition,
							boolean isLastChild, View convertView, ViewGroup parent) {
						//	Return Second Level view

						//hide the divider of the expanded first level row
						int firstPosition = list.getRefreshableView().getFirstVisiblePosition() - list.getRefreshableView().getHeaderViewsCount();
						int wantedChild = groupposition-firstPosition;
						// When the game row is scrolled out of view there is no row to change, so
						// the divider is left alone and the case is logged.
						if (wantedChild < 0 || wantedChild >= list.getRefreshableView().getChildCount()) {
							Log.e("Upcoming_fragment", "getChildView: incorrect wantedChild for first 1st level getchildview: wantedChild="+wantedChild+"groupposition="+groupposition+"firstPosition="+firstPosition+" refreshableViewChildCount="+list.getRefreshableView().getChildCount());
						}
						else{
							View divider = list.getRefreshableView().getChildAt(wantedChild).findViewById(R.id.games_firstlevel_divider);
							divider.setVisibility(View.GONE);
						}

						// Not null here, for the reason given in getChildrenCount. The question
						// count sizes the list, and each index is a group of the nested adapter.
						final JSONArray jsonArrayItem = gameQuestions.get(groupposition);
						View view = Layoutinflater.inflate(R.layout.games_upcoming_secondlevel, parent, false);

						final ExpandableListView secondExpandableListView = (ExpandableListView) view.findViewById(R.id.games_secondlevel_expandablelistview);
						secondExpandableListView.setGroupIndicator(null);
						secondExpandableListView.setDividerHeight(0);
						// Starting height: every question collapsed and no header. It is
						// recomputed below when a header is added.
						secondExpandableListView.setLayoutParams(getHeight(false, false, secondExpandableListView, jsonArrayItem.length()));

						try {
							if (gamesJsonArray.getJSONObject(groupposition).has("userInfo")) {
								final int ranknum = gamesJsonArray.getJSONObject(groupposition).getJSONObject("userInfo").getInt("rank");

								final int numppl = gamesJsonArray.getJSONObject(groupposition).getInt("numPeople");

								// Challenge summary header view.
								View headerview = Layoutinflater.inflate(R.layout.game_upcoming_secondlevel_challenges,null);

								// Stays true when the game has no challenge object, so a processed
								// game without challenge data still gets the challenge header.
								boolean ifChallenges = true;
								if (gamesJsonArray.getJSONObject(groupposition).has("challenge")) {
									final TextView content = (TextView) headerview.findViewById(R.id.games_upcoming_secondlevel_footer_content);
									final TextView button = (TextView) headerview.findViewById(R.id.games_upcoming_secondlevel_footer_rank);

									ifChallenges = populateChallengePreview(content, button, groupposition);
								}
								// Headers are added only to processed games. A missing
								// isGameProcessed throws, and the catch leaves the list without a
								// header.
								if (gamesJsonArray.getJSONObject(groupposition).getBoolean("isGameProcessed")) {
									if (ifChallenges) {
										// The header takes flat position 0 of the nested list,
										// which is why both item listeners act only when position
										// is 0.
										secondExpandableListView.addHeaderView(headerview);
										secondExpandableListView.setLayoutParams(getHeight(true, false, secondExpandableListView, jsonArrayItem.length()));

										// Tapping the challenge header opens the challenge list
										// for this game, passing both team logos and marking it as
										// a past game.
										secondExpandableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
												FlurryAgent.logEvent("send_custom_question");

												if (position == 0) {
													String homeUrl = null;
													String awayUrl = null;
													String gameId = null;
													try {
														homeUrl = gamesJsonArray.getJSONObject(groupposition).getJSONObject("home").getString("teamLogoUrl");
														awayUrl = gamesJsonArray.getJSONObject(groupposition).getJSONObject("away").getString("teamLogoUrl");
														gameId = gamesJsonArray.getJSONObject(groupposition).getString("gameId");
														Intent intent = new Intent(
																getActivity(),
																ChallengeListActivity.class);
														intent.putExtra("gameId", gameId);
														intent.putExtra("homeUrl", homeUrl);
														intent.putExtra("awayUrl", awayUrl);
														intent.putExtra("ifPast", true);
														startActivity(intent);

													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											}
										});

									} else if (ranknum != -1) {
										View headerview2 = Layoutinflater.inflate(R.layout.games_past_secondlevel_header, null);
										final TextView rank = (TextView) headerview2.findViewById(R.id.games_past_secondlevel_header_rank);
										rank.setText("#" + ranknum + "/" + numppl);
										rank.setGravity(Gravity.CENTER_HORIZONTAL);
										secondExpandableListView.addHeaderView(headerview2);
										secondExpandableListView.setLayoutParams(getHeight(true, false, secondExpandableListView, jsonArrayItem.length()));
										secondExpandableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
												// Sums questionProfit by outcome: status 1 adds to
												// gain and status 2 adds to lose, and any other
												// status is skipped. Example: 50 (status 1), 30
												// (status 2) and 20 (status 1) give gain 70 and lose
												// 30, which are passed to the ranking screen.
												if (position == 0) {
													int gain = 0;
													int lose = 0;
													try {
														for (int i = 0; i < jsonArrayItem.length(); i++) {
															int userpickstatus = jsonArrayItem.getJSONObject(i).getJSONObject("userInfo")
																	.getInt("userPickStatus");
															int questionProfit = jsonArrayItem.getJSONObject(i).getJSONObject("userInfo")
																	.getInt("questionProfit");
															if (userpickstatus == 1) {
																gain += questionProfit;
															} else if (userpickstatus == 2) {
																lose += questionProfit;
															}
														}

														Intent intent = new Intent(
																getActivity(),
																GamePastRankingActivity.class);
														intent.putExtra("gameId", gamesJsonArray.getJSONObject(groupposition).getString("gameId"));
														intent.putExtra("badge", gamesJsonArray.getJSONObject(groupposition).
																getJSONObject("userInfo").getString("badge"));
														intent.putExtra("badgeScore", gamesJsonArray.getJSONObject(groupposition).
																getJSONObject("userInfo").getInt("badgeScore"));
														intent.putExtra("gain", gain);
														intent.putExtra("lose", lose);
														startActivity(intent);
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											}
										});

									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Nested adapter: one group per question, each with one detail child. It
						// captures jsonArrayItem and the game position groupposition from the
						// enclosing call.
						BaseExpandableListAdapter secondBaseExpandableListAdapter = new BaseExpandableListAdapter() {

							@Override
							public long getChildId(int groupPosition,
									int childPosition) {
								return 0;
							}

							@Override
							public int getChildrenCount(int groupPosition) {
								// Every question has exactly one detail row, which is why
								// getHeight adds a single ChildHeight when a question is open.
								return 1;
							}

							// Builds the detail row for one question: both pick logos and names,
							// the pool figures for each side, and a mark on the side the user
							// chose.
							@Override
							public View getChildView(int groupPosition,
									int childPosition, boolean isLastChild,
									View convertView, ViewGroup parent) {
								//Return Third Level view
								View view = Layoutinflater.inflate(R.layout.games_thirdlevel_item, parent, false);

								TextView pick1 = (TextView)view.findViewById(R.id.games_thirdlevel_item_pick1);
								TextView pick2 = (TextView)view.findViewById(R.id.games_thirdlevel_item_pick2);
								ImageView pick1check = (ImageView)view.findViewById(R.id.games_thirdlevel_item_pick1_check);
								ImageView pick2check = (ImageView)view.findViewById(R.id.games_thirdlevel_item_pick2_check);
								ImageView pick1pic = (ImageView)view.findViewById(R.id.games_thirdlevel_item_pick1_pic);
								ImageView pick2pic = (ImageView)view.findViewById(R.id.games_thirdlevel_item_pick2_pic);
								LinearLayout pick1ll = (LinearLayout)view.findViewById(R.id.games_thirdlevel_item_pick1_linearlayout);
								LinearLayout pick2ll = (LinearLayout)view.findViewById(R.id.games_thirdlevel_item_pick2_linearlayout);
								TextView pick1Amount = (TextView)view.findViewById(R.id.games_thirdlevel_item_pick1Amount);
								TextView pick1NumPeople = (TextView)view.findViewById(R.id.games_thirdlevel_item_pick1NumPeople);
								TextView pick1odds = (TextView)view.findViewById(R.id.games_thirdlevel_item_pick1odds);
								TextView pick2Amount = (TextView)view.findViewById(R.id.games_thirdlevel_item_pick2Amount);
								TextView pick2NumPeople = (TextView)view.findViewById(R.id.games_thirdlevel_item_pick2NumPeople);
								TextView pick2odds = (TextView)view.findViewById(R.id.games_thirdlevel_item_pick2odds);

								try {
									// groupPosition here is the question index inside this game,
									// not the game position.
									JSONObject jb = jsonArrayItem.getJSONObject(groupPosition);
									imageLoader.displayImage(jb.getString("pick1LogoUrl"), pick1pic, options_team, animateFirstListener);
									imageLoader.displayImage(jb.getString("pick2LogoUrl"), pick2pic, options_team, animateFirstListener);
									JSONObject pool = jb.getJSONObject("pool");
									pick1.setText(jb.getString("pick1"));
									pick2.setText(jb.getString("pick2"));

									String sgameId = sparseGameId.get(groupposition);
									String sQuestionId = jb.getString("questionId");
									String spreviewImageLoaderURL;
									String spreviewPlayerPickTextString;

									if (jb.getJSONObject("userInfo").getBoolean("placedBet")) { //if the user picks it

									spreviewPlayerPickTextString = "";

									if (Constants.USER.getString("avatarCode") != null && Constants.USER.getString("avatarCode") != "null" &&
											!Constants.USER.getString("avatarCode").isEmpty()) {
										spreviewImageLoaderURL = Constants.USER.getString("avatarCode");
									} else {
										spreviewImageLoaderURL = Constants.USER.getString("pictureUrl");
									}

									if (jb.getJSONObject("userInfo").getInt("userPick") == 1) {
										spreviewPlayerPickTextString = jb.getString("pick1");
									} else {
										spreviewPlayerPickTextString = jb.getString("pick2");
									}
								} else {
									if (jb.getString("avatarCode") != null && jb.getString("avatarCode") != "null" &&
											!jb.getString("avatarCode").isEmpty()) {
										spreviewImageLoaderURL = jb.getString("avatarCode");
									} else {
										spreviewImageLoaderURL = jb.getString("playerPictureUrl");
									}
									spreviewPlayerPickTextString = jb.getString("playerPick");
								}

								final int spreviewPlayerPickInt = jb.getJSONObject("userInfo").getInt("userPickStatus");
								final String shome = gamesJsonArray.getJSONObject(groupposition).getJSONObject("home").getString("teamLogoUrl");
								final String saway = gamesJsonArray.getJSONObject(groupposition).getJSONObject("away").getString("teamLogoUrl");

								// Pool figures are shown as the raw strings from the response.
								pick1Amount.setText(pool.getString("pick1Amount"));
								pick1NumPeople.setText(pool.getString("pick1NumPeople"));
								pick1odds.setText("Odds:"+pool.getString("pick1odds"));
								pick2Amount.setText(pool.getString("pick2Amount"));
								pick2NumPeople.setText(pool.getString("pick2NumPeople"));
								pick2odds.setText("Odds:"+pool.getString("pick2odds"));

								// userPick 1 or 2 puts the check mark and red background on that
								// side. Any other value leaves both sides unmarked.
								switch (jb.getJSONObject("userInfo").getInt("userPick")){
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
								} catch (JSONException e) {
									// A missing field stops the filling at that point, and the
									// partly filled row is still returned.
									e.printStackTrace();
								}
								// Logged each time a detail row is built, including when the list
								// redraws it.
								FlurryAgent.logEvent( "questionPreview_shown");
								return view;
							}

							@Override
							public Object getChild(int groupPosition,
									int childPosition) {
								return null;
							}

							@Override
							public long getGroupId(int groupPosition) {
								return 0;
							}

							@Override
							public int getGroupCount() {
								// One group per question in the loaded list.
								return jsonArrayItem.length();
							}

							@Override
							public Object getGroup(int groupPosition) {
								return null;
							}

							// Builds the question row: its text, the number of players in the pool
							// and either the user's result or another player's pick, plus a click
							// listener that opens the bet or detail screen.
							@Override
							public View getGroupView(int groupPosition,
									boolean isExpanded, View convertView, ViewGroup parent) {
								//Return Second Level view
								View view = Layoutinflater.inflate(R.layout.games_secondlevel_item, parent,false);

								TextView content = (TextView) view.findViewById(R.id.games_secondlevel_item_content);
								TextView playerBetAmount = (TextView) view.findViewById(R.id.games_secondlevel_item_playerBetAmount);
								TextView playerPick = (TextView) view.findViewById(R.id.games_secondlevel_item_content_pick);
								RoundedImageView pic = (RoundedImageView) view.findViewById(R.id.games_secondlevel_item_photo);
								TextView totalInPool = (TextView) view.findViewById(R.id.games_secondlevel_item_totalinpool);
								final ImageView corner = (ImageView) view.findViewById(R.id.games_secondlevel_item_corner);
								final RelativeLayout coin_area = (RelativeLayout) view.findViewById(R.id.games_secondlevel_item_coin_area);
								final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.games_secondlevel_item_badge_area);
								final ImageView coin_choice = (ImageView) view.findViewById(R.id.games_secondlevel_item_coin_choice);
								final RelativeLayout people_area = (RelativeLayout) view.findViewById(R.id.games_secondlevel_item_people_area);

								boolean isPicked = false;
								// Starts as an empty object so that, if reading the question
								// fails, the later lookups throw JSONException and are caught
								// rather than dereferencing null.
								JSONObject jb = new JSONObject();
								try {
									jb = jsonArrayItem.getJSONObject(groupPosition);
									JSONObject pool = jb.getJSONObject("pool");
									content.setText(jb.getString("content"));

									// The font is loaded from assets each time a row is built.
									Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BreeSerif-Regular.ttf");
									content.setTypeface(tf);

									// Total players in the pool is the sum of both sides, e.g. 12
									// + 30 shows "42". The leading "" turns the sum into text.
									totalInPool.setText(""+(pool.getInt("pick1NumPeople")+pool.getInt("pick2NumPeople")));
								} catch (JSONException e) {
									e.printStackTrace();
								}

								//get userInfo
								JSONObject userInfo = null;
								try {
									userInfo = jb.getJSONObject("userInfo");
									// isPicked stays false unless userInfo has placedBet set to
									// true.
									if (userInfo.has("placedBet")){
										isPicked = userInfo.getBoolean("placedBet");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								try {
									// Set under this game's position when its questions were
									// fetched.
									final String sgameId = sparseGameId.get(groupposition);
									final String sQuestionId = jb.getString("questionId");

									final String spreviewImageLoaderURL;
									String spreviewPlayerPickTextString = "";

									// The preview image is the user's avatarCode when it is set,
									// otherwise their pictureUrl.
									if (Constants.USER.getString("avatarCode") != null && Constants.USER.getString("avatarCode") != "null" &&
											!Constants.USER.getString("avatarCode").isEmpty()){
										spreviewImageLoaderURL = Constants.USER.getString("avatarCode");
									} else {
										spreviewImageLoaderURL = Constants.USER.getString("pictureUrl");
									}
									// Stays -1 when userInfo has no userPick or reading it fails.
									// That value sends the click to the bet screen.
									int pickStatus = -1;
									try {
										if (userInfo.has("userPick")) {
											if (userInfo.getInt("userPick") == 1) {
												spreviewPlayerPickTextString = jb.getString("pick1");
											} else {
												spreviewPlayerPickTextString = jb.getString("pick2");
											}
											pickStatus = jb.getJSONObject("userInfo").getInt("userPickStatus");
										}
									} catch(JSONException e) {
										e.printStackTrace();
									}
									final int spreviewPlayerPickInt = pickStatus;
									final String shome = gamesJsonArray.getJSONObject(groupposition).getJSONObject("home").getString("teamLogoUrl");
									final String saway = gamesJsonArray.getJSONObject(groupposition).getJSONObject("away").getString("teamLogoUrl");

									// Rows the user bet on show the coin area and corner instead
									// of the picture slot, and the user's own picture is loaded
									// into it below.
									if (isPicked) {
										coin_area.setVisibility(View.VISIBLE);
										corner.setVisibility(View.VISIBLE);
										pic.setVisibility(View.GONE);

										view.setOnClickListener(new QuestionClickListener(spreviewPlayerPickInt, true,
												sgameId, sQuestionId, spreviewImageLoaderURL, spreviewPlayerPickTextString, shome, saway));

										String playerPickTextString = "";

										if (userInfo != null && userInfo.has("userPickStatus")){

											// Status 0 is a tie, 1 a win and 2 a loss. Each sets
											// the corner and coin images and the border and pick
											// colours, and a loss also shows the people area. Any
											// other value keeps the layout's defaults.
											switch (userInfo.getInt("userPickStatus")) {
												case 0:
													corner.setImageResource(R.drawable.corner_tie);
													corner.setVisibility(View.VISIBLE);
													coin_choice.setImageResource(R.drawable.tie_coin);
													pic.setBorderColor(getResources().getColor(R.color.custom_dark_grey));
													playerPick.setTextColor(getResources().getColor(R.color.custom_dark_grey));
													break;
												case 1:
													corner.setImageResource(R.drawable.corner_win);
													corner.setVisibility(View.VISIBLE);
													coin_choice.setImageResource(R.drawable.gold_coin);
													pic.setBorderColor(getResources().getColor(R.color.custom_orange));
													playerPick.setTextColor(getResources().getColor(R.color.custom_orange));
													break;
												case 2:
													corner.setImageResource(R.drawable.corner_loss);
													corner.setVisibility(View.VISIBLE);
													coin_choice.setImageResource(R.drawable.blue_coin);
													people_area.setVisibility(View.VISIBLE);
													pic.setBorderColor(getResources().getColor(R.color.custom_bule));
													playerPick.setTextColor(getResources().getColor(R.color.custom_bule));
													break;
											}

											// Status -1 shows the amount wagered with the pick in
											// red. Every other status shows questionProfit.
											if (userInfo.getInt("userPickStatus") == -1) {
												playerBetAmount.setText(Utils.getShortNum(userInfo.getInt("userWager")));
												playerPick.setTextColor(getResources().getColor(R.color.custom_red));
											} else {
												playerBetAmount.setText(Utils.getShortNum(userInfo.getInt("questionProfit")));
											}

											if (userInfo.getInt("userPick") == 1) {
												playerPickTextString = jb.getString("pick1");
											} else {
												playerPickTextString = jb.getString("pick2");
											}

										}

										playerPick.setText("(" + playerPickTextString + ")");
										imageLoader.displayImage(Constants.USER.getString("pictureUrl"), pic, options_person, animateFirstListener);
									} else {
										view.setOnClickListener(new QuestionClickListener(spreviewPlayerPickInt, true,
												sgameId, sQuestionId, spreviewImageLoaderURL, spreviewPlayerPickTextString, shome, saway));

										playerPick.setText("(" + jb.getString("playerPick") + ")");
										imageLoader.displayImage(jb.getString("playerPictureUrl"), pic, options_person, animateFirstListener);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								return view;
							}

							@Override
							public boolean hasStableIds() {
								return false;
							}

							@Override
							public boolean isChildSelectable(int groupPosition,
									int childPosition) {
								return false;
							}

							// Shrinks the nested list back to its collapsed height. A header is
							// counted when the user's rank is not -1.
							@Override
							public void onGroupCollapsed(int groupPosition) {
								boolean hasHeader = false;
								try {
									if (gamesJsonArray.getJSONObject(groupposition).getJSONObject("userInfo").getInt("rank") != -1){
										hasHeader = true;
									} else {
										hasHeader = false;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								secondExpandableListView.setLayoutParams(getHeight(hasHeader, false, secondExpandableListView, jsonArrayItem.length()));
								super.onGroupCollapsed(groupPosition);
							}

							@Override
							public void onGroupExpanded(int groupPosition) {
								// Collapsing the other questions keeps at most one detail row
								// open, which the single ChildHeight in getHeight relies on.
								for (int i = 0; i < secondExpandableListView.getExpandableListAdapter().getGroupCount(); i ++) {
									if (i != groupPosition) {
										secondExpandableListView.collapseGroup(i);
									}
								}

								boolean hasHeader = false;
								try {
									if (gamesJsonArray.getJSONObject(groupposition).getJSONObject("userInfo").getInt("rank") != -1){
										hasHeader = true;
									} else {
										hasHeader = false;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								secondExpandableListView.setLayoutParams(getHeight(hasHeader, true, secondExpandableListView, jsonArrayItem.length()));

								super.onGroupExpanded(groupPosition);
							}
						};

						secondExpandableListView.setAdapter(secondBaseExpandableListAdapter);
						FlurryAgent.logEvent( "questionList_shown");
						return view;
					}

					@Override
					public Object getChild(int groupPosition, int childPosition) {
						return null;
					}

					@Override
					public long getGroupId(int groupPosition) {
						return 0;
					}

					@Override
					public int getGroupCount() {
						// No games before the first successful load, so the list starts empty.
						return gamesJsonArray == null ? 0 : gamesJsonArray.length();
					}

					@Override
					public Object getGroup(int groupPosition) {
						return null;
					}

					// Builds a game row: date, team names, scores and logos, processing status,
					// the user's wager or profit, and a medal badge that opens the game ranking.
					@Override
					public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
											 ViewGroup parent) {
						//View of First level

						View view = Layoutinflater.inflate(R.layout.games_firstlevel_item, parent, false);

						TextView time = (TextView)view.findViewById(R.id.games_firstlevel_item_time);
						ImageView people = (ImageView)view.findViewById(R.id.games_firstlevel_item_people);
						ImageView coin = (ImageView)view.findViewById(R.id.games_firstlevel_item_coin);
						TextView numPeople = (TextView) view.findViewById(R.id.games_firstlevel_item_numpeople);
						TextView userWager = (TextView) view.findViewById(R.id.games_firstlevel_item_userWager);
						TextView gameProcessInd = (TextView)view.findViewById(R.id.games_firstlevel_item_game_status);

						TextView home = (TextView)view.findViewById(R.id.games_firstlevel_item_home);
						TextView away = (TextView)view.findViewById(R.id.games_firstlevel_item_away);
						TextView homeScore = (TextView)view.findViewById(R.id.games_firstlevel_item_home_score);
						TextView awayScore = (TextView)view.findViewById(R.id.games_firstlevel_item_away_score);
						ImageView homePic = (ImageView)view.findViewById(R.id.games_firstlevel_item_home_picurl);
						ImageView awayPic = (ImageView)view.findViewById(R.id.games_firstlevel_item_away_picurl);
						final ImageView badge = (ImageView)view.findViewById(R.id.games_firstlevel_item_badge);

						boolean ifProcessed = false;

						JSONObject gameItem = new JSONObject();

						try {
							gameItem = gamesJsonArray.getJSONObject(groupPosition);
							// The game date is passed through Utils.ParseUTCDate before display.
							time.setText(Utils.ParseUTCDate(gameItem.getString("date")));

							numPeople.setText(gameItem.getString("numPeople"));
							home.setText(gameItem.getJSONObject("home").getString("teamname").toUpperCase());
							away.setText(gameItem.getJSONObject("away").getString("teamname").toUpperCase());
							homeScore.setText(gameItem.getJSONObject("home").getString("score").toUpperCase());
							awayScore.setText(gameItem.getJSONObject("away").getString("score").toUpperCase());

							// The team with the higher score is shown in orange. On equal scores
							// neither name is recoloured. Example: home 102 and away 99 colours
							// the home name.
							if (gameItem.getJSONObject("home").getInt("score")>gameItem.getJSONObject("away").getInt("score")){
								home.setTextColor(getResources().getColor(R.color.custom_orange));
							} else if (gameItem.getJSONObject("home").getInt("score")<gameItem.getJSONObject("away").getInt("score")) {
								away.setTextColor(getResources().getColor(R.color.custom_orange));
							}

							imageLoader.displayImage(gameItem.getJSONObject("home").getString("teamLogoUrl"),homePic, options_team, animateFirstListener);
							imageLoader.displayImage(gameItem.getJSONObject("away").getString("teamLogoUrl"),awayPic, options_team, animateFirstListener);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						try {
							if (gameItem.getString("isGameProcessed") == null) {
								gameProcessInd.setText("null");
								gameProcessInd.setVisibility(View.INVISIBLE);
							} else if (gameItem.getBoolean("isGameProcessed")) {
								ifProcessed = true;
								gameProcessInd.setVisibility(View.INVISIBLE);
							} else {
								gameProcessInd.setText("processing");
								gameProcessInd.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
							// If the processed flag cannot be read, the row is returned without
							// wager, profit or badge.
							return view;
						}

						try {
							if (gameItem.has("userInfo")){
								// Processed games show the game profit, with a "+" added when it
								// is positive. Negative values keep their own minus sign.
								// Unprocessed games show the amount wagered.
								if (ifProcessed) {
									if (gameItem.getJSONObject("userInfo").getInt("gameProfit")>0){
										 userWager.setText("+"+Utils.getShortNum(gameItem.getJSONObject("userInfo").getInt("gameProfit")));
									} else {
										 userWager.setText(Utils.getShortNum(gameItem.getJSONObject("userInfo").getInt("gameProfit")));
									}

								}else {
									 userWager.setText(Utils.getShortNum(gameItem.getJSONObject("userInfo").getInt("userWager")));
								}



								// A game the user bet on triggers the one-time rating prompt and
								// swaps the player count for the coin and wager display.
								if (gameItem.getJSONObject("userInfo").getBoolean("placedBet")) {
									//ask user to rate them.
									SharedPreferences ask_for_rate = getActivity().getSharedPreferences("ask_for_rate", Context.MODE_PRIVATE);
									// The key is absent only until the prompt has been shown once.
									// Writing false below makes contains true from then on, so the
									// prompt does not appear again.
									if (!ask_for_rate.contains("ask_for_rate")){

										boolean ask_for_rate_check = ask_for_rate.getBoolean("ask_for_rate", true);
										if (ask_for_rate_check) {

											WVersionManager versionManager = new WVersionManager(getActivity());
											versionManager.setVersionContentUrl(Constants.getURLAppVersion());

											// scale the launcher icon for the rating dialog
											Bitmap bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
											// The launcher icon is scaled to 150 by 150 pixels for
											// the rating dialog.
											Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 150, 150, true));

											versionManager.setIcon(d);
											versionManager.setTitle("Do you love Renvato?");
											versionManager.setMessage("If you do, it'd be really helpful if you give Renvato a rating.");
											versionManager.setAskForRatePositiveLabel("Rate Us");
											versionManager.setAskForRateNegativeLabel("Not Now");
											versionManager.askForRate();

											//ask only once
											SharedPreferences.Editor edit = ask_for_rate.edit();
											edit.putBoolean("ask_for_rate", false);
											edit.commit();
										}
									}

									people.setVisibility(View.GONE);
									numPeople.setVisibility(View.GONE);
									coin.setVisibility(View.VISIBLE);
									userWager.setVisibility(View.VISIBLE);
								}
								final String badgeText = gameItem.getJSONObject("userInfo").getString("badge");
								final int badgeScore = gameItem.getJSONObject("userInfo").getInt("badgeScore");
								final String gameId = gamesJsonArray.getJSONObject(groupPosition).getString("gameId");

								// Each of the three known badge names maps to a tier image and
								// makes it visible. Any other value leaves the badge image
								// unchanged.
								if (badgeText.equals("GoldMetalScore")){
									badge.setImageResource(R.drawable.badge_1tier2x);
									badge.setVisibility(View.VISIBLE);
								} else if (badgeText.equals("SilverMetalScore")){
									badge.setImageResource(R.drawable.badge_2tier2x);
									badge.setVisibility(View.VISIBLE);
								} else if (badgeText.equals("BronzeMetalScore")){
									badge.setImageResource(R.drawable.badge_3tier2x);
									badge.setVisibility(View.VISIBLE);
								}

								// Opens the ranking screen for this game with the user's badge and
								// badge score.
								badge.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(getActivity(), GamePastRankingActivity.class);
										intent.putExtra("badge", badgeText);
										intent.putExtra("badgeScore", badgeScore);
										intent.putExtra("gameId", gameId);
										startActivity(intent);
									}
								});


							}
						} catch (JSONException e) {
						}

						return view;
					}

					@Override
					public boolean hasStableIds() {
						return false;
					}

					@Override
					public boolean isChildSelectable(int groupPosition,
							int childPosition) {
						return false;
					}

					@Override
					public void onGroupExpanded(int groupPosition) {
						// Expanding a game with no cached questions starts a fetch. GetGameQuestions
						// then stores the result and calls expandGroup again, and this time the
						// group has a child to show.
						if (gameQuestions.get(groupPosition) == null){
							questionLoad = new GetGameQuestions(groupPosition);
							questionLoad.execute();
						}

						// collapse all groups other than the one expanded
						for (int i = 0; i < listadapter.getGroupCount(); i ++) {
							if (i != groupPosition) {
								list.getRefreshableView().collapseGroup(i);
							}
						}
						super.onGroupExpanded(groupPosition);
					}

				};
				// Attached once. Later updates only notify this same adapter.
				list.getRefreshableView().setAdapter(listadapter);

				// Runs only on the first load. It finds the game the push notification names,
				// selects, scrolls to and expands it, and then clears the push preferences.
				// Expanding starts the question fetch because the cache is still empty. If no game
				// matches, the preferences are left as they were.
				if ((pushEventKey != null) && (pushEventKey != "")) {
					for (int i = 0; i < gamesJsonArray.length(); i ++){
						try {
							if (gamesJsonArray.getJSONObject(i).getString("gameId").equals(pushEventKey)) {
								//if game is in list, scroll to game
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
				}
			} else {
				// New arrays rather than cleared ones, because cached entries keyed by old
				// positions may now belong to other games. Notifying rebinds every row, and
				// onRefreshComplete hides the indicator started by Refresh.
				gameQuestions = new SparseArray<JSONArray>();
				sparseGameId = new SparseArray<String>();
				listadapter.notifyDataSetChanged();
				list.onRefreshComplete();
			}

			// Re-enables the list disabled in onPreExecute, on both the first-load and refresh
			// paths.
			list.getRefreshableView().setEnabled(true);

			Activity mainAct = getActivity();

			// The header balance is updated only inside MainActivity and only when the balance
			// response carried a value.
			if (mainAct instanceof MainActivity && jsonBankObject.has("currentBalance")) {
				((MainActivity) mainAct).UpdateCoinBalance(balanceInt);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Holds one question's values so a tap can forward them to the bet screen or the past-detail
	 * screen.
	 */
	private class QuestionClickListener implements View.OnClickListener{
		private int userPickStatus;
		private boolean isFirstOption;
		private String gameId;
		private String questionId;
		private String imageurl;
		private String playerPick;
		private String homeUrl;
		private String awayUrl;
		public QuestionClickListener(int userPickStatus, boolean isFirstOption, String gameId,
				String questionId, String imageurl, String playerPick, String homeUrl, String awayUrl){
			this.userPickStatus = userPickStatus;
			this.isFirstOption = isFirstOption;
			this.gameId = gameId;
			this.questionId = questionId;
			this.imageurl = imageurl;
			this.playerPick = playerPick;
			this.homeUrl = homeUrl;
			this.awayUrl = awayUrl;
		}

		@Override
		public void onClick(View v) {
			Intent intent;
			// A userPickStatus of -1 opens BetActivity. It is also the value
			// given to questions without a userPick, because pickStatus starts at -1. Any other status
			// opens GamePastDetailActivity.
			if (userPickStatus != -1) {
				intent = new Intent(getActivity(),
						GamePastDetailActivity.class);
				intent.putExtra("ispast", false);
			} else {
				intent = new Intent(getActivity(),
						BetActivity.class);
				intent.putExtra("ispast", true);
				intent.putExtra("ifProcessed", true);
			}

			// Both target screens receive the same extras, including the status that chose between
			// them.
			intent.putExtra("isFirstOption", isFirstOption);
			intent.putExtra("gameId", gameId);
			intent.putExtra("questionId", questionId);
			intent.putExtra("imageurl", imageurl);
			intent.putExtra("playerPick", playerPick);
			intent.putExtra("userPickStatus", userPickStatus);
			intent.putExtra("homeUrl", homeUrl);
			intent.putExtra("awayUrl", awayUrl);

			startActivity(intent);
		}
	}

	/**
	 * Fetches the questions of one game position while a modal progress dialog is shown, then
	 * stores them and expands that game.
	 */
	private class GetGameQuestions extends AsyncTask<Void, Void, JSONArray>  {
		/**
		 * Created with the activity when the task is constructed in onGroupExpanded, on the UI
		 * thread.
		 */
		private ProgressDialog progress = new ProgressDialog(getActivity());

		private int position;

		public GetGameQuestions(int position){
			this.position = position;
		}

		@Override
		protected void onPreExecute(){
			// Not cancelable, so the user cannot dismiss the dialog while the fetch runs.
			// onPostExecute dismisses it.
			progress.setCancelable(false);
			progress.setTitle("Loading");
			progress.setMessage("Wait while loading...");
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			JSONArray jsonArray = null;
			try {
				// The game id is stored under this position before the request, so question rows
				// can read it once the group is expanded.
				String gameId = gamesJsonArray.getJSONObject(position).getString("gameId");
				sparseGameId.put(position, gameId);
				jsonArray = ConnectServer.GetJsonArrayGet(Constants.getURLGamesQuestion(Constants.USER.getString("userId"), gameId));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonArray;
		}
		@Override
		protected void onPostExecute(JSONArray result) {
			// A null result is stored too. It leaves getChildrenCount at 0, so the game shows no
			// questions and a later expansion fetches again.
			gameQuestions.put(position, result);
			// Notifying makes the list re-read getChildrenCount before the group is expanded.
			listadapter.notifyDataSetChanged();
			list.getRefreshableView().expandGroup(position);

			progress.dismiss();
			super.onPostExecute(result);
		}
	}
}
