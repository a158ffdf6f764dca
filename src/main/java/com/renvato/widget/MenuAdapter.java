/*
 * Binds a list of menu entries, each cast to Item, to recycled row views that show its icon and
 * title. setActivePosition only records the index; the listener hears about it when that row is
 * next bound, so the list must be redrawn before a change shows.
 */
package com.renvato.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvato.model.Item;
import com.wingo.renvato.nbadraft.R;

import java.util.List;

/**
 * Side menu rows. Each row carries its position under MenuDrawer's mdActiveViewPosition tag, and
 * binding the active row hands it to the listener so the drawer's indicator can follow it.
 */
public class MenuAdapter extends BaseAdapter {

	public interface MenuListener {
		void onActiveViewChanged(View v);
	}

	private Activity mActivity;
	private List<Object> mItems;
	private MenuListener mListener;
	/**
	 * -1 matches no row, so the listener is not called until a position is set.
	 */
	private int mActivePosition = -1;

	public MenuAdapter(Activity activity, List<Object> items) {
		mActivity = activity;
		mItems = items;
	}

	public void setListener(MenuListener listener) {
		mListener = listener;
	}

	public void setActivePosition(int activePosition) {
		mActivePosition = activePosition;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mActivity.getLayoutInflater().inflate(R.layout.menu_row_item, parent, false);
		}

		// Every element in the list must be an Item; any other object throws ClassCastException
		// here.
		Item item = (Item) getItem(position);
		((ImageView) v.findViewById(R.id.menu_row_item_icon)).setImageResource(item.getmIconRes());
		((TextView) v.findViewById(R.id.menu_row_item_title)).setText(item.getmTitle());

		// The tag is rewritten on every bind because recycled rows move between positions.
		v.setTag(net.simonvt.menudrawer.R.id.mdActiveViewPosition, position);

		if (position == mActivePosition && mListener != null) {
			mListener.onActiveViewChanged(v);
		}

		return v;
	}
}
