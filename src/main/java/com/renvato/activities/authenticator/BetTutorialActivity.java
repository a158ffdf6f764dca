/*
 * Shows a tutorial layout without a title bar and closes as soon as the layout is touched.
 */
package com.renvato.activities.authenticator;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.wingo.renvato.nbadraft.R;

public class BetTutorialActivity extends Activity {
	public void onCreate(Bundle savedInstanceState){
		// A window feature must be requested before setContentView installs the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.betpage_tutorial);
		RelativeLayout myView = (RelativeLayout) findViewById(R.id.tutorialLayout);
		myView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Finishes on the first touch event, including the initial down event. It returns
				// false, so the touch is not consumed.
				finish();
				return false;
			}

		});
		super.onCreate(savedInstanceState);		
	}
}
