/*
 * Shows the settled pool for one past game question: onCreateView parses the question JSON passed
 * in the fragment arguments and fills in pick totals, per-person averages, weighted bars, a
 * doughnut chart of bettor counts, two short bettor lists and a preview of the newest comment.
 * onCreateView sets winnerPick before it builds the chart and the adapters, and both of them read
 * it to choose the orange highlight. The comments array is shared state: it is loaded from the
 * JSON, sent to CommentsActivity when the comment area is tapped, and replaced when that activity
 * returns a result. Any JSON error in onCreateView stops the filling at that point, but the
 * inflated view is still returned.
 */
package com.renvato.fragments.games;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.renvato.activities.games.GameBettersActivity;
import com.renvato.activities.social.CommentsActivity;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.renvato.widget.RoundedImageView;
import com.wingo.renvato.nbadraft.R;

import org.achartengine.GraphicalView;
import org.achartengine.chart.DoughnutChart;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Build instances with newInstance, because onCreateView reads its ids and JSON from the arguments
 * bundle and getArguments() would otherwise be null.
 */
public class GamesPastDetailPoolFragment extends Fragment {
	private static final String TAG = "Games_Past_Detail_Part1";
	/**
	 * 1 or 2 names the winning pick, which is drawn in orange; any other value leaves both sides
	 * in their default green and blue.
	 */
	private int winnerPick;
	/**
	 * Holds the parsed question; it becomes an empty object when parsing fails, so the first
	 * getInt in onCreateView throws and no widgets are filled.
	 */
	private JSONObject jsonObject;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in the constructor; it shows the same placeholder person drawable while loading, for
	 * an empty URI and on failure, and it caches in memory and on disk.
	 */
	private DisplayImageOptions options;

	private String questionId;
	private String gameId;
	/**
	 * Kept so that comment updates arriving after a result can find the preview widgets again.
	 */
	private View view;
	/**
	 * Starts empty; it is replaced in onCreateView by setComments and later by the array returned
	 * from CommentsActivity.
	 */
	private JSONArray comments = new JSONArray();
	
	/**
	 * Create a new instance of GamesPastDetailPoolFragment for the given
	 * question, game and question JSON.
	 */
	public static GamesPastDetailPoolFragment newInstance(String qid, String gid, String jsonObject) {
		GamesPastDetailPoolFragment myFragment = new GamesPastDetailPoolFragment();

		// Supply the ids and JSON as arguments.
		Bundle args = new Bundle();
		// These keys must match the ones read at the start of onCreateView.
		args.putString("EXTRA_QUESTION_ID", qid);
		args.putString("EXTRA_GAME_ID", gid);
		args.putString("EXTRA_JSON_OBJECT", jsonObject);

		myFragment.setArguments(args);

		return myFragment;
	}
	
	/**
	 * The system recreates fragments through this no-argument constructor, so the image options
	 * are built here and not in newInstance.
	 */
	public GamesPastDetailPoolFragment() {
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.more_rank_person).showImageForEmptyUri(R.drawable.more_rank_person).showImageOnFail(R.drawable.more_rank_person).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Missing ids fall back to empty strings, which are then passed on unchanged to
		// CommentsActivity.
		questionId = getArguments().getString("EXTRA_QUESTION_ID", "");
		gameId = getArguments().getString("EXTRA_GAME_ID", "");
		try {
			// A missing argument yields an empty string, which is not valid JSON, so it lands in
			// the catch below like any other malformed input.
			jsonObject = new JSONObject(getArguments().getString("EXTRA_JSON_OBJECT", ""));
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObject = new JSONObject();
		}
		view = inflater.inflate(R.layout.games_detail_viewpager1,
				null);
		
		TextView pick1View= (TextView) view.findViewById(R.id.betpage_pick1);
		TextView pick2View= (TextView) view.findViewById(R.id.betpage_pick2);
		TextView pick1_ = (TextView) view.findViewById(R.id.betpage_pick1_);
		TextView pick2_ = (TextView) view.findViewById(R.id.betpage_pick2_);
		TextView pick1NumPeople = (TextView) view.findViewById(R.id.betpage_pick1numpeople);
		TextView pick2NumPeople = (TextView) view.findViewById(R.id.betpage_pick2numpeople);
		TextView viewAll = (TextView) view.findViewById(R.id.games_detail_viewall);
		
