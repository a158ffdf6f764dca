/*
 * Shows the user's tournaments in a pull-to-refresh expandable list, with invitations first and
 * enrolled tournaments after them. Each load runs an Update task that fetches both lists from the
 * server in the background, joins them into one array with the invitations in front, and on the UI
 * thread publishes that array and the invitation count to the fields the adapter reads. Group rows
 * show each tournament by its status and open its ranking screen. Child rows carry Accept and
 * Ignore buttons that run a tournamentInvite task. The adapter is built by the first completed
 * load; later loads only notify it, and only that first load acts on a pending invitation push.
 */
package com.renvato.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renvato.activities.profile.LeaguePickActivity;
import com.renvato.activities.tournament.TournamentCreationActivity;
import com.renvato.activities.tournament.TournamentRankingActivity;
import com.renvato.activities.tournament.TournamentSearchActivity;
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
 * Registered as its own pull listener in onCreateView; since the mode is pull-from-start, only
 * onPullDownToRefresh starts a reload.
 */
public class TournamentFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ExpandableListView>{
	 private static final String TAG="Tournament_Fragment";
	 
	 //memebers
	 private int GroupHeight =0;
	 private int ChildHeight =0;
	 private int HeaderHeight =0;
	 
	 private LinearLayout options;
	 
	 /**
	  * Shared by every owner picture request so that only the first display of each image
	  * animates.
	  */
	 private ImageLoadingListener animateFirstListener  = new AnimateFirstDisplayListener();
	 private ImageLoader imageLoader=ImageLoader.getInstance();
	 SharedPreferences pushNotification;
	 
