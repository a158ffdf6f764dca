/*
 * Shows a user's profile statistics: it downloads the profile JSON once in a background task, then
 * draws a score pie, four medal badges, three win/loss/tie doughnuts and a net doughnut from its
 * userStats object. Update starts in onCreate behind a progress dialog. On success it hands the
 * JSON to the host through OnDataReceivedListener, wires the monthly/all tabs and the league
 * spinner, and calls UpdateUI. UpdateUI picks the monthly or all-time sections, rebuilds the
 * shared leagues list and calls the chart and badge helpers. The helpers rely on that order,
 * because setData reads leagues and ifZeroTotalScore, which are set earlier in the same pass.
 */
package com.renvato.fragments.profile;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Legend;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.achartengine.GraphicalView;
import org.achartengine.chart.DoughnutChart;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileStatisticsFragment extends Fragment {

	/**
	 * Profile response. doInBackground assigns it on a background thread, and the UI thread reads
	 * it only from onPostExecute onward, where its userStats object feeds every chart.
	 */
	private JSONObject jsonObject;
	private PieChart mChart;
	/**
	 * Keys of the selected period's score "leagues" object, rebuilt by each UpdateUI call. setData
	 * and the spinner builders index into it, so it must be filled before either runs.
	 */
	private ArrayList<String> leagues;
	/**
	 * Medal keys in slice order. Index i here pairs with medals_name at the same index when
	 * setData_league builds the chart, so both lists must keep the same length and order.
	 */
	private ArrayList<String> medals;
	private ArrayList<String> medals_name;
	private View view;
	private View badge1, badge2, badge3, badge4;
	/**
	 * Selected period, either "monthly" (the default) or "all". The tab listeners change it, and
	 * the spinner listener reuses it so that a league choice keeps the current period.
	 */
	private String currentType = "monthly";
	private TextView monthly;
	private TextView all;
	private Spinner spinner;
	/**
	 * setPieChartScore sets this from the period total before setData reads it. When true, every
	 * league slice is raised by one so that a zero total still draws a pie.
	 */
	private boolean ifZeroTotalScore = false;
	private String userId;
	/** The profile load started in onCreate, cancelled in onDestroy. */
	private Update update;
	
	/**
	 * Stores the user id in the arguments, and onCreate reads it back under the same key.
	 */
	public static ProfileStatisticsFragment newInstance(String userId) {

		ProfileStatisticsFragment myFragment = new ProfileStatisticsFragment();

		Bundle args = new Bundle();
		args.putString("EXTRA_USER_ID", userId);
		myFragment.setArguments(args);

		return myFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A missing id falls back to an empty string before it is used to build the profile URL.
		userId = getArguments().getString("EXTRA_USER_ID", "");
		// Update's field initializer creates its ProgressDialog from getActivity(), so the task
		// can only be built once the fragment is attached. That holds by onCreate, because
		// onAttach runs first.
		update = new Update();
		// From Honeycomb on, plain execute() runs tasks one at a time on a shared serial executor,
		// so the thread-pool executor keeps this download from queueing behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {	
        	update.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	update.execute();
        }
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Passes the task together with the dialog opened in onPreExecute. That dialog cannot be
		// dismissed by the user, and onPostExecute closes it only if the task completes.
		Utils.cancelWithDialog(update, update.progress);
		super.onDestroy();
	}

	/**
	 * Receives the downloaded profile JSON once, from onPostExecute, and only when the response
	 * has no "error" key.
	 */
	public interface OnDataReceivedListener {
		public void onDataReceived(JSONObject jsonData);
	}

	/**
	 * Set in onAttach, whose cast fails at once for a non-implementing host, so onPostExecute
	 * calls it without a check.
	 */
	OnDataReceivedListener mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here at attach time rather than
			// when the download finishes.
			mCallback = (OnDataReceivedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view is kept in a field because every chart and badge helper looks up its target
		// views in it.
		view = inflater.inflate(R.layout.profile_fragment_statistics, null);

		// Field and layout ids run in reverse: badge1 is layout badge4, and so on. Badges 1 to 4
		// show win, 3rd, 2nd and 1st tier at 1, 4, 6 and 10 points, the same weights
		// setPieChartScore_league uses. setBadgeValue fills them from question, bronze, silver and
		// gold.
		badge1 = view
				.findViewById(R.id.profile_fragment_statistics_badge4);
		badge2 = view
				.findViewById(R.id.profile_fragment_statistics_badge3);
		badge3 = view
				.findViewById(R.id.profile_fragment_statistics_badge2);
		badge4 = view
				.findViewById(R.id.profile_fragment_statistics_badge1);

		((ImageView) badge1
				.findViewById(R.id.profile_fragment_statistics_badge_image))
				.setImageResource(R.drawable.badge_win2x);
		((ImageView) badge2
				.findViewById(R.id.profile_fragment_statistics_badge_image))
				.setImageResource(R.drawable.badge_3tier2x);
		((ImageView) badge3
				.findViewById(R.id.profile_fragment_statistics_badge_image))
				.setImageResource(R.drawable.badge_2tier2x);
		((ImageView) badge4
				.findViewById(R.id.profile_fragment_statistics_badge_image))
				.setImageResource(R.drawable.badge_1tier2x);

		
		((TextView) badge1
				.findViewById(R.id.profile_fragment_statistics_badge_count))
				.setTextColor(getResources().getColor(R.color.custom_green));
		
		((TextView) badge2
				.findViewById(R.id.profile_fragment_statistics_badge_count))
				.setTextColor(getResources().getColor(R.color.custom_red));
		
		((TextView) badge3
				.findViewById(R.id.profile_fragment_statistics_badge_count))
				.setTextColor(getResources().getColor(R.color.custom_light_grey));
		
		((TextView) badge4
				.findViewById(R.id.profile_fragment_statistics_badge_count))
				.setTextColor(getResources().getColor(R.color.custom_orange));
		
		((TextView) badge1.findViewById(R.id.profile_fragment_statistics_badge_pt))
				.setTextColor(getResources().getColor(R.color.custom_green));
		((TextView) badge2.findViewById(R.id.profile_fragment_statistics_badge_pt))
				.setTextColor(getResources().getColor(R.color.custom_red));
		((TextView) badge3.findViewById(R.id.profile_fragment_statistics_badge_pt))
				.setTextColor(getResources().getColor(R.color.custom_light_grey));
		((TextView) badge4.findViewById(R.id.profile_fragment_statistics_badge_pt))
				.setTextColor(getResources().getColor(R.color.custom_orange));

		((TextView) badge1.findViewById(R.id.profile_fragment_statistics_badge_pt)).setText("1pt");
		((TextView) badge2.findViewById(R.id.profile_fragment_statistics_badge_pt)).setText("4pts");
		((TextView) badge3.findViewById(R.id.profile_fragment_statistics_badge_pt)).setText("6pts");
		((TextView) badge4.findViewById(R.id.profile_fragment_statistics_badge_pt)).setText("10pts");

		((TextView) badge1.findViewById(R.id.profile_fragment_statistics_badge_divider)).setBackgroundColor(getResources()
				.getColor(R.color.custom_green));
		((TextView) badge2.findViewById(R.id.profile_fragment_statistics_badge_divider)).setBackgroundColor(getResources()
				.getColor(R.color.custom_red));
		((TextView) badge3.findViewById(R.id.profile_fragment_statistics_badge_divider)).setBackgroundColor(getResources()
				.getColor(R.color.custom_light_grey));
		((TextView) badge4.findViewById(R.id.profile_fragment_statistics_badge_divider)).setBackgroundColor(getResources()
				.getColor(R.color.custom_orange));
		
		// These views are only looked up here; they are configured and given listeners once the
		// download completes.
		mChart = (PieChart) view.findViewById(R.id.chart1);
		monthly = (TextView) view.findViewById(R.id.profile_fragment_statistics_monthlybn);
		all = (TextView) view.findViewById(R.id.profile_fragment_statistics_allbn);
		spinner = (Spinner) view.findViewById(R.id.profile_fragment_statistics_spinner);
		return view;
	}

	
	/**
	 * Redraws every statistic for one period and league from jsonObject. "all" reads the
	 * totalScore, totalMedal and all sections; "monthly" reads monthScore, monthMedal and monthly;
	 * any other type changes nothing. A null league or "All Leagues" shows the whole period, and
	 * any other name shows only that league.
	 */
	private void UpdateUI(String type, String league)
	{
		// The three lists are rebuilt on each call. medals and medals_name always get the same
		// four entries, while leagues follows the chosen period's keys.
		leagues = new ArrayList<String>();
		medals = new ArrayList<String>();
		medals_name = new ArrayList<String>();
		
		medals.add("gold");
		medals.add("silver");
		medals.add("bronze");
		medals.add("question");

		medals_name.add("1st TIER");
		medals_name.add("2nd TIER");
		medals_name.add("3rd TIER");
		medals_name.add("WIN");
		if(type.equals("all")){
			try {
				// leagues is filled from the score object before any chart call, because setData
				// and the spinner lists read it.
				Iterator<String> iter = jsonObject.getJSONObject("userStats").getJSONObject("totalScore").getJSONObject("leagues").keys();
				while (iter.hasNext()) {
					leagues.add(iter.next());
				}		
			
				if(league != null)
				{
					if(league.equals("All Leagues"))
					{
						setPieChartScore(jsonObject.getJSONObject("userStats").getJSONObject("totalScore"));
					}
					else
					{
						// A single league's pie is built from its medal counts, not from the
						// per-league score used in the all-leagues pie.
						setPieChartScore_league(jsonObject.getJSONObject("userStats").getJSONObject("totalMedal").getJSONObject("leagues").getJSONObject(league));
					}
				}
				else
				{
					setPieChartScore(jsonObject.getJSONObject("userStats").getJSONObject("totalScore"));
				}
							
				// Badges and win/loss/tie charts receive the league and narrow to it themselves.
				setBadgeValue(jsonObject.getJSONObject("userStats").getJSONObject("totalMedal"),league);
				setPieChat4WinLossTie(jsonObject.getJSONObject("userStats").getJSONObject("all"), league);

				// The empty-state switch uses the period totals only, whatever league is selected.
				// Wins 0, ties 0 and losses 0 show the hint and hide the data panel.
				int all_activity = jsonObject.getJSONObject("userStats").getJSONObject("all").getInt("wins")
						+ jsonObject.getJSONObject("userStats").getJSONObject("all").getInt("ties")
						+ jsonObject.getJSONObject("userStats").getJSONObject("all").getInt("losses");
				if(all_activity == 0)
				{
					view.findViewById(R.id.profile_fragment_statistics_hint).setVisibility(View.VISIBLE);
					view.findViewById(R.id.profile_fragment_statistics_data).setVisibility(View.GONE);
				}
				else{
					view.findViewById(R.id.profile_fragment_statistics_hint).setVisibility(View.GONE);
					view.findViewById(R.id.profile_fragment_statistics_data).setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		else if(type.equals("monthly")){
			try {
				Iterator<String> iter = jsonObject.getJSONObject("userStats").getJSONObject("monthScore").getJSONObject("leagues").keys();
				while (iter.hasNext()) {
					leagues.add(iter.next());
				}
			
				
				// Same dispatch as the all-time branch, on the monthly sections.
				if (league != null){
					if(league.equals("All Leagues"))
					{
						setPieChartScore(jsonObject.getJSONObject("userStats").getJSONObject("monthScore"));
					}
					else
					{
						setPieChartScore_league(jsonObject.getJSONObject("userStats").getJSONObject("monthMedal").getJSONObject("leagues").getJSONObject(league));
					}					
				}
				else
				{
					setPieChartScore(jsonObject.getJSONObject("userStats").getJSONObject("monthScore"));
				}
				
				setBadgeValue(jsonObject.getJSONObject("userStats").getJSONObject("monthMedal"), league);
				setPieChat4WinLossTie(jsonObject.getJSONObject("userStats").getJSONObject("monthly"), league);
				int monthly_activity = jsonObject.getJSONObject("userStats").getJSONObject("monthly").getInt("wins")
						+ jsonObject.getJSONObject("userStats").getJSONObject("monthly").getInt("ties")
						+ jsonObject.getJSONObject("userStats").getJSONObject("monthly").getInt("losses");
				
				if(monthly_activity == 0)
				{
					view.findViewById(R.id.profile_fragment_statistics_hint).setVisibility(View.VISIBLE);
					view.findViewById(R.id.profile_fragment_statistics_data).setVisibility(View.GONE);
				}
				else{
					view.findViewById(R.id.profile_fragment_statistics_hint).setVisibility(View.GONE);
					view.findViewById(R.id.profile_fragment_statistics_data).setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Writes the four medal counts into the badges as "X" plus the count; for example, 3 gold
	 * shows "X3" on badge4. For a named league it first narrows data to leagues.<league>. A
	 * missing key leaves that count and every later one at 0, while counts already read keep their
	 * values.
	 */
	private void setBadgeValue(JSONObject data, String league) {
		int value1 = 0;
		int value2 = 0;
		int value3 = 0;
		int value4 = 0;
		try {
			if(league != null){
				if(!league.equals("All Leagues"))
				data = data.getJSONObject("leagues").getJSONObject(league);
			}
			value1 = data.getInt("question");
			value2 = data.getInt("bronze");
			value3 = data.getInt("silver");
			value4 = data.getInt("gold");
		} catch (Exception e) {
		}
		
		((TextView) badge1
				.findViewById(R.id.profile_fragment_statistics_badge_count))
				.setText("X" + value1);
		((TextView) badge2
				.findViewById(R.id.profile_fragment_statistics_badge_count))
				.setText("X" + value2);
		((TextView) badge3
				.findViewById(R.id.profile_fragment_statistics_badge_count))
				.setText("X" + value3);
		((TextView) badge4
				.findViewById(R.id.profile_fragment_statistics_badge_count))
				.setText("X" + value4);
	}

	/**
	 * For a named league, wins, losses, ties and the net figures come from leagues.<league> via
	 * netGain and netLose. Otherwise they come from the period object via coinGain and coinLosses.
	 * Any exception leaves the unread values at 0, and the charts are still drawn.
	 */
	private void setPieChat4WinLossTie(JSONObject data, String league) {
		int wins = 0;
		int losses = 0;
		int ties = 0;
		int netwin = 0;
		int netloss = 0;

		try {
			if(league != null){
				if(!league.equals("All Leagues"))
					{
						data = data.getJSONObject("leagues").getJSONObject(league); 
						netwin = data.getInt("netGain");
						netloss = data.getInt("netLose");
					}else
					{
						netwin = data.getInt("coinGain");
						netloss = data.getInt("coinLosses");
					}
			}
			else{
				netwin = data.getInt("coinGain");
				netloss = data.getInt("coinLosses");
			}
			wins = data.getInt("wins");
			losses = data.getInt("losses");
			ties = data.getInt("ties");
		} catch (Exception e) {
		}

		// Each doughnut sets one outcome against the other two. For example, 3 wins, 1 loss and 0
		// ties gives 3 against 1 and shows 75%.
		AddPieChart(wins, losses + ties,
				R.id.profile_fragment_statistics_piechart_win, R.color.custom_orange);
		AddPieChart(losses, wins + ties,
				R.id.profile_fragment_statistics_piechart_lose, R.color.custom_bule);
		AddPieChart(ties, losses + wins,
				R.id.profile_fragment_statistics_piechart_draw, R.color.custom_green);

		// The gain tile passes isLoss false, so its left bar is hidden; the loss tile passes true
		// and hides its right bar.
		setTextValue(false,
				view.findViewById(R.id.profile_fragment_statistics_piechart_netwin),
				"$" + Utils.getShortNum(netwin), "GAIN", R.color.custom_orange);

		setTextValue(true,
				view.findViewById(R.id.profile_fragment_statistics_piechart_netloss),
				"$" + Utils.getShortNum(netloss), "LOST", R.color.custom_bule);

		// The net doughnut's center label shows netwin + netloss.
		AddPieChart(netwin, netloss, netwin + netloss);

	}

	/**
	 * Loads the profile off the UI thread, then wires the data-dependent controls on the UI
	 * thread. It owns the dialog that onDestroy closes.
	 */
	private class Update extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress = new ProgressDialog(getActivity());
		
		@Override
	    protected void onPreExecute() {
	        // Not cancelable, so the dialog stays until onPostExecute dismisses it on either
	        // branch, or onDestroy does.
	        progress.setCancelable(false);
	        progress.setTitle("Loading");
			progress.setMessage("Wait while loading...");
			progress.show();
	        super.onPreExecute();
	    }

	    
		@Override
		protected Void doInBackground(Void... params) {
			// The empty object is replaced at once by the server result, and onPostExecute calls
			// has() on whatever this returns.
			jsonObject = new JSONObject();
			jsonObject = ConnectServer.GetJsonObjectGet(Constants.getURLProfile(userId));

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A response with an "error" key only closes the dialog: the listener is not called,
			// no tab or spinner handlers are set, and the charts stay unconfigured.
			if (jsonObject.has("error")) {
				progress.dismiss();
			} else {
				// The host receives the JSON before any chart is drawn.
				mCallback.onDataReceived(jsonObject);
				// The monthly tab restyles both tabs, switches currentType and redraws the whole
				// period with no league. It then replaces the spinner adapter with the new
				// period's league list.
				monthly.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						FlurryAgent.logEvent("profilePage_History_monthly_shown");
						monthly.setBackgroundResource(R.drawable.profile_textview_roundcorner_left_selected);
						monthly.setTextColor(Color.WHITE);
						all.setBackgroundResource(R.drawable.profile_textview_roundcorner_right);
						all.setTextColor(getResources().getColor(R.color.custom_green));
						
						currentType = "monthly";
						UpdateUI(currentType,null);
						String [] objects;
						// When the first league key is "score", the spinner offers only "All
						// Leagues". Otherwise it lists "All Leagues" and then every key; for
						// example, keys [A, B] give [All Leagues, A, B].
						if (leagues.get(0).equals("score"))
						{
							objects = new String[]{"All Leagues"};
						}
						else
						{
							objects = new String[leagues.size() + 1];
							objects[0] = "All Leagues";
							for(int i = 1; i < leagues.size() + 1; i++)
							{
								objects[i] = leagues.get(i - 1);
							}
							
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.profile_fragment_statistics_spinner_item, objects);					
						spinner.setAdapter(adapter);											
					}
				});
				
				// The all-time tab mirrors the monthly one with the selected styles swapped.
				all.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						FlurryAgent.logEvent("profilePage_History_all_shown");
						monthly.setBackgroundResource(R.drawable.profile_textview_roundcorner_left);
						all.setTextColor(Color.WHITE);
						all.setBackgroundResource(R.drawable.profile_textview_roundcorner_right_selected);
						monthly.setTextColor(getResources().getColor(R.color.custom_green));
						
						currentType = "all";
						UpdateUI(currentType,null);
						
						String [] objects;
						if (leagues.get(0).equals("score"))
						{
							objects = new String[]{"All Leagues"};
						}
						else
						{
							objects = new String[leagues.size() + 1];
							objects[0] = "All Leagues";
							for(int i = 1; i < leagues.size() + 1; i++)
							{
								objects[i] = leagues.get(i - 1);
							}							
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.profile_fragment_statistics_spinner_item, objects);					
						spinner.setAdapter(adapter);			
					}
				});

				// The first draw uses the default "monthly" period and all leagues. It must run
				// before the list below because it fills leagues.
				UpdateUI(currentType,null);
				
				String [] objects;
				if (leagues.get(0).equals("score"))
				{
					objects = new String[]{"All Leagues"};
				}
				else
				{
					objects = new String[leagues.size() + 1];
					objects[0] = "All Leagues";
					for(int i = 1; i < leagues.size() + 1; i++)
					{
						objects[i] = leagues.get(i - 1);
					}
					
				}
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.profile_fragment_statistics_spinner_item, objects);
				
				spinner.setAdapter(adapter);
				// A selection redraws the current period for the league named by the row text, so
				// item texts must match the JSON league keys or be "All Leagues".
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int i, long l) {

						// The row view can be null, and then the whole period is shown. tv is
						// dereferenced only when view is non-null.
						TextView tv = ((TextView) view);
						if(view != null)
							UpdateUI(currentType,tv.getText().toString());
						else
							UpdateUI(currentType,"All Leagues");
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});

				
				// The dialog closes only after every view and listener is set up.
				progress.dismiss();
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Configures the MPAndroidChart pie for a whole period: no touch or rotation, a white hole,
	 * the total over "(pts)" in the center in Lato Bold, and a legend to the right.
	 * ifZeroTotalScore is set here before setData reads it.
	 */
	private void setPieChartScore(JSONObject data) {
		mChart.setHoleColor(Color.WHITE);
        mChart.setHoleRadius(60f);
        mChart.setDescription("");
        mChart.setDrawYValues(true);
        mChart.setDrawCenterText(true);

        mChart.setDrawHoleEnabled(true);
        mChart.setRotationAngle(0);
        mChart.setDrawXValues(false);
        mChart.setRotationEnabled(false);
        mChart.setUsePercentValues(false);
        mChart.setTouchEnabled(false);
        mChart.getPaint(14).setColor(getResources().getColor(R.color.custom_bule));

        // If "total" is missing, the exception skips the center text and the flag update, and
        // setData runs with the previous flag value.
        try {
        	String newline = System.getProperty("line.separator");
			String pts = "(pts)";
        	// For example, a total of 25 becomes "25", a line break, then "(pts)".
        	String score = data.getInt("total") + newline +pts;
        	if(data.getInt("total")==0)
			{
				ifZeroTotalScore = true;
			}
			else
			{
				ifZeroTotalScore = false;
			}
            mChart.setCenterText(score);
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
            mChart.setCenterTextTypeface(tf);
            mChart.setCenterTextSize(30f);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        setData(data);

        Legend l = mChart.getLegend();

        l.setTextSize(15f);
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(10f);
        l.setFormSize(20f);
        
        // Width is the display width minus 20, and height is half the width minus 15; a 720-pixel
        // display gives 700 by 345.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				getActivity().getWindowManager().getDefaultDisplay()
						.getWidth() - 20,
				getActivity().getWindowManager().getDefaultDisplay()
						.getWidth()
						/ 2 - 15);
		mChart.setLayoutParams(layoutParams);
	}

	/**
	 * Same chart setup for one league, but the center shows medal points: bronze ×4, silver ×6,
	 * gold ×10, question ×1. For example, 2 bronze, 1 silver, 0 gold and 3 question gives 8 + 6 +
	 * 0 + 3 = 17. Bold system typefaces replace the Lato asset.
	 */
	private void setPieChartScore_league(JSONObject data){
		mChart.setHoleColor(Color.WHITE);
        mChart.setHoleRadius(60f);
        mChart.setDescription("");
        mChart.setDrawYValues(true);
        mChart.setDrawCenterText(true);

        mChart.setDrawHoleEnabled(true);
        mChart.setRotationAngle(0);
        mChart.setDrawXValues(false);
        mChart.setRotationEnabled(false);
        mChart.setUsePercentValues(false);
        mChart.setTouchEnabled(false);
        mChart.getPaint(14).setColor(getResources().getColor(R.color.custom_bule));

        mChart.setCenterTextTypeface(Typeface.create("", Typeface.BOLD));
        mChart.setDescriptionTypeface(Typeface.create("", Typeface.BOLD));
        mChart.getPaint(8).setTypeface(Typeface.create("", Typeface.BOLD));
        
        try {
        	String newline = System.getProperty("line.separator");
			String pts = "(pts)";
        	String score = String.valueOf(data.getInt("bronze")*4 + data.getInt("silver")*6 + data.getInt("gold")*10 + data.getInt("question")*1) + newline + pts;
            mChart.setCenterText(score);
            mChart.setCenterTextSize(30f);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        setData_league(data);

        Legend l = mChart.getLegend();

        l.setTextSize(15f);
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(10f);
        l.setFormSize(20f);
        
        // Uses the full display width here, against width minus 20 in setPieChartScore; the height
        // is half the width minus 15 in both.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				getActivity().getWindowManager().getDefaultDisplay()
						.getWidth(), getActivity().getWindowManager()
						.getDefaultDisplay().getWidth() / 2 - 15);
		mChart.setLayoutParams(layoutParams);
	}
	
	
	/**
	 * Fills a tile with a top value, divider, bottom caption and two side bars tinted with the
	 * color resource. Text containing "$" draws its first character at 70%, as in "$500". Text
	 * containing "pt" shrinks from "pt" to the end, and this second span replaces the first when
	 * both match.
	 */
	private void setTextValue(boolean isLoss, View view, String top,
			String bottom, int color) {
		SpannableString top1 = null;
		if (top.contains("$")) {
			top1 = new SpannableString(top);
			top1.setSpan(new RelativeSizeSpan(0.7f), 0, 1, 0);
		}
		if (top.contains("pt")) {
			top1 = new SpannableString(top);
			top1.setSpan(new RelativeSizeSpan(0.7f), top.indexOf("pt"), top
					.length(), 0);
		}
		TextView v1 = (TextView) view
				.findViewById(R.id.games_detail_viewpager2_text_item_top);
		TextView v2 = (TextView) view
				.findViewById(R.id.games_detail_viewpager2_text_item_divider);
		TextView v3 = (TextView) view
				.findViewById(R.id.games_detail_viewpager2_text_item_bottom);

		TextView left = (TextView) view
				.findViewById(R.id.games_detail_viewpager2_text_item_left);
		TextView right = (TextView) view
				.findViewById(R.id.games_detail_viewpager2_text_item_right);

		if (top1 != null)
			v1.setText(top1);
		else
			v1.setText(top);
		v2.setBackgroundResource(color);
		left.setBackgroundResource(color);
		right.setBackgroundResource(color);
		v3.setText(bottom);

		// A loss tile hides its right bar and a gain tile its left. When the text is exactly "$0",
		// the other bar is hidden too, so a zero tile shows no bars.
		if (isLoss) {
			if (top.equals("$0")) {
				left.setVisibility(View.INVISIBLE);
			}

			right.setVisibility(View.INVISIBLE);
		} else {
			if (top.equals("$0"))
				right.setVisibility(View.INVISIBLE);

			left.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Draws an achartengine doughnut of value1 (in color) against value2 (dark grey), starting at
	 * the top, into the layoutId container. The container is sized to a third of the display
	 * width, and value1's share appears as a centered percentage. removeAllViews first means
	 * repeated UpdateUI calls replace charts rather than stack them.
	 */
	private void AddPieChart(int value1, int value2, int layoutId, int color) {
		DefaultRenderer mRenderer = new DefaultRenderer();
		MultipleCategorySeries mSeries = new MultipleCategorySeries("");

		int[] COLORS = new int[] { getResources().getColor(color),
				getResources().getColor(R.color.custom_dark_grey), };

		double[] VALUES = new double[] {value1, value2};

		String[] NAMES = new String[2];
		NAMES[0] = "86";
		NAMES[1] = "15";

		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setStartAngle(-90);
		mRenderer.setDisplayValues(false);
		mRenderer.setPanEnabled(false);
		mRenderer.setLabelsColor(Color.BLACK);
		mRenderer.setShowLegend(false);
		mRenderer.setShowLabels(false);
		mRenderer.setZoomEnabled(false);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.TRANSPARENT);

		mSeries.add(NAMES, VALUES);
		mRenderer.setScale(1.3f);

		// One renderer per color, in the same order as VALUES, so the first slice takes color and
		// the second dark grey.
		for (int i = 0; i < COLORS.length; i++) {
			SimpleSeriesRenderer renderer1 = new SimpleSeriesRenderer();
			renderer1.setColor(COLORS[i]);
			mRenderer.addSeriesRenderer(renderer1);
		}

		RelativeLayout layout = (RelativeLayout) view.findViewById(layoutId);
		layout.removeAllViews();
		layout.setLayoutParams(new LinearLayout.LayoutParams(getActivity()
				.getWindowManager().getDefaultDisplay().getWidth() / 3,
				getActivity().getWindowManager().getDefaultDisplay().getWidth() / 3));
		
		DoughnutChart pc = new DoughnutChart(mSeries, mRenderer);
		GraphicalView mChartView = new GraphicalView(getActivity(), pc);
		layout.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mChartView.repaint();

		TextView tv = new TextView(getActivity());
		// The percentage is integer-truncated, so 2 of 3 gives 66%. When both values are 0, the
		// divisor becomes 0 + 1 and the label reads 0% instead of dividing by zero.
		tv.setText(((value1 * 100) / (value1 + ((value1+value2)==0? 1 : value2))) + "%");
		tv.setTextSize(20);
		tv.setTextColor(getResources().getColor(color));
		tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(tv, lp);

	}

	/**
	 * Draws the net doughnut, value1 in orange against value2 in blue, in the netgain container
	 * sized to half the display width. coin appears in an inflated circle label at the center.
	 */
	private void AddPieChart(int value1, int value2, int coin) {
		DefaultRenderer mRenderer = new DefaultRenderer();
		MultipleCategorySeries mSeries = new MultipleCategorySeries("");

		final int[] COLORS = new int[] {
				getResources().getColor(R.color.custom_orange),
				getResources().getColor(R.color.custom_bule), };

		double[] VALUES = new double[] {value1, -value2};

		String[] NAMES = new String[2];
		NAMES[0] = "86";
		NAMES[1] = "15";

		mRenderer.setZoomButtonsVisible(false);
		// The start angle is 270 − 360 × VALUES[0] / (VALUES[0] + VALUES[1]), with VALUES[1]
		// already negated. For example, value1 30 and value2 10 give 270 − 360 × 30 / 20 = −270.
		mRenderer.setStartAngle((float) (270.0 - 360.0 * VALUES[0] / (VALUES[0] + VALUES[1])));

		mRenderer.setDisplayValues(false);
		mRenderer.setPanEnabled(false);
		mRenderer.setLabelsColor(Color.BLACK);
		mRenderer.setShowLegend(false);
		mRenderer.setShowLabels(false);
		mRenderer.setZoomEnabled(false);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.TRANSPARENT);

		mSeries.add(NAMES, VALUES);
		mRenderer.setScale(1.2f);
		
		for (int i = 0; i < COLORS.length; i++) {
			SimpleSeriesRenderer renderer1 = new SimpleSeriesRenderer();
			renderer1.setColor(COLORS[i]);
			mRenderer.addSeriesRenderer(renderer1);
		}

		RelativeLayout layout = (RelativeLayout) view
				.findViewById(R.id.profile_fragment_statistics_piechart_netgain);
		layout.removeAllViews();
		layout.setLayoutParams(new LinearLayout.LayoutParams(getActivity()
				.getWindowManager().getDefaultDisplay().getWidth() / 2,
				getActivity().getWindowManager().getDefaultDisplay()
						.getWidth() / 2));

		DoughnutChart pc = new DoughnutChart(mSeries, mRenderer);
		GraphicalView mChartView = new GraphicalView(view.getContext(), pc);
		layout.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mChartView.repaint();

		View tv = getActivity().getLayoutInflater().inflate(
				R.layout.games_detail_view_in_circle, null);
		TextView textview = (TextView) tv
				.findViewById(R.id.games_detail_view_in_circle_text);
		textview.setText(coin + "");

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(tv, lp);
	}
	/**
	 * Builds the single-league pie with one slice per medal, weighted gold 10, silver 6, bronze 4
	 * and question 1, using x index i so each slice's label is medals_name at the same position.
	 * For example, 2 gold gives a "1st TIER" slice of 20. A missing medal key skips only that
	 * slice.
	 */
	private void setData_league(JSONObject jsondata) {

        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        ArrayList<String> xVals = new ArrayList<String>();
		
		for (int i = 0; i < medals.size(); i++) {
			try {
				if(medals.get(i).equals("bronze"))
					yVals1.add(new Entry(jsondata.getInt(medals.get(i))*4, i));
				if(medals.get(i).equals("silver"))
					yVals1.add(new Entry(jsondata.getInt(medals.get(i))*6, i));
				if(medals.get(i).equals("gold"))
					yVals1.add(new Entry(jsondata.getInt(medals.get(i))*10, i));
				if(medals.get(i).equals("question"))
					yVals1.add(new Entry(jsondata.getInt(medals.get(i))*1, i));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
        // i never reaches the list size, so the labels are exactly medals_name in order.
        for (int i = 0; i < medals_name.size(); i++) 
            xVals.add(medals_name.get(i % medals_name.size()));

        PieDataSet set1 = new PieDataSet(yVals1, null);
        set1.setSliceSpace(3f);

        ArrayList<Integer> colors = new ArrayList<Integer>();

		// Colors apply by slice position: gold orange, silver grey, bronze dark red, question
		// green.
		colors.add(getResources().getColor(R.color.custom_orange));
		colors.add(getResources().getColor(R.color.custom_grey));
		colors.add(getResources().getColor(R.color.custom_dark_red));
		colors.add(getResources().getColor(R.color.custom_green));
		colors.add(getResources().getColor(R.color.custom_dark_bule));

        set1.setColors(colors);

        PieData data = new PieData(xVals, set1);
        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);

        mChart.invalidate();

	}
	/**
	 * Builds the whole-period pie with one slice per league from leagues.<key>.score, adding 1 to
	 * each when ifZeroTotalScore is set. For example, two leagues at 0 become 1 and 1. When the
	 * first key is "score", it draws a single unlabeled slice of 1 and hides values and legend.
	 */
	private void setData(JSONObject jsondata) {

        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        ArrayList<String> xVals = new ArrayList<String>();

		if (leagues.get(0).equals("score")) {
				yVals1.add(new Entry((float) 1, 0));
				xVals.add("");
				// setPieChartScore turns Y values back on before its next call to this method.
				mChart.setDrawYValues(false);
				mChart.setDrawLegend(false);
		} else {
			for (int i = 0; i < leagues.size(); i++) {
				try {
					if (ifZeroTotalScore) {
						yVals1.add(new Entry((float) jsondata.getJSONObject(
								"leagues").getJSONObject(leagues.get(i))
								.getInt("score") + 1, i));
					} else {
						yVals1.add(new Entry((float) jsondata.getJSONObject(
								"leagues").getJSONObject(leagues.get(i))
								.getInt("score"), i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

            // Labels match entries by index, and the trailing spaces become part of each legend
            // label.
            for (int i = 0; i < leagues.size(); i++)
                xVals.add(leagues.get(i % leagues.size()) + "     ");

		}

        PieDataSet set1 = new PieDataSet(yVals1, null);
        set1.setSliceSpace(3f);

        ArrayList<Integer> colors = new ArrayList<Integer>();
		
		// Colors apply by slice position in league key order, starting with green.
		colors.add(getResources().getColor(R.color.custom_green));
		colors.add(getResources().getColor(R.color.custom_dark_red));
		colors.add(getResources().getColor(R.color.custom_dark_bule));
		colors.add(getResources().getColor(R.color.custom_orange));
		colors.add(getResources().getColor(R.color.custom_grey));

        set1.setColors(colors);

        PieData data = new PieData(xVals, set1);
        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);

        mChart.invalidate();

	}
}
