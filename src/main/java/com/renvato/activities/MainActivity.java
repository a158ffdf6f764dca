/*
 * Runs the app's main screen, which swaps menu pages inside the drawer's content container and
 * drives the action bar's league filter and coin balance. Page changes go through a single pending
 * FragmentTransaction: ensureTransaction opens it, Transformer and the attach/detach helpers add
 * steps to it, and commitTransactions commits it, either at once or when the drawer closes. Games
 * and Ranking fragments are hidden and shown again so they keep their state, while other pages are
 * removed and added anew. Shared state sits in Constants (USER, filter indexes, leagues) and in
 * the PushNotification and tutorialOverlay preferences, which onCreate reads to pick the first
 * page, a preset league or the one-time overlay tips. A background task refreshes the coin balance
 * from the server into Constants.USER and the action bar item.
 */
package com.renvato.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.appsee.Appsee;
import com.apptentive.android.sdk.Apptentive;
import com.flurry.android.FlurryAgent;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ActionViewTarget;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.parse.ParseInstallation;
import com.renvato.UILApplication;
import com.renvato.activities.monetary.MyBankActivity;
import com.renvato.activities.social.FacebookShareActivity;
import com.renvato.fragments.MyBankFragment;
import com.renvato.fragments.RankingFragment;
import com.renvato.fragments.TournamentFragment;
import com.renvato.fragments.games.GamesFragment;
import com.renvato.fragments.profile.ProfileFragment;
import com.renvato.fragments.profile.ProfileStatisticsFragment;
import com.renvato.model.Item;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;
import com.winsontan520.wversionmanager.library.OnReceiveListener;
import com.winsontan520.wversionmanager.library.WVersionManager;

import java.util.ArrayList;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen of the app.
 * It hosts the fragments (pages) reached through the side menu
 * and sets up the action bar with its league filter and coin balance.
 * */
public class MainActivity extends MenuActivity implements ProfileStatisticsFragment.OnDataReceivedListener {
    /**
     * Bundle key under which onSaveInstanceState stores the current page tag and onCreate reads it
     * back after recreation.
     */
    private static final String STATE_CURRENT_FRAGMENT = "net.simonvt.menudrawer.samples.FragmentSample";

    /**
     * Set to the running activity in onCreate; the Utils dialogs, toasts and overlay builders use
     * it as their Context.
     */
    private static MainActivity mainActivity;
    /**
     * Coins action item; it stays null until onCreateOptionsMenu runs, which is why
     * UpdateCoinBalance(int) checks it first.
     */
    private MenuItem coinsItem;
    private ActionBar actionbar;
    private FragmentManager mFragmentManager;
    /**
     * Pending transaction shared by ensureTransaction, Transformer, attachFragment, detachFragment
     * and commitTransactions; null means no transaction is open.
     */
    private FragmentTransaction mFragmentTransaction;
    /**
     * Tag of the page on screen, which is also its menu title, such as "Games", "Ranking",
     * "Tournament" or "My Bank"; it is compared by string throughout the class.
     */
    private String mCurrentFragmentTag;
    protected UILApplication app;

    /**
     * Game key from the PushNotification preferences; enableActionBarFilter looks for "nba" or
     * "premierleague" in it to preselect a league.
     */
    String pushEventKey = "";
    String pushTournamentId = "";


    /**
     * Copy of tutorialOverlay's "tutorial" flag, read in onCreate; false means the first-run
     * tutorial is over.
     */
    boolean tutorial = true;


    /**
     * Returns the activity recorded in onCreate; before any onCreate has run, it returns a freshly
     * constructed object instead.
     */
    public static MainActivity getInstance() {
        return mainActivity != null ? mainActivity : new MainActivity();
    }


    /**
     * reset profile picture
     * @param avatarResId drawable resource id of the avatar
     */
    public void resetProfilePicture(int avatarResId) throws JSONException
    {
        // profilePhoto is inherited from MenuActivity; this only swaps the drawable shown in that
        // view.
        this.profilePhoto.setImageResource(avatarResId);
    }



