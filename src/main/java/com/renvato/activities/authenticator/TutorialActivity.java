/*
 * Runs a full-screen tutorial screen. On first creation it places a TutorialFragment in the
 * tutorial frame. Either the end button or the back key records the tutorial as seen, opens
 * MainActivity and closes this screen. setTutorialText lets other code replace the caption shown
 * above the frame.
 */
package com.renvato.activities.authenticator;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvato.activities.MainActivity;
import com.renvato.fragments.TutorialFragment;
import com.viewpagerindicator.CirclePageIndicator;
import com.wingo.renvato.nbadraft.R;

public class TutorialActivity extends FragmentActivity {

	public static final String TAG = "Tutorial Activity";

	private ViewPager mPager;

	/**
	 * Bottom circle indicators
	 */
	private CirclePageIndicator mIndicator;

	private TextView tutorialText;
	private FrameLayout tutorialFrame;

	private Button endTutorial;

	private String gameFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate() starts");

		super.onCreate(savedInstanceState);

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Set layout used for tutorial
		setContentView(R.layout.full_page_pager);

		// getExtras() is dereferenced directly, so the launching intent must carry extras or
		// onCreate throws a NullPointerException.
		Log.e(TAG, "Game Filter --> " + getIntent().getExtras().getString("gameFilter"));
		Log.e(TAG, "Game Object Tutorial --> " + getIntent().getExtras().getString("gameObjectTutorial"));

		this.tutorialText = (TextView) findViewById(R.id.tutorialText);

		this.tutorialFrame = (FrameLayout) findViewById(R.id.tutorialFrame);

		// The fragment goes into tutorialFrame under the tag "tutorial", so full_page_pager must
		// contain that frame. A recreated screen keeps the one it had.
		if (savedInstanceState == null) {
			FragmentTransaction transOperation = getFragmentManager().beginTransaction();
			transOperation.add(R.id.tutorialFrame, TutorialFragment.newInstance(), "tutorial");
			transOperation.commit();
		}

		this.endTutorial = (Button) findViewById(R.id.tutorialEndButton);
		this.endTutorial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same preference file and key as onBackPressed and PickFriendsActivity. Storing
				// false in any of these places counts the tutorial as done.
				SharedPreferences settings = getSharedPreferences("tutorialOverlay", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("tutorial", false);
				// commit() writes synchronously, so the flag is on disk before MainActivity starts
				// and can read it.
				editor.commit();
				startActivity(new Intent(TutorialActivity.this, MainActivity.class));
				// Finishing removes the tutorial from the task, so going back from MainActivity
				// does not return here.
				finish();
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Mark as already took the tutorial
		SharedPreferences settings = getSharedPreferences("tutorialOverlay", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("tutorial", false);
		editor.commit();
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	/**
	 * Uses the view found in onCreate, so calling this before onCreate has run throws a
	 * NullPointerException.
	 */
	public void setTutorialText(String text) {
		this.tutorialText.setText(text);

	}
}
