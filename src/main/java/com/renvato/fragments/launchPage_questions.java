/*
 * Shows one of three launch pages picked by the swipe order given to newInstance: 0 the logo, 1
 * the first question, 2 the second question. On page 2 each of the two answer buttons opens a
 * dialog asking the user to log in through Facebook or Twitter, which calls into the hosting
 * LaunchPageActivity. onButtonPressed forwards a URI to a listener when one is set.
 */
package com.renvato.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvato.activities.authenticator.LaunchPageActivity;
import com.wingo.renvato.nbadraft.R;

public class launchPage_questions extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Page index read from the arguments in onCreate; it stays 0, the logo page, when there are
     * none.
     */
    private int swipe_order;

    private OnFragmentInteractionListener mListener;

    public launchPage_questions() {
        // Required empty public constructor
    }

        /**
         * Creates a new instance of this fragment showing the given page.
         *
         * @param swipe_order Page to show.
         * @return A new instance of fragment launchPage_questions.
         */
        public static launchPage_questions newInstance(int swipe_order) {
            // The page goes into the arguments bundle, which the framework restores with the
            // fragment, so onCreate can read it again after recreation. The key must match the one
            // onCreate reads.
            launchPage_questions myFragment = new launchPage_questions();

            Bundle args = new Bundle();
            args.putInt("EXTRA_SWIPE_ORDER", swipe_order);
            myFragment.setArguments(args);

            return myFragment;
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                // A bundle without the key also falls back to 0, the logo page.
                swipe_order = getArguments().getInt("EXTRA_SWIPE_ORDER", 0);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View parent = inflater.inflate(R.layout.fragment_launch_page_questions, container, false);
            // Each case sets all three sections so exactly one shows; any other value leaves the
            // visibility the layout was inflated with.
            switch(swipe_order){
                case 0:
                    parent.findViewById(R.id.renvato_logo).setVisibility(View.VISIBLE);
                    parent.findViewById(R.id.question_1).setVisibility(View.GONE);
                    parent.findViewById(R.id.question_2).setVisibility(View.GONE);
                    break;
                case 1:
                    parent.findViewById(R.id.renvato_logo).setVisibility(View.GONE);
                    parent.findViewById(R.id.question_1).setVisibility(View.VISIBLE);
                    parent.findViewById(R.id.question_2).setVisibility(View.GONE);
                    break;
                case 2:
                    parent.findViewById(R.id.renvato_logo).setVisibility(View.GONE);
                    parent.findViewById(R.id.question_2).setVisibility(View.VISIBLE);
                    parent.findViewById(R.id.question_1).setVisibility(View.GONE);
                    // Both answer buttons only ask for a login; their dialogs differ just in the
                    // title naming the pick.
                    parent.findViewById(R.id.question_button1).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The host must be a LaunchPageActivity, since both login choices cast
                            // getActivity() to it. The positive button starts the Facebook login
                            // and the negative one the Twitter login.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Pick James? Log in first")
                                    .setPositiveButton("Facebook Login", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            ((LaunchPageActivity) getActivity()).facebookLogIn();
                                        }
                                    }).setNegativeButton("Twitter Login", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            ((LaunchPageActivity) getActivity()).twitterLogin();
                                        }
                                    }).show();
                        }
                    });

                    // Same login dialog as the first button, with its own title.
                    parent.findViewById(R.id.question_button2).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Pick Curry? Log in first")
                                    .setPositiveButton("Facebook Login", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            ((LaunchPageActivity) getActivity()).facebookLogIn();
                                        }
                                    }).setNegativeButton("Twitter Login", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            ((LaunchPageActivity) getActivity()).twitterLogin();
                                        }
                                    }).show();
                        }
                    });
                    break;
        }
        return parent;
    }

    /**
     * Does nothing while no listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Callback through which this fragment passes a URI to its listener.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
