/*
 * Builds the statistics page for one past game. It shows a win box and a loss box, a medal section
 * chosen from the badge name, and score and count boxes tinted with that medal's color. It also
 * draws a doughnut chart of win against loss with their sum in the middle. Values go from
 * newInstance through the argument bundle into onCreateView, which fills each box through
 * setTextValue and then passes the amounts to AddPieChart.
 */
package com.renvato.fragments.games;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wingo.renvato.nbadraft.R;

import org.achartengine.GraphicalView;
import org.achartengine.chart.DoughnutChart;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class GamePastRankingStatisticsFragment extends Fragment {

	private int gain, lose, badgeScore;
	private String badge;
	
	/**
	 * Packs the four values into the argument bundle so they come back with the fragment when the
	 * system recreates it; onCreateView reads them back under the same keys.
	 */
	public static GamePastRankingStatisticsFragment newInstance(int gain,int lose,String badge,int badgeScore) {
	    GamePastRankingStatisticsFragment myFragment = new GamePastRankingStatisticsFragment();
	    Bundle args = new Bundle();
	    args.putInt("EXTRA_GAIN",gain);
	    args.putInt("EXTRA_LOSE",lose);
	    args.putString("EXTRA_BADGE",badge);
	    args.putInt("EXTRA_BADGE_SCORE",badgeScore);
	    myFragment.setArguments(args);
	    return myFragment;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Missing keys fall back to zero amounts and an empty badge name, and an empty name lands
		// in the no-medal branch below.
		gain = getArguments().getInt("EXTRA_GAIN",0);
		lose = getArguments().getInt("EXTRA_LOSE",0);
		badge = getArguments().getString("EXTRA_BADGE","");
		badgeScore = getArguments().getInt("EXTRA_BADGE_SCORE",0);
		
        View view = inflater.inflate(R.layout.game_past_ranking_statistics,null);
        
        View userWager = view.findViewById(R.id.games_detail_viewpager2_userWager);
        View userWinningAmount = view.findViewById(R.id.games_detail_viewpager2_userWinningAmount);
        
        View collectCount = view.findViewById(R.id.games_detail_viewpager2_collect_count);
        View collectScore = view.findViewById(R.id.games_detail_viewpager2_collect_score);
       
        TextView collect = (TextView)view.findViewById(R.id.games_detail_viewpager2_you_collect);
        LinearLayout badgell = (LinearLayout)view.findViewById(R.id.games_detail_viewpager2_badge);
        ImageView badgeimage = (ImageView)view.findViewById(R.id.games_detail_viewpager2_badge_image);
        
		int color;
        // The isLeft flag decides which connector each box keeps: the win box keeps its right one,
        // the loss box its left one. An amount of exactly $0 hides that remaining connector too.
        setTextValue(false,userWager,"$"+gain,"Win",R.color.custom_orange);
        setTextValue(true,userWinningAmount,"$"+lose,"Loss",R.color.custom_bule);

        // Each recognized badge name picks a color resource, medal image and caption. Any other
        // name, including the empty default, hides the badge row and shows a grey no-medal
        // caption.
        if(badge.equals("GoldMetalScore"))
        {
        	color=R.color.custom_orange;
        	collect.setText("TOP TIER MEDAL");
        	collect.setTextColor(getResources().getColor(color));
        	badgeimage.setImageResource(R.drawable.badge_1tier2x);
        }
        else if(badge.equals("SilverMetalScore"))
        {
        	color=R.color.custom_light_grey;
        	badgeimage.setImageResource(R.drawable.badge_2tier2x);
        	collect.setText("2nd TIER MEDAL");
        	collect.setTextColor(getResources().getColor(R.color.custom_light_grey));
        }
        else if(badge.equals("BronzeMetalScore"))
        {
        	color = R.color.custom_red;
        	badgeimage.setImageResource(R.drawable.badge_3tier2x);
        	collect.setText("3rd TIER MEDAL");
        	collect.setTextColor(getResources().getColor(R.color.custom_red));
        }else
        {
        	color = R.color.custom_dark_grey;
        	badgell.setVisibility(View.GONE);
        	collect.setText("No Medal Collected");
        	collect.setTextColor(getResources().getColor(R.color.custom_dark_grey));
        }
        
		// color holds a resource id, not a resolved color, because setTextValue passes it to
		// setBackgroundResource. These texts never equal $0, so both boxes keep their one
		// connector.
		setTextValue(false,collectScore, badgeScore+"pt", "Score",color);
		setTextValue(true,collectCount, "X1","Count",color);
		AddPieChart(view,gain,lose,gain+lose);
        
        return view;
    }
	
	public static void setMargins (View v, int l, int t, int r, int b) {
	    if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
	        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
	        p.setMargins(l, t, r, b);
	        v.requestLayout();
	    }
	}
	
    /**
     * Fills one reusable stat box inside view: top and bottom captions, plus the divider and both
     * side connectors painted with the color resource. isLeft true keeps the left connector and
     * hides the right one; false does the opposite. A top text of exactly $0 also hides the kept
     * connector.
     */
    private void setTextValue(boolean isLeft,View view,String top,String bottom,int color)
    {
		TextView topText = (TextView)view.findViewById(R.id.games_detail_viewpager2_text_item_top);
		TextView dividerText = (TextView)view.findViewById(R.id.games_detail_viewpager2_text_item_divider);
		TextView bottomText = (TextView)view.findViewById(R.id.games_detail_viewpager2_text_item_bottom);
		TextView left = (TextView)view.findViewById(R.id.games_detail_viewpager2_text_item_left);
		TextView right = (TextView)view.findViewById(R.id.games_detail_viewpager2_text_item_right);
		
		topText.setText(top);
		dividerText.setBackgroundResource(color);
		left.setBackgroundResource(color);
		right.setBackgroundResource(color);
		bottomText.setText(bottom);
	    	if(isLeft)
	    	{
	    		if(top.equals("$0")) left.setVisibility(View.INVISIBLE);
    			right.setVisibility(View.INVISIBLE);
    		}
	    	else 
	    	{
	    		if(top.equals("$0")) right.setVisibility(View.INVISIBLE);
	    		left.setVisibility(View.INVISIBLE);
	    	}
    }

	/**
	 * Draws a doughnut of gain against lose in a square container half the display width wide,
	 * then overlays coin as centered text.
	 */
	private void AddPieChart(View view,int gain,int lose,int coin)
	{
		 	DefaultRenderer  mRenderer = new DefaultRenderer();
		    MultipleCategorySeries mSeries;
	        mSeries = new MultipleCategorySeries("");
	        int[] COLORS = new int[] {getResources().getColor(R.color.custom_orange),getResources().getColor(R.color.custom_bule)};
	        double distribution_values[] = {gain,-lose};
	        // These category names are never drawn, because labels and the legend are turned off
	        // below.
	        String distribution_name[]={"86","15"};

	        mRenderer.setZoomButtonsVisible(false);
            // The angle is 270 minus 360 times the first value's share of the sum of both values.
            // With gain 30 and lose 10, the values are 30 and -10, the sum is 20, and the angle is
            // 270 - 540 = -270. When gain equals lose the sum is zero, so double division gives an
            // infinite or NaN angle.
            mRenderer.setStartAngle((float) (270+-360*(distribution_values[0])/(distribution_values[0]+distribution_values[1])));
	        mRenderer.setDisplayValues(false);
	        mRenderer.setPanEnabled(false);
	        mRenderer.setLabelsColor(Color.BLACK);

            mRenderer.setShowLegend(false);
            mRenderer.setShowLabels(false);
            mRenderer.setScale(1.0f);
	        mRenderer.setApplyBackgroundColor(true);
	        mRenderer.setBackgroundColor(Color.TRANSPARENT);
	        mSeries.add(distribution_name, distribution_values);
        // This later call replaces the 1.0 scale set above, so the chart is drawn at 1.2.
        mRenderer.setScale(1.2f);
	        mRenderer.setZoomEnabled(false);

	        // Adds one series renderer per color, in the same order as the values, so the first
	        // slice is orange and the second is blue.
	        for (int COLOR : COLORS) {
	            SimpleSeriesRenderer renderer;
	            renderer = new SimpleSeriesRenderer();
	            renderer.setColor(COLOR);
	            mRenderer.addSeriesRenderer(renderer);
	        }
		
	        RelativeLayout mChartLayout = (RelativeLayout)view.findViewById(R.id.games_detail_viewpager2_piechat);
		    
		    // Square chart area, half the screen width
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getActivity().getWindowManager().getDefaultDisplay().getWidth()/2, getActivity().getWindowManager().getDefaultDisplay().getWidth()/2 );

		    mChartLayout.setLayoutParams(params);
		    DoughnutChart  chart = new DoughnutChart(mSeries, mRenderer);
        GraphicalView mChartView = new GraphicalView(view.getContext(), chart);

        mChartLayout.addView(mChartView , new
                android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        mChartView.repaint();
	        // Only acts when the chart's layout params carry margins, and then clears them to
	        // zero.
	        setMargins(mChartView,0, 0, 0,0);

	        // Added after the chart view, this label is drawn on top of it, centered in the
	        // container, and shows gain plus lose as passed in coin.
	        View line = getActivity().getLayoutInflater().inflate(R.layout.games_detail_view_in_circle, null);
	        TextView textview = (TextView) line.findViewById(R.id.games_detail_view_in_circle_text);

	        textview.setText(coin+"");
		    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
	        mChartLayout.addView(line, lp);
	}
}
