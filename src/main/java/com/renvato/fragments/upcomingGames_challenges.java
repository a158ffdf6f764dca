package com.renvato.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Page of the upcoming games challenge pager. Only GamesUpcomingFragment's unattached adapter
 * creates it, so the page is empty.
 */
public class upcomingGames_challenges extends Fragment {

    public upcomingGames_challenges() {
    }

    public static upcomingGames_challenges newInstance(int page) {
        upcomingGames_challenges myFragment = new upcomingGames_challenges();

        Bundle args = new Bundle();
        args.putInt("EXTRA_PAGE", page);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
