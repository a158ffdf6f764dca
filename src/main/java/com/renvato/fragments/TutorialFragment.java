/*
 * Shows one game, passed in as JSON in the hosting activity's intent, as a nested three-level list
 * that walks a new user through making a pick. onCreate wraps the game as group 0 and starts a
 * background task that fetches the game's questions and keeps only the first, under key 0 of
 * gameQuestions. The outer adapter draws the game row and, once questions exist, one child that
 * holds a second ExpandableListView; that inner adapter draws each question row and, below it, a
 * row with the two picks. Rendering and collapsing steps send a hint string to TutorialActivity
 * through updateText. Tapping a pick, or a picked question, opens BetActivity and finishes the
 * hosting activity.
 */
package com.renvato.fragments;

import android.app.Activity;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.renvato.activities.authenticator.TutorialActivity;
import com.renvato.activities.challenge.ChallengeListActivity;
import com.renvato.activities.challenge.PickFriendsActivity;
import com.renvato.activities.games.BetActivity;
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
 * The fragment reads its game from the hosting activity's intent, not from fragment arguments, so
 * it only works inside an activity that supplies the "gameObjectTutorial" extra.
 */
public class TutorialFragment extends Fragment {

    Animation blinkGame;
    Animation blinkPick;
    Animation blinkQuestion;
    /**
     * Game id read from the tutorial JSON in onCreate; the background task uses it to build the
     * questions request URL.
     */
    String gameID;
    /**
     * Reassigned on every updateText call, so it always holds the activity the fragment is
     * attached to at that moment.
     */
    Activity main;

    View view;

    /**
     * Takes no arguments because all input comes from the hosting activity's intent extras, read
     * in onCreate.
     */
    public static TutorialFragment newInstance() {
        return new TutorialFragment();
    }

    /**
     * Assigned in onCreateView. The adapter callbacks dereference it, so they can run only after
     * the view exists.
     */
    private PullToRefreshExpandableListView list = null;
    /**
     * Built lazily by the first initData call and attached to the list in that same call.
     */
    private BaseExpandableListAdapter listadapter = null;
    /**
     * Group data for the outer list. onCreate puts the single tutorial game at index 0, so the
     * group count is 1 when parsing succeeded and 0 otherwise.
     */
    private JSONArray gamesJsonArray = new JSONArray();
    /**
     * Questions per outer group position. A missing key means the game row has no child, which is
     * the state until the fetch stores its one-element array under key 0.
     */
    private SparseArray<JSONArray> gameQuestions = new SparseArray<JSONArray>();
    /**
     * Maps outer group position to game id, which the question click listeners put into the
     * BetActivity intent.
     */
    private SparseArray<String> sparseGameId = new SparseArray<String>();
    JSONObject gameTutorial = null;
    JSONArray gameQuestionsTutorial = null;
    /**
     * Natural pixel heights measured once in MeasureHeight: one question row, one pick row, and
     * the header layout. getHeight combines them to size the nested list, because a list inside a
     * list row cannot size itself.
     */
    private int GroupHeight = 0;
    private int ChildHeight = 0;
    private int HeaderHeight = 0;
    /**
     * Written when an outer group expands; the inner adapter writes the field below when a
     * question expands.
     */
    private int currentgroupposition = 0;
    private int currentchildposition = 0;
    /**
     * Kept so onDestroy can cancel a fetch that is still running and close its dialog.
     */
    private getTutorialQuestion tutorial = null;

    /**
     * Set at the start of onCreateView. MeasureHeight and every adapter inflate with it, so
     * neither can run before that.
     */
    private LayoutInflater Layoutinflater = null;

