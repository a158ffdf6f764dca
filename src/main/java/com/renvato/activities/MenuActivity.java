/*
 * Base screen that attaches a sliding menu drawer with six fixed entries and a profile header
 * built from the shared user object in Constants.USER. Subclasses supply the drawer position, the
 * drag mode and the action for a chosen entry. This class tracks the selected index, keeps it
 * across recreation and updates the action bar title to match. Drawer, adapter and list are
 * protected so subclasses can reach them after onCreate has run.
 */
package com.renvato.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renvato.model.Item;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.renvato.widget.MenuAdapter;
import com.renvato.widget.RoundedImageView;
import com.wingo.renvato.nbadraft.R;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MenuActivity extends FragmentActivity implements MenuAdapter.MenuListener {

	protected MenuDrawer mMenuDrawer;
	protected MenuAdapter mAdapter;
	protected ListView mList;
	protected LinearLayout profileArea;
	private static final String STATE_ACTIVE_POSITION = "net.simonvt.menudrawer.samples.LeftDrawerSample.activePosition";
	/**
	 * Index of the highlighted drawer entry; 0 (Games) by default. It is restored in onCreate,
	 * written back in onSaveInstanceState and updated on each item click.
	 */
	private int mActivePosition = 0;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Shared display settings from Constants, used when loading the profile picture from a URL.
	 */
	private DisplayImageOptions options = Constants.options;

	protected RoundedImageView profilePhoto;
	@Override
	protected void onCreate(Bundle inState) {
		//Restore user info, or the guest profile when none is stored
		if(Constants.USER == null){
			try {
				Constants.USER = new JSONObject(
						Utils.getProfileInfo(this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		super.onCreate(inState);
		// The position must be restored before the adapter is built below, so the highlight after
		// rotation matches the saved entry.
		if (inState != null)
			mActivePosition = inState.getInt(STATE_ACTIVE_POSITION);
		//for setting up drawer type here!
		mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, getDrawerPosition(),
				getDragMode());
		// The order of additions defines the positions: 0 Games, 1 Ranking, 2 My Bank, 3
		// Tournament, 4 FeedBack, 5 Share app. The click handler and the title restore test these
		// numbers, so reordering entries means updating those checks.
		List<Object> items = new ArrayList<Object>();
		//Adding listview items
		items.add(new Item("Games",R.drawable.icon_home));
		items.add(new Item("Ranking",R.drawable.icon_ranking));
		items.add(new Item("My Bank",R.drawable.icon_buycoins));
		items.add(new Item("Tournament",R.drawable.icon_tournament_03));
		items.add(new Item("FeedBack",R.drawable.icon_redeem));
		items.add(new Item("Share app",android.R.drawable.ic_menu_share));

		// Inflated with no parent; it becomes the drawer's menu view through setMenuView further
		// down.
		LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.drawer_layout, null,false);
		profileArea= (LinearLayout)ll.findViewById(R.id.drawer_layout_profile);
		mList = (ListView)ll.findViewById(R.id.drawer_layout_listview);
		profilePhoto = (RoundedImageView) ll.findViewById(R.id.drawer_layout_photo);
		TextView tv = (TextView)ll.findViewById(R.id.drawer_layout_name);
		// The photo is chosen in this order: the avatar code, then the picture URL, then the
		// default avatar_001. A JSONException ends the block early, which can leave the name text
		// unset.
		try {
			// optString returns an empty string when the key is absent, so a missing pictureUrl
			// falls through to the default image.
			String userPicUrl = Constants.USER.optString("pictureUrl");
			//in case of using avatar
			if((Constants.USER.has("avatarCode"))&&(Constants.USER.getString("avatarCode")!= null)
					&&(!"null".equals(Constants.USER.getString("avatarCode")))&&(!Constants.USER.getString("avatarCode").isEmpty())){
				// The avatar code names a drawable that Utils.getDrawable resolves. It is used
				// only when the key exists and is neither empty nor the literal text "null".
				profilePhoto.setImageResource(Utils.getDrawable(this, Constants.USER.getString("avatarCode")));
			}else if ((userPicUrl != null)&&(!userPicUrl.isEmpty())){
				// Loads asynchronously into the view, using the shared options and no progress
				// listener.
				imageLoader.displayImage(userPicUrl, profilePhoto, options, null);
			} else {//no avatar is set, use default image
				profilePhoto.setImageResource(Utils.getDrawable(this, "avatar_001"));
			}
			tv.setText(Constants.USER.getString("username"));
		} catch (JSONException e) {
			e.printStackTrace();
		}


		profileArea.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					// A guest profile is recognised by the username "Not Logged In". Guests get
					// the login prompt; anyone else opens the profile page for their own userId.
					if(Constants.USER.getString("username").equals("Not Logged In"))
						Utils.popUpDialogToLogIn(MenuActivity.this);
					else
						Utils.StartProfileActivity4others(MenuActivity.this,Constants.USER.getString("userId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});

		mAdapter = new MenuAdapter(this,items);
		mAdapter.setListener(this);
		// Passes the restored index so the adapter highlights the same row after recreation.
		mAdapter.setActivePosition(mActivePosition);
		// Item clicks are routed to mItemClickListener, which updates the selection and the title
		// and then calls onMenuItemClicked.
		mList.setAdapter(mAdapter);

		// the menulistener should deal with the event itself
		if (mItemClickListener != null)
			mList.setOnItemClickListener(mItemClickListener);

		mMenuDrawer.setMenuView(ll);

		// After recreation, the title is restored only for positions 2, 3 and 5. For example,
		// rotating while Tournament (3) is active shows the title "Tournament"; positions 0, 1 and
		// 4 keep the default title.
		if ((inState != null)
				&& ((mActivePosition == 2) || (mActivePosition == 3)//MyBank OR Tournament
						|| (mActivePosition == 5))) {//Share activity
			getActionBar().setDisplayShowTitleEnabled(true);
			getActionBar().setTitle(((Item) mAdapter.getItem(mActivePosition)).getmTitle());
		}
	}

	// override this method to pass in the drawer position as you wish
	protected abstract Position getDrawerPosition();

	// override this method to pass in the drag mode you would prefer.
	protected abstract int getDragMode();

	// override this method to specify the action to be taken upon clicking
	// the menu item
	// position defines which menu item is clicked

	protected abstract void onMenuItemClicked(int position, Item item);

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key that onCreate reads, so the selection survives recreation.
		outState.putInt(STATE_ACTIVE_POSITION, mActivePosition);
	}

	@Override
	public void onActiveViewChanged(View v) {
		// Called back by the adapter through MenuListener; passes the current position so the
		// drawer's active indicator follows the highlighted row.
		mMenuDrawer.setActiveView(v, mActivePosition);
	}

	/**
	 * Records the position and moves both the drawer indicator and the adapter highlight before
	 * adjusting the title. The subclass is told last, so it sees the updated state.
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mActivePosition = position;
			mMenuDrawer.setActiveView(view, position);
			mAdapter.setActivePosition(position);

			// Positions 0 and 1 show no title text, while 2 and 3 show the item's title. Positions
			// 4 and 5 leave the current title unchanged; for example, tapping Share app (5) keeps
			// whatever title was there.
			if((position == 0)||(position == 1)){//Games OR Ranking
				getActionBar().setDisplayShowTitleEnabled(true);
				getActionBar().setTitle(null);
			}else if((position == 2)||(position == 3)){//MYbank OR Tournament
				getActionBar().setDisplayShowTitleEnabled(true);
				getActionBar().setTitle(((Item) mAdapter.getItem(position)).getmTitle());
			}
			// Deal with the point that a new menu item is clicked
			onMenuItemClicked(position, (Item) mAdapter.getItem(position));
		}
	};
}
