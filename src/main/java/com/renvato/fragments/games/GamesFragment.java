/*
 * Hosts a two-tab games screen that switches between an upcoming list and a past list held as
 * child fragments. Both children are added once and hidden; after that, update only shows or hides
 * them according to isUpcoming. The starting tab comes from a stored push-notification status, and
 * tab clicks flip the flag and restyle the buttons. Refresh and the bet and challenge methods pass
 * calls from the host on to the children.
 */
package com.renvato.fragments.games;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class GamesFragment extends Fragment {

    TextView upcoming_bt;
    TextView past_bt;

    /**
     * These instances are used only on first creation; after recreation, onCreateView replaces
     * them with the fragments the child manager restored under their tags.
     */
    GamesUpcomingFragment upcomingFragment = new GamesUpcomingFragment();

    GamesPastFragment pastFragment = new GamesPastFragment();


    /**
     * True selects the upcoming tab and false the past tab; update reads it to choose styling and
     * visibility.
     */
    boolean isUpcoming = true;

    JSONObject jsonObject;

    JSONArray allArray, weeklyArray;

    String gameStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.games_layout, container,
                false);

        upcoming_bt = (TextView) view.findViewById(R.id.games_upcomming_bt);
        past_bt = (TextView) view.findViewById(R.id.games_past_bt);
        // On first creation both children are added under the tags that recreation looks up, and
        // both start hidden; the update call below then shows one.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.games_layout_more_content, upcomingFragment, "Upcoming")
                    .add(R.id.games_layout_more_content, pastFragment, "Past")
                    .hide(upcomingFragment)
                    .hide(pastFragment)
                    .commit();
        } else {
            upcomingFragment = (GamesUpcomingFragment) getChildFragmentManager().findFragmentByTag("Upcoming");
            pastFragment = (GamesPastFragment) getChildFragmentManager().findFragmentByTag("Past");
        }


        upcoming_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FlurryAgent.logEvent("upcoming_tab_shown");
                // The event is logged on every click, but the tab only switches when it isn't
                // already shown.
                if (!isUpcoming) {
                    isUpcoming = true;
                    update();
                }

            }
        });
        past_bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("past_tab_shown");
                if (isUpcoming) {
                    isUpcoming = false;
                    update();
                }

            }
        });
        SharedPreferences pushNotification = getActivity().getSharedPreferences("PushNotification", Context.MODE_PRIVATE);

        // A stored status of post-event opens the past tab, while any other value, or none, keeps
        // the upcoming tab. This runs on every view creation, so it also picks the tab after
        // recreation.
        if (pushNotification.contains("gameStatus")) {
            gameStatus = pushNotification.getString("gameStatus", "");
            if (gameStatus.equals("post-event"))
                isUpcoming = false;
        }
        update();

        FlurryAgent.onPageView();
        return view;
    }


    /**
     * Styles the active button white with blue text and the inactive one with the header drawable.
     * Then, in one transaction, it shows the active child and hides the other. The add transaction
     * from onCreateView is committed before the first call.
     */
    private void update() {
        if (isUpcoming) {
            past_bt.setBackgroundResource(R.drawable.blue_header);
            past_bt.setTextColor(Color.parseColor("#77a7c7"));
            upcoming_bt.setBackgroundColor(Color.WHITE);
            upcoming_bt.setTextColor(getResources().getColor(R.color.custom_bule));

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.hide(pastFragment);
            transaction.show(upcomingFragment);
            transaction.commit();

        } else {
            upcoming_bt.setBackgroundResource(R.drawable.blue_header);
            upcoming_bt.setTextColor(Color.parseColor("#77a7c7"));
            past_bt.setBackgroundColor(Color.WHITE);
            past_bt.setTextColor(getResources().getColor(R.color.custom_bule));

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.show(pastFragment);
            transaction.hide(upcomingFragment);
            transaction.commit();


        }
    }


    /**
     * Reaches both children, so the hidden tab is refreshed as well.
     */
    public void Refresh() {
        upcomingFragment.Refresh();
        pastFragment.Refresh();

    }

    /**
     * Bets and both challenge counters go to the upcoming child only.
     */
    public void ShowNewBet(int userPick, int userWager) {
        upcomingFragment.ShowNewBet(userPick, userWager);
    }

    public void updateAcceptChallengeCounter(int numChallengeAccepted) {
        upcomingFragment.updateAcceptChallengeCounter(numChallengeAccepted);
    }

    public void updateNewChallengeCounter(int numNewChallenge) {
        upcomingFragment.updateNewChallengeCounter(numNewChallenge);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putBoolean("isWeekly", isUpcoming);

        super.onSaveInstanceState(savedInstanceState);
    }
}
