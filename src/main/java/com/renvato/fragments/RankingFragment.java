/*
 * Shows a leaderboard for all time, the current month or one of the eleven months before it,
 * loaded as JSON from the ranking server. The field currentPosition picks the period (0 all time,
 * 1 current month, 12 oldest); the left and right labels step it, and each change runs updateUI,
 * which relabels the timeline and starts an Update task. That task fetches off the UI thread, then
 * on it hands the rows to ItemAdapter through the shared jsonArray, creating the adapter on first
 * load. A one-hour countdown shows the time left in the month, and a dialog lists badge points.
 */
package com.renvato.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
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
import com.renvato.UILApplication;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.renvato.widget.RoundedImageView;
import com.wingo.renvato.nbadraft.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingFragment extends Fragment
{
    private static final String TAG = "RankingFragment";

    private ListView listView;
    private View badge1, badge2, badge3, badge4;

    private TextView leftTimeline;

    protected UILApplication app;
    private ItemAdapter adapter;
    private String currentURL;

    private TextView middleTimeline;
    private TextView rightTimeline;
    /**
     * Month names come from the default locale and are indexed from 0 for January, so the month
     * helpers subtract one from their 1-based month number.
     */
    private DateFormatSymbols dfs = new DateFormatSymbols();
    /**
     * Selected period, kept in 0..12 by the click handlers: 0 is all time, 1 the current month,
     * and each step up goes one month further back. It starts on the current month.
     */
    private int currentPosition = 1;

    private TextView timeleftText;
    private TextView timeLeft;

    private ArrayList<String> leagues;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    /**
     * Rows of the last successful load, read by ItemAdapter and by the item click handler. It is
     * replaced only in onPostExecute, so the list never sees it change off the UI thread; null
     * until a load succeeds, which gives an empty list.
     */
    private JSONArray jsonArray;
    /**
     * Whole server reply of the latest load, written by the background task.
     */
    private JSONObject jsonObject;
    // The ranking load, kept so onDestroy can stop it with its dialog.
    private Update update;

    public RankingFragment() {
        // Every row shares these options: the same placeholder shows while loading, for an empty
        // URL and on failure, and images are kept in memory and on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.more_rank_person)
                .showImageForEmptyUri(R.drawable.more_rank_person).showImageOnFail(R.drawable.more_rank_person)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.ranking_layout, container, false);

        listView = (ListView) view.findViewById(R.id.ranking_layout_listview);

        leftTimeline = (TextView) view.findViewById(R.id.ranking_layout_left_timeline);
        middleTimeline = (TextView) view.findViewById(R.id.ranking_layout_middle_timeline);
        rightTimeline = (TextView) view.findViewById(R.id.ranking_layout_right_timeline);
        timeleftText = (TextView) view.findViewById(R.id.ranking_layout_timeleft_text);
        timeLeft = (TextView) view.findViewById(R.id.ranking_layout_timeleft);

        TextView rankByScore = (TextView) view.findViewById(R.id.ranking_layout_score);
        // Opens a dialog explaining points per badge. The four badge views are looked up in
        // reverse id order, so badge1 holds the layout's badge4 slot, and each gets its image,
        // color and fixed points text (1, 4, 6, 10). The fields are reassigned on each click and
        // are the views setBadgeValue writes into.
        rankByScore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.ranking_rules);
                dialog.setTitle("Score calculation");
                badge1 = dialog.findViewById(R.id.profile_fragment_statistics_badge4);
                badge2 = dialog.findViewById(R.id.profile_fragment_statistics_badge3);
                badge3 = dialog.findViewById(R.id.profile_fragment_statistics_badge2);
                badge4 = dialog.findViewById(R.id.profile_fragment_statistics_badge1);
                ((ImageView) badge1.findViewById(R.id.profile_fragment_statistics_badge_image)).setImageResource(R.drawable.badge_win2x);
                ((ImageView) badge2.findViewById(R.id.profile_fragment_statistics_badge_image)).setImageResource(R.drawable.badge_3tier2x);
                ((ImageView) badge3.findViewById(R.id.profile_fragment_statistics_badge_image)).setImageResource(R.drawable.badge_2tier2x);
                ((ImageView) badge4.findViewById(R.id.profile_fragment_statistics_badge_image)).setImageResource(R.drawable.badge_1tier2x);

                ((TextView) badge1.findViewById(R.id.profile_fragment_statistics_badge_count)).setTextColor(getResources().getColor(R.color.custom_green));
                ((TextView) badge2.findViewById(R.id.profile_fragment_statistics_badge_count)).setTextColor(getResources().getColor(R.color.custom_red));
                ((TextView) badge3.findViewById(R.id.profile_fragment_statistics_badge_count)).setTextColor(getResources().getColor(R.color.custom_light_grey));
                ((TextView) badge4.findViewById(R.id.profile_fragment_statistics_badge_count)).setTextColor(getResources().getColor(R.color.custom_orange));
                ((TextView) badge1.findViewById(R.id.profile_fragment_statistics_badge_pt)).setTextColor(getResources().getColor(R.color.custom_green));
                ((TextView) badge2.findViewById(R.id.profile_fragment_statistics_badge_pt)).setTextColor(getResources().getColor(R.color.custom_red));
                ((TextView) badge3.findViewById(R.id.profile_fragment_statistics_badge_pt)).setTextColor(getResources().getColor(R.color.custom_light_grey));
                ((TextView) badge4.findViewById(R.id.profile_fragment_statistics_badge_pt)).setTextColor(getResources().getColor(R.color.custom_orange));

                ((TextView) badge1.findViewById(R.id.profile_fragment_statistics_badge_pt)).setText("Score");
                ((TextView) badge2.findViewById(R.id.profile_fragment_statistics_badge_pt)).setText("Score");
                ((TextView) badge3.findViewById(R.id.profile_fragment_statistics_badge_pt)).setText("Score");
                ((TextView) badge4.findViewById(R.id.profile_fragment_statistics_badge_pt)).setText("Score");
                ((TextView) badge1.findViewById(R.id.profile_fragment_statistics_badge_count)).setText("1pt");
                ((TextView) badge2.findViewById(R.id.profile_fragment_statistics_badge_count)).setText("4pts");
                ((TextView) badge3.findViewById(R.id.profile_fragment_statistics_badge_count)).setText("6pts");
                ((TextView) badge4.findViewById(R.id.profile_fragment_statistics_badge_count)).setText("10pts");
                ((TextView) badge1.findViewById(R.id.profile_fragment_statistics_badge_divider)).setBackgroundColor(getResources().getColor(R.color.custom_green));
                ((TextView) badge2.findViewById(R.id.profile_fragment_statistics_badge_divider)).setBackgroundColor(getResources().getColor(R.color.custom_red));
                ((TextView) badge3.findViewById(R.id.profile_fragment_statistics_badge_divider)).setBackgroundColor(getResources().getColor(R.color.custom_light_grey));
                ((TextView) badge4.findViewById(R.id.profile_fragment_statistics_badge_divider)).setBackgroundColor(getResources().getColor(R.color.custom_orange));

                // The close button lives in the dialog's content view, so it is found through the
                // dialog rather than the fragment's layout.
                dialog.show();

                TextView declineButton = (TextView) dialog.findViewById(R.id.ranking_rules_btn);
                // if decline button is clicked, close the custom dialog
                declineButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Close dialog
                        dialog.dismiss();
                    }
                });
            }
        });

        leftTimeline.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Left moves back in time and stops at 12, the oldest month the helpers name.
                // Example: from 1, the current month, it goes to 2, last month.
                if(currentPosition < 12){
                    Map<String, String> flurryBetParams = new HashMap<String, String>();
                    flurryBetParams.put("month", getURLMonth(currentPosition));
                    FlurryAgent.logEvent("rankingPage_swipeMonth");
                    currentPosition++;
                    updateUI();
                }
            }
        });

        rightTimeline.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Right moves forward and stops at 0, the all-time view, which sits just past the
                // current month.
                if(currentPosition > 0){
                    Map<String, String> flurryBetParams = new HashMap<String, String>();
                    flurryBetParams.put("month", getURLMonth(currentPosition));
                    FlurryAgent.logEvent("rankingPage_swipeMonth");
                    currentPosition--;
                    updateUI();
                }
            }
        });

        // Rewrites the time-left label every second for one hour after the view is built; onFinish
        // does nothing, so the label then stops changing. It ticks even while the label is hidden
        // for other periods.
        new CountDownTimer(3600*1000, 1000){

            @Override
            public void onTick(long mi)
            {
                timeLeft.setText(getTimeleft());
            }

            @Override
            public void onFinish()
            {

            }

        }.start();

        // First load uses the starting position 1, the current month.
        updateUI();
        FlurryAgent.onPageView();
        Map<String, String> flurryBetParams = new HashMap<String, String>();
        flurryBetParams.put("month", "currentMonth");
        FlurryAgent.logEvent("rankingPage_shown");

        return view;
    }

    /**
     * Writes the question, bronze, silver and gold counts as "X" plus the number into badge1 to
     * badge4. A null position or "All Leagues" reads the counts from the object itself; any other
     * value reads them from its leagues object under that name. A failed read leaves that count
     * and the ones after it at 0. The badge fields must already be set, which happens only when
     * the rules dialog has been opened.
     */
    private void setBadgeValue(JSONObject Jobj, String position){
        int q = 0;
        int b = 0;
        int s = 0;
        int g = 0;
        try
        {
            // if the filter is all league
            if(position == null || position.equals("All Leagues"))
            {
                // then load the all league rating info
            }
            else
            {
                // get the OBJ of this league
                Jobj = Jobj.getJSONObject("leagues").getJSONObject(position);
            }
            q = Jobj.getInt("question");
            b = Jobj.getInt("bronze");
            s = Jobj.getInt("silver");
            g = Jobj.getInt("gold");
        }
        catch (Exception e)
        {
        }

        //Set the rating
        ((TextView) badge1.findViewById(R.id.profile_fragment_statistics_badge_count)).setText("X" + q);
        ((TextView) badge2.findViewById(R.id.profile_fragment_statistics_badge_count)).setText("X" + b);
        ((TextView) badge3.findViewById(R.id.profile_fragment_statistics_badge_count)).setText("X" + s);
        ((TextView) badge4.findViewById(R.id.profile_fragment_statistics_badge_count)).setText("X" + g);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // update holds the most recent load; its progress dialog is passed along so both are
        // stopped together.
        if (update != null)
            Utils.cancelWithDialog(update, update.progress);
        super.onDestroy();
    }

    /**
     * Relabels the timeline for currentPosition and starts a new load; the time-left text shows
     * only for position 1, since only the current month is still running.
     */
    public void updateUI()
    {
        if(currentPosition == 1){
            timeLeft.setVisibility(View.VISIBLE);
            timeleftText.setVisibility(View.VISIBLE);
        }
        else{
            timeLeft.setVisibility(View.GONE);
            timeleftText.setVisibility(View.GONE);
        }

        // The middle label names the selected period, the left label one step older (blank at 12)
        // and the right label one step newer (blank at 0). From position 1 the right label reads
        // "All TIME", because position 0 is next.
        middleTimeline.setText(getMonthText(currentPosition));
        if(currentPosition == 12)
            leftTimeline.setText("");
        else{
            leftTimeline.setText("<"+getShortMonthText(currentPosition + 1));
            // Hides the left label when it would name that fixed month, so stepping back ends
            // before it. The match depends on getShortMonthText joining the short month and year
            // with no space.
            if(leftTimeline.getText().equals("<Dec2014"))
            {
                leftTimeline.setVisibility(View.INVISIBLE);
            }
            else
                leftTimeline.setVisibility(View.VISIBLE);
        }
        if(currentPosition == 0)
            rightTimeline.setText("");
        else
            rightTimeline.setText(getShortMonthText(currentPosition - 1) + ">");

        // A new task each time, because an AsyncTask can be executed only once; the field keeps
        // the latest for onDestroy.
        update = new Update();
        update.execute();
    }

    /**
     * Month sent to the server: position 0 yields no month number, any other position the calendar
     * month 1..12 from getMonthint.
     */
    private String getURLMonth(int i)
    {
        String s = "";

        if (i == 0)
            s = "";
        else
            s = String.valueOf(getMonthint(i));

        return s;
    }

    /**
     * Full month name plus year; position 0 is labelled all time instead.
     */
    private String getMonthText(int i)
    {
        String s = "";
        Calendar c = Calendar.getInstance();
        if (i == 0)
            s = "All TIME";
        else
        {
            int k = getMonthint(i);
            int month = c.get(Calendar.MONTH)+1;
            // A month number above the current month must lie in the past year. Example: in March,
            // position 4 gives 12, and 12 > 3, so December is followed by the previous year.
            if (k > month)
                s = dfs.getMonths()[k-1] + (c.get(Calendar.YEAR) - 1);
            else
                s = dfs.getMonths()[k-1] + c.get(Calendar.YEAR);
        }

        return s;
    }

    /**
     * Same rules as getMonthText with short names, giving text such as "Dec" directly followed by
     * the year.
     */
    private String getShortMonthText(int i)
    {
        String s = "";
        Calendar c = Calendar.getInstance();
        if (i == 0)
        {
            s = "All TIME";
        }
        else
        {
            int k = getMonthint(i);
            int month = c.get(Calendar.MONTH)+1;
            if (k > month)
                s = dfs.getShortMonths()[k-1] + (c.get(Calendar.YEAR) - 1);
            else
                s = dfs.getShortMonths()[k-1] + c.get(Calendar.YEAR);
        }

        return s;
    }

    /**
     * Turns a position into a calendar month 1..12 by counting back from the current month and
     * wrapping past January. Example in March (3): position 1 gives 3, 3 gives 1, 4 gives 0 so it
     * wraps to (3+12)-3 = 12, December, and 12 gives 15-11 = 4, April. Position 0 gives 0.
     */
    private int getMonthint(int i)
    {
        int num = 0;
        Calendar c = Calendar.getInstance();
        if (i == 0)
        {
            num = 0;
        }
        else
        {

            int month = c.get(Calendar.MONTH)+1;
            num = month - (i-1);

            if (num <= 0)
                num = (month + 12) - (i-1);
        }

        return num;
    }


    /**
     * Time until midnight on the first day of next month, formatted as days, hours and minutes,
     * e.g. "2d3h30m".
     */
    private String getTimeleft()
    {
        Calendar c = Calendar.getInstance();
        Calendar c1 = Calendar.getInstance();
        // Clearing zeroes every field, so the three-argument set below still lands at midnight.
        c1.clear();
        // In December (month index 11) the target is January 1 of the next year.
        if(c.get(Calendar.MONTH) == 11)
            c1.set(c.get(Calendar.YEAR) + 1, 0, 1);
        else
            c1.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 1, 0, 0, 0);

        long diff = c1.getTimeInMillis() - c.getTimeInMillis();
        // Example: a diff of 185,415,000 ms is 2 whole days; the 12,615,000 ms left over are 3
        // whole hours; diff modulo one hour is 1,815,000 ms, which is 30 whole minutes.
        int day = (int) (diff/(1000 * 60 * 60 * 24));
        int hour = (int) ((diff%(1000 * 60 * 60 * 24))/(1000 * 60 * 60));
        // Minutes come from diff too, so they stay in step with the hours; seconds are dropped.
        int min = (int) ((diff%(1000 * 60 * 60))/(1000 * 60));
        return day +"d"+ hour +"h"+ min +"m";
    }

    /**
     * Reads each row straight from jsonArray at draw time, so replacing that array and calling
     * notifyDataSetChanged is enough to show a new period.
     */
    private class ItemAdapter extends BaseAdapter {

        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        @Override
        public int getCount() {

            // Null before the first successful load, which shows an empty list.
            return jsonArray != null? jsonArray.length(): 0;
        }

        @Override
        public Object getItem(int i) {
            // Only the position is returned; row data is always read from jsonArray.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            ViewHolder vh;
            // Inflates only when there is no recycled view; the holder in the tag saves the
            // lookups on reuse. The badge is hidden once, at inflation.
            if (convertView == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.games_past_ranking_ranking_item, parent, false);
                vh = new ViewHolder();
                vh.name = (TextView) view.findViewById(R.id.games_past_ranking_ranking_item_name);
                vh.photo = (RoundedImageView) view.findViewById(R.id.games_past_ranking_ranking_item_photo);
                vh.gain = (TextView) view.findViewById(R.id.games_past_ranking_ranking_item_gain);
                vh.rank = (TextView) view.findViewById(R.id.games_past_ranking_ranking_item_rank);
                vh.badge = (ImageView) view.findViewById(R.id.games_past_ranking_ranking_item_badge);
                vh.fblogo = (ImageView) view.findViewById(R.id.games_past_ranking_ranking_item_fb_logo);
                vh.badge.setVisibility(View.GONE);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }

            try {
                JSONObject row = jsonArray.getJSONObject(position);
                String pts = row.getString("score")+"pts";
                String ptsCompare = "pts";
                SpannableString ptsSplit = new SpannableString(pts);
                // Shrinks the "pts" suffix to 70 percent. Example: score 42 gives "42pts", and the
                // span covers indexes 2 to 5.
                ptsSplit.setSpan(new RelativeSizeSpan(0.7f), pts.indexOf(ptsCompare), pts.length(), 0);
                vh.gain.setText(ptsSplit);
                vh.name.setText(row.getString("username"));
                vh.rank.setText(row.getString("rank"));
                String PictureUrl = row.getString("pictureURL");
                // No avatarCode key loads the picture URL; a key with a real value uses the
                // bundled drawable from Utils.getDrawable; a key holding null, the text "null" or
                // an empty string falls back to the URL.
                if(!row.has("avatarCode"))
                    imageLoader.displayImage(PictureUrl, vh.photo, options,animateFirstListener);
                else{
                    if(row.getString("avatarCode") != null && !"null".equals(row.getString("avatarCode")) && !row.getString("avatarCode").isEmpty())
                        vh.photo.setImageResource(Utils.getDrawable(getActivity(), row.getString("avatarCode")));
                    else
                        imageLoader.displayImage(PictureUrl, vh.photo, options,animateFirstListener);
                }

                // The current user's row is red and others green; both branches set all three
                // colors because recycled views keep the previous row's colors.
                if(row.getString("username").equals(Constants.USER.getString("username"))){
                    vh.name.setTextColor(getResources().getColor(R.color.custom_red));
                    vh.gain.setTextColor(getResources().getColor(R.color.custom_red));
                    vh.rank.setTextColor(getResources().getColor(R.color.custom_red));
                }
                else
                {
                    vh.name.setTextColor(getResources().getColor(R.color.custom_green));
                    vh.gain.setTextColor(getResources().getColor(R.color.custom_green));
                    vh.rank.setTextColor(getResources().getColor(R.color.custom_green));
                }
                // Shows the logo when the row is followed and keeps its space when not.
                if(row.has("isFollowing")){
                    if(row.getBoolean("isFollowing"))
                        vh.fblogo.setVisibility(View.VISIBLE);
                    else
                        vh.fblogo.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                // A bad row logs its stack trace and is shown with whatever fields were set before
                // the failure.
                e.printStackTrace();
            }
            return view;
        }

        private class ViewHolder {
            public TextView name, gain, rank;
            public RoundedImageView photo;
            public ImageView badge, fblogo;
        }
    }

    /**
     * One ranking load. The progress dialog is built when the task is constructed, so
     * getActivity() must be non-null at that point.
     */
    private class Update extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog progress = new ProgressDialog(getActivity());
        // Filled in the background and handed to the list in onPostExecute, on the UI thread.
        private JSONArray rows = null;

        @Override
        protected void onPreExecute()
        {
            // The dialog cannot be dismissed by the user; it is closed in onPostExecute.
            progress.setCancelable(false);
            progress.setTitle("Loading");
            progress.setMessage("Wait while loading...");
            progress.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                app = (UILApplication) getActivity().getApplication();
                // The league filter is read from the application's league map under the ranking
                // page key; the month comes from currentPosition as it is when this runs.
                String filterLeague = app.getLeagues().get(Constants.Filter_Ranking_Page);
                // Runs off the UI thread. The rows reach the adapter in onPostExecute.
                jsonObject = ConnectServer.GetJsonObjectGet(Constants.getURLRanking(Constants.USER.getString("userId"), getURLMonth(currentPosition), filterLeague));
                // A reply without rankScores throws here and leaves rows null.
                rows = jsonObject.getJSONArray("rankScores");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void s)
        {
            // After a failed load the previous rows stay, so the list keeps showing the earlier
            // period.
            if (rows != null) {
                jsonArray = rows;
            }

            // The first completion creates the adapter and its click handler; later ones only
            // notify. The handler reads jsonArray at click time, so it follows later loads.
            if(adapter == null)
            {
                adapter = new ItemAdapter();
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        try {
                            // Opens the profile for the tapped row's userId.
                            Utils.StartProfileActivity4others(getActivity(),jsonArray.getJSONObject(i).getString("userId"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            else{
                adapter.notifyDataSetChanged();
            }

            // Closed only after the list has its new data, so the spinner covers the whole load.
            progress.dismiss();
            super.onPostExecute(s);
        }
    }
}