		TextView pick1AverageTV = (TextView) view.findViewById(R.id.betpage_pick1Amount);
		TextView pick2AverageTV = (TextView) view.findViewById(R.id.betpage_pick2Amount);
		TextView pick1AverageTV_ = (TextView) view.findViewById(R.id.betpage_pick1Amount_bg);
		TextView pick2AverageTV_ = (TextView) view.findViewById(R.id.betpage_pick2Amount_bg);
		TextView pick1TotalTV = (TextView) view.findViewById(R.id.betpage_pick1Amount_total);
		TextView pick2TotalTV = (TextView) view.findViewById(R.id.betpage_pick2Amount_total);
		TextView pick1TotalTV_ = (TextView) view.findViewById(R.id.betpage_pick1Amount_total_bg);
		TextView pick2TotalTV_ = (TextView) view.findViewById(R.id.betpage_pick2Amount_total_bg);
		
		ImageView leftCoinAvg = (ImageView) view.findViewById(R.id.betpage_leftCoin);
		ImageView rightCoinAvg = (ImageView) view.findViewById(R.id.betpage_rightCoin);
		ImageView leftCoinTot = (ImageView) view.findViewById(R.id.betpage_leftCoin_1);
		ImageView rightCoinTot = (ImageView) view.findViewById(R.id.betpage_rightCoin_1);
		ListView pick1BettersList = (ListView) view.findViewById(R.id.betpage_pick1Betters);
		ListView pick2BettersList = (ListView) view.findViewById(R.id.betpage_pick2Betters);
		final JSONArray pick1Betters;
		final JSONArray pick2Betters;
		final String pick1_string;
		final String pick2_string;
		
