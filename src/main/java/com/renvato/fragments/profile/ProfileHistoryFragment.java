/*
 * Fetches one user's past games as JSON and shows them in a pull-to-refresh list three levels
 * deep: games at the top, each open game holding one child row with a nested list of its
 * questions, and each open question showing its two picks. Update loads the games and, on its
 * first run, builds the outer adapter; later runs clear the per-game caches and redraw. Opening a
 * game starts GetGameQuestions, which fetches that game's questions, caches them by group position
 * and opens the group again so the nested list can be built. Heights measured once in
 * MeasureHeight size the nested list to fit inside its row. Tapping a pick opens another screen
 * with that question's context.
 */
package com.renvato.fragments.profile;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renvato.activities.games.BetActivity;
import com.renvato.activities.games.GamePastDetailActivity;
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
 * The fragment is its own pull listener. Only pulling from the start is enabled in onCreateView,
 * so onPullDownToRefresh is the only callback that does work.
 */
public class ProfileHistoryFragment extends Fragment implements
		PullToRefreshBase.OnRefreshListener2<ExpandableListView> {

	private static final String TAG = "ProfileFragmentHistory";
	private PullToRefreshExpandableListView list = null;
	private BaseExpandableListAdapter listadapter = null;
	/**
	 * The games from the last finished Update. It is null until the first load returns, and
	 * getGroupCount reads null as zero rows.
	 */
	private JSONArray gamesJsonArray = null;
	/**
	 * The question arrays, keyed by outer group position. A missing or null entry gives the game
	 * no child row. Keys are positions in the current games array, so a refresh must clear this
	 * map.
	 */
	private SparseArray<JSONArray> gameQuestions = new SparseArray<JSONArray>();
	/**
	 * This holds the game id per outer group position, filled by GetGameQuestions. It uses the same
	 * keys as gameQuestions and is reset with it.
	 */
	private SparseArray<String> sparseGameId = new SparseArray<String>();
	/**
	 * Taken from the activity in onCreateView. MeasureHeight and every row builder inflate with
	 * it, so it must be set before any of them run.
	 */
	private LayoutInflater Layoutinflater = null;
	/**
	 * Pixel heights of a question row, a picks row and a header row, filled by MeasureHeight.
	 * getHeight adds them up.
	 */
	private int GroupHeight = 0;
	private int ChildHeight = 0;
	private int HeaderHeight = 0;
	/**
	 * Read from the arguments in onCreate. It is "" if the key is absent and stays null if the
	 * fragment has no arguments.
	 */
	private String userId;
	/** The questions load under way, cancelled in onDestroy. */
	private GetGameQuestions questionLoad;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The same placeholder drawable is shown while an image loads, for an empty URI and on
	 * failure. Loaded images are cached in memory and on disk.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.more_rank_person)
			.showImageForEmptyUri(R.drawable.more_rank_person)
			.showImageOnFail(R.drawable.more_rank_person).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true).build();

	/**
	 * The user id goes into the arguments Bundle, which the platform keeps when it recreates the
	 * fragment, and onCreate reads it back from there.
	 */
	public static ProfileHistoryFragment newInstance(String userId) {
		ProfileHistoryFragment myFragment = new ProfileHistoryFragment();

		Bundle args = new Bundle();
		args.putString("EXTRA_USER_ID", userId);
		myFragment.setArguments(args);

		return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			userId = getArguments().getString("EXTRA_USER_ID", "");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This must come before MeasureHeight, which inflates with this inflater.
		Layoutinflater = getActivity().getLayoutInflater();

		// Heights are measured before any row is built, because getChildView sizes the nested list
		// from them.
		MeasureHeight();

		View gamesLayout = inflater.inflate(R.layout.games_upcoming, container,
				false);

		list = (PullToRefreshExpandableListView) gamesLayout
				.findViewById(R.id.games_upcoming_expandablelistview);

		// A null indicator removes the default expand arrow from the game rows.
		list.getRefreshableView().setGroupIndicator(null);
		// Only pulling down from the top starts a refresh, so onPullUpToRefresh is never reached.
		list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		list.setOnRefreshListener(this);
		// A view made again for this fragment shows the adapter an earlier load built.
		if (listadapter != null)
			list.getRefreshableView().setAdapter(listadapter);

		ListView refreshableView = list.getRefreshableView();
		// Every new view starts a load. If the adapter already exists, Update takes its reset
		// branch and calls onRefreshComplete.
		Update update = new Update();
		update.execute();

		return gamesLayout;

	}

	/**
	 * Returns the list's own layout params with the height set to one question row per question.
	 * It adds one picks row when a question is open, because onGroupExpanded keeps at most one
	 * open. It adds one header row when hasheader is true. Example: GroupHeight 120, ChildHeight
	 * 200, HeaderHeight 60, three questions, open, with header: 3*120 + 200 + 60 = 620.
	 */
	private ViewGroup.LayoutParams getHeight(boolean hasheader, boolean isexpand,
											 ExpandableListView list, int number) {
		ViewGroup.LayoutParams params = list.getLayoutParams();
		params.height = isexpand ? GroupHeight * number + ChildHeight : GroupHeight * number;

		if (hasheader)
			params.height += HeaderHeight;

		return params;
	}

	/**
	 * Inflates each row layout without a parent and measures it. A spec of 0 is
	 * MeasureSpec.UNSPECIFIED with size 0, so each view reports the height its content asks for.
	 */
	private void MeasureHeight() {
		View childview = Layoutinflater.inflate(
				R.layout.games_thirdlevel_item, null);
		View groupview = Layoutinflater.inflate(
				R.layout.games_secondlevel_item, null);
		View headerview = Layoutinflater.inflate(
				R.layout.games_past_secondlevel_header, null);

		childview.measure(0, 0);
		groupview.measure(0, 0);
		headerview.measure(0, 0);

		ChildHeight = childview.getMeasuredHeight();
		GroupHeight = groupview.getMeasuredHeight();
		HeaderHeight = headerview.getMeasuredHeight();

	}

	/**
	 * Runs the games request off the UI thread. All list and adapter state is changed only in
	 * onPostExecute, which runs on the UI thread.
	 */
	private class Update extends AsyncTask<Void, Void, Void> {
		// Filled in the background and handed to the list in onPostExecute, on the UI thread.
		private JSONArray games = null;

		@Override
		protected Void doInBackground(Void... params) {

			games = new JSONArray();
			// Whatever the request returns, including null, becomes the games list. The adapter
			// shows no rows when it is null.
			games = ConnectServer.GetJsonArrayGet(Constants
					.getURLProfileHistory(userId));

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The array is swapped on the UI thread before any adapter call can read it.
			gamesJsonArray = games;
			// The first load builds the adapter and attaches it. Every later load goes to the else
			// branch, which keeps the adapter and resets the caches.
			if (listadapter == null) {
				listadapter = new BaseExpandableListAdapter() {

					@Override
					public void onGroupExpanded(int groupPosition) {
						// Questions are fetched lazily on the first expand. GetGameQuestions calls
						// expandGroup again when done, and by then the cache is filled, so no
						// second fetch starts. A failed fetch stores null, so the next expand
						// retries.
						if (gameQuestions.get(groupPosition) == null) {
							questionLoad = new GetGameQuestions(
									groupPosition);
							questionLoad.execute();
						}
						// Every other game is collapsed, so only one game is open at a time.
						// getChildView's divider lookup depends on this.
						for (int i = 0; i < listadapter.getGroupCount(); i++) {
							if (i != groupPosition)
								list.getRefreshableView()
										.collapseGroup(i);
						}
						super.onGroupExpanded(groupPosition);
					}

					@Override
					public int getGroupCount() {
						// A null games array counts as zero games.
						return gamesJsonArray == null ? 0 : gamesJsonArray
								.length();
					}

					@Override
					public long getGroupId(int groupPosition) {
						// Ids are all 0 and hasStableIds is false, so the list does not rely on
						// ids to track rows.
						return 0;
					}

					@Override
					public int getChildrenCount(int groupPosition) {
						// A game has one child once its questions are cached, and that single
						// child view holds the whole nested question list.
						return gameQuestions.get(groupPosition) == null ? 0 : 1;
					}

					@Override
					public Object getGroup(int groupPosition) {
						return null;
					}

					@Override
					public Object getChild(int groupPosition, int childPosition) {
						return null;
					}

					@Override
					public long getChildId(int groupPosition, int childPosition) {
						return 0;
					}

					@Override
					public boolean hasStableIds() {
						return false;
					}

					@Override
					public View getGroupView(int groupPosition,
											 boolean isExpanded, View convertView, ViewGroup parent) {
						// A new view is inflated on each call and convertView is ignored, so
						// nothing set for an earlier row carries over to this one.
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
						TextView userWager = (TextView)view
								.findViewById(R.id.games_firstlevel_item_userWager);
						TextView gameProcessInd = (TextView) view
								.findViewById(R.id.games_firstlevel_item_game_status);

						TextView home = (TextView) view
								.findViewById(R.id.games_firstlevel_item_home);
						TextView away = (TextView) view
								.findViewById(R.id.games_firstlevel_item_away);
						TextView homeScore = (TextView) view
								.findViewById(R.id.games_firstlevel_item_home_score);
						TextView awayScore = (TextView) view
								.findViewById(R.id.games_firstlevel_item_away_score);
						ImageView homePic = (ImageView) view
								.findViewById(R.id.games_firstlevel_item_home_picurl);
						ImageView awayPic = (ImageView) view
								.findViewById(R.id.games_firstlevel_item_away_picurl);
						ImageView badge = (ImageView) view
								.findViewById(R.id.games_firstlevel_item_badge);

						// This starts as an empty object. If the lookup below throws, the second
						// try block still runs, fails on its first key, and leaves the layout
						// defaults.
						JSONObject gameItem = new JSONObject();

						try {
							// If any key is missing, the rest of this block is skipped and the
							// remaining views keep their layout defaults. The user info below is
							// still tried.
							gameItem = gamesJsonArray.getJSONObject(groupPosition);

							time.setText(Utils.ParseUTCDate(gameItem
									.getString("date")));
							numPeople.setText(gameItem.getString("numPeople"));
							home.setText(gameItem.getJSONObject("home")
									.getString("teamname").toUpperCase());
							away.setText(gameItem.getJSONObject("away")
									.getString("teamname").toUpperCase());

							// Scores are read with getString, so numeric values are shown as their
							// text form.
							homeScore.setText(gameItem.getJSONObject("home").getString("score").toUpperCase());
							awayScore.setText(gameItem.getJSONObject("away").getString("score").toUpperCase());

							imageLoader.displayImage(gameItem.getJSONObject("home").getString("teamLogoUrl"),
									homePic, options, animateFirstListener);
							imageLoader.displayImage(gameItem.getJSONObject("away").getString("teamLogoUrl"),
									awayPic, options, animateFirstListener);

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// User info is read in its own try block, so a missing userInfo key does
						// not blank the team names and scores set above.
						try {
							// Only a positive profit gets a "+" in front. For example, 150 shows
							// as "+150", -40 shows as "-40" with its own sign, and 0 shows as "0".
							if (gameItem.getJSONObject("userInfo").getInt("gameProfit") > 0) {
								userWager.setText("+"+gameItem.getJSONObject("userInfo").getString("gameProfit"));
							} else {
								userWager.setText(gameItem.getJSONObject("userInfo").getString("gameProfit"));
							}

							// A processed game hides the status label with INVISIBLE, which keeps
							// its space in the layout. An unprocessed game shows the label.
							if (gameItem.getString("isGameProcessed") == null) {
								gameProcessInd.setText("null");
								gameProcessInd.setVisibility(View.VISIBLE);
							} else if (gameItem.getBoolean("isGameProcessed")) {
								gameProcessInd.setText("processed");
								gameProcessInd.setVisibility(View.INVISIBLE);
							} else {
								gameProcessInd.setText("unprocessed");
								gameProcessInd.setVisibility(View.VISIBLE);
							}

							// If the user placed a bet, the people count is swapped for the coin
							// and the profit. Without a bet the freshly inflated layout defaults
							// stand.
							if (gameItem.getJSONObject("userInfo").getBoolean("placedBet")) {
								people.setVisibility(View.GONE);
								numPeople.setVisibility(View.GONE);
								coin.setVisibility(View.VISIBLE);
								userWager.setVisibility(View.VISIBLE);
							}  
							// Each of the three badge names sets its own drawable and shows the
							// badge. Any other value leaves the badge as the layout has it.
							String badgeText = gameItem.getJSONObject("userInfo")
									.getString("badge");
							if (badgeText.equals("GoldMetalScore")) {
								badge.setImageResource(R.drawable.badge_1tier);
								badge.setVisibility(View.VISIBLE);
							} else if (badgeText.equals("SilverMetalScore")) {
								badge.setImageResource(R.drawable.badge_2tier);
								badge.setVisibility(View.VISIBLE);
							} else if (badgeText.equals("BronzeMetalScore")) {
								badge.setImageResource(R.drawable.badge_3tier);
								badge.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						return view;
					}

					@Override
					public boolean isChildSelectable(int groupPosition,
							int childPosition) {
						// Rows are not selectable. Taps are handled by the nested list and by
						// click listeners on the pick rows.
						return false;
					}

					@Override
					public View getChildView(final int position, int childPosition,
											 boolean isLastChild, View convertView, ViewGroup parent) {

						// This is not null here, because getChildrenCount gives 1 only when this
						// position has a cached array.
						final JSONArray jsonArrayItem = gameQuestions.get(position);

						// Hide the divider of the expanded game row when it is on screen
						int firstPosition = list
								.getRefreshableView().getFirstVisiblePosition()
								- list.getRefreshableView()
								.getHeaderViewsCount();
						// Turns the group's flat position into an index among the views on screen.
						// Groups above this one are all collapsed, so its flat position equals its
						// group position. Example: the first visible item is at 3 after headers
						// and the group is 5, so wantedChild is 2.
						int wantedChild = position - firstPosition;
						// An index out of range means the group row is not among the current child
						// views. In that case the error is only logged and the divider is left as
						// it is.
						if (wantedChild < 0
								|| wantedChild >= list
								.getRefreshableView().getChildCount()) {
							Log.e("Upcoming_fragment",
									"getChildView: incorrect wantedChild for first 1st level getchildview: wantedChild="
											+ wantedChild
											+ "groupposition="
											+ position
											+ "firstPosition="
											+ firstPosition
											+ " refreshableViewChildCount="
											+ list
											.getRefreshableView()
											.getChildCount());
						} else {
							View groupView = list
									.getRefreshableView().getChildAt(wantedChild);
							groupView.findViewById(R.id.games_firstlevel_divider)
									.setVisibility(View.GONE);
						}
						View view = Layoutinflater.inflate(
								R.layout.games_upcoming_secondlevel, parent, false);

						final ExpandableListView secondExpandableListView = (ExpandableListView) view
								.findViewById(R.id.games_secondlevel_expandablelistview);

						secondExpandableListView.setGroupIndicator(null);
						// With no dividers, the nested list's real height equals the sum getHeight
						// computes.
						secondExpandableListView.setDividerHeight(0);

						// The first size counts every question as collapsed and adds no header,
						// whatever the rank.
						secondExpandableListView.setLayoutParams(getHeight(false,
								false, secondExpandableListView, jsonArrayItem.length()));

						// This adapter captures position and jsonArrayItem, so it only ever serves
						// this one game's questions.
						final BaseExpandableListAdapter secondBaseExpandableListAdapter = new BaseExpandableListAdapter() {

							@Override
							public void onGroupExpanded(int groupPosition) {

								// Every other question is collapsed, which matches the single
								// ChildHeight that getHeight adds for an open question.
								for (int i = 0; i < secondExpandableListView
										.getExpandableListAdapter().getGroupCount(); i++) {

									if (i == groupPosition)
										continue;

									secondExpandableListView.collapseGroup(i);
								}
								try {
									// The header height is added for any rank except -1. Example
									// with the heights above: rank 4, three questions and one open
									// gives 620, and rank -1 gives 560. If userInfo or rank is
									// missing, the height stays unchanged.
									int rank = gamesJsonArray.getJSONObject(position)
											.getJSONObject("userInfo").getInt("rank");
									secondExpandableListView.setLayoutParams(
											getHeight((!(rank == -1) ), true,
													secondExpandableListView, jsonArrayItem.length())
									);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								super.onGroupExpanded(groupPosition);
							}

							@Override
							public void onGroupCollapsed(int groupPosition) {

								try {
									// On collapse the height drops the picks row but keeps the
									// rank-based header, so it can differ from the size set when
									// the view was first built.
									int rank = gamesJsonArray.getJSONObject(position)
											.getJSONObject("userInfo").getInt("rank");
									secondExpandableListView.setLayoutParams(
											getHeight(!(rank == -1),
													false, secondExpandableListView, jsonArrayItem.length()));
								} catch (JSONException e) {
									e.printStackTrace();
								}

								super.onGroupCollapsed(groupPosition);
							}

							@Override
							public int getGroupCount() {
								// There is one group row per question in this game.
								return jsonArrayItem.length();
							}

							@Override
							public int getChildrenCount(int groupPosition) {
								// Each question has exactly one child, the row with its two picks.
								return 1;
							}

							@Override
							public Object getGroup(int groupPosition) {
								return null;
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
							public long getChildId(int groupPosition,
												   int childPosition) {
								return 0;
							}

							@Override
							public boolean hasStableIds() {
								return false;
							}

							@Override
							public View getGroupView(int groupPosition,
													 boolean isExpanded, View convertView, ViewGroup parent) {

								View view = Layoutinflater.inflate(
										R.layout.games_secondlevel_item, parent,
										false);

								TextView content = (TextView) view
								.findViewById(R.id.games_secondlevel_item_content);
								TextView playerBetAmount = (TextView) view
										.findViewById(R.id.games_secondlevel_item_playerBetAmount);
								TextView playerPick = (TextView) view
										.findViewById(R.id.games_secondlevel_item_content_pick);
								RoundedImageView pic = (RoundedImageView) view
										.findViewById(R.id.games_secondlevel_item_photo);
								TextView totalInPool = (TextView) view
										.findViewById(R.id.games_secondlevel_item_totalinpool);
								ImageView corner = (ImageView) view
										.findViewById(R.id.games_secondlevel_item_corner);
								RelativeLayout layout = (RelativeLayout) view
										.findViewById(R.id.games_secondlevel_item_badge_area);
								ImageView coin_choice = (ImageView) view
										.findViewById(R.id.games_secondlevel_item_coin_choice);
								RelativeLayout coin_area = (RelativeLayout) view
										.findViewById(R.id.games_secondlevel_item_coin_area);
								RelativeLayout people_area = (RelativeLayout) view
										.findViewById(R.id.games_secondlevel_item_people_area);

								// This starts empty, so if the question lookup fails, the userInfo
								// lookup below throws at once and the row keeps its layout
								// defaults.
								JSONObject jb = new JSONObject();
								try {
									jb = jsonArrayItem.getJSONObject(groupPosition);
									final JSONObject pool = jb.getJSONObject("pool");

									content.setText(jb.getString("content"));
									// The font is loaded from the app assets on every bind of a
									// question row.
									Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), 
											"fonts/BreeSerif-Regular.ttf");
									content.setTypeface(tf);
									// The total is the sum of both picks' head counts. For
									// example, 12 + 30 shows as "42".
									totalInPool.setText(""
											+ (pool.getInt("pick1NumPeople") + pool
													.getInt("pick2NumPeople")));
									totalInPool.setText(""
											+ (pool.getInt("pick1NumPeople") + pool
													.getInt("pick2NumPeople")));
								} catch (JSONException e) {
									e.printStackTrace();
								}

								try {
									JSONObject userInfo = jb.getJSONObject("userInfo");
									// A user who placed a bet sees their own result: coin, corner
									// and profit. Otherwise the row shows the pick and picture of
									// the player named in the question.
									if (userInfo.getBoolean("placedBet")) {
										pic.setVisibility(View.GONE);
										coin_area.setVisibility(View.VISIBLE);
										// Each userPickStatus value 0, 1 or 2 sets its own corner
										// image, coin image and colour. Any other value keeps the
										// layout's images and colours.
										switch (userInfo.getInt("userPickStatus")) {
											case 0:
												corner.setImageResource(R.drawable.corner_tie);
												corner.setVisibility(View.VISIBLE);
												coin_choice
														.setImageResource(R.drawable.tie_coin);
												pic.setBorderColor(getResources().getColor(
														R.color.custom_dark_grey));
												playerPick.setTextColor(getResources().getColor(
														R.color.custom_dark_grey));
												break;
											case 1:
												corner.setImageResource(R.drawable.corner_win);
												corner.setVisibility(View.VISIBLE);
												coin_choice
														.setImageResource(R.drawable.gold_coin);
												pic.setBorderColor(getResources().getColor(
														R.color.custom_orange));
												playerPick.setTextColor(getResources().getColor(
														R.color.custom_orange));
												break;
											case 2:
												corner.setImageResource(R.drawable.corner_loss);
												corner.setVisibility(View.VISIBLE);
												coin_choice
														.setImageResource(R.drawable.blue_coin);
												people_area.setVisibility(View.VISIBLE);
												pic.setBorderColor(getResources().getColor(
														R.color.custom_bule));
												playerPick.setTextColor(getResources().getColor(
														R.color.custom_bule));
												break;
											default:
												break;
										}
										// These lines run after the switch for every status, so
										// the corner and the coin area end up shown and the people
										// area ends up hidden in all cases.
										corner.setVisibility(View.VISIBLE);
										playerBetAmount.setText(userInfo
												.getString("questionProfit"));
										coin_area.setVisibility(View.VISIBLE);
										people_area.setVisibility(View.GONE);
										String playerPickTextString;
										// A userPick of 1 shows pick1's text. Any other value
										// shows pick2's.
										if (userInfo.getInt("userPick") == 1) {
											playerPickTextString = jb.getString("pick1");
										} else {
											playerPickTextString = jb.getString("pick2");
										}
										playerPick.setText("(" + playerPickTextString
												+ ")");
									} else {
										playerPick.setText("("
												+ jb.getString("playerPick") + ")");

										String userPicUrl = jb
												.getString("playerPictureUrl");
										// An empty avatar code means the player's picture is
										// loaded from its URL. Otherwise Utils.getDrawable turns
										// the code into a bundled drawable.
										if (jb.getString("playerAvatarCode")
												.isEmpty()) {
											imageLoader.displayImage(userPicUrl,
													pic, options,
													animateFirstListener);
										} else {
											pic.setImageResource(Utils
													.getDrawable(
															getActivity(),
															jb.getString("playerAvatarCode")));
										}
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}

								return view;
							}

							@Override
							public boolean isChildSelectable(int groupPosition,
															 int childPosition) {
								return false;
							}

							@Override
							public View getChildView(final int groupPosition,
													 int childPosition, boolean isLastChild,
													 View convertView, ViewGroup parent) {

								// Builds the picks row under an open question, with both options,
								// their pools and a click target for each.
								View view = Layoutinflater.inflate(
										R.layout.games_thirdlevel_item, parent, false);

								TextView pick1 = (TextView) view
										.findViewById(R.id.games_thirdlevel_item_pick1);
								TextView pick2 = (TextView) view
										.findViewById(R.id.games_thirdlevel_item_pick2);
								ImageView pick1check = (ImageView) view
										.findViewById(R.id.games_thirdlevel_item_pick1_check);
								ImageView pick2check = (ImageView) view
										.findViewById(R.id.games_thirdlevel_item_pick2_check);
								ImageView pick1pic = (ImageView) view.findViewById(R.id.games_thirdlevel_item_pick1_pic);
								ImageView pick2pic = (ImageView) view.findViewById(R.id.games_thirdlevel_item_pick2_pic);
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
									// The question is looked up by the same groupPosition the
									// nested list passes to its group view.
									JSONObject jb = jsonArrayItem.getJSONObject(groupPosition);

									imageLoader.displayImage(
											jb.getString("pick1LogoUrl"), pick1pic,
											options, animateFirstListener);
									imageLoader.displayImage(
											jb.getString("pick2LogoUrl"), pick2pic,
											options, animateFirstListener);
									JSONObject pool = jb.getJSONObject("pool");

									pick1.setText(jb.getString("pick1"));
									pick2.setText(jb.getString("pick2"));


									// GetGameQuestions stores this before the questions arrive, so
									// it is set whenever this row exists.
									final String gameId = sparseGameId.get(position);
									final String questionId = jb.getString("questionId");
									final String previewImageLoaderURL;
									final String previewPlayerPickTextString;
									// The preview image and pick text follow the same rule as the
									// question row: the user's own data if they bet, otherwise the
									// named player's. The preview value can be an avatar code
									// rather than a URL.
									if (jb.getJSONObject("userInfo").getBoolean("placedBet")) {
										// A non-empty avatar code on Constants.USER wins.
										// Otherwise the user's pictureUrl is used.
										if (Constants.USER.getString("avatarCode") != null
												&& !Constants.USER.getString("avatarCode").isEmpty()) {
											previewImageLoaderURL = Constants.USER.getString("avatarCode");
										} else {
											previewImageLoaderURL = Constants.USER.getString("pictureUrl");
										}

										if (jb.getJSONObject("userInfo").getInt("userPick") == 1) {
											previewPlayerPickTextString = jb.getString("pick1");
										} else {
											previewPlayerPickTextString = jb.getString("pick2");
										}
									} else {
										if (jb.getString("playerAvatarCode").isEmpty()) {
											previewImageLoaderURL = jb.getString("playerPictureUrl");
										} else {
											previewImageLoaderURL = jb.getString("playerAvatarCode");
										}
										previewPlayerPickTextString = jb.getString("playerPick");
									}
									// The pick status is passed on. A value of -1 selects
									// BetActivity in QuestionClickListener.
									final int userPickStatus = jb.getJSONObject("userInfo").getInt("userPickStatus");
									// The two listeners carry the same context and differ only in
									// which option was tapped.
									pick1ll.setOnClickListener(new QuestionClickListener(userPickStatus, true, gameId, questionId, previewImageLoaderURL, previewPlayerPickTextString));

									pick2ll.setOnClickListener(new QuestionClickListener(userPickStatus, false, gameId, questionId, previewImageLoaderURL, previewPlayerPickTextString));

									pick1Amount.setText(pool.getString("pick1Amount"));
									pick1NumPeople.setText(pool.getString("pick1NumPeople"));
									pick1odds.setText("odd:" + pool.getString("pick1odds"));
									pick2Amount.setText(pool.getString("pick2Amount"));
									pick2NumPeople.setText(pool.getString("pick2NumPeople"));
									pick2odds.setText("odd:" + pool.getString("pick2odds"));
									// A userPick of 1 or 2 marks that side with a check and a red
									// background. Any other value marks neither side.
									switch (jb.getJSONObject("userInfo").getInt(
											"userPick")) {
										case 1:
											pick1check.setVisibility(View.VISIBLE);
											pick1ll.setBackgroundColor(getResources()
													.getColor(R.color.custom_red));
											break;
										case 2:
											pick2check.setVisibility(View.VISIBLE);
											pick2ll.setBackgroundColor(getResources()
													.getColor(R.color.custom_red));
											break;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

								return view;
							}
						};

						// The adapter is set before the click listener, and the list's height
						// already matches its collapsed state.
						secondExpandableListView
								.setAdapter(secondBaseExpandableListAdapter);

						secondExpandableListView
								.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

									@Override
									public boolean onGroupClick(
											ExpandableListView parent, View v,
											int groupPosition, long id) {
										// Returning false leaves the tap to the list, which
										// expands or collapses the question to show its picks.
										return false;
									}
								});

						return view;
					}
				};

				// The new adapter is attached only after it is fully built. Its rows come from
				// gamesJsonArray, which was set just above.
				list.getRefreshableView()
						.setAdapter(listadapter);
			} else {
				// The caches are replaced because their keys are positions in the old games array.
				// The redraw then shows every game collapsed-empty until it is opened again, and
				// onRefreshComplete ends the pull indicator.
				gameQuestions = new SparseArray<JSONArray>();
				sparseGameId = new SparseArray<String>();
				listadapter.notifyDataSetChanged();
				list.onRefreshComplete();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads the questions of one game under a modal progress dialog. It stores the result in
	 * gameQuestions and opens that group again.
	 */
	private class GetGameQuestions extends AsyncTask<Void, Void, JSONArray> {
		/**
		 * The dialog is created when the task is built, so the fragment must be attached to its
		 * activity at that point. onDestroy reaches it through questionLoad.
		 */
		private ProgressDialog progress = new ProgressDialog(getActivity());
		private int position;

		public GetGameQuestions(int position) {
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot dismiss the dialog while the request runs.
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
				// The game id is read from the games array current at this position. It is stored
				// in sparseGameId from the background thread before the request is sent, so the
				// picks row can find it.
				String gameId = gamesJsonArray.getJSONObject(position)
						.getString("gameId");
				sparseGameId.put(position, gameId);
				jsonArray = ConnectServer.GetJsonArrayGet(Constants
						.getURLProfileHistoryGameQuestion(userId, gameId));

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// This is null when the game id cannot be read. Otherwise it is whatever the request
			// returns.
			return jsonArray;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// The cache is filled before notifyDataSetChanged, so the child count becomes 1.
			// expandGroup then calls onGroupExpanded again, which finds the entry filled and
			// starts no second load.
			gameQuestions.put(position, result);
			listadapter.notifyDataSetChanged();
			list.getRefreshableView()
					.expandGroup(position);
			// The dialog is dismissed only after the group has been opened.
			progress.dismiss();
			super.onPostExecute(result);
		}
	}

	@Override
	public void onDestroy() {
		// Only the most recent question load is tracked. It is cancelled together with its dialog.
		if (questionLoad != null)
			Utils.cancelWithDialog(questionLoad, questionLoad.progress);
		super.onDestroy();
	}

	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ExpandableListView> refreshView) {
		// Once the adapter exists, each pull takes Update's reset branch, which ends the refresh
		// indicator.
		Update update = new Update();
		update.execute();
		Log.d(TAG, "dddddddddddddddddddddddddddd");

	}

	/**
	 * Left empty, since the mode set in onCreateView never allows pulling from the end.
	 */
	@Override
	public void onPullUpToRefresh(
			PullToRefreshBase<ExpandableListView> refreshView) {

	}

	/**
	 * This carries one question's context to the next screen. A userPickStatus of -1 chooses
	 * BetActivity.
	 */
	private class QuestionClickListener implements View.OnClickListener {
		/**
		 * These values are copied in when the picks row is bound and do not change after that.
		 */
		private int userPickStatus;
		private boolean isFirstOption;
		private String gameId;
		private String questionId;
		private String imageurl;
		private String playerPick;

		public QuestionClickListener(int userPickStatus, boolean isFirstOption, String gameId, String questionId, String imageurl, String playerPick){
			this.userPickStatus = userPickStatus;
			this.isFirstOption = isFirstOption;
			this.gameId = gameId;
			this.questionId = questionId;
			this.imageurl = imageurl;
			this.playerPick = playerPick;
		}

		@Override
		public void onClick(View v){
			Intent intent;
			// Any status other than -1 opens GamePastDetailActivity with ispast false. A status of
			// -1 opens BetActivity with ispast true.
			if ((userPickStatus != -1)) {
				intent = new Intent(getActivity(), GamePastDetailActivity.class);
				intent.putExtra("ispast",false);

			} else{
				intent = new Intent(getActivity(), BetActivity.class);
				intent.putExtra("ispast",true);
			}
			// Both target screens get the same extras, including this fragment's userId and the
			// raw pick status.
			intent.putExtra("isFirstOption", isFirstOption);
			intent.putExtra("gameId", gameId);
			intent.putExtra("questionId", questionId);
			intent.putExtra("imageurl", imageurl);
			intent.putExtra("playerPick", playerPick);
			intent.putExtra("userPickStatus", userPickStatus);
			intent.putExtra("userId", userId);
			startActivity(intent);
		}
	}
}
