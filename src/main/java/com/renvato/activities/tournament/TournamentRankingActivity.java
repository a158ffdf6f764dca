/*
 * Shows the ranking of one tournament: its title, description, a countdown to its start or end,
 * and a list of players with their scores. The tournament details come from the launching intent,
 * or from the saved state after the activity is recreated. The Update task fetches the ranking
 * JSON off the main thread and stores its rankScores array in a field. ItemAdapter reads that
 * field to draw rows, and Update builds the adapter on its first result. The countdown timer and
 * the load are both stopped in onDestroy, and the info icon and invite action leave for other
 * screens and finish this one.
 */
package com.renvato.activities.tournament;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renvato.UILApplication;
import com.renvato.activities.social.InvitationActivity;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.renvato.widget.RoundedImageView;
import com.wingo.renvato.nbadraft.R;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TournamentRankingActivity extends Activity {

    private static final String TAG = "RankingFragment";
    protected UILApplication app;
    /**
     * Month names in the default locale, where index 0 is January; read by the month-label helpers
     * further down.
     */
    private DateFormatSymbols dfs = new DateFormatSymbols();
    private MenuItem inviteItem;
    private ListView listView;
    private ItemAdapter adapter;
    /**
     * Written by Update on its worker thread and read by ItemAdapter on the main thread once the
     * load completes. jsonArray stays null until a load succeeds, and getCount turns null into an
     * empty list.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private LinearLayout timeline;
    private String tournamentId;
    private String tournamentTitle;
    private String tournamentDescription;
    private String tournamentStartDate;
    private String tournamentEndDate;
    private String tournamentLeagues;
    /**
     * When true, the countdown area reads ENDED and onCreateOptionsMenu leaves out the invite
     * action. onSaveInstanceState carries it across recreation.
     */
    private boolean isExpired = false;
    private RelativeLayout title;
    private TextView tournamentTitleMain;
    private TextView tournamentDescMain;
    private TextView timeleftText;
    private TextView timeLeft;
    private MenuItem tournamentInfoItem;
    /**
     * Assigned anew each time the score dialog opens. badge1 holds the view with the badge4 id, so
     * the fields run in reverse order of the layout ids: badge1 is the 1pt row and badge4 the
     * 10pts row.
     */
    private View badge1, badge2, badge3, badge4;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up only closes this screen; no parent activity is started.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A saved state takes priority over the intent. Its keys match those written in
        // onSaveInstanceState, and any missing key becomes an empty string, which then fails date
        // parsing so that no countdown runs.
        if (savedInstanceState != null) {
            tournamentId = savedInstanceState
                    .getString("EXTRA_TOURNAMENT_ID", "");
            tournamentTitle = savedInstanceState
                    .getString("EXTRA_TOURNAMENT_TITLE", "");
            tournamentDescription = savedInstanceState
                    .getString("EXTRA_TOURNAMENT_DESCRIPTION", "");
            tournamentLeagues = savedInstanceState
                    .getString("EXTRA_TOURNAMENT_LEAGUES", "");
            tournamentStartDate = savedInstanceState
                    .getString("EXTRA_TOURNAMENT_START_DATE", "");
            tournamentEndDate = savedInstanceState
                    .getString("EXTRA_TOURNAMENT_END_DATE", "");
            isExpired = savedInstanceState
                    .getBoolean("EXTRA_TOURNAMENT_EXPIRED",false);
        } else {
            // On a first launch the extras must be present. A missing key leaves its field null,
            // and isExpired stays false unless the caller set it.
            tournamentId = intent.getExtras().getString("tournamentId");
            tournamentTitle = intent.getExtras().getString("tournamentTitle");
            tournamentDescription = intent.getExtras().getString(
                    "tournamentDescription");
            tournamentStartDate = intent.getExtras().getString(
                    "tournamentStartDate");
            tournamentEndDate = intent.getExtras().getString(
                    "tournamentEndDate");
            tournamentLeagues = intent.getExtras().getString(
                    "tournamentLeagues");
            if (intent.getExtras().containsKey("isExpired")) {
                isExpired = intent.getExtras().getBoolean(
                        "isExpired");
            }
        }

        getActionBar().setTitle(tournamentTitle + " ranking");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Starts a Flurry session and logs the page with the tournament title and id. The user id
        // is set only when Constants.USER has a username, and a failed read is ignored.
        FlurryAgent.onStartSession(TournamentRankingActivity.this, getString(R.string.flurry_api_key));
        FlurryAgent.onPageView();
        Map<String, String> params = new HashMap<String, String>();
        params.put("tournamentTitle", tournamentTitle);
        params.put("tournamentId", tournamentId);
        FlurryAgent.logEvent("tournamentRankingPage_shown", params);
        if (Constants.USER !=null && Constants.USER.has("username")){
            try {
                String userName = Constants.USER.getString("username");
                FlurryAgent.setUserId(userName);
            } catch (JSONException e) {

            }
        }

        // Every findViewById call below depends on this layout being set first.
        setContentView(R.layout.ranking_layout);

        listView = (ListView) findViewById(R.id.ranking_layout_listview);
        timeline = (LinearLayout) findViewById(R.id.ranking_layout_timeline);
        timeline.setVisibility(View.GONE);

        title = (RelativeLayout) findViewById(R.id.ranking_layout_title_panel);
        tournamentTitleMain = (TextView) this.title
                .findViewById(R.id.ranking_layout_title);
        tournamentDescMain = (TextView) this.title
                .findViewById(R.id.ranking_layout_desc);

        ImageView info_icon = (ImageView) this.title.findViewById(R.id.ranking_layout_info);
        // Dates carry no time of day, so each one is parsed as midnight in the device's time zone.
        // If parsing fails, the error is only printed, startDate and endDate stay null and no
        // countdown runs.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            startDate = df.parse(tournamentStartDate);
            endDate = df.parse(tournamentEndDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Passes every tournament field on to the info screen, then finishes this activity, so
        // Back from that screen does not return here.
        info_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TournamentRankingActivity.this.getBaseContext(), TournamentInfoActivity.class);
                intent.putExtra("tournamentId", tournamentId);
                intent.putExtra("tournamentTitle", tournamentTitle);
                intent.putExtra("tournamentDescription", tournamentDescription);
                intent.putExtra("tournamentStartDate", tournamentStartDate);
                intent.putExtra("tournamentEndDate", tournamentEndDate);
                intent.putExtra("tournamentLeagues", tournamentLeagues);
                TournamentRankingActivity.this.startActivity(intent);
                TournamentRankingActivity.this.finish();
            }
        });

        this.title.setVisibility(View.VISIBLE);
        timeleftText = (TextView) findViewById(R.id.ranking_layout_timeleft_text);
        timeLeft = (TextView) findViewById(R.id.ranking_layout_timeleft);
        tournamentTitleMain.setText(tournamentTitle);
        // The literal text "null" is treated like a missing description, and the view is hidden in
        // both cases.
        if (tournamentDescription != null
                && !tournamentDescription.equals("null")) {
            tournamentDescMain.setText(tournamentDescription);

        } else {
            tournamentDescMain.setVisibility(View.GONE);
        }

        TextView rankByScore = (TextView) findViewById(R.id.ranking_layout_score);
        rankByScore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each tap builds a fresh rules dialog and fills its four badge rows with an
                // image, colour, label and point value (1, 4, 6 and 10 pts).
                final Dialog dialog = new Dialog(TournamentRankingActivity.this);
                dialog.setContentView(R.layout.ranking_rules);
                dialog.setTitle("Score calculation");
                badge1 = dialog.findViewById(R.id.profile_fragment_statistics_badge4);
                badge2 = dialog.findViewById(R.id.profile_fragment_statistics_badge3);
                badge3 = dialog.findViewById(R.id.profile_fragment_statistics_badge2);
                badge4 = dialog.findViewById(R.id.profile_fragment_statistics_badge1);
                ((ImageView) badge1.findViewById(R.id.profile_fragment_statistics_badge_image))
                        .setImageResource(R.drawable.badge_win2x);
                ((ImageView) badge2.findViewById(R.id.profile_fragment_statistics_badge_image))
                        .setImageResource(R.drawable.badge_3tier2x);
                ((ImageView) badge3.findViewById(R.id.profile_fragment_statistics_badge_image))
                        .setImageResource(R.drawable.badge_2tier2x);
                ((ImageView) badge4.findViewById(R.id.profile_fragment_statistics_badge_image))
                        .setImageResource(R.drawable.badge_1tier2x);
                ((TextView) badge1.findViewById(R.id.profile_fragment_statistics_badge_count))
                        .setTextColor(getResources().getColor(
                                R.color.custom_green));
                ((TextView) badge2.findViewById(R.id.profile_fragment_statistics_badge_count))
                        .setTextColor(getResources().getColor(
                                R.color.custom_red));
                ((TextView) badge3.findViewById(R.id.profile_fragment_statistics_badge_count))
                        .setTextColor(getResources().getColor(R.color.custom_light_grey));
                ((TextView) badge4.findViewById(R.id.profile_fragment_statistics_badge_count))
                        .setTextColor(getResources().getColor(R.color.custom_orange));
                ((TextView) badge1.findViewById(R.id.profile_fragment_statistics_badge_pt))
                        .setTextColor(getResources().getColor(
                                R.color.custom_green));
                ((TextView) badge2.findViewById(R.id.profile_fragment_statistics_badge_pt))
                        .setTextColor(getResources().getColor(
                                R.color.custom_red));
                ((TextView) badge3.findViewById(R.id.profile_fragment_statistics_badge_pt))
                        .setTextColor(getResources().getColor(R.color.custom_light_grey));
                ((TextView) badge4.findViewById(R.id.profile_fragment_statistics_badge_pt))
                        .setTextColor(getResources().getColor(R.color.custom_orange));
                ((TextView) badge1.findViewById(R.id.profile_fragment_statistics_badge_pt))
                        .setText("Score");
                ((TextView) badge2.findViewById(R.id.profile_fragment_statistics_badge_pt))
                        .setText("Score");
                ((TextView) badge3.findViewById(R.id.profile_fragment_statistics_badge_pt))
                        .setText("Score");
                ((TextView) badge4.findViewById(R.id.profile_fragment_statistics_badge_pt))
                        .setText("Score");
                ((TextView) badge1.findViewById(R.id.profile_fragment_statistics_badge_count))
                        .setText("1pt");
                ((TextView) badge2.findViewById(R.id.profile_fragment_statistics_badge_count))
                        .setText("4pts");
                ((TextView) badge3.findViewById(R.id.profile_fragment_statistics_badge_count))
                        .setText("6pts");
                ((TextView) badge4.findViewById(R.id.profile_fragment_statistics_badge_count))
                        .setText("10pts");
                ((TextView) badge1.findViewById(R.id.profile_fragment_statistics_badge_divider))
                        .setBackgroundColor(getResources().getColor(
                                R.color.custom_green));
                ((TextView) badge2.findViewById(R.id.profile_fragment_statistics_badge_divider))
                        .setBackgroundColor(getResources().getColor(
                                R.color.custom_red));
                ((TextView) badge3.findViewById(R.id.profile_fragment_statistics_badge_divider))
                        .setBackgroundColor(getResources().getColor(
                                R.color.custom_light_grey));
                ((TextView) badge4.findViewById(R.id.profile_fragment_statistics_badge_divider))
                        .setBackgroundColor(getResources().getColor(
                                R.color.custom_orange));
                dialog.show();
                // The button inside the dialog only dismisses it. It can be looked up after show()
                // because setContentView has already inflated the dialog's views.
                TextView declineButton = (TextView) dialog
                        .findViewById(R.id.ranking_rules_btn);
                declineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            }
        });

        // Three cases. An expired tournament shows ENDED with no timer. Before the start date the
        // label reads STARTS IN and a timer runs until the start. Otherwise a timer runs until the
        // end and the label keeps its layout text. If either date failed to parse, only the layout
        // defaults show.
        if (isExpired)
        {
            timeleftText.setText("ENDED");
            timeLeft.setText("");
        }else if (startDate != null && endDate != null){
            Date currentTime = new Date();
            if (currentTime.getTime()<startDate.getTime()){
                timeleftText.setText("STARTS IN");
                // Ticks once a second. Each tick recomputes the text from the clock through
                // getTimeleft and ignores millisUntilFinished. onFinish only writes STARTED; no
                // timer toward the end date starts here.
                countdown = new CountDownTimer(startDate.getTime() - currentTime.getTime(), 1000) {
                    public void onTick(long millisUntilFinished) {
                        timeLeft.setText(getTimeleft());
                    }

                    public void onFinish() {
                        timeLeft.setText("STARTED");
                    }
                }.start();
            }else{

                // If the end date has already passed, the duration is zero or negative, and
                // Android's CountDownTimer then calls onFinish at once, which shows ENDED.
                countdown = new CountDownTimer(endDate.getTime()-currentTime.getTime(), 1000) {
                    public void onTick(long millisUntilFinished) {
                        timeLeft.setText(getTimeleft());
                    }

                    public void onFinish() {
                        timeLeft.setText("ENDED");
                    }
                }.start();
            }
        }


        // Starts the ranking load. It needs timeLeft and timeleftText, which are found above.
        updateUI();
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("rankingPage_shown");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks so they no longer write to this activity's views after it is destroyed.
        if (countdown != null) {
            countdown.cancel();
        }
        // A ranking still loading is dropped with its dialog.
        Utils.cancelWithDialog(update, update.progress);
    }

    /**
     * Draws one row per element of jsonArray, using the element's position as its index.
     */
    private class ItemAdapter extends BaseAdapter {

        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        private class ViewHolder {
            public TextView name;
            public TextView gain;
            public RoundedImageView photo;
            public ImageView badge;
            public ImageView fblogo;
            public TextView rank;

        }

        @Override
        public int getCount() {
            // Returns 0 until a load has stored an array.
            return jsonArray != null ? jsonArray.length() : 0;
        }

        @Override
        public Object getItem(int position) {
            // The position itself is returned; the click handler reads the row's data straight
            // from jsonArray.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled through a ViewHolder kept in the view's tag, so a reused row still
            // holds the colours and visibilities set for an earlier entry.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.games_past_ranking_ranking_item, parent,
                        false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView
                        .findViewById(R.id.games_past_ranking_ranking_item_name);
                holder.photo = (RoundedImageView) convertView
                        .findViewById(R.id.games_past_ranking_ranking_item_photo);
                holder.gain = (TextView) convertView
                        .findViewById(R.id.games_past_ranking_ranking_item_gain);
                holder.rank = (TextView) convertView
                        .findViewById(R.id.games_past_ranking_ranking_item_rank);
                holder.badge = (ImageView) convertView
                        .findViewById(R.id.games_past_ranking_ranking_item_badge);
                holder.fblogo = (ImageView) convertView
                        .findViewById(R.id.games_past_ranking_ranking_item_fb_logo);
                // The badge is hidden only once, when the row is inflated, and nothing in this
                // adapter shows it again.
                holder.badge.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject entry;
            // The first missing key throws, and filling stops there. The row keeps the fields
            // already set, and the rest show what its recycled use left behind.
            try {
                entry = jsonArray.getJSONObject(position);
                // For example, a score of "12" gives "12pts". indexOf("pts") is 2, so characters 2
                // to 5 are drawn at 0.7 size.
                String gain= entry.getString("score")+"pts";
                String pt="pts";
                SpannableString spanString = new SpannableString(gain);
                // shrink the "pts" suffix
                spanString.setSpan(new RelativeSizeSpan(0.7f), gain.indexOf(pt), gain.length(),0);
                holder.gain.setText(spanString);
                holder.name.setText(entry.getString("username"));
                holder.rank.setText(entry.getString("rank"));
                final String PictureUrl = entry.getString("pictureURL");
                // Without an avatarCode key, the picture URL is loaded. A code that is not null,
                // the text "null" or empty selects a local drawable instead. Any other code falls
                // back to the URL.
                if (!entry.has("avatarCode")){
                    imageLoader.displayImage(PictureUrl, holder.photo,
                            options, animateFirstListener);
                }else {
                    if (entry.getString("avatarCode") != null &&  !entry.getString("avatarCode").equals("null") && !entry.getString("avatarCode").isEmpty()){
                        holder.photo.setImageResource(Utils.getDrawable(TournamentRankingActivity.this,entry.getString("avatarCode")));
                    } else {
                        imageLoader.displayImage(PictureUrl, holder.photo,
                                options, animateFirstListener);
                    }
                }



                // The signed-in user's own row is drawn in red and every other row in green. This
                // reads Constants.USER on every row.
                if (entry.getString("username").equals(
                        Constants.USER.getString("username"))) {
                    holder.name.setTextColor(getResources().getColor(R.color.custom_red));
                    holder.gain.setTextColor(getResources().getColor(R.color.custom_red));
                    holder.rank.setTextColor(getResources().getColor(R.color.custom_red));
                } else {
                    holder.name.setTextColor(getResources().getColor(R.color.custom_green));
                    holder.gain.setTextColor(getResources().getColor(R.color.custom_green));
                    holder.rank.setTextColor(getResources().getColor(R.color.custom_green));
                }
                // When the key is absent, the Facebook logo keeps the visibility the recycled row
                // already had.
                if (entry.has("isFollowing")) {
                    boolean isFollowing = entry.getBoolean("isFollowing");
                    if (isFollowing)
                        holder.fblogo.setVisibility(View.VISIBLE);
                    else
                        holder.fblogo.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

    }

    /**
     * Loads the ranking once per execute() call. The progress dialog is created with the task, and
     * onDestroy cancels the task together with that dialog.
     */
    private class Update extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress = new ProgressDialog(
                TournamentRankingActivity.this);

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so it blocks the screen until onPostExecute
            // dismisses it.
            progress.setCancelable(false);
            progress.setTitle("Loading");
            progress.setMessage("Wait while loading...");
            progress.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs off the main thread. A JSONException leaves jsonArray as it was, which is
                // null on the first load, so the list then shows empty.
                jsonObject = ConnectServer.GetJsonObjectGet
                        (Constants.getURLTournamentRanking(tournamentId));
                jsonArray = jsonObject.getJSONArray("rankScores");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The first result creates the adapter and the click handler, and later results only
            // refresh the list. The adapter reads jsonArray directly, so it needs no data passed
            // in.
            if (adapter == null) {
                adapter = new ItemAdapter();
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int pos, long id) {
                        try {
                            // A tap opens that player's profile using the row's userId.
                            JSONObject entry = jsonArray.getJSONObject(pos);
                            Utils.StartProfileActivity4others
                                    (TournamentRankingActivity.this , entry.getString("userId"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });
            } else {
                adapter.notifyDataSetChanged();
            }
            progress.dismiss();
            super.onPostExecute(result);
        }

    }

    /**
     * Shows or hides the countdown views, then starts a new Update task.
     */
    public void updateUI() {

        // currentPosition starts at 1, so the countdown views are shown.
        if (currentPosition == 1) {
            timeLeft.setVisibility(View.VISIBLE);
            timeleftText.setVisibility(View.VISIBLE);
        } else {
            timeLeft.setVisibility(View.GONE);
            timeleftText.setVisibility(View.GONE);
        }

        // The field keeps only the most recent task, and that is the one onDestroy cancels.
        update = new Update();
        update.execute();

    }

    private String currentURL;
    /**
     * Builds the month query fragment: position 0 gives "&month=" with no value, and any other
     * position appends the month number from getMonthint.
     */
    private String getURLMonth(int month) {
        if (month == 0)
            return "&month=";
        else
            return "&month=" + getMonthint(month);
    }

    /**
     * Label for a month position: position 0 reads "All TIME". A month later in the calendar than
     * the current one belongs to last year, so the year is decremented. The name and year are
     * joined with no space.
     */
    private String getMonthText(int month) {
        Calendar calendar = Calendar.getInstance();
        String monthText = "";
        if (month == 0)
            monthText = "All TIME";
        else {

            int selectedMonth = getMonthint(month);
            int currentMonth = calendar.get(Calendar.MONTH) + 1;

            // For example, in March (currentMonth 3) position 5 maps to month 11, which is greater
            // than 3, so the label is the November name followed by the previous year.
            if (selectedMonth > currentMonth)
                monthText = dfs.getMonths()[selectedMonth - 1]
                        + (calendar.get(Calendar.YEAR) - 1);
            else
                monthText = dfs.getMonths()[selectedMonth - 1]
                        + calendar.get(Calendar.YEAR);
        }
        return monthText;
    }

    /**
     * Same rule as getMonthText, using abbreviated month names.
     */
    private String getShortMonthText(int month) {
        Calendar calendar = Calendar.getInstance();
        String monthText = "";
        if (month == 0)
            monthText = "All TIME";
        else {
            int selectedMonth = getMonthint(month);
            int currentMonth = calendar.get(Calendar.MONTH) + 1;

            if (selectedMonth > currentMonth)
                monthText = dfs.getShortMonths()[selectedMonth - 1]
                        + (calendar.get(Calendar.YEAR) - 1);
            else
                monthText = dfs.getShortMonths()[selectedMonth - 1]
                        + calendar.get(Calendar.YEAR);
        }
        return monthText;
    }


    /**
     * Counts back from the current month: position 1 is the current month, and each higher
     * position is one month earlier, wrapping past January. For example, in March, position 5
     * gives 3 - 4 = -1, which becomes 3 + 12 - 4 = 11. Position 0 means all time.
     */
    private int getMonthint(int position) {
        int selectMonth = 0;
        if (position == 0) {
            selectMonth = 0;
        } else {
            Calendar calendar = Calendar.getInstance();
            int currentMonth = calendar.get(Calendar.MONTH) + 1;
            selectMonth = currentMonth - (position - 1);
            if (selectMonth <= 0) {
                selectMonth = currentMonth + 12 - (position - 1);
            }
        }
        return selectMonth;
    }

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * The same placeholder shows while an image loads, when the URL is empty and when loading
     * fails. Images are cached in memory and on disk, and the EXIF orientation is applied.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.more_rank_person)
            .showImageForEmptyUri(R.drawable.more_rank_person)
            .showImageOnFail(R.drawable.more_rank_person)
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .build();


    /**
     * Read by updateUI: 1 shows the countdown views, and any other value hides them.
     */
    private int currentPosition = 1;
    /**
     * Stay null when parsing in onCreate fails. No timer starts in that case, so getTimeleft,
     * which requires both dates, is never called.
     */
    private Date startDate = null;
    private Date endDate = null;
    // The running countdown and ranking load, both stopped in onDestroy.
    private CountDownTimer countdown;
    private Update update;

    /**
     * Formats the time left until the start, or until the end once the start has passed, as days,
     * hours and minutes.
     */
    private String getTimeleft(){
        Calendar startTimeCalendar = Calendar.getInstance();
        Calendar endTimeCalendar = Calendar.getInstance();
        String timeLeft = "";
        Date currentTime = new Date();
        startTimeCalendar.setTimeInMillis(currentTime.getTime());
        if (currentTime.getTime()<startDate.getTime()) {
            endTimeCalendar.setTimeInMillis(startDate.getTime());
            long timeLeftInMilli = endTimeCalendar.getTimeInMillis() - startTimeCalendar.getTimeInMillis();
            // Whole days come from the remaining milliseconds, and hours from what is left over.
            // For example, at 14:20 with the target at midnight one day later, 1 day 9 h 40 min
            // remain, so day is 1 and hour is 9.
            int day = (int)( timeLeftInMilli / (24 * 60 * 60 * 1000));
            int hour = (int)(( timeLeftInMilli % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000));
            // Minutes are taken from the clock rather than the remainder. This matches because
            // both targets are parsed as midnight: at 14:20 this gives 40, giving "1d9h40m". At
            // exactly 14:00 the 60 becomes 0, and the remainder gives hour 10.
            int mitute = 60-startTimeCalendar.get(Calendar.MINUTE);
            if (mitute == 60){
                mitute = 0;
            }
            timeLeft =  day+"d"+hour+"h"+ mitute+"m";
        }else{
            endTimeCalendar.setTimeInMillis(endDate.getTime());
            long timeLeftInMilli = endTimeCalendar.getTimeInMillis() - startTimeCalendar.getTimeInMillis();
            int day = (int)( timeLeftInMilli / (24 * 60 * 60 * 1000));
            int hour = (int)(( timeLeftInMilli % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000));
            int mitute = 60-startTimeCalendar.get(Calendar.MINUTE);
            if (mitute == 60){
                mitute = 0;
            }
            timeLeft =  day+"d"+hour+"h"+ mitute+"m" ;
        }

        return timeLeft;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (!isExpired) {
            getMenuInflater().inflate(R.menu.tournament_ranking, menu);
            inviteItem = menu.findItem(R.id.action_invite);
            // The action has a custom view, so its clicks go to this listener and not to
            // onOptionsItemSelected.
            inviteItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inviteMoreUsers inviteMoreUsers = new inviteMoreUsers();
                    inviteMoreUsers.execute();
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        // These keys must match the ones read in onCreate. The dates are saved as text and parsed
        // again when the activity is recreated.
        savedInstanceState.putString("EXTRA_TOURNAMENT_ID",tournamentId);
        savedInstanceState.putString("EXTRA_TOURNAMENT_TITLE",tournamentTitle);
        savedInstanceState.putString("EXTRA_TOURNAMENT_DESCRIPTION", tournamentDescription);
        savedInstanceState.putString("EXTRA_TOURNAMENT_LEAGUES", tournamentLeagues);
        savedInstanceState.putString("EXTRA_TOURNAMENT_START_DATE",tournamentStartDate);
        savedInstanceState.putString("EXTRA_TOURNAMENT_END_DATE",tournamentEndDate);
        savedInstanceState.putBoolean("EXTRA_TOURNAMENT_EXPIRED",isExpired);
        super.onSaveInstanceState(savedInstanceState);
    }
    /**
     * Shows a progress dialog, then opens the invitation screen.
     */
    private class inviteMoreUsers extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress = new ProgressDialog(
                TournamentRankingActivity.this);

        @Override
        protected void onPreExecute() {
            progress.setCancelable(false);
            progress.setTitle("Loading");
            progress.setMessage("Wait while loading...");
            progress.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Passes every tournament field plus fromRanking=true to the invitation screen, then
            // finishes this activity.
            Intent intent = new Intent(TournamentRankingActivity.this.getBaseContext(), InvitationActivity.class);
            intent.putExtra("tournamentId", tournamentId);
            intent.putExtra("tournamentTitle", tournamentTitle);
            intent.putExtra("tournamentDescription", tournamentDescription);
            intent.putExtra("tournamentStartDate", tournamentStartDate);
            intent.putExtra("tournamentEndDate", tournamentEndDate);
            intent.putExtra("tournamentLeagues", tournamentLeagues);
            intent.putExtra("fromRanking",true);
            TournamentRankingActivity.this.startActivity(intent);
            TournamentRankingActivity.this.finish();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Closes the dialog once the invitation screen has been started.
            progress.dismiss();
            super.onPostExecute(result);
        }
    }
}
