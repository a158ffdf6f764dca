/*
 * Lets the user search tournaments on the server and shows each match as a collapsible row whose
 * single child offers Enroll and Ignore. The search button, the keyboard search action, pull-down
 * and Refresh each start a new tournamentSearch task. That task stores the server's JSON array in
 * tournamentArray, which the adapter reads by position. Taps on the child row run a
 * tournamentInvite task: enrolling opens TournamentRankingActivity, while ignoring drops the row
 * at currentgroupposition from tournamentArray and redraws the list. Only one group is open at a
 * time, so currentgroupposition always names the row whose child was tapped.
 */
package com.renvato.activities.tournament;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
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
 * The list is set to pull only from the start, so of the two refresh callbacks only
 * onPullDownToRefresh does any work.
 */
public class TournamentSearchActivity extends Activity implements
		PullToRefreshBase.OnRefreshListener2<ExpandableListView> {
	private static final String TAG = "Search_Tournament_Fragment";

	/**
	 * The action bar's home/up item (android.R.id.home) closes this screen and returns to the
	 * previous one; any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * These are natural heights of the header, child and group row layouts, filled by
	 * MeasureHeight during onCreate; they are 0 before that.
	 */
	private int GroupHeight = 0;
	private int ChildHeight = 0;
	private int HeaderHeight = 0;

	/**
	 * Both image option sets cache in memory and on disk. Each shows the same placeholder drawable
	 * while loading, for an empty URI and on failure, so an image slot is never left blank.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options_team = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.shield_green)
			.showImageForEmptyUri(R.drawable.shield_green)
			.showImageOnFail(R.drawable.shield_green).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true).build();
	private DisplayImageOptions options_person = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.more_rank_person)
			.showImageForEmptyUri(R.drawable.more_rank_person)
			.showImageOnFail(R.drawable.more_rank_person).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true).build();

	/**
	 * Set in onGroupExpanded. After an ignore succeeds, tournamentInvite removes the tournament at
	 * this index.
	 */
	private int currentgroupposition = 0;
	private int currentchildposition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The order of steps matters here. Layoutinflater must be assigned before MeasureHeight
		// uses it, and setContentView must run before any findViewById lookup.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Starts the Flurry analytics session and logs that the page was shown. A user id is
		// attached only when Constants.USER has a username, and a JSONException there is swallowed
		// so analytics cannot stop the screen from opening.
		FlurryAgent.onStartSession(this, this.getString(R.string.flurry_api_key));
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("tournamentSearchPage_shown");
		 if(Constants.USER!=null &&
			Constants.USER.has("username")) {
			try {
				FlurryAgent.setUserId(Constants.USER.getString("username"));
			} catch(JSONException e) {

			}
		 }

		getActionBar().setTitle("Search Tournament");
		Layoutinflater = getLayoutInflater();
		MeasureHeight(); // measure the heights of the row layouts
		setContentView(R.layout.tournament_main);

		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.tournament_search_layout);
		final EditText searchBox = (EditText) searchLayout
				.findViewById(R.id.tournament_search_box);
		LinearLayout tournamentOptions = (LinearLayout) findViewById(R.id.tournament_options);
		tournamentOptions.setVisibility(View.GONE);
		LinearLayout searchOptions = (LinearLayout) findViewById(R.id.search_options);

		TextView searchTournamentButton = (TextView) searchLayout
				.findViewById(R.id.search_tournament_tv);
		// A button tap sends the raw text, while the keyboard path below trims it, so " nba " is
		// sent as typed here but as "nba" there. Each search builds a new task because an
		// AsyncTask instance can be executed only once.
		searchTournamentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tournamentSearch searchList = new tournamentSearch();
				searchParam = searchBox.getText().toString();
				searchList.execute(searchParam);
			}
		});

		// Only the keyboard's search action is handled. Returning false for any other action
		// leaves the editor's default behaviour in place.
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					tournamentSearch searchList = new tournamentSearch();
					searchParam = searchBox.getText().toString().trim();
					searchList.execute(searchParam);

					handled = true;
				}
				return handled;
			}

			public boolean onEditorAction1(TextView v, int actionId,
					KeyEvent event) {
				return false;
			}
		});

		RelativeLayout rel_layout = (RelativeLayout) findViewById(R.id.rel_layout_tournament);

		// Setting the group indicator to null removes the default expand arrow. A divider height
		// of 0 lets the row layouts draw their own spacing.
		list = (PullToRefreshExpandableListView) rel_layout
				.findViewById(R.id.tournament_expandablelistview);
		list.getRefreshableView().setGroupIndicator(null); // REMOVE DEFAULT
															// ARROW OF GROUP
		list.setMode(PullToRefreshBase.Mode.PULL_FROM_START); // ONLY PULL FROM START
		list.setOnRefreshListener(this);
		ListView actualList = list.getRefreshableView();
		actualList.setDividerHeight(0);

		super.onCreate(savedInstanceState);
	}

	/**
	 * measure(0, 0) passes an UNSPECIFIED measure spec for both dimensions, so each inflated
	 * layout reports its natural size. The views are inflated with no parent and are used only for
	 * measuring.
	 */
	private void MeasureHeight() {
		View headerview = Layoutinflater.inflate(
				R.layout.game_upcoming_secondlevel_footer, null);
		headerview.measure(0, 0);
		HeaderHeight = headerview.getMeasuredHeight();
		View child = Layoutinflater.inflate(R.layout.games_thirdlevel_item,
				null);
		View parent = Layoutinflater.inflate(R.layout.games_secondlevel_item,
				null);
		child.measure(0, 0);
		parent.measure(0, 0);
		ChildHeight = child.getMeasuredHeight();
		GroupHeight = parent.getMeasuredHeight();
	}

	/**
	 * Shows the refresh spinner in code, logs a pull_refresh event and reruns the last query
	 * stored in searchParam.
	 */
	public void Refresh() {
		list.setRefreshing();
		tournamentSearch searchList = new tournamentSearch();
		FlurryAgent.logEvent("pull_refresh");
		searchList.execute(searchParam);
	}

	/**
	 * Layoutinflater is set in onCreate. listadapter is built once, on the first finished search,
	 * and reused afterwards. tournamentArray holds the current results that the adapter reads.
	 * searchParam is the last query, reused by pull-down and Refresh, and stays empty until a
	 * search runs.
	 */
	private LayoutInflater Layoutinflater = null;
	private PullToRefreshExpandableListView list = null;
	private BaseExpandableListAdapter listadapter = null;
	private JSONArray tournamentArray = null;
	private String searchParam = "";

	/**
	 * 
	 * Queries the server for the tournaments matching the search text and
	 * shows them in the list.
	 * 
	 */
	private class tournamentSearch extends AsyncTask<String, Void, Void> {
		// Filled in the background and handed to the list in onPostExecute, on the UI thread.
		private JSONArray results = null;

		@Override
		protected void onPreExecute() {
			// The list is disabled while the request runs, so rows cannot be tapped while
			// tournamentArray is about to be replaced. onPostExecute enables it again.
			list.getRefreshableView().setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			// Runs off the UI thread. Uri.encode escapes the query for the URL, so "nba draft" is
			// sent as "nba%20draft".
			results = ConnectServer.GetJsonArrayGet(Constants
					.getURLTournamentSearch(Uri.encode(params[0])));

			// Logs the query text and the number of tournaments it returned as one analytics
			// event.
			Map<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("tournamentSearchQuery", params[0]);
			flurryParams.put("tournamentSearchResultSize",
					Integer.toString(results.length()));
			FlurryAgent.logEvent("tournamentsSearchPage_searched",
					flurryParams);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// tournamentArray is replaced only here, on the UI thread, so the adapter never reads
			// it halfway through an update. The first run creates and attaches the adapter. Later
			// runs reattach it, notify it and end the pull-to-refresh indicator.
			tournamentArray = results;
			if (listadapter == null) {

				listadapter = new BaseExpandableListAdapter() {

					@Override
					public void onGroupCollapsed(int groupPosition) {
						// Converts the group position to an index among the list's visible child
						// views: the first visible position minus the header count corresponds to
						// child 0.
						int firstPosition = list.getRefreshableView()
								.getFirstVisiblePosition()
								- list.getRefreshableView()
										.getHeaderViewsCount(); // This is the
																// same as
																// child #0
						int wantedChild = groupPosition - firstPosition;
						// Say, first visible position is 8, you want position
						// 10, wantedChild will now be 2
						// So that means your view is child #2 in the ViewGroup:
						Log.d("Upcoming_fragment",
								"onGroupCollapsed:  wantedChild="
										+ wantedChild + " groupPosition="
										+ groupPosition + " firstPosition="
										+ firstPosition
										+ " refreshableViewChildCount="
										+ list.getRefreshableView()
												.getChildCount());
						// only collapse when the group's row is among the
						// visible children
						if (wantedChild >= 0
								&& wantedChild < list.getRefreshableView().getChildCount()) {
							// The collapse is passed to the superclass only when the computed
							// index falls inside the visible children; otherwise it is just
							// logged.
							super.onGroupCollapsed(groupPosition);
						} else {

							Log.e("Upcoming_fragment",
									"onGroupCollapsed: incorrect wantedChild for first 1st level getchildview: wantedChild="
											+ wantedChild
											+ "grouppositio="
											+ groupPosition
											+ "firstPosition="
											+ firstPosition
											+ " refreshableViewChildCount="
											+ list.getRefreshableView()
													.getChildCount());

						}
					}

					@Override
					public void onGroupExpanded(int groupPosition) {
						// Collapses every other group so that only one stays open. This keeps
						// currentgroupposition pointing at the tournament whose Enroll/Ignore row
						// the user can reach.
						for (int i = 0; i < listadapter.getGroupCount(); i++) {
							if (i != groupPosition) {
								list.getRefreshableView()
										.collapseGroup(i);
							}
						}
						currentgroupposition = groupPosition;
						super.onGroupExpanded(groupPosition);
					}

					@Override
					public int getGroupCount() {
						// Gives one group per tournament, or 0 before any search has finished.
						return tournamentArray == null ? 0 : tournamentArray
								.length();
					}

					@Override
					public int getChildrenCount(int groupPosition) {
						// Each tournament has exactly one child row: the Enroll/Ignore choice.
						return 1;
					}

					// Group and child objects and ids are not used. The view methods read
					// tournamentArray directly by position, and hasStableIds is false because
					// positions shift when a row is removed.
					@Override
					public Object getGroup(int groupPosition) {
						return null;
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
					public long getChildId(int groupPosition, int childPosition) {
						return 0;
					}

					@Override
					public boolean hasStableIds() {
						return false;
					}

					@Override
					public View getGroupView(int groupPosition,
							boolean isExpanded, View convertView,
							ViewGroup parent) {
						// A new row is inflated on every call, and convertView is not reused. The
						// title is marked selected so that marquee scrolling can run if the layout
						// asks for it, and the serif font is loaded from assets for each row.
						View v = Layoutinflater.inflate(
								R.layout.games_secondlevel_item, parent, false);
						TextView tournamentTitle = (TextView) v
								.findViewById(R.id.games_secondlevel_item_content);
						TextView tournamentMessage = (TextView) v
								.findViewById(R.id.games_secondlevel_item_content_pick);
						tournamentTitle.setSelected(true);
						Typeface tf = Typeface.createFromAsset(
								getBaseContext().getAssets(),
								"fonts/BreeSerif-Regular.ttf");
						tournamentTitle.setTypeface(tf);

						RoundedImageView pic = (RoundedImageView) v
								.findViewById(R.id.games_secondlevel_item_photo);
						RoundedImageView pic2 = (RoundedImageView) v
								.findViewById(R.id.games_secondlevel_item_photo2);
						ImageView fbLogo = (ImageView) v
								.findViewById(R.id.games_secondlevel_item_fb_logo);
						ImageView fbLogo2 = (ImageView) v
								.findViewById(R.id.games_secondlevel_item_fb_logo2);
						TextView usersInTournament = (TextView) v
								.findViewById(R.id.games_secondlevel_item_totalinpool);
						ImageView corner = (ImageView) v
								.findViewById(R.id.games_secondlevel_item_corner);

						RelativeLayout peopleArea = (RelativeLayout) v
								.findViewById(R.id.games_secondlevel_item_people_area);
						// These start empty. If a JSON lookup below throws, whatever was set
						// before the failing key stays in the row.
						JSONObject tournament = new JSONObject();
						JSONArray subscribedLeagues = new JSONArray();
						if (tournamentArray == null
								|| tournamentArray.length() == 0) {
							tournamentTitle.setText("No Data");
						} else {
							try {
								tournament = (JSONObject) tournamentArray
										.get(groupPosition);
								subscribedLeagues = tournament
										.getJSONArray("subscribedLeagues");
								// Collects each subscribed league's leagueName into an array of
								// plain strings. For example,
								// [{"leagueName":"A"},{"leagueName":"B"}] becomes ["A","B"], which
								// is passed as text to the ranking screen.
								JSONArray subLeagues = new JSONArray();
								for (int i = 0; i < tournament
										.getJSONArray("subscribedLeagues")
										.length(); i++) {
									subLeagues.put(tournament.getJSONArray(
											"subscribedLeagues")
											.getJSONObject(i)
											.getString("leagueName"));
								}
								// numberEnrollment is shown as the count of enrolled users.
								usersInTournament.setText(Integer
										.toString(tournament
												.getInt("numberEnrollment")));
								// tournament owner profile pic
								if (tournament.getString("ownerAvatarCode") != null
										&& tournament.getString(
												"ownerAvatarCode").equals(
												"null") == false) {
									// Reached when ownerAvatarCode holds a real value. org.json's
									// getString returns the text "null" for a JSON null, which is
									// why that text is checked. In that case the owner picture is
									// loaded from ownerPictureUrl with the person placeholder.
									pic.setImageResource(Utils.getDrawable(
											getBaseContext(),
											tournament
													.getString("ownerAvatarCode")));
								} else {
									imageLoader.displayImage(tournament
											.getString("ownerPictureUrl"), pic,
											options_person,
											animateFirstListener);
								}
								// show different stuff depending on status
								if (!tournament.getString("tournamentStatus")
										.equals("EXPIRED")) {
									// Any status other than EXPIRED shows "Enroll" and sets no
									// listener on the row, so tapping it expands the group to its
									// Enroll/Ignore child. EXPIRED rows get their own click
									// listener that opens the ranking screen with isExpired set to
									// true.
									tournamentTitle.setText(tournament
											.getString("title"));
									tournamentMessage.setText("Enroll");

								} else { // EXPIRED
									tournamentTitle.setText(tournament
											.getString("title"));
									tournamentMessage.setText("Tournament ended");
									v.setOnClickListener(new TournamentClickListener(
											tournament
													.getString("tournamentId"),
											tournamentTitle.getText()
													.toString(),
											tournament.getString("description"),
											tournament.getString("startDate"),
											tournament.getString("expireDate"),
											subLeagues.toString(), true));
								}
							} catch (JSONException e) {
								// A missing key ends the filling of this row. The exception is
								// printed, and the partly filled row is still returned.
								e.printStackTrace();
							}
						}
						return v;
					}

					@Override
					public View getChildView(final int groupPosition,
							final int childPosition, boolean isLastChild,
							View convertView, ViewGroup parent) {
						// The child layout has amount, people and odds fields, which are all
						// hidden here. Only the two choices, labelled Enroll and Ignore, stay
						// visible.
						View v = Layoutinflater.inflate(
								R.layout.games_thirdlevel_item, parent, false);
						TextView pick1 = (TextView) v
								.findViewById(R.id.games_thirdlevel_item_pick1);
						TextView pick2 = (TextView) v
								.findViewById(R.id.games_thirdlevel_item_pick2);
						ImageView pick1Check = (ImageView) v
								.findViewById(R.id.games_thirdlevel_item_pick1_check);
						ImageView pick2Check = (ImageView) v
								.findViewById(R.id.games_thirdlevel_item_pick2_check);
						ImageView pick1Pic = (ImageView) v
								.findViewById(R.id.games_thirdlevel_item_pick1_pic);
						ImageView pick2Pic = (ImageView) v
								.findViewById(R.id.games_thirdlevel_item_pick2_pic);
						LinearLayout pick1ll = (LinearLayout) v
								.findViewById(R.id.games_thirdlevel_item_pick1_linearlayout);
						LinearLayout pick2ll = (LinearLayout) v
								.findViewById(R.id.games_thirdlevel_item_pick2_linearlayout);
						TextView pick1Amount = (TextView) v
								.findViewById(R.id.games_thirdlevel_item_pick1Amount);
						TextView pick1NumPeople = (TextView) v
								.findViewById(R.id.games_thirdlevel_item_pick1NumPeople);
						TextView pick1odds = (TextView) v
								.findViewById(R.id.games_thirdlevel_item_pick1odds);
						TextView pick2Amount = (TextView) v
								.findViewById(R.id.games_thirdlevel_item_pick2Amount);
						TextView pick2NumPeople = (TextView) v
								.findViewById(R.id.games_thirdlevel_item_pick2NumPeople);
						TextView pick2odds = (TextView) v
								.findViewById(R.id.games_thirdlevel_item_pick2odds);
						try {
							// This is declared final so that both click listeners keep the
							// tournament for this group even after the list redraws.
							final JSONObject tournamentJoin = (JSONObject) tournamentArray
									.get(groupPosition);
							pick1.setText("Enroll");
							pick2.setText("Ignore");
							pick1Amount.setVisibility(View.GONE);
							pick2Amount.setVisibility(View.GONE);
							pick1NumPeople.setVisibility(View.GONE);
							pick2NumPeople.setVisibility(View.GONE);
							pick1odds.setVisibility(View.GONE);
							pick2odds.setVisibility(View.GONE);

							// Builds the same league-name array as the group row. It then passes
							// seven values in the order tournamentInvite reads them: action, id,
							// title, description, start date, expire date and leagues.
							pick1ll.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									tournamentInvite enroll = new tournamentInvite();
									JSONArray subLeagues;
									try {
										subLeagues = new JSONArray();
										for (int i = 0; i < tournamentJoin
												.getJSONArray(
														"subscribedLeagues")
												.length(); i++) {
											subLeagues
													.put(tournamentJoin
															.getJSONArray(
																	"subscribedLeagues")
															.getJSONObject(i)
															.getString(
																	"leagueName"));

										}

										enroll.execute("Enroll", tournamentJoin
												.getString("tournamentId"),
												tournamentJoin
														.getString("title"),
												tournamentJoin
														.getString("description"),
												tournamentJoin
														.getString("startDate"),
												tournamentJoin
														.getString("expireDate"),
												subLeagues.toString());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});

							// An ignore sends only the action and the id, because the ignore
							// branch of tournamentInvite reads only params[1].
							pick2ll.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									tournamentInvite ignore = new tournamentInvite();
									try {
										ignore.execute("Ignore", tournamentJoin
												.getString("tournamentId"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
						}

						return v;
					}

					@Override
					public boolean isChildSelectable(int groupPosition,
							int childPosition) {
						// The child row is not selectable as a whole. Its two inner layouts handle
						// the taps.
						return false;
					}
				};
				list.getRefreshableView()
						.setAdapter(listadapter); // SET TO ADAPTER

			} else {
				list.getRefreshableView()
						.setAdapter(listadapter);
				listadapter.notifyDataSetChanged();
				list.onRefreshComplete();
			}
			// Runs on both the first-load path and the reuse path, undoing the disable done in
			// onPreExecute.
			list.getRefreshableView()
					.setEnabled(true);
			super.onPostExecute(result);
		}
	}

	/**
	 * 
	 * Enrolls in or ignores a tournament, depending on the first parameter.
	 * 
	 */
	private class tournamentInvite extends AsyncTask<String, Void, JSONObject> {

		/**
		 * These are filled from params only when the action is Enroll, and read in onPostExecute
		 * to build the ranking intent. For an ignore they keep their empty defaults.
		 */
		private boolean enroll = false;
		private String tournamentId = "";
		private String tournamentTitle = "";
		private String tournamentDescription = "";
		private String tournamentStartDate = "";
		private String tournamentEndDate = "";
		private String tournamentLeagues = "";

		@Override
		protected JSONObject doInBackground(String... params) {
			// The request body holds only the session token from Constants.USER. If that key is
			// missing, the JSONException turns the result into null, and onPostExecute treats null
			// as an error.
			JSONObject JoinTournamentResponse = new JSONObject();
			JSONObject sessionObject = new JSONObject();
			try {
				sessionObject.put("sessionToken",
						Constants.USER.getString("sessionToken"));
				// Exactly "Enroll" selects the join URL, and any other action selects the ignore
				// URL. Both send the same session object, with the tournament id taken from
				// params[1].
				if (params[0].equals("Enroll")) {
					enroll = true;
					tournamentId = params[1];
					tournamentTitle = params[2];
					tournamentDescription = params[3];
					tournamentStartDate = params[4];
					tournamentEndDate = params[5];
					tournamentLeagues = params[6];
					JoinTournamentResponse = ConnectServer
							.sendRequest(sessionObject, Constants
									.getURLJoinTournament(params[1]));
				} else {
					JoinTournamentResponse = ConnectServer
							.sendRequest(sessionObject, Constants
									.getURLIgnoreTournament(params[1]));
				}

			} catch (JSONException e) {
				e.printStackTrace();
				JoinTournamentResponse = null;
			}
			return JoinTournamentResponse;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null result (the request could not be built) or an "error" key counts as failure.
			// Any other response is success, split on the enroll flag set in doInBackground.
			if (result == null || result.has("error")) {
				Log.e(TAG,
						"respondTournamentInvite(): OnPostExecute(): Error when responding to tournament: "
								+ result);
				try {
					// An error text that matches exactly shows an "already enrolled" dialog; its
					// OK button only shows a toast.
					if (result != null && result.getString("error").equals(
							"user already enrolled in the tournament")) { // user
																			// already
																			// enrolled

						AlertDialog alertDialog = new AlertDialog.Builder(
								TournamentSearchActivity.this).create();
						alertDialog.setMessage(" Already enrolled in tournment");
						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
								"OK", new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										Toast.makeText(
												TournamentSearchActivity.this,
												"already enrolled in tournment",
												Toast.LENGTH_SHORT).show();
									}
								});
						alertDialog.setIcon(R.id.icon);
						alertDialog.show();
					} else if (result != null && result.getString("error").contains(
							"no invitation found for the tournamentId")) {
						// An error containing "no invitation found" is handled like a successful
						// ignore. The row at currentgroupposition is dropped: with three
						// tournaments and currentgroupposition 1, temp keeps indexes 0 and 2.
						JSONArray temp = new JSONArray();
						for (int i = 0; i < tournamentArray.length(); i++) {
							if (i != currentgroupposition) {
								temp.put(tournamentArray.getJSONObject(i)); // POPULATE
																			// THE
																			// ARRAY
																			// WITH
																			// EVERYTHING
																			// BUT
																			// THE
																			// REMOVED
																			// TOURNAMENT
							}
						}
						Toast.makeText(getBaseContext(), "tournament Ignored",
								Toast.LENGTH_SHORT).show();
						tournamentArray = temp;
						// Reattaching and notifying the adapter makes the rows redraw from the
						// shortened array.
						list.getRefreshableView()
								.setAdapter(listadapter);// get new data
						listadapter.notifyDataSetChanged();
						list.onRefreshComplete();
					} else {
						// Any other error, including a null result, shows a dialog with Retry and
						// No buttons. Each button only shows a toast, and the request is not sent
						// again from here.
						AlertDialog alertDialog = new AlertDialog.Builder(
								TournamentSearchActivity.this).create();
						alertDialog.setMessage("Error responding to tournment");
						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
								"Retry", new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										Toast.makeText(
												TournamentSearchActivity.this,
												"Please try again",
												Toast.LENGTH_SHORT).show();
									}
								});
						alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
								"No", new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										Toast.makeText(
												TournamentSearchActivity.this,
												"Response Canceled ",
												Toast.LENGTH_SHORT).show();
									}
								});
						alertDialog.setIcon(R.id.icon);
						alertDialog.show();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if (enroll){
				// On a successful enroll, the details stored in doInBackground are passed to the
				// ranking screen. No isExpired extra is added on this path.
				Toast.makeText(getBaseContext(), "Enrolled in tournament",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(TournamentSearchActivity.this,
						TournamentRankingActivity.class);
				intent.putExtra("tournamentId", tournamentId);
				intent.putExtra("tournamentTitle", tournamentTitle);
				intent.putExtra("tournamentDescription", tournamentDescription);
				intent.putExtra("tournamentStartDate", tournamentStartDate);
				intent.putExtra("tournamentEndDate", tournamentEndDate);
				intent.putExtra("tournamentLeagues", tournamentLeagues);

				startActivity(intent);
			} else {
				// On a successful ignore, tournamentArray is rebuilt without the entry at
				// currentgroupposition, in the same way as the "no invitation" branch, and the
				// list is redrawn.
				JSONArray temp = new JSONArray();
				for (int i = 0; i < tournamentArray.length(); i++) {
					if (i != currentgroupposition) {
						try {
							temp.put(tournamentArray.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						} // POPULATE THE ARRAY WITH EVERYTHING BUT THE REMOVED
							// TOURNAMENT
					}
				}
				Toast.makeText(TournamentSearchActivity.this,
						"Declined tournament enrollment", Toast.LENGTH_SHORT)
						.show();
				tournamentArray = temp;
				list.getRefreshableView()
						.setAdapter(listadapter);// get new data
				listadapter.notifyDataSetChanged();
				list.onRefreshComplete();
			}
		}
	}

	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ExpandableListView> refreshView) {
		// A pull-down reruns the last query with a new task. That task's onPostExecute ends the
		// refresh indicator once the adapter already exists.
		tournamentSearch searchList = new tournamentSearch();
		searchList.execute(searchParam);
	}

	/**
	 * Left empty because the list is set to PULL_FROM_START, so a pull from the end is never
	 * offered.
	 */
	@Override
	public void onPullUpToRefresh(
			PullToRefreshBase<ExpandableListView> refreshView) {

	}

	/**
	 * 
	 * TournamentClickListener provides a view with tournament attributes and
	 * after clicking on a tournament's view the attributes are bundled in
	 * TournamentRankingActivity
	 * 
	 */
	private class TournamentClickListener implements View.OnClickListener {

		/**
		 * Holds values copied from a tournament's JSON when its row is bound, and passes them on
		 * to the ranking screen unchanged.
		 */
		private String tournamentId;
		private String tournamentTitle;
		private String tournamentDescription;
		private String tournamentStartDate;
		private String tournamentEndDate;
		private String tournamentLeagues;
		private boolean isExpired;

		/**
		 * TournamentClickListener Constructor
		 * 
		 * @param tournamentId
		 * @param tournamentTitle
		 * @param tournamentDescription
		 */
		public TournamentClickListener(String tournamentId,
				String tournamentTitle, String tournamentDescription,
				String tournamentStartDate, String tournamentEndDate,
				String tournamentLeagues, boolean isExpired) {
			this.tournamentId = tournamentId;
			this.tournamentTitle = tournamentTitle;
			this.tournamentDescription = tournamentDescription;
			this.tournamentStartDate = tournamentStartDate;
			this.tournamentEndDate = tournamentEndDate;
			this.tournamentLeagues = tournamentLeagues;
			this.isExpired = isExpired;
		}

		/**
		 * Uses the same extra keys as the enroll path, plus isExpired, so
		 * TournamentRankingActivity can read either caller the same way.
		 */
		public void onClick(View v) {
			Intent intent = new Intent(TournamentSearchActivity.this,
					TournamentRankingActivity.class);

			intent.putExtra("tournamentId", tournamentId);
			intent.putExtra("tournamentTitle", tournamentTitle);
			intent.putExtra("tournamentDescription", tournamentDescription);
			intent.putExtra("tournamentStartDate", tournamentStartDate);
			intent.putExtra("tournamentEndDate", tournamentEndDate);
			intent.putExtra("tournamentLeagues", tournamentLeagues);
			intent.putExtra("isExpired", isExpired);

			startActivity(intent);
		}
	}
}