    // Image loader
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Team logos show the shield drawable while loading, for an empty URI and on failure, and are
     * cached in memory and on disk.
     */
    private DisplayImageOptions options_team = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.shield_green)
            .showImageForEmptyUri(R.drawable.shield_green)
            .showImageOnFail(R.drawable.shield_green)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();
    /**
     * Same policy for user and player pictures, with the person placeholder.
     */
    private DisplayImageOptions options_person = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.more_rank_person)
            .showImageForEmptyUri(R.drawable.more_rank_person)
            .showImageOnFail(R.drawable.more_rank_person)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    /**
     * Parses the game, registers it as group 0 and starts the question fetch. Everything sits in
     * one try block: missing extras, bad JSON or a missing gameId stop the sequence at that point
     * and are only printed, which leaves an empty list and no task.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // getExtras returns null when the intent has no extras; the resulting
            // NullPointerException is caught by the generic catch below.
            gameTutorial = new JSONObject(getActivity().getIntent().getExtras().getString("gameObjectTutorial"));
            gameID = gameTutorial.getString("gameId");
            // Index 0 here and key 0 in sparseGameId and gameQuestions must agree, because the
            // adapters look up all three by the same group position.
            gamesJsonArray.put(gameTutorial);
            sparseGameId.put(0, gameID);
            // The task builds its ProgressDialog with getActivity() at construction, so it must be
            // created while the fragment is attached, as it is in onCreate.
            tutorial = new getTutorialQuestion();
            tutorial.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A question fetch still running when the screen goes (rotation, close) is cancelled, and its
     * dialog closed with it.
     */
    @Override
    public void onDestroy() {
        if (tutorial != null)
            Utils.cancelWithDialog(tutorial, tutorial.progress);
        super.onDestroy();
    }

    /**
     * Forwards the hint only when the host is a TutorialActivity; under any other activity the
     * call does nothing. Adapter callbacks call it while binding views, so the text shown is the
     * one from the most recent bind or collapse.
     */
    public void updateText(String text) {
        main = getActivity();
        if (main instanceof TutorialActivity)
            ((TutorialActivity) main).setTutorialText(text);
    }
    /**
     * The order matters: the inflater field is set first, because MeasureHeight and initData both
     * use it, and the heights must exist before any nested list is sized.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Layoutinflater = getActivity().getLayoutInflater();
        updateText("Tap on the game");
        blinkGame = AnimationUtils.loadAnimation(getActivity(), R.anim.tutorial_highlight);
        blinkQuestion = AnimationUtils.loadAnimation(getActivity(), R.anim.tutorial_highlight);
        blinkPick = AnimationUtils.loadAnimation(getActivity(), R.anim.tutorial_highlight);

        MeasureHeight();
        View gamesLayout = inflater.inflate(R.layout.games_upcoming, container, false);
        list = (PullToRefreshExpandableListView) gamesLayout.findViewById(R.id.games_upcoming_expandablelistview);
        // The default indicator is removed because expand state is shown by the "+" / "-" text on
        // the game row.
        list.getRefreshableView().setGroupIndicator(null);
        // Disables pulling to refresh, so the list behaves as a plain ExpandableListView.
        list.setMode(PullToRefreshBase.Mode.DISABLED);
        ListView inner = list.getRefreshableView();
        list.setMode(PullToRefreshBase.Mode.DISABLED);
        inner.setDividerHeight(0);
        // Attaches the outer adapter. The adapter reads gameQuestions whenever it is queried, so
        // questions stored later by the fetch are picked up on the next query.
        initData();
        return gamesLayout;
    }

    /**
     * Sizes a nested list: number question rows, plus one pick row if a question is expanded, plus
     * the header if attached. Only one pick row is counted because each inner expand collapses the
     * others. Example: GroupHeight 120, ChildHeight 200, HeaderHeight 90, number 1, expanded,
     * header gives 120 + 200 + 90 = 410. It changes the list's existing LayoutParams object, which
     * the list must already have, and returns it so the caller can pass it back to setLayoutParams
     * and trigger a new layout.
     */
    private ViewGroup.LayoutParams getHeight(boolean hasheader, boolean isexpand, ExpandableListView list, int number) {
        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = isexpand ? (GroupHeight * number + ChildHeight) : GroupHeight * number;
        if (hasheader) {
            params.height += HeaderHeight;
        }
        return params;
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs for width and height, so each height is the layout's
     * natural height with no width limit. The detached views are used only for measuring and are
     * then dropped.
     */
    private void MeasureHeight() {
        View headerview = Layoutinflater.inflate(R.layout.game_upcoming_secondlevel_footer, null);
        headerview.measure(0, 0);
        HeaderHeight = headerview.getMeasuredHeight();
        View childview = Layoutinflater.inflate(R.layout.games_thirdlevel_item, null);

        View groupview = Layoutinflater.inflate(R.layout.games_secondlevel_item, null);
        childview.measure(0, 0);
        groupview.measure(0, 0);
        ChildHeight = childview.getMeasuredHeight();
        GroupHeight = groupview.getMeasuredHeight();
    }

    public void initData() {
        if (gamesJsonArray.length() == 0) {
        }

        // The adapter is created only once; later calls skip straight to enabling the list.
        if (listadapter == null) {
            listadapter = new BaseExpandableListAdapter() {


                // Every group reports id 0, which is consistent with hasStableIds returning false.
                @Override
                public long getGroupId(int groupPosition) {
                    return 0;
                }

                // Resets the hint and turns the group row's "-" back into "+". The on-screen row
                // is found by subtracting the first visible position, corrected for header views,
                // from the group position. Example: group 0, first visible 0, no headers gives
                // wantedChild 0, so getChildAt(0). This mapping only holds when no expanded group
                // sits above, which is always the case with the single tutorial game.
                @Override
                public void onGroupCollapsed(int groupPosition) {
                    updateText("Tap on the game");

                    int firstPosition = list.getRefreshableView().getFirstVisiblePosition() - list.getRefreshableView().getHeaderViewsCount();
                    int wantedChild = groupPosition - firstPosition;


                    // Off-screen or out-of-range rows are only logged. The base callback runs only
                    // in the else branch, where the row was found.
                    if (wantedChild < 0 || wantedChild >= list.getRefreshableView().getChildCount()) {
                        Log.e("Upcoming_fragment", "onGroupCollapsed: incorrect wantedChild for first 1st level getchildview: " +
                                "wantedChild=" + wantedChild + "groupposition="+ groupPosition + "firstPosition=" + firstPosition + " refreshableViewChildCount=" + list.getRefreshableView().getChildCount());
                    } else {
                        View v = list.getRefreshableView().getChildAt(wantedChild);
                        TextView tv = (TextView) v.findViewById(R.id.games_firstlevel_item_plus);
                        tv.setText("+");
                        super.onGroupCollapsed(groupPosition);
                    }

                }

                // Collapses every other group so at most one game is open. With one game the loop
                // has nothing to collapse.
                @Override
                public void onGroupExpanded(int groupPosition) {
                    for (int i = 0; i < listadapter.getGroupCount(); i++) {
                        if (i != groupPosition)
                            list.getRefreshableView().collapseGroup(i);
                    }
                    currentgroupposition = groupPosition;
                    super.onGroupExpanded(groupPosition);
                }

                @Override
                public Object getGroup(int groupPosition) {
                    return null;
                }

                // Becomes 1 after onCreate succeeds and stays 0 if parsing failed.
                @Override
                public int getGroupCount() {
                    return gamesJsonArray == null ? 0 : gamesJsonArray.length();

                }

                @Override
                public boolean hasStableIds() {
                    return false;
                }

                // Children are not selectable; taps are handled by the views inside the nested
                // list instead.
                @Override
                public boolean isChildSelectable(int groupPosition, int childPosition) {
                    return false;
                }

                // Builds a new row on every call and ignores convertView, so the logo loads run
                // again on each bind. Any missing key throws JSONException, which is reported and
                // ends the filling at that field; the partly filled row is still returned.
                @Override
                public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                    View view = Layoutinflater.inflate(R.layout.games_firstlevel_item, parent, false);
                    view.findViewById(R.id.games_firstlevel_divider).setVisibility(View.GONE);
                    TextView time = (TextView) view.findViewById(R.id.games_firstlevel_item_time);
                    ImageView people = (ImageView) view.findViewById(R.id.games_firstlevel_item_people);
                    ImageView coin = (ImageView) view.findViewById(R.id.games_firstlevel_item_coin);
                    TextView numPeople = (TextView) view.findViewById(R.id.games_firstlevel_item_numpeople);
                    TextView numFollowing = (TextView) view.findViewById(R.id.games_firstlevel_item_numfollowing);
                    TextView userWager = (TextView) view.findViewById(R.id.games_firstlevel_item_userWager);
                    TextView home = (TextView) view.findViewById(R.id.games_firstlevel_item_home);
                    TextView away = (TextView) view.findViewById(R.id.games_firstlevel_item_away);
                    TextView gameStatusInd = (TextView) view.findViewById(R.id.games_firstlevel_item_game_status);
                    TextView homeScore = (TextView) view.findViewById(R.id.games_firstlevel_item_home_score);
                    TextView awayScore = (TextView) view.findViewById(R.id.games_firstlevel_item_away_score);
                    ImageView homePic = (ImageView) view.findViewById(R.id.games_firstlevel_item_home_picurl);
                    ImageView awayPic = (ImageView) view.findViewById(R.id.games_firstlevel_item_away_picurl);
                    final TextView expandLogo = (TextView) view.findViewById(R.id.games_firstlevel_item_plus);

                    JSONObject gameItem = new JSONObject();
                    try {
                        gameItem = gamesJsonArray.getJSONObject(groupPosition);

                        // The date string is formatted by Utils.ParseUTCDate before display.
                        time.setText(Utils.ParseUTCDate(gameItem.getString("date")));
                        numPeople.setText(gameItem.getString("numPeople"));
                        // The following count is shown only for users with profile info, on games
                        // with userInfo, and only when it is above zero.
                        if (Utils.hasProfileInfo(getActivity()) && gameItem.has("userInfo")) {
                            if (gameItem.getJSONObject("userInfo").getInt("followingNumPeople") > 0) {
                                String followsText = "(" + gameItem.getJSONObject("userInfo").getInt("followingNumPeople") + " Following)";
                                numFollowing.setText(followsText);
                            }
                        }
                        home.setText(gameItem.getJSONObject("home").getString("teamname").toUpperCase());
                        away.setText(gameItem.getJSONObject("away").getString("teamname").toUpperCase());
                        // A "pre-event" game, matched without regard to case, hides both scores
                        // and shows the "+" indicator. Any other status shows the scores and a
                        // "playing" label.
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

                        String homeLogoUrl = gameItem.getJSONObject("home").getString("teamLogoUrl");
                        imageLoader.displayImage(homeLogoUrl, homePic, options_team, animateFirstListener);
                        String awayLogoUrl = gameItem.getJSONObject("away").getString("teamLogoUrl");
                        imageLoader.displayImage(awayLogoUrl, awayPic, options_team, animateFirstListener);
                        // When userInfo is present the wager is filled in. If a bet was placed,
                        // the people and following counts are swapped for the coin and wager.
                        if (gameItem.has("userInfo")) {
                            userWager.setText(gameItem.getJSONObject("userInfo").getString("userWager"));
                            if (gameItem.getJSONObject("userInfo").getBoolean("placedBet")) {
                                people.setVisibility(View.GONE);
                                numPeople.setVisibility(View.GONE);
                                numFollowing.setVisibility(View.GONE);

                                coin.setVisibility(View.VISIBLE);
                                userWager.setVisibility(View.VISIBLE);

                            }
                        }
                    } catch (JSONException e) {
                        // Reported as analytics error "14" and logged.
                        FlurryAgent.onError("14", "JSONException : " + e.getMessage(), "com.renvato.fragments.Games_Upcoming_Fragment");
                        Log.e("Upcoming_fragment", e.getMessage());
                    }

                    return view;
                }

                // At most one child: the whole nested question list, present only once the fetch
                // has stored questions for this group.
                @Override
                public int getChildrenCount(int groupPosition) {
                    return gameQuestions.get(groupPosition) == null ? 0 : 1;
                }

                @Override
                public Object getChild(int groupPosition, int childPosition) {
                    return null;
                }

                @Override
                public long getChildId(int groupPosition, int childPosition) {
                    return 0;
                }

                // Builds the nested question list shown under the game. The steps are: mark the
                // game row as open, fill the challenge header, size the nested list for the game's
                // status, then attach the inner adapter. It creates a new nested list and inner
                // adapter on every call.
                @Override
                public View getChildView(final int groupposition, final int childposition,
                                         boolean isLastChild, View convertView, ViewGroup parent) {

                    // Entering this level sets the hint; the inner getChildView later replaces it
                    // with "Make your pick".
                    updateText("Tap on the question");
                    int firstPosition = list.getRefreshableView().getFirstVisiblePosition() - list.getRefreshableView().getHeaderViewsCount();
                    int wantedChild = groupposition - firstPosition;


                    // Uses the same row lookup as onGroupCollapsed. If the row is not found, the
                    // "-" indicator and divider are left unchanged.
                    if (wantedChild < 0 || wantedChild >= list.getRefreshableView().getChildCount()) {
                        Log.e("Upcoming_fragment", "getChildView: incorrect wantedChild for first 1st level getchildview: " +
                                "wantedChild=" + wantedChild + "groupposition="+ groupposition + "firstPosition=" + firstPosition + " refreshableViewChildCount=" + list.getRefreshableView().getChildCount());
                    } else {
                        View divider = list.getRefreshableView().getChildAt(wantedChild).findViewById(R.id.games_firstlevel_divider);
                        divider.setVisibility(View.GONE);

                        TextView tv = (TextView) list.getRefreshableView().getChildAt(wantedChild).findViewById(R.id.games_firstlevel_item_plus);
                        tv.setText("-");
                    }


                    list.getRefreshableView().setDividerHeight(0);
                    // Not null here, because getChildrenCount returns 1 only when this key exists.
                    final JSONArray jsonArrayItem = gameQuestions.get(groupposition);


                    View view = Layoutinflater.inflate(
                            R.layout.games_upcoming_secondlevel, parent, false);


                    final ExpandableListView secondExpandableListView = (ExpandableListView) view.findViewById(R.id.games_secondlevel_expandablelistview);
                    secondExpandableListView.setGroupIndicator(null);


                    secondExpandableListView.setDividerHeight(0);
                    // Inflated on every call but attached below only in some branches. The click
                    // listener reads its button text to decide where to go.
                    final View headerview = Layoutinflater.inflate(R.layout.game_upcoming_secondlevel_challenges, null);
                    // ifNewPick follows the game-level placedBet. ifInvitation becomes true only
                    // when invitations were received. Together they decide whether the header is
                    // attached.
                    boolean ifNewPick = true;
                    boolean ifInvitation = false;


                    try {
                        // A game without userInfo throws here. The catch below then leaves
                        // ifNewPick true and skips the challenge block, so no header is added.
                        if (!gamesJsonArray.getJSONObject(groupposition).getJSONObject("userInfo").getBoolean("placedBet")) {

                            ifNewPick = true;
                        } else {
                            ifNewPick = false;
                        }


                        // The cases are tested in order: all three counters zero gives
                        // "Challenge"; received invitations come next and win over active ones;
                        // then active; otherwise pending sent invitations. Example: active 2,
                        // received 0, sent 1 gives "You have 2 active challenges" with "View".
                        if (gamesJsonArray.getJSONObject(groupposition).has("challenge")) {
                            TextView content = (TextView) headerview.findViewById(R.id.games_upcoming_secondlevel_footer_content);
                            TextView button = (TextView) headerview.findViewById(R.id.games_upcoming_secondlevel_footer_rank);
                            final ImageView red_dot = (ImageView) headerview.findViewById(R.id.button1);
                            JSONObject challengeJSON = gamesJsonArray.getJSONObject(groupposition).getJSONObject("challenge");
                            if (challengeJSON.getInt("activeCounter") == 0 &&
                                    challengeJSON.getInt("invitationReceivedCounter") == 0 &&
                                    challengeJSON.getInt("invitationSentCounter") == 0) {
                                content.setText("More fun with friends");
                                button.setText("Challenge");
                            } else if (challengeJSON.getInt("invitationReceivedCounter") > 0) {
                                // Only the first opponent is named. Example: a received counter of
                                // 3 gives "<name> and etc are challenging you".
                                if (challengeJSON.getInt("invitationReceivedCounter") == 1)
                                    content.setText(challengeJSON.getJSONArray("invitationReceived").getJSONObject(0).getString("opponentName") + " is challenging you");
                                else
                                    content.setText(challengeJSON.getJSONArray("invitationReceived").getJSONObject(0).getString("opponentName") + " and etc are challenging you");
                                button.setText("Accept");
                                ifInvitation = true;
                            } else if (challengeJSON.getInt("activeCounter") > 0) {
                                String plural = challengeJSON.getInt("activeCounter") > 1 ? "s" : "";
                                content.setText("You have " + challengeJSON.getInt("activeCounter") + " active challenge" + plural);
                                button.setText("View");
                                // The red dot stays visible only for the "Challenge" and "Accept"
                                // states.
                                red_dot.setVisibility(View.GONE);
                            } else {
                                String plural = challengeJSON.getInt("invitationSentCounter") > 1 ? "s" : "";
                                content.setText("You have " + challengeJSON.getInt("invitationSentCounter") + " pending challenge" + plural);
                                button.setText("View");
                                red_dot.setVisibility(View.GONE);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The status is read in its own try block, so a missing challenge or userInfo
                    // block above does not prevent reading it.
                    String gameStatus = null;
                    try {
                        gameStatus = gamesJsonArray.getJSONObject(groupposition).getString("gameStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // A mid-event game gets no header and no item click listener; the height
                    // covers only the question rows.
                    if (gameStatus.equalsIgnoreCase("mid-event")) {

                        if (gameStatus.equalsIgnoreCase("mid-event"))
                            secondExpandableListView.setLayoutParams(
                                    getHeight(false, false, secondExpandableListView, jsonArrayItem.length()));
                    } else {
                        // The header is attached only when the user has already bet on the game or
                        // has received an invitation. Example: 1 question, GroupHeight 120 gives
                        // 120 without the header and 210 with a HeaderHeight of 90.
                        if (ifNewPick && !ifInvitation) {
                            secondExpandableListView.setLayoutParams(
                                    getHeight(false, false, secondExpandableListView, jsonArrayItem.length()));
                        } else {
                            secondExpandableListView.addHeaderView(headerview);
                            secondExpandableListView.setLayoutParams(
                                    getHeight(true, false, secondExpandableListView, jsonArrayItem.length()));
                        }
                        // Position 0 is the header when one was added. Every call logs the
                        // analytics event, even when the position is not 0.
                        secondExpandableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View itemView, int position, long id) {
                                FlurryAgent.logEvent("send_custom_question");
                                if (position == 0)
                                    try {
                                        String gameId = gamesJsonArray.getJSONObject(groupposition).getString("gameId");
                                        String homeUrl = gamesJsonArray.getJSONObject(groupposition).getJSONObject("home").getString("teamLogoUrl");
                                        String awayUrl = gamesJsonArray.getJSONObject(groupposition).getJSONObject("away").getString("teamLogoUrl");
                                        // The destination is chosen from the header's button
                                        // label, so the label set above also carries the state.
                                        // "Challenge" opens friend picking; "Accept" and "View"
                                        // open the challenge list. Renaming a label changes where
                                        // the tap goes.
                                        if ("Challenge".equals(((TextView) headerview.findViewById(R.id.games_upcoming_secondlevel_footer_rank)).getText().toString())) {

                                            Intent intent = new Intent(getActivity(), PickFriendsActivity.class);

                                            intent.putExtra("gameId", gameId);
                                            intent.putExtra("homeUrl", homeUrl);
                                            intent.putExtra("awayUrl", awayUrl);
                                            // Tells PickFriendsActivity it was not opened from the
                                            // ranking screen.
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
                        });
                    }
                    // Inner adapter over the questions of outer group groupposition, which the
                    // anonymous class captures. Each question is a group with exactly one child,
                    // the pick row.
                    BaseExpandableListAdapter secondBaseExpandableListAdapter = new BaseExpandableListAdapter() {
                        @Override
                        public long getGroupId(int groupPosition) {
                            return 0;
                        }

                        // Shrinks the list back to question rows only when there are more than two
                        // questions or the game is mid-event. Example: one question in a pre-event
                        // game gives 1 > 2 false and not mid-event, so the height set on expand is
                        // kept.
                        @Override
                        public void onGroupCollapsed(int groupPosition) {
                            updateText("Tap on the question");

                            String gameStatus=null;
                            try {
                                gameStatus = gamesJsonArray.getJSONObject(groupposition).getString("gameStatus");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            JSONArray jsonArrayItem = gameQuestions.get(groupposition);
                            if ((jsonArrayItem.length() > 2) || gameStatus.equalsIgnoreCase("mid-event"))
                                secondExpandableListView.setLayoutParams(
                                        getHeight(false, false, secondExpandableListView, gameQuestions.get(groupposition).length()));
                            super.onGroupCollapsed(groupPosition);
                        }

                        // Collapses the other questions so only one pick row is open, which
                        // matches the single ChildHeight that getHeight adds.
                        @Override
                        public void onGroupExpanded(int groupPosition) {

                            // Collapse all the groups in second level list
                            for (int i = 0; i < secondExpandableListView.getExpandableListAdapter().getGroupCount(); i++) {
                                if (i != groupPosition) {
                                    secondExpandableListView.collapseGroup(i);
                                }
                            }
                            String gameStatus=null;
                            try {
                                gameStatus = gamesJsonArray.getJSONObject(groupposition).getString("gameStatus");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                            JSONArray jsonArrayItem = gameQuestions.get(groupposition);

                            // The header height is reserved when there are at most 4 questions,
                            // the game is not mid-event and getChildView really added the header.
                            if ((jsonArrayItem.length() <= 4) && !gameStatus.equalsIgnoreCase("mid-event")) {
                                // Example: one question with the header attached, using the
                                // heights above, gives 120 + 200 + 90 = 410.
                                secondExpandableListView.setLayoutParams(
                                        getHeight(secondExpandableListView.getHeaderViewsCount() > 0, true, secondExpandableListView, gameQuestions.get(groupposition).length()));
                            } else {
                                secondExpandableListView.setLayoutParams(
                                        getHeight(false, true, secondExpandableListView, gameQuestions.get(groupposition).length()));
                            }
                            // Records which question is open; the outer adapter keeps its own
                            // position in currentgroupposition.
                            currentchildposition = groupPosition;
                            super.onGroupExpanded(groupPosition);
                        }

                        @Override
                        public Object getGroup(int groupPosition) {
                            return null;
                        }

                        // Number of stored questions for the captured game; 1 after the tutorial
                        // fetch, 0 before it.
                        @Override
                        public int getGroupCount() {
                            JSONArray j = gameQuestions.get(groupposition);
                            return j == null ? 0 : j.length();
                        }

                        @Override
                        public boolean hasStableIds() {
                            return false;
                        }

                        @Override
                        public boolean isChildSelectable(int groupPosition, int childPosition) {
                            return false;
                        }

                        // Builds a fresh question row on every call, and the font is created from
                        // the asset on every call too. The row shows the question text, the pool
                        // head count and player pictures, and gets a click listener when the user
                        // already picked or the game is mid-event.
                        @Override
                        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                            View view = Layoutinflater.inflate(R.layout.games_secondlevel_item, parent, false);
                            TextView content = (TextView) view.findViewById(R.id.games_secondlevel_item_content);
                            // TextView scrolls marquee text only while it is selected.
                            content.setSelected(true);
                            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BreeSerif-Regular.ttf");
                            content.setTypeface(tf);
                            TextView playerBetAmount = (TextView) view.findViewById(R.id.games_secondlevel_item_playerBetAmount);
                            TextView playerPick = (TextView) view.findViewById(R.id.games_secondlevel_item_content_pick);
                            RoundedImageView pic = (RoundedImageView) view.findViewById(R.id.games_secondlevel_item_photo);
                            RoundedImageView pic2 = (RoundedImageView) view.findViewById(R.id.games_secondlevel_item_photo2);
                            ImageView fbLogo = (ImageView) view.findViewById(R.id.games_secondlevel_item_fb_logo);
                            ImageView fbLogo2 = (ImageView) view.findViewById(R.id.games_secondlevel_item_fb_logo2);
                            TextView totalInPool = (TextView) view.findViewById(R.id.games_secondlevel_item_totalinpool);
                            ImageView corner = (ImageView) view.findViewById(R.id.games_secondlevel_item_corner);
                            RelativeLayout coin_area = (RelativeLayout) view.findViewById(R.id.games_secondlevel_item_coin_area);
                            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.games_secondlevel_item_people_area);

                            JSONObject jb = new JSONObject();
                            boolean isPicked = false;
                            try {
                                jb = gameQuestions.get(groupposition).getJSONObject(groupPosition);
                                JSONObject pool = jb.getJSONObject("pool");
                                content.setText(jb.getString("content"));


                                // Shows the combined head count of both picks, not an amount.
                                // Example: 12 and 30 people give "42".
                                totalInPool.setText("" + (pool.getInt("pick1NumPeople") + pool.getInt("pick2NumPeople")));


                            } catch (JSONException e) {
                                // Reported as analytics error "11". jb stays the empty object
                                // created above, so the lookups further down fail and are caught
                                // by the later handlers.
                                FlurryAgent.onError("11", "JSONException : " + e.getMessage(), "com.renvato.fragments.Games_Upcoming_Fragment");
                                Log.e("Upcoming_fragment", e.getMessage());
                            }
                            // isPicked stays false unless the question's own userInfo has
                            // placedBet set to true.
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
                                // Picked question: the whole row opens BetActivity as a
                                // first-option bet with tutorialPicked set and ifNewPick false,
                                // and the corner and coin area are shown.
                                if (isPicked) {
                                    String gameId = sparseGameId.get(groupposition);
                                    String questionId = jb.getString("questionId");

                                    String imageLoaderURL;
                                    String playerPickTextString = "";
                                    // collect image loader url
                                    if (Constants.USER.getString("avatarCode").isEmpty())
                                        imageLoaderURL = Constants.USER.getString("pictureUrl");
                                    else
                                        imageLoaderURL = Constants.USER.getString("avatarCode");

                                    // userPick 1 selects the pick1 text; any other value selects
                                    // pick2.
                                    if (jb.getJSONObject("userInfo").has("userPick")) {
                                        if (jb.getJSONObject("userInfo").getInt("userPick") == 1)
                                            playerPickTextString = jb.getString("pick1");
                                        else
                                            playerPickTextString = jb.getString("pick2");

                                    }
                                    String homeUrl = gamesJsonArray.getJSONObject(groupposition).getJSONObject("home").getString("teamLogoUrl");
                                    String awayUrl = gamesJsonArray.getJSONObject(groupposition).getJSONObject("away").getString("teamLogoUrl");

                                    String gameStatus = gamesJsonArray.getJSONObject(groupposition).getString("gameStatus");
                                    if (gameStatus.equalsIgnoreCase("mid-event")) {
                                    }
                                    view.setOnClickListener(
                                            new QuestionClickListener(
                                                    false, true, gameId,
                                                    questionId, imageLoaderURL,
                                                    playerPickTextString,
                                                    homeUrl, awayUrl, false, true));

                                    corner.setVisibility(View.VISIBLE);
                                    coin_area.setVisibility(View.VISIBLE);
                                    pic.setVisibility(View.GONE);
                                    String playerPictureUrl = jb.getString("playerPictureUrl");
                                    // An empty avatar code means the picture is loaded from its
                                    // URL; otherwise a bundled drawable is looked up through
                                    // Utils.getDrawable.
                                    if (jb.getString("playerAvatarCode").isEmpty())
                                        imageLoader.displayImage(playerPictureUrl, pic2, options_person, animateFirstListener);
                                    else
                                        pic2.setImageResource(Utils.getDrawable(getActivity(), jb.getString("playerAvatarCode")));
                                    String playerPickT = "";
                                    // This inner try swallows JSON errors, so a missing wager or
                                    // pick leaves blank text while the rest of the row still
                                    // fills. An empty pick shows as "()".
                                    try {

                                        playerBetAmount.setText(Utils.getShortNum(userInfo.getInt("userWager")));

                                        if (userInfo.has("userPick")) {
                                            if (userInfo.getInt("userPick") == 1)
                                                playerPickT = jb.getString("pick1");
                                            else
                                                playerPickT = jb.getString("pick2");
                                        }

                                    } catch (JSONException je) {

                                    }

                                    playerPick.setText("(" + playerPickT + ")");
                                    playerPick.setTextColor(getResources().getColor(R.color.custom_red));
                                    String ownPictureUrl = Constants.USER.getString("pictureUrl");
                                    String avatarCode = Constants.USER.getString("avatarCode");
                                    if (avatarCode.isEmpty())
                                        imageLoader.displayImage(ownPictureUrl, pic, options_person, animateFirstListener);
                                    else
                                        pic.setImageResource(Utils.getDrawable(getActivity(), avatarCode));
                                    // When a followed player answered this question, pic2 shows
                                    // that player, treating an empty or literal "null" avatar code
                                    // as absent, and the second social logo is shown. Otherwise
                                    // pic2 shows the question's player.
                                    if (jb.getBoolean("followingPlayerExistsInQuestion")) {
                                        String followingPlayerPictureUrl = jb.getString("followingPlayerPictureUrl");
                                        if (jb.getString("followingPlayerAvatarCode").isEmpty() || "null".equals(jb.getString("followingPlayerAvatarCode")))
                                            imageLoader.displayImage(followingPlayerPictureUrl, pic2, options_person, animateFirstListener);
                                        else
                                            pic2.setImageResource(Utils.getDrawable(getActivity(), jb.getString("followingPlayerAvatarCode")));

                                        fbLogo2.setVisibility(View.VISIBLE);
                                    } else {

                                        String othersPictureUrl = jb.getString("playerPictureUrl");
                                        if (jb.getString("playerAvatarCode").isEmpty())
                                            imageLoader.displayImage(othersPictureUrl, pic2, options_person, animateFirstListener);
                                        else
                                            pic2.setImageResource(Utils.getDrawable(getActivity(), jb.getString("playerAvatarCode")));
                                    }
                                } else {
                                    // Unpicked question: shows one other player's pick and picture
                                    // in pic. A followed player is preferred and marked with the
                                    // social logo.
                                    if (jb.getBoolean("followingPlayerExistsInQuestion")) {

                                        playerPick.setText("(" + jb.getString("followingPlayerPick") + ")");

                                        String followingPlayerPictureUrl = jb.getString("followingPlayerPictureUrl");
                                        if (jb.getString("followingPlayerAvatarCode").isEmpty() || "null".equals(jb.getString("followingPlayerAvatarCode")))
                                            imageLoader.displayImage(followingPlayerPictureUrl, pic, options_person, animateFirstListener);
                                        else
                                            pic.setImageResource(Utils.getDrawable(getActivity(), jb.getString("followingPlayerAvatarCode")));

                                        fbLogo.setVisibility(View.VISIBLE);
                                    } else {

                                        playerPick.setText("(" + jb.getString("playerPick") + ")");
                                        jb.getString("playerPictureUrl");
                                        if (jb.getString("playerAvatarCode").isEmpty() || "null".equals(jb.getString("playerAvatarCode")))
                                            imageLoader.displayImage(jb.getString("playerPictureUrl"), pic, options_person, animateFirstListener);
                                        else
                                            pic.setImageResource(Utils.getDrawable(getActivity(), jb.getString("playerAvatarCode")));

                                    }
                                    // Unpicked rows are clickable only in a mid-event game, where
                                    // they open BetActivity with ifPlaying true. For other
                                    // statuses picking happens through the pick row below.
                                    String gameStatus = gamesJsonArray.getJSONObject(groupposition).getString("gameStatus");
                                    if (gameStatus.equalsIgnoreCase("mid-event")) {
                                        String gameId = sparseGameId.get(groupposition);
                                        String questionId = jb.getString("questionId");

                                        String imageLoaderURL;
                                        String playerPickTextString = "";
                                        // collect image loader url
                                        if (Constants.USER.getString("avatarCode").isEmpty())
                                            imageLoaderURL = Constants.USER.getString("pictureUrl");
                                        else
                                            imageLoaderURL = Constants.USER.getString("avatarCode");

                                        String homeUrl = gamesJsonArray.getJSONObject(groupposition).getJSONObject("home").getString("teamLogoUrl");
                                        String awayUrl = gamesJsonArray.getJSONObject(groupposition).getJSONObject("away").getString("teamLogoUrl");
                                        view.setOnClickListener(new QuestionClickListener(true, true, gameId, questionId, imageLoaderURL, playerPickTextString, homeUrl, awayUrl, false, false));
                                    }


                                }
                            } catch (JSONException e) {
                                // Reported as analytics error "12"; whatever was set before the
                                // failure stays on the row.
                                FlurryAgent.onError("12", "JSONException : " + e.getMessage(), "com.renvato.fragments.Games_Upcoming_Fragment");
                                Log.e("Upcoming_fragment", e.getMessage());
                            }

                            return view;
                        }

                        @Override
                        public int getChildrenCount(int groupPosition) {
                            // Every question has exactly one child, the two-option pick row.
                            return 1;
                        }

                        @Override
                        public Object getChild(int groupPosition, int childPosition) {
                            return null;
                        }

                        @Override
                        public long getChildId(int groupPosition, int childPosition) {
                            return 0;
                        }

                        // Builds the pick row for one question. Two option areas are each bound to
                        // a QuestionClickListener that differs only in isFirstOption. It also
                        // shows the pool amount, head count and odds per side, and marks the
                        // user's current pick.
                        @Override
                        public View getChildView(int questionPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                            updateText("Make your pick");

                            View view = Layoutinflater.inflate(R.layout.games_thirdlevel_item, parent, false);
                            TextView pick1 = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick1);
                            TextView pick2 = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick2);
                            ImageView pick1check = (ImageView) view.findViewById(R.id.games_thirdlevel_item_pick1_check);
                            ImageView pick2check = (ImageView) view.findViewById(R.id.games_thirdlevel_item_pick2_check);
                            ImageView pick1pic = (ImageView) view.findViewById(R.id.games_thirdlevel_item_pick1_pic);
                            ImageView pick2pic = (ImageView) view.findViewById(R.id.games_thirdlevel_item_pick2_pic);
                            LinearLayout pick1ll = (LinearLayout) view.findViewById(R.id.games_thirdlevel_item_pick1_linearlayout);
                            LinearLayout pick2ll = (LinearLayout) view.findViewById(R.id.games_thirdlevel_item_pick2_linearlayout);
                            TextView pick1Amount = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick1Amount);
                            TextView pick1NumPeople = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick1NumPeople);
                            TextView pick1odds = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick1odds);
                            TextView pick2Amount = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick2Amount);
                            TextView pick2NumPeople = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick2NumPeople);
                            TextView pick2odds = (TextView) view.findViewById(R.id.games_thirdlevel_item_pick2odds);
                            try {
                                // questionPosition indexes the captured game's question array. Any
                                // missing key, including a question without userInfo, jumps to the
                                // catch and leaves the row partly filled.
                                JSONObject jb = gameQuestions.get(groupposition).getJSONObject(questionPosition);

                                imageLoader.displayImage(jb.getString("pick1LogoUrl"), pick1pic, options_team, animateFirstListener);
                                imageLoader.displayImage(jb.getString("pick2LogoUrl"), pick2pic, options_team, animateFirstListener);


                                JSONObject pool = jb.getJSONObject("pool");
                                pick1.setText(jb.getString("pick1"));
                                pick2.setText(jb.getString("pick2"));
                                String gameId = sparseGameId.get(groupposition);
                                String questionId = jb.getString("questionId");
                                String imageLoaderURL;
                                String playerPickTextString = "";

                                boolean isPicked = false;
                                if (jb.getJSONObject("userInfo").has("placedBet"))
                                    isPicked = jb.getJSONObject("userInfo").getBoolean("placedBet");

                                // collect image loader url
                                if (isPicked) {
                                    if (Constants.USER.has("avatarCode") && !Constants.USER.getString("avatarCode").isEmpty())
                                        imageLoaderURL = Constants.USER.getString("avatarCode");
                                    else
                                        imageLoaderURL = Constants.USER.getString("pictureUrl");

                                    if (jb.getJSONObject("userInfo").has("userPick")) {
                                        if (jb.getJSONObject("userInfo").getInt("userPick") == 1)
                                            playerPickTextString = jb.getString("pick1");
                                        else
                                            playerPickTextString = jb.getString("pick2");

                                    }
                                } else {
                                    if (Constants.USER.has("avatarCode") && !Constants.USER.getString("avatarCode").isEmpty())
                                        imageLoaderURL = Constants.USER.getString("avatarCode");
                                    else
                                        imageLoaderURL = Constants.USER.getString("pictureUrl");
                                }
                                String homeUrl = gamesJsonArray.getJSONObject(groupposition).getJSONObject("home").getString("teamLogoUrl");
                                String awayUrl = gamesJsonArray.getJSONObject(groupposition).getJSONObject("away").getString("teamLogoUrl");
                                boolean ifPicked = false;
                                boolean ifNewPick = true;
                                // ifNewPick comes from the game-level userInfo, not the
                                // question's: it is true when the user has not bet on the game at
                                // all.
                                ifPicked = gamesJsonArray.getJSONObject(groupposition).getJSONObject("userInfo").getBoolean("placedBet");
                                if (ifPicked) {
                                    ifNewPick = false;
                                } else {
                                    ifNewPick = true;
                                }

                                // pick1 passes isFirstOption true and pick2 false. Both pass
                                // ifPlaying false and tutorialPicked false.
                                pick1ll.setOnClickListener(new QuestionClickListener(false, true, gameId, questionId, imageLoaderURL, playerPickTextString, homeUrl, awayUrl, ifNewPick, false));
                                pick2ll.setOnClickListener(new QuestionClickListener(false, false, gameId, questionId, imageLoaderURL, playerPickTextString, homeUrl, awayUrl, ifNewPick, false));


                                // Pool values are shown exactly as the server sent them; the odds
                                // only get an "Odds:" prefix and an "X" suffix.
                                pick1Amount.setText(pool.getString("pick1Amount"));
                                pick1NumPeople.setText(pool.getString("pick1NumPeople"));
                                pick1odds.setText("Odds:" + pool.getString("pick1odds") + "X");
                                pick2Amount.setText(pool.getString("pick2Amount"));
                                pick2NumPeople.setText(pool.getString("pick2NumPeople"));
                                pick2odds.setText("Odds:" + pool.getString("pick2odds") + "X");
                                // userPick 1 or 2 marks that side with the check and the red
                                // background. Any other value leaves both sides unmarked.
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
                                // Reported as analytics error "13", logged and printed.
                                FlurryAgent.onError("13", "JSONException : " + e.getMessage(), "com.renvato.fragments.Games_Upcoming_Fragment");
                                Log.e("Upcoming_fragment", e.getMessage());
                                e.printStackTrace();
                            }

                            // Logged on every bind, so it counts renders rather than distinct
                            // views of a question.
                            FlurryAgent.logEvent("questionPreview_shown");
                            return view;
                        }
                    };

                    // A new inner adapter is set on every outer getChildView call, so the inner
                    // expand state does not survive the outer child being rebuilt.
                    secondExpandableListView.setAdapter(secondBaseExpandableListAdapter);

                    FlurryAgent.logEvent("questionList_shown");
                    return view;
                }
            };
            // Set on the inner ListView that PullToRefreshExpandableListView wraps, which is the
            // view that does the expanding.
            list.getRefreshableView().setAdapter(listadapter);
        }

        list.getRefreshableView().setEnabled(true);

    }

    /**
     * Holds every extra BetActivity receives for one tappable row or option. The constructor takes
     * ifPlaying first and isFirstOption second, which differs from the field order, so check the
     * order at each call site.
     */
    private class QuestionClickListener implements View.OnClickListener {
        private boolean isFirstOption;
        private String gameId;
        private String questionId;
        private String imageurl;
        private String playerPick;
        private String homeUrl;
        private String awayUrl;
        private boolean ifPlaying;
        private boolean ifNewPick;
        private boolean tutorialPicked;

        public QuestionClickListener(boolean ifPlaying, boolean isFirstOption, String gameId, String questionId, String imageurl, String playerPick, String homeUrl, String awayUrl, boolean ifNewPick, boolean tutorialPicked) {
            this.isFirstOption = isFirstOption;
            this.gameId = gameId;
            this.questionId = questionId;
            this.imageurl = imageurl;
            this.playerPick = playerPick;
            this.homeUrl = homeUrl;
            this.awayUrl = awayUrl;
            this.ifPlaying = ifPlaying;
            this.ifNewPick = ifNewPick;
            this.tutorialPicked = tutorialPicked;
        }

        /**
         * Opens BetActivity with the stored values plus ispast false and fromTutorial true. It
         * then finishes the hosting activity at once, so the tutorial screen is not left on the
         * back stack.
         */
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
            intent.putExtra("tutorialPicked", tutorialPicked);
            intent.putExtra("fromTutorial", true);

            startActivityForResult(intent, Constants.RefreshAfterMakeBetRequest);
            getActivity().finish();

        }
    }

    /**
     * Fetches the questions of the tutorial game for the current user and keeps only the first, so
     * the tutorial always shows at most one question.
     */
    private class getTutorialQuestion extends AsyncTask<Void, Void, JSONArray> {
        /**
         * Built with getActivity() when the task object is created, so the task must be
         * constructed while the fragment is attached. onDestroy reaches this field to close the
         * dialog.
         */
        private ProgressDialog progress = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {

            // Configured and shown on the UI thread before the background work starts.
            progress.setCancelable(false);
            progress.setTitle("Loading Tutorial");
            progress.setMessage("Wait while loading...");
            progress.show();

            super.onPreExecute();
        }

        @Override
        protected JSONArray doInBackground(Void... arg0) {
            JSONArray jsonArray = null;
            try {
                jsonArray = ConnectServer.GetJsonArrayGet(Constants.getURLGamesQuestion(Constants.USER.getString("userId"), gameID));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonArray;
        }

        @Override
        protected void onPostExecute(JSONArray result) {

            if (result != null) {
                JSONArray tutorialArray = new JSONArray();
                try {
                    JSONObject tutorialQuestion = result.getJSONObject(0);
                    tutorialArray.put(tutorialQuestion);
                    gameQuestions.put(0, tutorialArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The dialog is non-cancelable, so this dismissal (or onDestroy's) is what closes it.
            // It runs whether or not the fetch produced data.
            progress.dismiss();
            super.onPostExecute(result);
        }
    }
}
