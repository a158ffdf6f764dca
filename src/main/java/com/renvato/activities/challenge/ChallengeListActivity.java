/*
 * Shows the current user's friend challenges for one game as a pull-to-refresh expandable list,
 * and lets the user start, open, accept or ignore challenges. onCreate reads the game id, the two
 * team image URLs and the past-game flag from the launching intent, sets up the create option and
 * the list, and starts an Update task; onResume and pull-down both start further Update runs
 * through Refresh. Update fetches the challenge array on a worker thread, then on the UI thread
 * stores it in challengeArray and inviteCount, builds the adapter the first time and only notifies
 * it afterwards. Each group row shows one opponent and the challenge status, and its child row
 * offers Accept and Ignore, which run RespondToChallenge and refresh the list once the server
 * answers.
 */
package com.renvato.activities.challenge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renvato.activities.MainActivity;
import com.renvato.activities.profile.LeaguePickActivity;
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

/********************* FRIEND'S TOURNAMENT *********************/

public class ChallengeListActivity extends Activity implements PullToRefreshBase.OnRefreshListener2<ExpandableListView>{


    /* CONSTANTS */
    private static final String TAG = "Tournament_Fragment";

    /* UI */
    private MenuItem inviteItem;
	/**
	 * Top bar offering to start a challenge; hidden in onCreate and onResume, and shown by Update
	 * only when the last fetch returned no challenges.
	 */
	private LinearLayout options;

    // The height for the three view types
    private int GroupHeight = 0;
    /**
     * Filled by MeasureHeight with the natural heights of the three row layouts, measured without
     * a parent.
     */
    private int ChildHeight = 0;
    private int HeaderHeight = 0;