    /**
     * analytics
     * */
    @Override
    protected void onStart() {
        super.onStart();

        // Flurry sessions open here and close in onStop, so each span in which the activity is
        // visible counts as one session.
        Apptentive.onStart(this);

        FlurryAgent.onStartSession(this, this.getString(R.string.flurry_api_key));
        FlurryAgent.onPageView();

        // User ids are set only when Constants.USER holds a username; a JSONException leaves them
        // unset without notice.
        if ((Constants.USER !=null)&&(Constants.USER.has(("username")))) {
            try {
                Appsee.setUserId(Constants.USER.getString("username"));
                FlurryAgent.setUserId(Constants.USER.getString("username"));
            } catch (JSONException e) { }



        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the session opened in onStart.
        FlurryAgent.onEndSession(this);

    }

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);


        // Starts Appsee on every onCreate, including recreation after rotation.
        Appsee.start(this.getString(R.string.appsee_key));

        //New version notification
       WVersionManager versionManager= new WVersionManager(this);
        // The version manager fetches its version data from this URL; the listener below decides
        // whether that reply means an update.
        versionManager.setVersionContentUrl(Constants.getURLAppVersion());



        // Converting to bitmap
        Drawable dr = getResources().getDrawable(R.drawable.ic_launcher);
       // The launcher drawable must be a BitmapDrawable, or this cast throws ClassCastException.
       Bitmap bitmap = ((BitmapDrawable)dr).getBitmap();