	 /**
	  * The shield placeholder is used for loading, empty URI and failure alike, with memory and
	  * disk caching; nothing in this class passes these options to the loader.
	  */
	 private DisplayImageOptions options_team = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.shield_green)
				.showImageForEmptyUri(R.drawable.shield_green)
				.showImageOnFail(R.drawable.shield_green).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
	 /**
	  * Used for owner pictures when a tournament has no usable avatar code, so a missing or failed
	  * URL shows the generic person image.
	  */
	 private DisplayImageOptions options_person = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.more_rank_person)
				.showImageForEmptyUri(R.drawable.more_rank_person)
				.showImageOnFail(R.drawable.more_rank_person).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

	 /**
	  * Activity inflater kept for MeasureHeight and for the row views built inside the adapter.
	  */
	 private LayoutInflater Layoutinflater=null;
	 private PullToRefreshExpandableListView list = null;
	 private BaseExpandableListAdapter listadapter=null;
	 /**
	  * Array the adapter renders, with the inviteCount invitations first and the enrolled
	  * tournaments after them; replaced only in Update.onPostExecute.
	  */
	 private JSONArray tournamentArray = null;
	 /**
	  * Raw server lists written by Update.doInBackground on a worker thread; only the merged
	  * tournamentArray is read by the adapter.
	  */
	 private JSONArray inviteList = null;
	 private JSONArray enrollList = null;
	 /**
	  * False only after a load in which both lists were empty; onPostExecute then shows the create
	  * and search options bar.
	  */
	 private boolean ifData=true;
	 /**
	  * Number of leading entries in tournamentArray that are invitations; a group index below it
	  * is drawn as an invitation.
	  */
	 private int inviteCount=0;
	 /**
	  * Set from the PushNotification preferences in onCreateView; pushTournamentId stays empty
	  * when the push carried no tournament id.
	  */
	 private boolean invitation = false;
	 private String pushTournamentId = "";
	 
	/**
	 * Reads any pending invitation push, wires the create and search links, sets up the list and
	 * starts the first load; the adapter is attached later, when that load finishes.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,Bundle savedInstanceState) {
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("tournamentsPage_shown");
		Log.i(TAG, "onCreateView");


		pushNotification = getActivity().getSharedPreferences("PushNotification", Context.MODE_PRIVATE);
		// Only a push of type tournamentInvitation arms the auto-expand in Update.onPostExecute; a
		// missing pushType reads as empty and leaves invitation false.
		if (pushNotification.getString("pushType", "").equals("tournamentInvitation")) {
			invitation = true;
			if(pushNotification.contains("tournamentId")) {
				pushTournamentId = pushNotification.getString("tournamentId", "");
				
			}
		}
		
		getActivity().getActionBar().setTitle("Tournament");
		Layoutinflater=getActivity().getLayoutInflater();
		// Layoutinflater must be assigned before this call, because MeasureHeight inflates with
		// it.
		MeasureHeight();
		
		//layout
		View layout=inflater.inflate(R.layout.tournament_main, container,false);
		LinearLayout search = (LinearLayout)layout.findViewById(R.id.tournament_search_layout);
		options=(LinearLayout)layout.findViewById(R.id.tournament_options);
		LinearLayout search_options = (LinearLayout)layout.findViewById(R.id.search_options);
		
		// The search views start hidden and no code in this class shows them again.
		search.setVisibility(View.GONE);
		
		// Hidden until a load reports no tournaments at all, so the bar does not flash before data
		// arrives.
		options.setVisibility(View.GONE);
		search_options.setVisibility(View.GONE);

		TextView create = (TextView)options.findViewById(R.id.create_tournament_main);
		TextView search_link = (TextView)options.findViewById(R.id.search_tournament_main);
		
		create.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TournamentCreationActivity.class);
				startActivity(intent);
			}
		});
		
		search_link.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TournamentSearchActivity.class);
				startActivity(intent);
			}
		});
		
		RelativeLayout listLayout=(RelativeLayout)layout.findViewById(R.id.rel_layout_tournament);
		list = (PullToRefreshExpandableListView) listLayout.findViewById(R.id.tournament_expandablelistview);
		
		// Removing the default expand arrow leaves the row layout as the only visual cue for
		// groups.
		list.getRefreshableView().setGroupIndicator(null);
		list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		list.setOnRefreshListener(this);
		
		ListView lv = list.getRefreshableView();
		// Zero divider height lets the row backgrounds sit flush against each other.
		lv.setDividerHeight(0);
		
		// This first load runs before onResume; onResume then starts another one through Refresh,
		// so opening the page fetches twice.
		Update update=new Update();
		update.execute();
		return layout;
		}
	 @Override
	    public void onPullDownToRefresh(
	            PullToRefreshBase<ExpandableListView> refreshView) {
	        // Do work to refresh the list here.
	        Refresh();

	    }

	    @Override
	    public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {

	    } 

	    /**
	     * Reload used by the pull gesture, by onResume and after an invitation is answered. A new
	     * Update is created each time because an AsyncTask instance can only be executed once.
	     */
	    public void Refresh(){
	    	// Shows the refresh indicator even when the reload was not started by a pull; the else
	    	// branch of Update.onPostExecute clears it with onRefreshComplete.
	    	list.setRefreshing();
	    	Update update = new Update();
	    	FlurryAgent.logEvent("pull_refresh");
	    	update.execute();
	    }
	
	/**
	 * Inflates the footer, second-level and third-level row layouts off-screen and records their
	 * heights in the three height fields.
	 */
	private void MeasureHeight() {
	  View headerview=Layoutinflater.inflate(R.layout.game_upcoming_secondlevel_footer, null);
	  // measure(0, 0) passes UNSPECIFIED specs, so each result is the layout's natural height with
	  // no parent constraint.
	  headerview.measure(0, 0);
	  HeaderHeight=headerview.getMeasuredHeight();
	  
	  View childview=Layoutinflater.inflate(R.layout.games_thirdlevel_item, null);
	  View groupview=Layoutinflater.inflate(R.layout.games_secondlevel_item, null);
	  childview.measure(0, 0);
	  groupview.measure(0, 0);
	  ChildHeight=childview.getMeasuredHeight();
	  GroupHeight=groupview.getMeasuredHeight();
	}
	
	/**
	 * Runs on every return to the page, for example after the creation, search or ranking screens,
	 * so their changes are picked up.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // Hides the options bar until the new load decides again whether there is any data.
	    options.setVisibility(View.GONE);
	    Refresh();
	}
	 
	/**
	 * One load cycle: fetch and merge on a worker thread, then publish the result, build or notify
	 * the adapter and re-enable the list on the UI thread.
	 */
	private class Update extends AsyncTask<Void, Void, Void>{
		// Filled in the background and handed to the list in onPostExecute, on the UI thread.
		private JSONArray tournaments = null;
		private int invites = 0;
		@Override
		protected void onPreExecute() {
			// Disables the list for the duration of the load; the last steps of onPostExecute turn
			// it back on.
			list.getRefreshableView().setEnabled(false);
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Both requests use the userId from the stored user object; a JSONException from
				// reading it skips the rest of the load.
				inviteList = ConnectServer.GetJsonArrayGet(Constants.getURLTournamentListInvite(Constants.USER.getString("userId")));
				enrollList = ConnectServer.GetJsonArrayGet(Constants.getURLTournamentListEnrolled(Constants.USER.getString("userId")));
				// If a JSONException is thrown before the merge below, the list and ifData keep
				// the values from the previous load.
				invites = inviteList.length();
				
				FlurryAgent.onPageView();
				// Logs the sizes of both lists as parameters of the page-loaded event.
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("inviteListCount", Integer.toString(invites));
				flurryParams.put("enrollListCount", Integer.toString(enrollList.length()));
				FlurryAgent.logEvent("tournamentsPage_loaded", flurryParams);
				
				// Invitations always go in before enrollments, which is why the adapter can treat
				// any group index below inviteCount as an invitation. Example: 2 invites and 3
				// enrollments give [invite0, invite1, enroll0, enroll1, enroll2] with inviteCount
				// 2.
				tournaments = new JSONArray();
				
				// The four branches cover every combination of empty and non-empty lists; each
				// branch that has data copies the non-empty lists in the same invite-then-enroll
				// order and sets ifData true.
				if (invites > 0 && enrollList.length() > 0) {
					for (int i=0; i < invites; ++i) {
						tournaments.put(inviteList.get(i));
					}
					for (int i=0; i < enrollList.length(); ++i) {
						tournaments.put(enrollList.get(i));
					}
					ifData = true;
				}
				else if (invites > 0 && enrollList.length() <= 0) {
					for (int i=0; i < invites; ++i) {
						tournaments.put(inviteList.get(i));
					}
					ifData = true;
				}
				else if (invites == 0 && enrollList.length() > 0) {
					for (int i=0; i < enrollList.length(); ++i) {
						tournaments.put(enrollList.get(i));
					}
					ifData = true;
				}
				else {
					// Reached only when both lists are empty. The list then gets a new empty array
					// and shows no groups.
					ifData = false;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
			{
				Intent explicitIntent=new Intent(getActivity(),LeaguePickActivity.class);
				explicitIntent.putExtra("Comingback", "CameBack");
				startActivity(explicitIntent);
				return true;
			}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Void result) {
			// tournaments stays null only when an exception hit before it was created; the old
			// array and count are then kept and the list still redraws.
			if (tournaments != null) {
				tournamentArray = tournaments;
				inviteCount = invites;
			}
			
			//configures whether create tournament link is present
			if (!ifData) {
				// The bar's visibility is decided from ifData alone, not from whether this load
				// succeeded.
				options.setVisibility(View.VISIBLE);
			}
			else {
				options.setVisibility(View.GONE);
			}
			
			// Only the first completed load builds and attaches the adapter; later loads reuse it
			// through notifyDataSetChanged.
			if (listadapter==null){
				listadapter=new BaseExpandableListAdapter(){
					@Override
					public void onGroupCollapsed(int groupPosition) {
							// Turns the group index into an index among the list's on-screen child
							// views by subtracting the first visible position, less the header
							// count. Example: first visible 3 and 1 header give firstPosition 2,
							// so group 5 maps to child 3, which must be below getChildCount().
							int firstPosition=list.getRefreshableView().getFirstVisiblePosition()-list.getRefreshableView().getHeaderViewsCount();
							int wantedChild=groupPosition-firstPosition;
							Log.d("Upcoming_fragment", "onGroupCollapsed:  wantedChild="+wantedChild+" groupPosition="+groupPosition+" firstPosition="+firstPosition+" refreshableViewChildCount="+list.getRefreshableView().getChildCount());
						    // When the computed row is not on screen, the collapse returns early
						    // and the base adapter's onGroupCollapsed is skipped.
						    if (wantedChild < 0 || wantedChild >= list.getRefreshableView().getChildCount()) {
						    	Log.e("Upcoming_fragment", "onGroupCollapsed: incorrect wantedChild for first 1st level getchildview: wantedChild="+wantedChild+"grouppositio="+groupPosition+"firstPosition="+firstPosition+" refreshableViewChildCount="+list.getRefreshableView().getChildCount());
						        return;
						    } 
						    super.onGroupCollapsed(groupPosition);
					}
					
					@Override
					public void onGroupExpanded(int groupPosition) {
					     // Collapses every other group before the base call, so at most one
					     // tournament is expanded at a time.
					     for (int i = 0; i < listadapter.getGroupCount(); ++i) { 
					            if ((i != groupPosition)) {
					               list.getRefreshableView().collapseGroup(i);
					            }
					        }
					   
					     super.onGroupExpanded(groupPosition);
					}
					
					// Zero before any successful load, so the list draws empty instead of reading
					// a null array.
					@Override
					public int getGroupCount() {
						return tournamentArray==null?0:tournamentArray.length();
					}
					@Override
					public int getChildrenCount(int groupPosition) {
						// Returns 1 for every group, enrolled or invited, whenever the last load
						// had at least one invitation, and 0 for all groups otherwise.
						return (inviteCount == 0)?0:1;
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
					@SuppressLint("ResourceAsColor")
					@Override
					public View getGroupView(final int groupPosition, boolean isExpanded,
							View convertView, ViewGroup parent) {
						// A fresh view is inflated on each call and convertView is not reused, so
						// per-row settings such as the corner flag and click listener never carry
						// over from another tournament.
						View view=Layoutinflater.inflate(R.layout.games_secondlevel_item, parent,false); //R.layout.games_secondlevel_item
						TextView tournamentTitle=(TextView)view.findViewById(R.id.games_secondlevel_item_content);
						TextView tournamentMessage=(TextView)view.findViewById(R.id.games_secondlevel_item_content_pick);
						tournamentTitle.setSelected(true);
						// The font is loaded from assets each time a group row is built.
						Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),"fonts/BreeSerif-Regular.ttf");
						tournamentTitle.setTypeface(tf);
						RoundedImageView pic=(RoundedImageView)view.findViewById(R.id.games_secondlevel_item_photo);
						
						LinearLayout header=(LinearLayout)view.findViewById(R.id.tournament_options);
						
						TextView usersInTournament=(TextView)view.findViewById(R.id.games_secondlevel_item_totalinpool);
						ImageView corner=(ImageView)view.findViewById(R.id.games_secondlevel_item_corner);
						JSONObject tournament=new JSONObject();
						view.setBackgroundColor(getResources().getColor(R.color.custom_light_grey));
						
						// The first row shows the create and search links inside its own header,
						// wired to the same screens as the fragment's options bar.
						if (groupPosition == 0) {
							header.setVisibility(View.VISIBLE);
							TextView create = (TextView)header.findViewById(R.id.create_tournament_main);
							TextView search_link = (TextView)header.findViewById(R.id.search_tournament_main);
							
							create.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(), TournamentCreationActivity.class);
									startActivity(intent);
								}
							});
							
							search_link.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(), TournamentSearchActivity.class);
									startActivity(intent);
								}
							});
						}
						
						// A missing key throws and ends the binding early, leaving the rest of the
						// row in its layout defaults.
						try {
							tournament = (JSONObject)tournamentArray.get(groupPosition);
							String owner = tournament.getString("ownerDisplayName");
							JSONArray leagues = new JSONArray();
							// Collects the league names into a JSON array, whose string form goes
							// to the ranking screen as tournamentLeagues.
							for (int l = 0; l < tournament.getJSONArray("subscribedLeagues").length(); ++l) {
								leagues.put(tournament.getJSONArray("subscribedLeagues").getJSONObject(l).getString("leagueName"));
							}

							usersInTournament.setText(Integer.toString(tournament.getInt("numberEnrollment")));

							// An avatar code other than the text "null" picks a bundled drawable;
							// otherwise the owner's picture URL is loaded with the person
							// placeholder.
							if(tournament.getString("ownerAvatarCode")!=null&&!tournament.getString("ownerAvatarCode").equals("null")){
								pic.setImageResource(Utils.getDrawable(getActivity(),tournament.getString("ownerAvatarCode")));
							}
							else{
								imageLoader.displayImage(tournament.getString("ownerPictureUrl"), pic, options_person,animateFirstListener);
							}
							tournamentTitle.setText(tournament.getString("title"));
							
							// NEW and ACTIVE rows split into invitation rows and enrolled rows;
							// any other status falls into the past-tournament branch.
							if (tournament.getString("tournamentStatus").equals("NEW")) {
								// Invitation rows get the red owner message and border but no
								// click listener, so tapping them opens nothing; they are answered
								// through the child row.
								if ((groupPosition < (inviteCount)) && (inviteCount != 0)) {
									tournamentMessage.setText(owner + " has invited you");
									pic.setBorderColor(getResources().getColor(R.color.custom_red));
									tournamentMessage.setTextColor(getResources().getColor(R.color.custom_red));
								}
								else {
									// The text "null" is treated as no description, and the row
									// shows a fixed red message instead.
									if (tournament.getString("description").equalsIgnoreCase("null")) {
										tournamentMessage.setText("Not started yet");
										tournamentMessage.setTextColor(getResources().getColor(R.color.custom_red));
									}
									else {
										tournamentMessage.setText(tournament.getString("description"));
									}
									corner.setImageResource(R.drawable.join_flag_03);
									corner.setVisibility(View.VISIBLE);
									// Enrolled rows open the ranking screen with values captured
									// now; false marks the tournament as not expired.
									view.setOnClickListener(new TournamentClickListener(tournament.getString("tournamentId"), tournamentTitle.getText().toString(), tournament.getString("description"), tournament.getString("startDate"), tournament.getString("expireDate"), leagues.toString(), false));
								}
							}
							else if (tournament.getString("tournamentStatus").equals("ACTIVE")) {
								if ((groupPosition < (inviteCount)) && (inviteCount != 0)) {
									tournamentMessage.setText(owner + " has invited you");
									pic.setBorderColor(getResources().getColor(R.color.custom_red));
									tournamentMessage.setTextColor(getResources().getColor(R.color.custom_red));
								}
								else {
									// A negative userRank shows the description, or a fixed
									// message when it is "null", in grey; zero or above shows the
									// rank in green.
									if (tournament.getInt("userRank") < 0) {
										if (tournament.getString("description").equalsIgnoreCase("null")) {
											tournamentMessage.setText("This is a tournament");
										}
										else {
											tournamentMessage.setText(tournament.getString("description"));
										}
										tournamentMessage.setTextColor(getResources().getColor(R.color.custom_light_grey));
									}
									else {
										tournamentMessage.setText("Rank: " + tournament.getInt("userRank"));
										tournamentMessage.setTextColor(getResources().getColor(R.color.custom_green));
									}
									corner.setImageResource(R.drawable.join_flag_03);
									corner.setVisibility(View.VISIBLE);
									view.setOnClickListener(new TournamentClickListener(tournament.getString("tournamentId"), tournamentTitle.getText().toString(), tournament.getString("description"), tournament.getString("startDate"), tournament.getString("expireDate"), leagues.toString(), false));
								}
							}
							else{
								// past tournaments
								tournamentTitle.setText(tournament.getString("title"));
								// Past rows show the rank without checking its sign and pass true,
								// so the ranking screen is told the tournament has expired.
								tournamentMessage.setText("Rank: " + tournament.getInt("userRank"));
								corner.setImageResource(R.drawable.end_flag_03);
								corner.setVisibility(View.VISIBLE);
								tournamentMessage.setTextColor(getResources().getColor(R.color.custom_red));
								view.setOnClickListener(new TournamentClickListener(tournament.getString("tournamentId"), tournamentTitle.getText().toString(), tournament.getString("description"), tournament.getString("startDate"), tournament.getString("expireDate"), leagues.toString(), true));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}					
						return view;
					}
					
					// Reuses the games layout for an invitation answer row, with the two pick
					// slots relabelled Accept and Ignore.
					@Override
					public View getChildView(final int groupPosition, int childPosition,
							boolean isLastChild, View convertView, ViewGroup parent) {
						View view=Layoutinflater.inflate(R.layout.games_thirdlevel_item, parent,false); //R.layout.games_thirdlevel_item
						TextView pick1=(TextView)view.findViewById(R.id.games_thirdlevel_item_pick1);
						TextView pick2=(TextView)view.findViewById(R.id.games_thirdlevel_item_pick2);
						LinearLayout pick1ll=(LinearLayout)view.findViewById(R.id.games_thirdlevel_item_pick1_linearlayout);
						LinearLayout pick2ll=(LinearLayout)view.findViewById(R.id.games_thirdlevel_item_pick2_linearlayout);
						TextView pick1Amount=(TextView)view.findViewById(R.id.games_thirdlevel_item_pick1Amount);
						TextView pick1NumPeople=(TextView)view.findViewById(R.id.games_thirdlevel_item_pick1NumPeople);
						TextView pick1odds=(TextView)view.findViewById(R.id.games_thirdlevel_item_pick1odds);
						TextView pick2Amount=(TextView)view.findViewById(R.id.games_thirdlevel_item_pick2Amount);
						TextView pick2NumPeople=(TextView)view.findViewById(R.id.games_thirdlevel_item_pick2NumPeople);
						TextView pick2odds=(TextView)view.findViewById(R.id.games_thirdlevel_item_pick2odds);
						
						view.setBackgroundColor(getResources().getColor(R.color.custom_light_grey));
						
						try {
							// Final so both click listeners below can read the tournament they
							// were bound for.
							final JSONObject tournamentJoin = (JSONObject)tournamentArray.get(groupPosition);
						
							pick1.setText("Accept");
							pick2.setText("Ignore");
							// Hides the amount, people and odds views of the reused layout so only
							// the two labels remain.
							pick1Amount.setVisibility(View.GONE);
							pick2Amount.setVisibility(View.GONE);
							pick1NumPeople.setVisibility(View.GONE);
							pick2NumPeople.setVisibility(View.GONE);
							pick1odds.setVisibility(View.GONE);
							pick2odds.setVisibility(View.GONE);
							
							pick1ll.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									tournamentInvite accept = new tournamentInvite();
									try {
										JSONArray leagues = new JSONArray();
										for (int l = 0; l < tournamentJoin.getJSONArray("subscribedLeagues").length(); ++l) {
											leagues.put(tournamentJoin.getJSONArray("subscribedLeagues").getJSONObject(l).getString("leagueName"));
										}
										// Accept passes seven values in a fixed order, which
										// tournamentInvite.doInBackground reads back by index to
										// open the ranking screen after success.
										accept.execute("Accept", tournamentJoin.getString("tournamentId"), tournamentJoin.getString("title"), tournamentJoin.getString("description"), tournamentJoin.getString("startDate"), tournamentJoin.getString("expireDate"), leagues.toString());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							
							pick2ll.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									tournamentInvite ignore = new tournamentInvite();
									try {
										// Ignore passes only the action and the id; doInBackground
										// reads the other indexes only on the Accept path.
										ignore.execute("Ignore", tournamentJoin.getString("tournamentId"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						return view;
					}
					@Override
					public boolean isChildSelectable(int groupPosition, int childPosition) {
						return false;
					}
				};
				
				
				
				// Attaching the adapter triggers the first draw; onRefreshComplete is called only
				// on the branch that reuses an existing adapter.
				list.getRefreshableView().setAdapter(listadapter);
				
				// Runs once, at adapter creation, to bring the tournament from an invitation push
				// into view.
				if (invitation) {
					for (int i=0; i<tournamentArray.length(); ++i) {
				    	try {
							// The first matching id is selected, scrolled to and expanded, which
							// also collapses any other group through onGroupExpanded.
							if (tournamentArray.getJSONObject(i).getString("tournamentId").equals(pushTournamentId)) {
								list.getRefreshableView().setSelection(i);
					    		list.getRefreshableView().smoothScrollToPosition(i);
					    		list.getRefreshableView().expandGroup(i);
					    		
					    		// Clears every key in the PushNotification preferences, not just
					    		// the tournament id, so a later page open does not repeat the
					    		// jump; with no match nothing is cleared.
					    		SharedPreferences.Editor edit = pushNotification.edit();
					    		edit = edit.clear();
					    		edit.commit();
					    		
					    		break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
				    }
				}
				
			}else{
				listadapter.notifyDataSetChanged();
				list.onRefreshComplete();
			}

			// Re-enables the list disabled in onPreExecute, on both the create and the notify
			// paths.
			list.getRefreshableView().setEnabled(true);
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Holds one tournament's values, captured when its row was bound, and opens the ranking screen
	 * with them when the row is tapped.
	 */
	private class TournamentClickListener implements View.OnClickListener{
		private String tournamentId;
		private String tournamentTitle;
		private String tournamentDescription;
		private String tournamentStartDate;
		private String tournamentEndDate;
		private String tournamentLeagues;
		private boolean isExpired;
		
		public TournamentClickListener(String tournamentId, String tournamentTitle, String tournamentDescription, String tournamentStartDate, String tournamentEndDate, String tournamentLeagues, boolean isExpired) {
			this.tournamentId = tournamentId;
			this.tournamentTitle = tournamentTitle;
			this.tournamentDescription = tournamentDescription;
			this.tournamentStartDate = tournamentStartDate;
			this.tournamentEndDate = tournamentEndDate;
			this.tournamentLeagues = tournamentLeagues;
			this.isExpired = isExpired;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), TournamentRankingActivity.class);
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
	
	/**
	 * Sends an accept or ignore reply for one invitation. The Accept details are copied into
	 * fields in doInBackground so onPostExecute can open the ranking screen after a successful
	 * reply.
	 */
	private class tournamentInvite extends AsyncTask<String, Void, JSONObject>{
		private boolean accept = false;
		private String tournamentId = "";
		private String tournamentTitle = "";
		private String tournamentDescription = "";
		private String tournamentStartDate = "";
		private String tournamentEndDate = "";
		private String tournamentLeagues = "";
		
		/**
		 * params[0] chooses the action and params[1] is the tournament id; params[2] to params[6]
		 * are read only on Accept.
		 */
		@Override
		protected JSONObject doInBackground(String... params){
			JSONObject result = null;
			JSONObject sessionObject = new JSONObject();
			try {
				// The request body carries only the stored session token; the tournament id goes
				// into the URL.
				sessionObject.put("sessionToken", Constants.USER.getString("sessionToken"));
				// Any action other than the exact text Accept is sent as an ignore.
				if (params[0].equals("Accept")) {
					accept = true;
					tournamentId = params[1];
					tournamentTitle = params[2];
					tournamentDescription = params[3];
					tournamentStartDate = params[4];
					tournamentEndDate = params[5];
					tournamentLeagues = params[6];
					result = ConnectServer.sendRequest(sessionObject, Constants.getURLAcceptTournament(params[1]));
				}
				else {
					result = ConnectServer.sendRequest(sessionObject, Constants.getURLIgnoreTournament(params[1]));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}					
			return result;
		}
		
		
		@Override
		protected void onPostExecute(JSONObject result) {
			// The user left the page before the reply came: there is nothing left to show it on.
			if (getActivity() == null) {
				return;
			}
			// A null result, from a JSON error or from sendRequest, and a reply with an error key
			// both count as failures.
			if (result == null || result.has("error")) {
				Log.e(TAG, "respondTournamentInvite(): OnPostExecute(): Error when responding to tournament: " + result);
				
				AlertDialog alertDialog = (new AlertDialog.Builder(getActivity())).create();
				alertDialog.setMessage("Error responding to tournment");

				// Retry only shows a toast asking the user to try again; it does not send the
				// reply again.
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Retry",
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
								Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
	                        }
	                    });
				
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
								Toast.makeText(getActivity(), "Response Canceled ", Toast.LENGTH_SHORT).show();
	                        }
	                    });

				alertDialog.setIcon(R.id.icon);
				alertDialog.show();
			}
			else {
				// accept was set in doInBackground, so it is true only when Accept was the action.
				if (accept) {
						
					Toast.makeText(getActivity(), "Accepted tournament invitation", Toast.LENGTH_SHORT).show();
					
					Intent intent = new Intent(getActivity(), TournamentRankingActivity.class);
					intent.putExtra("tournamentId", tournamentId);
					intent.putExtra("tournamentTitle", tournamentTitle);
					intent.putExtra("tournamentDescription", tournamentDescription);
					intent.putExtra("tournamentStartDate", tournamentStartDate);
					intent.putExtra("tournamentEndDate", tournamentEndDate);
					intent.putExtra("tournamentLeagues", tournamentLeagues);
					startActivity(intent);
					// Reloads both lists so the answered invitation is shown by its new state when
					// the page comes back into view.
					Refresh();
				}
				else {
					Toast.makeText(getActivity(), "Rejected tournament invitation", Toast.LENGTH_SHORT).show();
					Refresh();
				}
			}
		}
	}
}