		// Each getInt, getString or getJSONArray throws when its key is missing; the catch at the
		// end then skips all later steps, so the widgets filled before that key stay set and the
		// rest stay at their layout defaults.
		try {
			winnerPick = jsonObject.getInt("winnerPick");
			final JSONObject pool = jsonObject
					.getJSONObject("pool");
			pick1Betters = jsonObject.getJSONObject("betters").getJSONArray(
					"pick1Betters");
			pick2Betters = jsonObject.getJSONObject("betters").getJSONArray(
					"pick2Betters");
			pick1_string = jsonObject.getString("pick1");
			pick2_string = jsonObject.getString("pick2");
			
			//view all  ----- click
			viewAll.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), GameBettersActivity.class);
					intent.putExtra("pick1Betters",pick1Betters.toString());
					intent.putExtra("pick2Betters",pick2Betters.toString());
					intent.putExtra("pick1",pick1_string);
					intent.putExtra("pick2",pick2_string);
					startActivity(intent);
					
					
				}
				
			});
			
			
			
			//set bet amounts
			pick1TotalTV.setText(String.valueOf(pool.getInt("pick1Amount")));
			pick2TotalTV.setText(String.valueOf(pool.getInt("pick2Amount")));
			// Uses integer division, so 250 wagered by 3 people shows 83; with zero people it
			// shows 0 and never divides.
			if(pool.getInt("pick1NumPeople")>0)
				pick1AverageTV.setText(String.valueOf(pool.getInt("pick1Amount")/pool.getInt("pick1NumPeople")));
			else
				pick1AverageTV.setText("0");
			if(pool.getInt("pick2NumPeople")>0)
				pick2AverageTV.setText(String.valueOf(pool.getInt("pick2Amount")/pool.getInt("pick2NumPeople")));
			else
				pick2AverageTV.setText("0");
			pick1AverageTV.setTextColor(Color.WHITE);
			pick2AverageTV.setTextColor(Color.WHITE);
			pick1TotalTV.setTextColor(Color.WHITE);
			pick2TotalTV.setTextColor(Color.WHITE);
			
			// Width 0 with the amount as weight splits the row in proportion to the money, so
			// amounts of 300 and 100 give the bars a 3:1 ratio.
			LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, pool.getInt("pick1Amount") );
			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, pool.getInt("pick2Amount") );
			pick1AverageTV_.setLayoutParams(param1);
			pick2AverageTV_.setLayoutParams(param2);


			// Only the winning side's bar, labels, coins, photo and divider turn orange.
			if (winnerPick == 1) {
				pick1AverageTV_.setBackgroundResource(R.color.custom_orange);
				pick1AverageTV.setBackgroundResource(R.color.custom_orange);
				pick1TotalTV_.setBackgroundResource(R.color.custom_orange);
				pick1TotalTV.setBackgroundResource(R.color.custom_orange);
				leftCoinAvg.setBackgroundResource(R.color.custom_orange);
				leftCoinTot.setBackgroundResource(R.color.custom_orange);
				ImageView pick1Photo = (ImageView) view.findViewById(R.id.games_detail_viewpager1_pick1_photo);
				pick1Photo.setImageResource(R.drawable.games_orange_person);
				TextView devider = (TextView) view.findViewById(R.id.games_detail_viewpager1_pick1_divider);
				devider.setBackgroundResource(R.color.custom_orange);
			} else if (winnerPick == 2) {
				pick2AverageTV_.setBackgroundResource(R.color.custom_orange);
				pick2AverageTV.setBackgroundResource(R.color.custom_orange);
				pick2TotalTV_.setBackgroundResource(R.color.custom_orange);
				pick2TotalTV.setBackgroundResource(R.color.custom_orange);
				rightCoinAvg.setBackgroundResource(R.color.custom_orange);
				rightCoinTot.setBackgroundResource(R.color.custom_orange);				
				
				ImageView pick2Photo = (ImageView) view.findViewById(R.id.games_detail_viewpager1_pick2_photo);
				pick2Photo.setImageResource(R.drawable.games_orange_person);
				TextView devider = (TextView) view.findViewById(R.id.games_detail_viewpager1_pick2_divider);
				devider.setBackgroundResource(R.color.custom_orange);
			}
			
			//PICK1 VS PICK2
			pick1_.setText(jsonObject.getString("pick1"));
			pick2_.setText(jsonObject.getString("pick2"));
			
			//number of people
			pick1NumPeople.setText(pool.getString("pick1NumPeople"));
			pick2NumPeople.setText(pool.getString("pick2NumPeople"));
			
			
			// The chart is split by the number of people on each side, not by the amounts wagered.
			AddPieChart(view, pool.getInt("pick1NumPeople"), pool.getInt("pick2NumPeople"));
			
			
			// add adapter
			BettersListAdapter pick1BettersAdapter = new BettersListAdapter(
					pick1Betters, true);
			BettersListAdapter pick2BettersAdapter = new BettersListAdapter(
					pick2Betters, false);
			
			pick1BettersList.setAdapter(pick1BettersAdapter);
			pick2BettersList.setAdapter(pick2BettersAdapter);
			// Each adapter returns at most 2, so count is 0, 1 or 2.
			int count = pick1BettersAdapter.getCount()>pick2BettersAdapter.getCount()?pick1BettersAdapter.getCount():pick2BettersAdapter.getCount();
			View itemView = inflater.inflate(R.layout.betpage_better_list_item, null);

			// Measuring with 0 specs, which is UNSPECIFIED, gives the natural height of one row;
			// multiplying by count makes each list exactly tall enough for its rows, so nothing
			// scrolls inside the page. For example, two rows of 60px give 120px.
			itemView.measure(0, 0);

			ViewGroup.LayoutParams params = pick1BettersList.getLayoutParams();
			params.height = itemView.getMeasuredHeight()*count;
			pick1BettersList.setLayoutParams(params);
			// Both lists get the same params object, so they share one height even when one side
			// has fewer bettors.
			pick2BettersList.setLayoutParams(params);
			
			// The clicked position indexes straight into pick1Betters; this works because the
			// adapter shows the array's first entries in order.
			pick1BettersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					try {
						Utils.StartProfileActivity4others(getActivity(), pick1Betters.getJSONObject(arg2).getString("userId"));
					} catch (JSONException e) {
						FlurryAgent.onError("JSONException", e.getMessage(), e);
					}
					
				}   
	        });
			pick2BettersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					try {
						Utils.StartProfileActivity4others(getActivity(), pick2Betters.getJSONObject(arg2).getString("userId"));
					} catch (JSONException e) {
						FlurryAgent.onError("JSONException", e.getMessage(), e);
					}
					
				}   
	        });
			// The field must be set first, because showComments reads the comments field and not
			// its own parameter.
			setComments(jsonObject.getJSONArray("comments"));
			showComments(jsonObject.getJSONArray("comments"),view);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return view;
	}

	/**
	 * Fills the comment count label, hooks up the comment area and previews the last element of
	 * the comments field, which it treats as the newest comment.
	 */
	private void showComments(JSONArray commentArray,View view){
		View comment= view.findViewById(R.id.games_detail_viewpager1_comments);
		View comment_area = view.findViewById(R.id.games_detail_viewpager1_comments_area);
		TextView num = (TextView) view
				.findViewById(R.id.games_detail_viewpager1_comments_num);
		SpannableString content1 = new SpannableString( comments.length()
				+ " Comments");
		content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
		num.setText(content1);
		// The listener calls getComments when it is tapped, so it sends whatever list is current
		// at that moment, including one updated by an earlier result.
		comment_area.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CommentsActivity.class);
				intent.putExtra("commentslist",GamesPastDetailPoolFragment.this.getComments().toString());
				intent.putExtra("questionId", questionId);
				intent.putExtra("gameId", gameId);
				// The request code must match the check in onActivityResult.
				startActivityForResult(intent, Constants.Code_Commentslist_Request);
			}
		});
		// With no comments the preview row is hidden, but the label still reads "0 Comments" and
		// the area still opens CommentsActivity.
		if (comments.length() == 0 ){
			comment.setVisibility(View.GONE);
		}else{
			try {
				int commentslength = comments.length();
				JSONObject item = comments.getJSONObject(commentslength - 1);
				TextView name = (TextView) comment
						.findViewById(R.id.games_detail_comments_item_name);
				TextView content = (TextView) comment
						.findViewById(R.id.games_detail_comments_item_content);
				RoundedImageView photo = (RoundedImageView) comment
						.findViewById(R.id.games_secondlevel_item_photo);
				name.setText(item.getString("name"));
				content.setText(item.getString("body"));
				
				String userPicUrl = item.getString("pictureURL");
				// A picture value that starts with "avatar" is treated as a built-in drawable name
				// and resolved through Utils.getDrawable; anything else is loaded as a URL.
				if (!userPicUrl.startsWith("avatar")) {
					imageLoader.displayImage(userPicUrl, photo, options,
							animateFirstListener);
				} else {
					photo.setImageResource(Utils.getDrawable(getActivity(),
							userPicUrl));
				}
				
			} catch (JSONException e) {
				FlurryAgent.onError("JSONException", e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Builds a two-slice doughnut from the bettor counts and places it with a "VS" label inside
	 * the betpage_piechat container.
	 */
	private void AddPieChart(View view, int pick1Count, int pick2Count){
		DefaultRenderer mRenderer = new DefaultRenderer();

		MultipleCategorySeries mSeries = new MultipleCategorySeries("");
		// Pick 1 defaults to green and pick 2 to blue; the winning side's color is swapped for
		// orange.
		int[] COLORS = new int[] { getResources().getColor(R.color.custom_green), getResources().getColor(R.color.custom_bule) };
		if (winnerPick == 1) {
			COLORS = new int[] { getResources().getColor(R.color.custom_orange),getResources().getColor(R.color.custom_bule) };
		} else if (winnerPick == 2) {
			COLORS = new int[] { getResources().getColor(R.color.custom_green),getResources().getColor(R.color.custom_orange) };
		}
		double[] VALUES = new double[] {pick1Count, pick2Count};
		String[] NAMES = new String[] { "86","15"};

		mRenderer.setZoomButtonsVisible(false);
		// The chart draws clockwise from the start angle, so the pick 1 slice ends at 270 degrees,
		// the top of the circle. For counts of 30 and 10, the start is 270 - 360*0.75 = 0, so pick
		// 1 sweeps from three o'clock round to twelve.
		mRenderer.setStartAngle((float) (270 - 360 * VALUES[0]
				/ (VALUES[0] + VALUES[1])));
		mRenderer.setDisplayValues(false);
		mRenderer.setPanEnabled(false);
		mRenderer.setLabelsColor(Color.BLACK);
		mRenderer.setShowLegend(false);
		mRenderer.setShowLabels(false);
		mRenderer.setScale(1f);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.TRANSPARENT);

		mSeries.add(NAMES, VALUES);
		// This later call replaces the scale of 1 set above, so the chart is drawn at 1.2.
		mRenderer.setScale((float) 1.2);
		mRenderer.setZoomEnabled(false);
		SimpleSeriesRenderer renderer = null;
		// One renderer is added per color, in the same order as VALUES, so index 0 colors the pick
		// 1 slice.
		for (int i = 0; i < COLORS.length; i++) {
			renderer = new SimpleSeriesRenderer();
			renderer.setColor(COLORS[i]);
			mRenderer.addSeriesRenderer(renderer);

		}

		RelativeLayout layout = (RelativeLayout) view
				.findViewById(R.id.betpage_piechat);
		DoughnutChart pc = new DoughnutChart(mSeries, mRenderer);
		GraphicalView mChartView = new GraphicalView(view.getContext(), pc);
		// The chart fills the container; the "VS" label is added after it so that it is drawn on
		// top, centered.
		layout.addView(mChartView, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mChartView.repaint();
		
		//Set VS text
		TextView tv = new TextView(view.getContext());
		tv.setText("VS");
		tv.setTextSize(20);
		tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
		tv.setTextColor(getResources().getColor(R.color.custom_grey));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(tv, lp);
	}
	
	public void setComments(JSONArray comments) {
		this.comments = comments;
	}
	
	/**
	 * The comment-area listener reads the list through this getter, so it always sends the latest
	 * array.
	 */
	public JSONArray getComments() {
		return comments;
	}
	
	/**
	 * Replaces the comments with the JSON array in the intent's "comments" extra and refreshes the
	 * preview, photo and count. It needs view, so it only works after onCreateView. When the new
	 * array is empty, the field is updated but the preview and label keep their old content.
	 */
	public void UpdateCommentsList(Intent data){
		try {
			// A missing or malformed extra throws JSONException, which is reported and leaves the
			// widgets unchanged.
			comments = new JSONArray(data.getStringExtra("comments"));
			int commentslength = comments.length();
			if (commentslength > 0) {
				JSONObject item = comments.getJSONObject(commentslength - 1);
				View comment = view.findViewById(R.id.games_detail_viewpager1_comments);
				TextView name = (TextView) comment
						.findViewById(R.id.games_detail_comments_item_name);
				TextView content = (TextView) comment
						.findViewById(R.id.games_detail_comments_item_content);
				RoundedImageView photo = (RoundedImageView) comment
						.findViewById(R.id.games_secondlevel_item_photo);
				name.setText(item.getString("name"));
				content.setText(item.getString("body"));
				String userPicUrl = item.getString("pictureURL");
				if (!userPicUrl.startsWith("avatar")) {
					imageLoader.displayImage(userPicUrl, photo, options,
							animateFirstListener);
				} else {
					photo.setImageResource(Utils.getDrawable(getActivity(),
							userPicUrl));
				}
				TextView num = (TextView) view
						.findViewById(R.id.games_detail_viewpager1_comments_num);
				SpannableString content1 = new SpannableString( comments.length()
						+ " Comments");
				content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
				num.setText(content1);
				// The row may have been hidden by showComments when the list started empty, so it
				// is shown again here.
				comment.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			FlurryAgent.onError("JSONException", e.getMessage(), e);
		}
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the comments screen started above is handled; this
		// performs the same refresh as UpdateCommentsList.
		if((requestCode == Constants.Code_Commentslist_Request) && (resultCode == Activity.RESULT_OK)){
			try {
				comments = new JSONArray(data.getStringExtra("comments"));
				int commentslength = comments.length();
				if (commentslength > 0) {
					JSONObject item = comments.getJSONObject(commentslength - 1);
					View comment = view.findViewById(R.id.games_detail_viewpager1_comments);
					TextView name = (TextView) comment
							.findViewById(R.id.games_detail_comments_item_name);
					TextView content = (TextView) comment
							.findViewById(R.id.games_detail_comments_item_content);
					RoundedImageView photo = (RoundedImageView) comment
							.findViewById(R.id.games_secondlevel_item_photo);
					name.setText(item.getString("name"));
					content.setText(item.getString("body"));
					String userPicUrl = item.getString("pictureURL");
					if (!userPicUrl.startsWith("avatar")) {
						imageLoader.displayImage(userPicUrl, photo, options,
								animateFirstListener);
					} else {
						photo.setImageResource(Utils.getDrawable(getActivity(),
								userPicUrl));
					}
					TextView num = (TextView) view
							.findViewById(R.id.games_detail_viewpager1_comments_num);
					SpannableString content1 = new SpannableString(comments.length()
							+ " Comments");
					content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
					num.setText(content1);
					comment.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				FlurryAgent.onError("JSONException", e.getMessage(), e);
			}
        }
        // The superclass is called for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	// adapter
	private class BettersListAdapter extends BaseAdapter {
		private JSONArray jsonarray;
		private boolean isFirst;

		public BettersListAdapter(JSONArray jsonarray, boolean isFirst) {
			this.jsonarray = jsonarray;
			this.isFirst = isFirst;
		}

		@Override
		public int getCount() {
			// Caps the rows at two: 5 bettors show 2 rows, 1 shows 1 and 0 shows none.
			return jsonarray.length()<=2?jsonarray.length():2;
		}

		@Override
		public Object getItem(int arg0) {
			// Rows carry no item objects or ids; the click listeners read the JSON arrays directly
			// by position.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		private class ViewHolder {
			public TextView name;
			public RoundedImageView photo;
			public TextView wage;
			public ImageView fblogo;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// New rows cache their child views in a ViewHolder tag; recycled rows reuse it to
			// avoid repeated lookups.
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(
						R.layout.betpage_better_list_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) view
						.findViewById(R.id.betpage_better_list_item_name);
				holder.photo = (RoundedImageView) view
						.findViewById(R.id.betpage_better_list_item_photo);
				holder.wage = (TextView) view
						.findViewById(R.id.betpage_better_list_item_wage);
				holder.fblogo = (ImageView) view
						.findViewById(R.id.betpage_better_list_item_fb_logo);
				view.setTag(holder);

			} else
				holder = (ViewHolder) view.getTag();

			// The name color is set again on every call so that a recycled row cannot keep a color
			// from an earlier bind.
			if (isFirst) {
				holder.name.setTextColor(getResources().getColor(
						R.color.custom_green));
				if (winnerPick == 1) {
					holder.name.setTextColor(getResources().getColor(
							R.color.custom_orange));
					holder.photo.setBorderColor(getResources().getColor(
							R.color.custom_orange));
				}
			} else {
				holder.name.setTextColor(getResources().getColor(
						R.color.custom_bule));
				if (winnerPick == 2) {
					holder.name.setTextColor(getResources().getColor(
							R.color.custom_orange));
					holder.photo.setBorderColor(getResources().getColor(
							R.color.custom_orange));
				}
			}
			try {
				JSONObject item;
				item = jsonarray.getJSONObject(position);
				holder.name.setText(item.getString("name"));

				// The wager string is shown as received, with a dollar sign in front of it.
				holder.wage.setText("$" + item.getString("wager"));
				if (item.has("isFollowing") && item.getBoolean("isFollowing")) {
					holder.fblogo.setVisibility(View.VISIBLE);
				}
				String userPicUrl = item.getString("pictureURL");
				// Without an avatarCode the photo is loaded from its URL. With one, the URL is
				// still used when the code is empty or reads "null", which is what getString
				// returns for a JSON null; otherwise the code is turned into a built-in drawable.
				if (!item.has("avatarCode")) {
					imageLoader.displayImage(userPicUrl, holder.photo, options,
							animateFirstListener);
				} else {
					if (item.getString("avatarCode") == null
							|| "null".equals(item.getString("avatarCode"))
							|| item.getString("avatarCode").isEmpty())
						imageLoader.displayImage(userPicUrl, holder.photo,
								options, animateFirstListener);
					else
						holder.photo.setImageResource(Utils.getDrawable(
								getActivity(), item.getString("avatarCode")));
				}

			} catch (JSONException e) {
				// A bad entry is reported to Flurry, and the row keeps whatever text and image it
				// already had.
				FlurryAgent.onError("JSONException", e.getMessage(), e);
			}
			return view;
		}
	}
}
