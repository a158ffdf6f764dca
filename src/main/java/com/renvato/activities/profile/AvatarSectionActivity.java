/*
 * Shows every name in Constants.PROFILE_IMAGE_LIST as an image in a grid and hands the tapped name
 * back to the activity that started this one for a result. The adapter is built over that same
 * list in the same order, so a grid position is also an index into the list.
 */
package com.renvato.activities.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.wingo.renvato.nbadraft.R;

/**
 * Avatar picker over Constants.PROFILE_IMAGE_LIST. A tap returns RESULT_OK with the drawable
 * name in the "avatar" extra; leaving any other way returns RESULT_CANCELED.
 */
public class AvatarSectionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avatar_section);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("Choose Avatar");

		GridView grid = (GridView) findViewById(R.id.avatar_section_grid);
		grid.setAdapter(new AvatarAdapter());
		// The click position is used directly as the list index, which only holds because the
		// adapter wraps Constants.PROFILE_IMAGE_LIST unchanged.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("avatar", Constants.PROFILE_IMAGE_LIST.get(position));
				// setResult must run before finish, or the caller's onActivityResult would not get
				// the chosen name.
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow closes the picker as Back does, without opening a parent activity.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private class AvatarAdapter extends ArrayAdapter<String> {

		public AvatarAdapter() {
			// Resource 0 is passed because getView inflates its own item layout and never uses the
			// ArrayAdapter's default text view.
			super(AvatarSectionActivity.this, 0, Constants.PROFILE_IMAGE_LIST);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused as it is and only its image changes, so the root of the
			// item layout must be an ImageView or this cast fails.
			ImageView image = (ImageView) convertView;
			if (image == null) {
				image = (ImageView) getLayoutInflater().inflate(R.layout.avatar_section_item, parent, false);
			}
			// getItem gives the name at this position, and the image shown is the resource id that
			// Utils.getDrawable returns for that name.
			image.setImageResource(Utils.getDrawable(AvatarSectionActivity.this, getItem(position)));
			return image;
		}
	}
}