    // Used to load images when adapting
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Shared Universal Image Loader singleton; the two option sets below choose the placeholders
     * and the caching used when it loads a picture.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shows the green shield drawable while loading, for an empty URI and on failure, and caches
     * results in memory and on disk.
     */
    private DisplayImageOptions options_team =
            new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.shield_green)
                    .showImageForEmptyUri(R.drawable.shield_green)
                    .showImageOnFail(R.drawable.shield_green)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
    /**
     * Used for opponent photos loaded by URL in getGroupView; falls back to the generic person
     * drawable in the same three cases.
     */
    private DisplayImageOptions options_person =
            new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.more_rank_person)
                    .showImageForEmptyUri(R.drawable.more_rank_person)
                    .showImageOnFail(R.drawable.more_rank_person)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

    /* Game View variables */
    private LayoutInflater Layoutinflater = null;
    // View elements
    private PullToRefreshExpandableListView list = null;
    /**
     * Created on the first completed Update and kept afterwards; its methods read challengeArray
     * and inviteCount on every call, so any change to those fields must be followed by
     * notifyDataSetChanged.
     */
    private BaseExpandableListAdapter listadapter = null;
    /**
     * Game whose challenges are listed; sent in the server query, to PickFriendsActivity and to
     * the comparison screen.
     */
    private String gameId;
    /**
     * Team image URLs from the launching intent, only passed on to Utils.StartCompareUser.
     */
    private String homeUrl;
    private String awayUrl;

    /* Data variables */
    // List variables
    private JSONArray challengeArray = null;
    /**
     * Raw server reply from the latest fetch, written on the worker thread in doInBackground.
     */
    private JSONArray challengeList= null;
    private JSONArray enrollList= null;
    /**
     * Set in doInBackground from the reply length and read in onPostExecute to show or hide the
     * options bar; keeps its old value if the fetch throws before reaching that point.
     */
    private boolean ifData= true;
    /**
     * True when the game is over: the create entry is hidden, status texts switch to past tense,
     * and Accept or Ignore open a late-accept dialog instead of sending anything.
     */
    private boolean ifPast = false;
    /**
     * Copied from Update.count after each successful fetch; zero makes every group childless, so
     * no Accept or Ignore row can be opened.
     */
    private int inviteCount= 0;
    private int numChallengeAccepted = 0;

    /**
     * True when the stored push notification is a tournament invitation; the first adapter build
     * then looks for the matching challenge and expands it.
     */
    private boolean invitation = false;
    /**
     * Challenge id taken from the push preferences; it is read only when those preferences hold a
     * tournamentId entry, otherwise it stays at its initial value.
     */
    private String pushchallengeId ="";
    /**
     * Private preferences file holding the last push notification; cleared after the matching
     * challenge has been expanded.
     */
    SharedPreferences pushNotification;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.challenge_how, menu);
        // The how-to item uses a custom action view, so its click is handled by a listener on that
        // view rather than through onOptionsItemSelected.
        inviteItem = menu.findItem(R.id.action_how);
        inviteItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpRules();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getExtras() must not be null, so the launcher has to pass extras; a missing ifPast reads
        // as false and missing strings read as null.
        Intent intent = getIntent();
        gameId = intent.getExtras().getString("gameId");
        homeUrl = intent.getExtras().getString("homeUrl");
        awayUrl = intent.getExtras().getString("awayUrl");
        ifPast = intent.getExtras().getBoolean("ifPast");

        System.out.println("Friends Challenge: "+gameId);
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("tournamentsPage_shown");

        Log.i(TAG, "onCreateView");

        pushNotification = getSharedPreferences("PushNotification",MODE_PRIVATE);
        // Only a stored pushType of tournamentInvitation turns on the auto-expand; any other or
        // absent value leaves invitation false.
        if(pushNotification.getString("pushType","").equals("tournamentInvitation")) {
            invitation = true;
            if(pushNotification.contains("tournamentId")) {
                pushchallengeId = pushNotification.getString("challengeId","");
            }
        }

        getActionBar().setTitle("Challenges");
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Layoutinflater = getLayoutInflater();

        // Measuring needs only the inflater, so it can run before setContentView.
        MeasureHeight();

        // Defines the main layout
        setContentView(R.layout.tournament_main);

        // Sets up the options for creating or searching tournaments
        ((LinearLayout) findViewById(R.id.tournament_search_layout)).setVisibility(View.GONE);
        // The same bar is hidden again in onResume and shown by Update only for an empty reply.
        options = (LinearLayout) findViewById(R.id.tournament_options);
        ((LinearLayout)findViewById(R.id.search_options)).setVisibility(View.GONE);
        options.setVisibility(View.GONE);

        TextView create = (TextView) options.findViewById(R.id.create_tournament_main);
        create.setText("Start a challenge");
        TextView search = (TextView) options.findViewById(R.id.search_tournament_main);
        // The search entry is hidden, so only the create entry is offered in this bar.
        search.setVisibility(View.GONE);
        search.setText("Friends");


        // Starts a challenge by picking friends
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens friend picking for this game, passing fromRanking as false.
                Intent intent = new Intent(getBaseContext(), PickFriendsActivity.class);
                intent.putExtra("gameId", gameId);
                intent.putExtra("fromRanking", false);
                startActivity(intent);
            }
        });

        // Searches for a tournament
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChallengeListActivity.this, TournamentSearchActivity.class);
                startActivity(intent);
            }
        });

        // Hides the options menu is game is over
        if (ifPast) {
            // A finished game takes no new challenges, so the create entry is removed.
            create.setVisibility(View.GONE);
        }

        // Defines the view for the list of games
        list = (PullToRefreshExpandableListView) ((RelativeLayout)findViewById(R.id.rel_layout_tournament)).findViewById(R.id.tournament_expandablelistview);
        // Don't show the groupIndicator (triangle) on the left side of each group item
        list.getRefreshableView().setGroupIndicator(null);
        // Only pull-from-top refresh is enabled, so onPullUpToRefresh is never reached by the
        // user's gesture.
        list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // Adds listener for pull down to refresh
        list.setOnRefreshListener(this);
        // Rows carry their own spacing and background, so the list draws no divider.
        list.getRefreshableView().setDividerHeight(0);
        // Begins 2nd level posting of games
        Update update = new Update();
        // First load; the list has no adapter yet, so this run's onPostExecute builds it.
        update.execute();

        super.onCreate(savedInstanceState);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled here; other items fall through to the default handling.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up finishes this screen and returns to whatever is below it in the back stack.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* PULL TO REFRESH */
    @Override
    public void onPullDownToRefresh(
            PullToRefreshBase<ExpandableListView> refreshView) {
        Refresh();
    }
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
    }
    /**
     * Shared by pull-down, onResume and a successful response. Each call shows the refreshing
     * indicator and starts a new Update task; onPostExecute stops the indicator through
     * onRefreshComplete once the adapter exists.
     */
    public void Refresh() {
        // Set the list view to refreshing, then use asynctask to update again
        list.setRefreshing();
        Update update = new Update();
        FlurryAgent.logEvent("pull_refresh");
        update.execute();
    }


    /**
     * Measures the heights of the header, group and child item layouts.
     */
    private void MeasureHeight() {

        View headerview = Layoutinflater.inflate(R.layout.game_upcoming_secondlevel_footer, null);
        // measure(0, 0) passes MeasureSpec.UNSPECIFIED on both axes, so each height is the
        // layout's natural wrap size, with no parent constraining it.
        headerview.measure(0, 0);
        HeaderHeight = headerview.getMeasuredHeight();

        View childview = Layoutinflater.inflate(R.layout.games_thirdlevel_item, null);
        View groupview = Layoutinflater.inflate(R.layout.games_secondlevel_item, null);
        childview.measure(0, 0);
        groupview.measure(0, 0);
        ChildHeight = childview.getMeasuredHeight();
        GroupHeight = groupview.getMeasuredHeight();
    }


    /**
     * Builds the tutorial dialog, with the current user's name and picture on one side and the
     * word "Friends" on the other.
     */
    private void popUpRules(){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.friends_challenge_tutorial);
        dialog.setTitle("How to challenge friends");


        TextView userName1 = (TextView) dialog.findViewById(R.id.comparison_page_item_title1);
        TextView userName2 = (TextView) dialog.findViewById(R.id.comparison_page_item_title2);
        ImageView userPic1 = (ImageView) dialog.findViewById(R.id.comparison_page_item_photo1);
        ImageView userPic2 = (ImageView) dialog.findViewById(R.id.comparison_page_item_photo2);

        // These defaults stay if Constants.USER lacks a key. The getString calls run in order, so
        // a missing username leaves the avatar code at its default and the picture URL is used
        // instead.
        String currentUserPicURL="";
        String currentUserAvartar="";
        String currentUserName=" ";

        ImageLoader imageLoader=  ImageLoader.getInstance();
        DisplayImageOptions options = Constants.options;

        try {
            currentUserPicURL = Constants.USER.getString("pictureUrl");
            currentUserName = Constants.USER.getString("username");
            currentUserAvartar = Constants.USER.getString("avatarCode");
        } catch (JSONException e1) {
            FlurryAgent.onError("JSONException", e1.getMessage(), e1); //Log Error
        }

        userName1.setText(currentUserName);
        userName2.setText("Friends");
        ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();


        // A real avatar code (not null and not the text "null" that org.json returns for a JSON
        // null) wins over the picture URL, and is turned into a drawable through
        // Utils.getDrawable.
        if((currentUserAvartar!=null)&&(!"null".equals(currentUserAvartar))&&(!currentUserAvartar.isEmpty())) {

            userPic1.setImageResource(Utils.getDrawable(this,currentUserAvartar));

        }
        else {
            imageLoader.displayImage(currentUserPicURL, userPic1, options, animateFirstListener);
        }
        dialog.show();

        // The dialog's only button closes it; nothing is recorded.
        TextView declineButton = (TextView) dialog.findViewById(R.id.ranking_rules_btn);
        // if decline button is clicked, close the custom dialog
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close dialog
                dialog.dismiss();
            }
        });
    }


    @Override
    public void onResume() {
        // Resets the options bar and reloads, so changes made on other screens, such as a
        // challenge created in PickFriendsActivity, appear on return; on first start this runs
        // after onCreate has already started its own Update.
        super.onResume();
        options.setVisibility(View.GONE);
        // Begins 2nd level posting of games
        Refresh();
    }

    /****************** CLASS LEVEL CLASSES ******************/

    private class ChallengeClickListener implements View.OnClickListener{
        /**
         * Copies one opponent's data when a row is bound, so a later tap opens the comparison for
         * that opponent even after challengeArray has been replaced.
         */
        private String userId;
        private String gameId;
        private String userName;
        private String userPictureURL;
        private String userAvatarCode;
        private boolean ifPast;
        private String challengeStatus;

        public ChallengeClickListener(String userId,String gameId, String userName,String userPictureURL,String userAvatarCode,boolean ifPast, String challengeStatus){
            this.userId = userId;
            this.gameId = gameId;
            this.userName = userName;
            this.userPictureURL=userPictureURL;
            this.userAvatarCode= userAvatarCode;
            this.ifPast = ifPast;
            this.challengeStatus = challengeStatus;
        }

        @Override
        public void onClick(View v) {
            // The opponent's data comes from the copies taken at bind time, while homeUrl and
            // awayUrl are read from the activity when the tap happens; the middle arguments are
            // fixed zero and null values.
            Utils.StartCompareUser(ChallengeListActivity.this,userId,
                    gameId,userName,
                    0,0,null,null,
                    userPictureURL,userAvatarCode,ifPast,challengeStatus,homeUrl,awayUrl,false);
        }

    }



    /**********************************************************************************
     * BACK-END WORK
     */

    /* BACKGROUND UPDATES */
    private class Update extends AsyncTask<Void, Void, Void> {
        // Filled in the background and handed to the list in onPostExecute, on the UI thread.
        private JSONArray challenges = null;
        /**
         * Number of challenges in the reply; stays 0 if the request throws a JSONException.
         */
        private int count = 0;

        @Override
        protected void onPreExecute() {
            // Disables the list view while loading, so taps do not act on rows whose data may be
            // replaced; it is enabled again at the end of onPostExecute.
            list.getRefreshableView().setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try {
                // Runs on the worker thread and needs Constants.USER to hold userId; the URL is
                // built by Constants.getChallenges from the user and game ids.
                challengeList= ConnectServer.GetJsonArrayGet(Constants.getChallenges(Constants.USER
                        .getString("userId"), gameId));
                // The count, handed to inviteCount, counts every challenge returned, not only
                // invitations. It drives both the analytics parameter and the per-group child count.
                count=challengeList.length();

                // Records the page view with the reply size as the inviteListCount parameter.
                FlurryAgent.onPageView();
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("inviteListCount",
                        Integer.toString(count));
                FlurryAgent.logEvent("tournamentsPage_loaded", flurryParams);

                // Starting from an empty array means onPostExecute gets a non-null value once this
                // point is reached; a reply with entries then replaces it.
                challenges=new JSONArray();
                System.out.println(count);
                // Example: a reply of three challenges sets challenges to that reply and ifData to
                // true; an empty reply keeps the empty array, so the list empties and the create
                // bar appears.
                if (count > 0) {
                    challenges = challengeList;
                    ifData = true;
                } else {
                    ifData = false;
                }
            } catch (JSONException e) {
                // If the exception comes before the empty array is assigned, challenges stays
                // null, and onPostExecute keeps the previous list and count.
                e.printStackTrace();
            }

            return null;
        }

        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                    Intent intent = new Intent(ChallengeListActivity.this, LeaguePickActivity.class);
                    intent.putExtra("Comingback", "CameBack");
                    startActivity(intent);
                    return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // A null value means the fetch failed, so the last good data and count are kept on
            // screen.
            if (challenges != null) {
                challengeArray = challenges;
                inviteCount = count;
            }
            // If there is no data, show the options to create a tournament, otherwise hide it
            if (!ifData){
                // No challenges: the top bar lets the user start one, since the empty list shows
                // nothing.
                options.setVisibility(View.VISIBLE);
            }
            else{
                options.setVisibility(View.GONE);
            }

            // The adapter is built only once; its anonymous methods read the activity fields on
            // every call, so later runs only need notifyDataSetChanged.
            if (listadapter == null)
            {

                listadapter = new BaseExpandableListAdapter()
                {
                    @Override
                    public void onGroupCollapsed(int groupPosition){

                        // Converts the group position to an index among the visible child views,
                        // allowing for header views. Example: first visible position 5 and one
                        // header give 4; collapsing group 6 gives wantedChild 2.
                        int firstPosition = list.getRefreshableView().getFirstVisiblePosition() -
                                list.getRefreshableView().getHeaderViewsCount();
                        int wantedChild = groupPosition - firstPosition;
                        Log.d("Upcoming_fragment", "onGroupCollapsed:  wantedChild=" + wantedChild + " groupPosition=" + groupPosition + " firstPosition=" + firstPosition + " refreshableViewChildCount=" + list.getRefreshableView().getChildCount());
                        // When the group's row is not on screen, the mismatch is only logged and
                        // the base collapse notification is skipped.
                        if (wantedChild < 0 || wantedChild >= list.getRefreshableView().getChildCount()) {
                            Log.e("Upcoming_fragment", "onGroupCollapsed: incorrect wantedChild for first 1st level getchildview: " + "wantedChild=" + wantedChild + "grouppositio=" + groupPosition + "firstPosition=" + firstPosition + " refreshableViewChildCount=" + list.getRefreshableView().getChildCount());
                        } else {
                            super.onGroupCollapsed(groupPosition);
                        }
                    }

                    @Override
                    public void onGroupExpanded(int groupPosition){

                        // At most one group stays open: every other group is collapsed before the
                        // chosen one expands.
                        for(int i=0;i<listadapter.getGroupCount();i++){
                            if(i!=groupPosition){
                                list.getRefreshableView().collapseGroup(i);
                            }
                        }
                        super.onGroupExpanded(groupPosition);
                    }

                    @Override
                    public int getGroupCount() {
                        // Each challenge in the latest reply is one group; before the first
                        // successful fetch there are none.
                        return challengeArray ==null?0: challengeArray.length();
                    }

                    @Override
                    public int getChildrenCount(int groupPosition) {
                        // A loaded list gives every group exactly one child, the Accept and Ignore
                        // row; the child view does not check the group's status.
                        return inviteCount ==0?0:1;
                    }

                    @Override
                    public Object getGroup(int groupPosition) {
                        // Rows are built straight from challengeArray by position, so no group or
                        // child objects are returned and every id is 0, which matches hasStableIds
                        // returning false.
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
                    public View getGroupView(int groupPosition, boolean isExpanded,
                                             View convertView, ViewGroup parent) {
                        // A new row is inflated on every call and convertView is not reused, so no
                        // listener, color or visibility can carry over from another challenge.
                        View view = Layoutinflater.inflate(R.layout.games_secondlevel_item,parent,false);
                        TextView title = (TextView) view.findViewById(R.id.games_secondlevel_item_content);
                        TextView title_pick = (TextView) view.findViewById(R.id.games_secondlevel_item_content_pick);

                        title.setSelected(true);
                        // The font is loaded from assets each time a row is bound.
                        Typeface tf = Typeface.createFromAsset(getAssets(),
                                "fonts/BreeSerif-Regular.ttf");
                        title.setTypeface(tf);
                        RoundedImageView opponentPhoto= (RoundedImageView) view.findViewById(R.id.games_secondlevel_item_photo);
                        View photo2= view.findViewById(R.id.games_secondlevel_item_photo2);
                        LinearLayout header=(LinearLayout)view.findViewById(R.id.tournament_options);
                        View fbLogo = view.findViewById(R.id.games_secondlevel_item_fb_logo);
                        View fbLogo2 = view.findViewById(R.id.games_secondlevel_item_fb_logo2);

                        TextView amount = (TextView) view.findViewById(R.id.games_secondlevel_item_totalinpool);
                        ImageView corner = (ImageView) view.findViewById(R.id.games_secondlevel_item_corner);
                        View viewPeopleArea = view.findViewById(R.id.games_secondlevel_item_people_area);
                        viewPeopleArea.setVisibility(View.GONE);

                        JSONObject challenge = new JSONObject();
                        JSONArray peopleList = new JSONArray();

                        // All rows share the light grey background, and the status color is
                        // carried by the text and the photo border.
                        view.setBackgroundColor(getResources().getColor(R.color.custom_light_grey));

                        // Only the first row shows its own create bar, so starting a challenge
                        // stays possible while the list has entries and the top bar is hidden.
                        if (groupPosition == 0)
                        {
                            header.setVisibility(View.VISIBLE);
                            TextView create = (TextView) header.findViewById(R.id.create_tournament_main);
                            TextView search = (TextView) header.findViewById(R.id.search_tournament_main);
                            search.setVisibility(View.GONE);

                            create.setText("Start a Challenge");
                            // Starts a challenge by picking friends
                            create.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getBaseContext(), PickFriendsActivity.class);
                                    intent.putExtra("gameId", gameId);
                                    intent.putExtra("fromRanking", false);
                                    startActivity(intent);
                                }
                            });

                            // Searches for a tournament
                            search.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(ChallengeListActivity.this, TournamentSearchActivity.class);
                                    startActivity(intent);
                                }
                            });

                            // Hides the options menu is game is over
                            if (ifPast) {
                                // As in the top bar, a finished game gets no create entry.
                                create.setVisibility(View.GONE);
                            }
                        }
                        try
                        {
                            // A missing key throws JSONException, and the row is then returned
                            // with only the setup done so far and no click listener.
                            challenge = (JSONObject) challengeArray.get(groupPosition);
                            String name =challenge.getString("opponentName");
                            String userId= challenge.getString("opponentUserId");
                            String avatarCode= challenge.getString("opponentAvatarCode");
                            String userPictureURL = challenge.getString("opponentPictureURL");
                            // The avatar code wins unless it is the text "null"; in that case the
                            // photo URL is loaded with the person placeholder.
                            if((avatarCode!=null)&&(!"null".equals(avatarCode))) {

                                opponentPhoto.setImageResource(Utils.getDrawable(ChallengeListActivity.this,avatarCode));

                            }
                            else {
                                imageLoader.displayImage(userPictureURL, opponentPhoto, options_person, animateFirstListener);
                            }


                            title.setText(name);
                            // The status chooses the text and color: INVITATION_RECEIVED shows a
                            // red call-out (grey "expired" for a past game) and sets no tap
                            // handler; ACTIVE shows a result or a versus line; any other status is
                            // shown as a challenge sent and not yet accepted.
                            if(challenge.getString("challengeStatus").equals("INVITATION_RECEIVED")) {
                                title_pick.setText("is challenging you");
                                if(ifPast){
                                    title_pick.setText("expired invitation");
                                    opponentPhoto.setBorderColor(getResources().getColor(R.color.custom_light_grey));
                                    title_pick.setTextColor(getResources().getColor(R.color.custom_light_grey));
                                }
                                else {
                                    opponentPhoto.setBorderColor(getResources().getColor(R.color.custom_red));
                                    title_pick.setTextColor(getResources().getColor(R.color.custom_red));
                                }
                            }

                            else if(challenge.getString("challengeStatus").equals("ACTIVE")) {
                                if(ifPast){
                                    System.out.println(ifPast);
                                    // For a past game the result comes from
                                    // currentUserResultStatus: WIN in orange, LOSS and TIE in
                                    // blue, anything else in green as "comparing".
                                    if (challenge.getString("currentUserResultStatus").equals("WIN")) {
                                        title_pick.setText("You beat " +name);
                                        opponentPhoto.setBorderColor(getResources().getColor(R.color.custom_orange));
                                        title_pick.setTextColor(getResources().getColor(R.color.custom_orange));
                                    } else if (challenge.getString("currentUserResultStatus").equals("LOSS")) {
                                        title_pick.setText("You lost to " + name);
                                        opponentPhoto.setBorderColor(getResources().getColor(R.color.custom_bule));
                                        title_pick.setTextColor(getResources().getColor(R.color.custom_bule));

                                    } else if (challenge.getString("currentUserResultStatus").equals("TIE")) {
                                        title_pick.setText("You tie with " + name);
                                        opponentPhoto.setBorderColor(getResources().getColor(R.color.custom_bule));
                                        title_pick.setTextColor(getResources().getColor(R.color.custom_bule));

                                    } else {
                                        title_pick.setText("comparing with " + name);
                                        opponentPhoto.setBorderColor(getResources().getColor(R.color.custom_green));
                                        title_pick.setTextColor(getResources().getColor(R.color.custom_green));
                                    }
                                }

                                else{
                                    title_pick.setText("You versus "+name);
                                    opponentPhoto.setBorderColor(getResources().getColor(R.color.custom_green));
                                    title_pick.setTextColor(getResources().getColor(R.color.custom_green));
                                }
                                // Only ACTIVE and pending rows open the comparison on tap;
                                // invitation rows are answered through their child row.
                                view.setOnClickListener(new ChallengeClickListener(userId,gameId,name,userPictureURL,avatarCode,ifPast,challenge.getString("challengeStatus")));
                            }
                            else {
                                // A pending challenge of a finished game is worded as not
                                // accepted.
                                title_pick.setText("has yet to accept your challenge");
                                if(ifPast){
                                    title_pick.setText("did not accept your challenge");
                                }
                                opponentPhoto.setBorderColor(getResources().getColor(R.color.custom_light_grey));
                                title_pick.setTextColor(getResources().getColor(R.color.custom_light_grey));
                                view.setOnClickListener(new ChallengeClickListener(userId,gameId,name,userPictureURL,avatarCode,ifPast,challenge.getString("challengeStatus")));
                            }



                        } catch (JSONException e){
                            e.printStackTrace();
                        }

                        return view;
                    }

                    @Override
                    public View getChildView(int groupPosition, int childPosition,
                                             boolean isLastChild, View convertView, ViewGroup parent) {

                        // Built per call like the group row; the odds, amount and people fields of
                        // the shared layout are hidden, so only the two answer buttons show.
                        View view = Layoutinflater.inflate(R.layout.games_thirdlevel_item,parent,false);
                        TextView title1 = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick1) ;
                        TextView title2 = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick2) ;
                        View pick1_check = view.findViewById(R.id.games_thirdlevel_item_pick1_check) ;
                        View pick2_check = view.findViewById(R.id.games_thirdlevel_item_pick2_check) ;
                        View pick1_pic = view.findViewById(R.id.games_thirdlevel_item_pick1_pic) ;
                        View pick2_pic = view.findViewById(R.id.games_thirdlevel_item_pick2_pic) ;

                        LinearLayout layout1= (LinearLayout)view.findViewById(R.id.games_thirdlevel_item_pick1_linearlayout) ;
                        LinearLayout layout2= (LinearLayout)view.findViewById(R.id.games_thirdlevel_item_pick2_linearlayout) ;
                        TextView pick1Amount = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick1Amount) ;
                        TextView pick1NUmPeople = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick1NumPeople) ;
                        TextView pick1odds = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick1odds) ;
                        TextView pick2Amount = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick2Amount) ;
                        TextView pick2NumPeople = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick2NumPeople) ;
                        TextView pick2odds = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick2odds) ;


                        view.setBackgroundColor(getResources().getColor(R.color.custom_light_grey));

                        try {
                            // The challenge is read again by position; a missing key skips the
                            // button listeners, so the buttons do nothing.
                            JSONObject challengeJoin = (JSONObject) challengeArray.get(groupPosition);
                            final String name =challengeJoin.getString("opponentName");
                            final String userId= challengeJoin.getString("opponentUserId");
                            final String avatarCode= challengeJoin.getString("opponentAvatarCode");
                            final String userPictureURL = challengeJoin.getString("opponentPictureURL");
                            final String challengeId = challengeJoin.getString("challengeId");
                            title1.setText("Accept");
                            title2.setText("Ignore");
                            pick1Amount.setVisibility(View.GONE);
                            pick2Amount.setVisibility(View.GONE);
                            pick1NUmPeople.setVisibility(View.GONE);
                            pick2NumPeople.setVisibility(View.GONE);
                            pick1odds.setVisibility(View.GONE);
                            pick2odds.setVisibility(View.GONE);

                            // For a past game neither button sends anything; a late-accept dialog
                            // is shown instead. The array order must match the indexes
                            // RespondToChallenge reads.
                            layout1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A new task is made for each tap, since an AsyncTask instance
                                    // can be executed only once.
                                    RespondToChallenge accept = new RespondToChallenge();
                                    if(ifPast){
                                        Utils.popUpDialogLateAccept(ChallengeListActivity.this);
                                    }
                                    else accept.execute(new String[]{"Accept",challengeId,name,userId,avatarCode,userPictureURL});

                                }
                            });

                            layout2.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Same flow as Accept, with "Ignore" as the first array
                                    // element.
                                    RespondToChallenge ignore = new RespondToChallenge();
                                    if(ifPast){
                                        Utils.popUpDialogLateAccept(ChallengeListActivity.this);
                                    }
                                    else ignore.execute(new String[]{"Ignore",challengeId,name,userId,avatarCode,userPictureURL});
                                }
                            });

                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                        return view;

                    }

                    @Override
                    public boolean isChildSelectable(int groupPosition, int childPosition) {
                        // The child row is handled by its two button listeners, not by child
                        // selection.
                        return false;
                    }

                };

                list.getRefreshableView().setAdapter(listadapter);

                // Runs only when the adapter is first built: it scans for the pushed challenge id,
                // and on a match selects, scrolls to and expands that group.
                if(invitation) {
                    for(int i=0; i<challengeArray.length();i++) {
                        try {
                            if(challengeArray.getJSONObject(i).getString("challengeId").equals(pushchallengeId)) {
                                list.getRefreshableView().setSelection(i);
                                list.getRefreshableView().smoothScrollToPosition(i);
                                // expandGroup calls onGroupExpanded, which collapses any other
                                // open group.
                                list.getRefreshableView().expandGroup(i);
                                SharedPreferences.Editor edit = pushNotification.edit();
                                // clear removes every key in PushNotification, not only the
                                // challenge id, and commit writes it synchronously on the UI
                                // thread.
                                edit.clear().commit(); //clear the notification saving
                                break;
                            }
                        }
                        catch(JSONException e){
                            e.printStackTrace();
                        }
                    }



                }

            } else { // if (listadapter == null)

                // The adapter is set again and notified, so the list reads the group and child
                // counts from the new challengeArray and inviteCount.
                list.getRefreshableView().setAdapter(listadapter);
                listadapter.notifyDataSetChanged();
                // Stops the refreshing indicator started by Refresh.
                list.onRefreshComplete();

            }


            // Enabled again after either path, so the list takes taps once the data is in place.
            list.getRefreshableView().setEnabled(true);

            super.onPostExecute(result);
        }
    }

    /**
     * Sends the user's accept or ignore answer for one challenge and refreshes the list on
     * success. Params follow the order built in getChildView: action, challengeId, then opponent
     * name, user id, avatar code and picture URL.
     */
    private class RespondToChallenge extends AsyncTask<String, Void, JSONObject>
    {

        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes writes done in the
         * background visible to the UI-thread callback.
         */
        private boolean accept = false;
        /**
         * The opponent's details are stored only for an accept, to open the comparison afterwards.
         */
        String opponentName;
        String opponentUserId;
        String opponentAvatarCode;
        String opponentPictureURL;


        private String challengeId="";
        @Override
        protected JSONObject doInBackground(String... params) {

            JSONObject userParams = new JSONObject();
            try {
                // The body carries only the session token; the challenge is named in the URL.
                userParams.put("sessionToken", Constants.USER.getString("sessionToken"));
                challengeId=params[1];
                // Any action other than "Accept" is sent as an ignore.
                if(params[0].equals("Accept")){
                    accept = true;
                    opponentName=params[2];
                    opponentUserId=params[3];
                    opponentAvatarCode=params[4];
                    opponentPictureURL=params[5];
                    return ConnectServer.sendRequest(userParams, Constants.getURLAcceptChallenge(challengeId));
                }
                else{
                    return ConnectServer.sendRequest(userParams, Constants.getURLIgnoreChallenge(challengeId));
                }
            }  catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result, from a JSONException while building the request, or a reply holding
            // an error key, counts as failure.
            if (result == null || result.has("error")) {
                Log.e(TAG, "respondTournamentInvite(): OnPostExecute(): Error when responding to tournament: " + result);
                AlertDialog alertDialog = new AlertDialog.Builder(ChallengeListActivity.this).create();
                alertDialog.setMessage("Error responding to tournment");
                // Neither button sends the request again: Retry only shows a toast, so the user
                // has to tap Accept or Ignore again.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Retry",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(ChallengeListActivity.this, "Please try again",Toast.LENGTH_SHORT).show();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Toast.makeText(ChallengeListActivity.this, "Response Canceled ",Toast.LENGTH_SHORT).show();
                            }
                        });
                alertDialog.show();

            } else {
                if(accept){

                    // getInstance() has to return a live MainActivity for this call; it adds one
                    // to that screen's accepted-challenge counter.
                    MainActivity.getInstance().updateAcceptChallengeCounter(1);
                    // Opens the comparison as an ACTIVE challenge of a game that is not over,
                    // since an accept is only sent when ifPast is false.
                    Utils.StartCompareUser(ChallengeListActivity.this,opponentUserId,
                            gameId,opponentName,
                            0,0,null,null,
                            opponentPictureURL,opponentAvatarCode,false,"ACTIVE",homeUrl,awayUrl,false);
                    // Reloads so the accepted row shows its ACTIVE look when the user comes back.
                    Refresh();

                } else {

                    // After an ignore the user stays here; the refresh reloads the list from the
                    // server.
                    Toast.makeText(ChallengeListActivity.this, "Rejected tournament invitation", Toast.LENGTH_SHORT).show();
                    Refresh();
                }
            }


        }
    }




}
