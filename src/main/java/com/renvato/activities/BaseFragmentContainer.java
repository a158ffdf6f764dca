package com.renvato.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.wingo.renvato.nbadraft.R;

/**
 * Activity holding one android.app.Fragment in R.id.profile4others. Subclasses set fragment
 * before calling super.onCreate; it is added only when the container is still empty, so a
 * fragment restored by the FragmentManager is not added a second time.
 */
public class BaseFragmentContainer extends Activity {

	protected Fragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_fragment_container);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		if (fragment != null && getFragmentManager().findFragmentById(R.id.profile4others) == null) {
			getFragmentManager().beginTransaction().add(R.id.profile4others, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