        //Scaling image to 150 x 150 pixels
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 150, 150, true));
        // The icon is the launcher bitmap scaled to 150 by 150 pixels with filtering.
        versionManager.setIcon(d);

        versionManager.checkVersion();

        versionManager.setOnReceiveListener(new OnReceiveListener() {
            @Override
            public boolean onReceive(int status, String version) {
                // Returns true only when the server's version_code is above the installed
                // versionCode. For example, installed 12 and server 13 gives true, and server 12
                // or 11 gives false. A reply without version_code reads as 0 through optInt and
                // so also gives false, as does a null version or unparsable JSON.
                if (version != null) {
                    PackageInfo pInfo = null;
                    try {
                        pInfo = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                    }
                    int packageVersionCode = pInfo.versionCode;

                    try {
                        JSONObject jsonObject = new JSONObject(version);
                        int versionCode = jsonObject.optInt("version_code");

                        if (versionCode > packageVersionCode)
                            return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });




        // Holds gameKey, pushType and tournamentId for the push that opened the app; they steer
        // the first page and the Games filter below.
        SharedPreferences pushNotification = getSharedPreferences("PushNotification", Context.MODE_PRIVATE);

        if (pushNotification.contains("gameKey"))
            pushEventKey= pushNotification.getString("gameKey", "");
        else
            pushEventKey="";

        // Stored before any fragment work so that Utils dialogs and getFragment callers that reach
        // the activity through this field find it.
        mainActivity = this;
        mFragmentManager = getFragmentManager();

        // On recreation the framework restores the fragments itself, so only the tag is read back.
        // Because Games and Ranking are only ever hidden, a restored Tournament or My Bank page
        // would otherwise have them drawn over it; for example, a saved tag of "My Bank" hides
        // both if they exist.
        if (inState != null) {
            // get previous state
            mCurrentFragmentTag = inState.getString(STATE_CURRENT_FRAGMENT);
            if(mCurrentFragmentTag.equals("Tournament")||mCurrentFragmentTag.equals("My Bank"))
            {
                Fragment games=getFragmentManager().findFragmentByTag("Games");
                Fragment ranking=getFragmentManager().findFragmentByTag("Ranking");

                if (games!= null)
                    this.mFragmentManager.beginTransaction().hide(games).commit();
                if (ranking!= null)
                    this.mFragmentManager.beginTransaction().hide(ranking).commit();
            }
        } else {
            //first time come into this activity show the first tab

            mCurrentFragmentTag = ((Item) mAdapter.getItem(0)).getmTitle();

            // First launch: the first menu item's title becomes the tag, and its fragment is added
            // and committed right away.
            ensureTransaction();
            mFragmentTransaction.add(mMenuDrawer.getContentContainer().getId(), getFragment(mCurrentFragmentTag),
                    mCurrentFragmentTag);
            commitTransactions();

        }
        // enableActionBarFilter always switches to list navigation, so the Tournament and My Bank
        // pages then have it turned off again.
        if (getActionBar() != null) {
            actionbar = getActionBar();
            actionbar.setDisplayHomeAsUpEnabled(true);
            // enable or disable actionbar filter depend on current page
            enableActionBarFilter(mCurrentFragmentTag);
            if(mCurrentFragmentTag.equals("Tournament")||mCurrentFragmentTag.equals("My Bank")){
                disableActionBarFilter();
            }
        }

        // The drawer opens from a swipe anywhere on the screen and shows ic_drawer1 as its home
        // indicator.
        mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
        mMenuDrawer.setSlideDrawable(R.drawable.ic_drawer1);
        mMenuDrawer.setDrawerIndicatorEnabled(true);

        mMenuDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {

            @Override
            public void onDrawerStateChange(int oldState, int newState) {
                // Closing the drawer commits any transaction left open, for example by
                // attachFragment or detachFragment, which never commit on their own.
                if (newState == MenuDrawer.STATE_CLOSED) {
                    commitTransactions();
                }
            }

            @Override
            public void onDrawerSlide(float openRatio, int offsetPixels) {

            }
        });

        // A tournament invitation push opens the Tournament page, but only when a non-empty
        // tournamentId was stored with it.
        if(pushNotification.getString("pushType", "").equals("tournamentInvitation")){
            if(pushNotification.contains("tournamentId")){
                pushTournamentId= pushNotification.getString("tournamentId", null);
                if(pushTournamentId!=null&&!pushTournamentId.isEmpty()){
                    mFragmentManager.executePendingTransactions(); // Games must be added before Transformer hides it
                    // Transformer reads mCurrentFragmentTag as the page to leave, so the tag is
                    // updated only after the call.
                    this.Transformer("Tournament");
                    this.setMCurrent("Tournament");
                    this.getActionBar().setTitle("Tournament");
                    this.getActionBar().setDisplayShowTitleEnabled(true);
                }
            }
        }

        // The overlay tips (filter, then coins) show once, on the first Games page after the
        // first-run tutorial has set tutorialOverlay.tutorial to false.
        SharedPreferences tutorialOverlay = getSharedPreferences("tutorialOverlay", Context.MODE_PRIVATE);
        tutorial = tutorialOverlay.getBoolean("tutorial", true);
        // overlayShown is written before the tips start, so they are not offered again even if the
        // user leaves partway through.
        if (!tutorial && mCurrentFragmentTag.equals("Games") && !tutorialOverlay.getBoolean("overlayShown", false)) {
            tutorialOverlay.edit().putBoolean("overlayShown", true).commit();
            showOverlayTutorialOne();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tag saved here is what onCreate reads back to choose its restore path.
        outState.putString(STATE_CURRENT_FRAGMENT, mCurrentFragmentTag);
    }


    /**
     * Changes the tag without a transaction; Transformer treats the tag as the page to hide or
     * remove on its next call.
     */
    public void setMCurrent(String fragmentTag) {
        this.mCurrentFragmentTag=fragmentTag;
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Engages the "rate_us" event each time the window gains focus; Apptentive decides
            // whether anything is shown.
            Apptentive.engage(this, "rate_us");
        }
    }


    /**
     * user choose menu item
     * */
    @Override
    protected void onMenuItemClicked(int position, Item item) {

        // FeedBack opens an email draft; every other item switches page, unless it is already the
        // current page.
        if (!item.getmTitle().equals("FeedBack")) {
            if (mCurrentFragmentTag.equals(item.getmTitle()) == false) {


                // Without stored profile info, Profile, Friends, My Bank, Tournament and Share app
                // all lead to the login dialog, while Games and Ranking open freely.
                if (Utils.hasProfileInfo(mainActivity) == false &
                        (item.getmTitle().equals("Profile")
                                | item.getmTitle().equals("Friends")
                                | item.getmTitle().equals("My Bank")
                                | item.getmTitle().equals("Tournament")
                                | item.getmTitle().equals("Share app")))
                {
                    Utils.popUpDialogToLogIn(mainActivity);
                } else {

                    if (Utils.hasProfileInfo(mainActivity) & item.getmTitle().equals("Share app"))
                    {
                        // Share app starts a separate activity and leaves the current page and tag
                        // unchanged.
                        Intent intent=new Intent(this,FacebookShareActivity.class);
                        startActivity(intent);
                    }else
                    {
                        // Transformer must run while the tag still names the old page, so the tag
                        // is replaced only afterwards.
                        Transformer(item.getmTitle());
                        mCurrentFragmentTag = item.getmTitle();;
                    }

                }
            }
        }
      else {
            // Logs the Flurry event, then hands an email with a preset subject and greeting to
            // whichever app handles mailto.
            FlurryAgent.logEvent("send_user_feedback");
            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse("mailto:feedback@support.example"));
            i.putExtra(Intent.EXTRA_SUBJECT, "FeedBack for Renvato");
            i.putExtra(Intent.EXTRA_TEXT, "Hi, " + "Renvato administrator:" + '\n');
            startActivity(i);

        }

        // The menu closes after every choice, and the drawer listener commits anything still
        // pending.
        mMenuDrawer.closeMenu();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; the exit dialog asks first.
        Utils.popUpDialogToExit(this);
    }


    /**
     * transform to other fragment(page);
     * the Games and Ranking pages are only hidden and shown again, the others are removed and added anew
     * */
    public void Transformer(String mNextFragmentTag) {

        // Example: going from Games to Tournament hides Games, adds a new Tournament fragment and
        // turns off the filter. Going from Tournament to Ranking removes Tournament, then shows
        // Ranking if the manager has it or adds it if not, and sets up the Ranking filter.
        ensureTransaction();
        if (mCurrentFragmentTag.equals("Games") | mCurrentFragmentTag.equals("Ranking")){
            mFragmentTransaction.hide(getFragment(mCurrentFragmentTag));}


        else {
            // Removal happens only when the page is in the manager; otherwise getFragment would
            // create an instance that was never added.
            if (mFragmentManager.findFragmentByTag(mCurrentFragmentTag) != null) {
                mFragmentTransaction.remove(getFragment(mCurrentFragmentTag));
            }
        }


        if (mNextFragmentTag.equals("Games") | mNextFragmentTag.equals("Ranking")){
            if (mFragmentManager.findFragmentByTag(mNextFragmentTag) != null)
                mFragmentTransaction.show(getFragment(mNextFragmentTag));
            else
            {
                mFragmentTransaction.add(mMenuDrawer.getContentContainer().getId(), getFragment(mNextFragmentTag),
                        mNextFragmentTag);
            }
            enableActionBarFilter(mNextFragmentTag);
        }
        else {
            disableActionBarFilter();
            // Any page other than Games or Ranking is added fresh each time, because its previous
            // instance was removed on the way out.
            mFragmentTransaction.add(mMenuDrawer.getContentContainer().getId(), getFragment(mNextFragmentTag),
                mNextFragmentTag);
        }

        // Committed right away, so the switch does not wait for the drawer to close.
        commitTransactions();

    }

    @Override
    protected int getDragMode() {
        // Dragging moves the whole window, not just the content area.
        return MenuDrawer.MENU_DRAG_WINDOW;
    }

    @Override
    protected Position getDrawerPosition() {
        return Position.LEFT;
    }

    /**
     * Opens one transaction lazily, with a fade transition; later calls reuse it until
     * commitTransactions, so several steps commit together.
     */
    protected FragmentTransaction ensureTransaction() {
        if (mFragmentTransaction == null) {
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }

        return mFragmentTransaction;
    }

    /**
     * gain fragment instance, creating it when it is not yet in the fragment manager
     */
    private Fragment getFragment(String tag) {
        // Looks up by tag first so the hidden Games and Ranking fragments keep their state. Only
        // Games, Ranking, My Bank and Tournament have creation branches, so any other tag not in
        // the manager yields null.
        Fragment f = mFragmentManager.findFragmentByTag(tag);
        if (f == null) {
            if (tag.equals("Games")) f = new GamesFragment();
            else if (tag.equals("Ranking"))  f = new RankingFragment();
            else if (tag.equals("My Bank")) f = new MyBankFragment();
            else if (tag.equals("Tournament")) f = new TournamentFragment();
            else if(tag.equals("TournamentRanking")){
                getSharedPreferences("PushNotification", Context.MODE_PRIVATE);
            }

        }


        return f;
    }


    /**
     * Reattaches a detached fragment or adds one that was never added; neither step commits.
     */
    protected void attachFragment(int layout, Fragment f, String tag) {
        if (f != null) {
            if (f.isDetached()) {
                ensureTransaction();
                mFragmentTransaction.attach(f);
            } else if (!f.isAdded()) {
                ensureTransaction();
                mFragmentTransaction.add(layout, f, tag);
            }
        }
    }

    /**
     * Detaches only fragments that are not detached already; the commit is left to
     * commitTransactions.
     */
    protected void detachFragment(Fragment f) {
        if (f != null && !f.isDetached()) {
            ensureTransaction();
            mFragmentTransaction.detach(f);
        }
    }

    protected void commitTransactions() {
        // An empty transaction is not committed and stays open; a non-empty one is committed and
        // cleared, so the next ensureTransaction starts a new one.
        if (mFragmentTransaction != null && !mFragmentTransaction.isEmpty()) {
            mFragmentTransaction.commit();
            mFragmentTransaction = null;
        }
    }


    /**
     * Replies with an "error" key show that message in a dialog; any other reply goes to the
     * Profile fragment.
     */
    @Override
    public void onDataReceived(JSONObject jsonObject) {

        if (jsonObject.has("error")) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            try {
                alertDialog.setMessage(jsonObject.getString("error"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog's OK button shows a short toast asking the user to retry.
                            Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
                        }
                    });
            alertDialog.setIcon(R.drawable.ic_launcher);

            alertDialog.show();

        } else {

            // getFragment has no creation branch for "Profile", so this reaches only a Profile
            // fragment already in the manager, and the reply is dropped when there is none.
            ProfileFragment profileFragment = ((ProfileFragment) getFragment("Profile"));
            if (profileFragment != null) profileFragment.ReceiveCommandFromActivity(jsonObject);
        }


    }


    private void enableActionBarFilter(String page) {

        // Gives Constants.leagues an empty list when it is unset.
        if (Constants.leagues == null) {
            ArrayList<String> leagues = new ArrayList<String>();

            Constants.leagues = leagues;


        }
        // The spinner lists the application's leagues, in the order their indexes are stored in
        // Filter_Game_Page and Filter_Ranking_Page.
        this.app = (UILApplication) getApplication();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.actionbar_spinner_dropdown_item, app.getLeagues());

        actionbar.setNavigationMode(
                ActionBar.NAVIGATION_MODE_LIST);

        SpinnerAdapter mSpinnerAdapter = spinnerArrayAdapter;

        if (page.equals("Games")) {

            // Example: a key containing "nba" with leagues ["EPL", "NBA"] sets the filter to 1. If
            // "NBA" is missing, indexOf gives -1, the filter falls back to 0 and a dialog asks the
            // user to set a league. The EPL check runs afterwards, so it wins when a key matches
            // both.
            if(pushEventKey.contains("nba")){
                Constants.Filter_Game_Page= app.getLeagues().indexOf("NBA");
                if(Constants.Filter_Game_Page == -1){
                    Constants.Filter_Game_Page= 0;
                    Utils.popUpDialogOnPushOpenSetLeague(mainActivity);
                }
            }

            if(pushEventKey.contains("premierleague")){
                Constants.Filter_Game_Page= app.getLeagues().indexOf("EPL");
                if(Constants.Filter_Game_Page == -1){
                    Constants.Filter_Game_Page= 0;
                    Utils.popUpDialogOnPushOpenSetLeague(mainActivity);
                }
            }


             actionbar.setListNavigationCallbacks(mSpinnerAdapter, new ActionBar.OnNavigationListener() {
                // Per-listener call counter; each page switch builds a new listener, so the first
                // call is skipped again every time.
                int i = 0;
                @Override
                public boolean onNavigationItemSelected(int itemPosition,
                                                        long itemId) {
                    // the first call comes from setting up the list, not from the user
                    if(i!=0) {
                        // Stores the chosen league index, then reloads the Games list with it.
                        Constants.Filter_Game_Page= itemPosition;
                        ((GamesFragment)getFragment("Games")).Refresh();
                    }
                    i++;
                    return false;
                }
            });
            // The stored index must lie within the spinner's range; selecting it starts the
            // listener's first, ignored call.
            actionbar.setSelectedNavigationItem(Constants.Filter_Game_Page);
        } else if (page.equals("Ranking")) {

             actionbar.setListNavigationCallbacks(mSpinnerAdapter, new ActionBar.OnNavigationListener() {
                int i = 0;
                @Override
                public boolean onNavigationItemSelected(int itemPosition,
                                                        long itemId) {
                    // the first call comes from setting up the list, not from the user
                    if(i!=0) {
                        // Stores the chosen index, and then updateUI redraws the Ranking page with
                        // it.
                        Constants.Filter_Ranking_Page= itemPosition;
                        ((RankingFragment) getFragment("Ranking")).updateUI();

                    }
                    i++;
                    return false;
                }
            });
            actionbar.setSelectedNavigationItem(Constants.Filter_Ranking_Page);
        }


    }


    private void disableActionBarFilter() {
        actionbar.setNavigationMode(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept in a field that both UpdateCoinBalance methods read.
        coinsItem = menu.findItem(R.id.action_coins);
        // Tapping coins shows the login dialog when no profile is stored, and otherwise opens
        // MyBankActivity unless the My Bank page is already showing.
        coinsItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Checking if user has login
                if (!Utils.hasProfileInfo(
                        MainActivity.mainActivity)) {
                    Utils.popUpDialogToLogIn(MainActivity.mainActivity);
                } else {


                    if (!mCurrentFragmentTag.equals("My Bank")) {
                        startActivity(new Intent(MainActivity.this, MyBankActivity.class));
                    }
                }
            }

        });
        // Shows the cached balance at once; the refresh started just below overwrites it when the
        // server replies.
        try {
            if (Constants.USER.has("currentBalance")) {
               this.UpdateCoinBalance(Constants.USER.getInt("currentBalance"));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.UpdateCoinBalance();
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // The home button toggles the drawer, which is why onCreate enables home-as-up.
            case android.R.id.home: //To toggle menu
                mMenuDrawer.toggleMenu();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * update balance
     */
    public void UpdateCoinBalance() {
        // Each call starts a new task; under AsyncTask's rules it must be called on the UI thread.
        new UpdateCoinBalance().execute();
    }


    public void UpdateCoinBalance(int number){
        if (coinsItem == null) return; // menu not built yet: onCreateOptionsMenu then shows USER's balance
        TextView tv = (TextView) this.coinsItem.getActionView().findViewById(R.id.actionbar_coins_action_balance);
        // Utils.getShortNum formats the number into the balance label's text.
        tv.setText(""+ Utils.getShortNum(number));
    }

    /**
     * shows a new bet in the games page and saves the Parse installation
     * */
    public void ShowNewBet(int userPick, int userWager) {
        ((GamesFragment) getFragment("Games")).ShowNewBet(userPick, userWager);

        // After the Games fragment shows the bet, a toast confirms it, the Parse installation is
        // saved in the background and the Apptentive "log_in" event is engaged.
        Toast.makeText(mainActivity, "Successfully Bet!!", Toast.LENGTH_LONG).show();


            ParseInstallation pi = ParseInstallation.getCurrentInstallation();

           pi.saveInBackground();

    new CountDownTimer(4000L, 9999L)
   {
       @Override
       public void onTick(long millisUntilFinished) {

       }

       @Override
       public void onFinish() {

       }
   }.start();

        Apptentive.engage(this, "log_in");

    }

    /**
     * Passes the count to the Games fragment, which getFragment finds by tag or creates.
     */
    public void updateAcceptChallengeCounter(int numChallengeAccepted) {
        ((GamesFragment) getFragment("Games")).updateAcceptChallengeCounter(numChallengeAccepted);
    }


    /**
     * Same route as updateAcceptChallengeCounter, for the count of new challenges.
     */
    public void updateNewChallengeCounter(int numNewChallenge) {
        ((GamesFragment) getFragment("Games")).updateNewChallengeCounter(numNewChallenge);
    }

    @Override
    public void finish() {

        // Writes Constants.USER, including any balance the refresh task stored, through
        // Utils.setProfileInfo before the activity ends.
        Utils.setProfileInfo(this, Constants.USER);

        super.finish();
    }

    /**
     * Reads the cached balance on the UI thread, fetches the current one in the background, writes
     * it into Constants.USER and shows it in the coins item.
     */
    private class UpdateCoinBalance extends AsyncTask<Void, Void, Void> {

        /**
         * Starts at 0, so a user without currentBalance whose fetch also fails is shown 0.
         */
        private int balanceInt = 0;

        @Override
        protected void onPreExecute() {


            try {
                if (Constants.USER.has("currentBalance")) {
                    balanceInt = Constants.USER.getInt("currentBalance");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // SERVER REQUEST


            try {
                //call server to refresh balance
                JSONObject jsonObject = ConnectServer.GetJsonObjectGet(Constants.getURLBalance(Constants.USER.getString("userId")));
                // The cached value changes only when the reply has currentBalance; for example, a
                // cached 1500 and a reply of 2300 show 2300 and store it in USER. Any exception
                // keeps the cached value.
                if (jsonObject.has("currentBalance")) {
                    balanceInt = jsonObject.getInt("currentBalance");
                    Constants.USER.put("currentBalance", balanceInt);

                }
            } catch (JSONException e) {
                e.printStackTrace();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;


        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once the fetch ends, with whatever value balanceInt holds by
            // then.
            TextView tv = (TextView) coinsItem.getActionView().findViewById(R.id.actionbar_coins_action_balance);
            tv.setText("" + Utils.getShortNum(balanceInt));

            super.onPostExecute(result);
        }

    }
    /**
     * The tips start with the filter tip; showOverlayTutorialTwo then chains to the coins tip.
     */
    private void showOverlayTutorialOne(){
        showOverlayTutorialTwo();


    }

    public void showOverlayTutorialTwo() {
        // Highlights the action bar spinner; once the user dismisses it and it finishes hiding,
        // the coins tip follows.
        new ShowcaseView.Builder(mainActivity)
                .setContentTitle("Filter")
                .setContentText("You can swtich between different sports & leagues")
                .setTarget(new ActionViewTarget(mainActivity, ActionViewTarget.Type.SPINNER)
                )
                .useDecorViewAsParent() // the targets sit in the action bar, outside the content view
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewShow(ShowcaseView scv) {

                    }

                    @Override
                    public void onShowcaseViewHide(ShowcaseView scv) {
                        // Set to GONE on hide so the dismissed overlay stops covering the screen.
                        scv.setVisibility(View.GONE);

                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView scv) {
                        // Starting the next tip only after this one has hidden keeps the two
                        // overlays from showing together.
                        showOverlayTutorialThree();
                    }
                })
                .build();

    }


    public void showOverlayTutorialThree() {
        // Highlights the coins action view; its listener starts nothing further, so the sequence
        // ends here.
        new ShowcaseView.Builder(mainActivity)
                .setContentTitle("Coins")
                .setContentText("Click here to check how rich you are!")
                .setTarget(new ViewTarget(R.id.action_coins, mainActivity))
                .useDecorViewAsParent()
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewShow(ShowcaseView scv) {

                    }

                    @Override
                    public void onShowcaseViewHide(ShowcaseView scv) {
                        // Same as for the filter tip: GONE keeps the dismissed overlay from
                        // covering the screen.
                        scv.setVisibility(View.GONE);
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView scv) {

                    }
                })
                .build();


    }


}
