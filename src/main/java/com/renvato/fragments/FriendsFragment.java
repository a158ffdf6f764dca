/*
 * Shows one list of a user's friends, chosen by friendType, with each friend's name, shortened
 * balance and picture; tapping a row opens that friend's profile. onCreateView reads the user id
 * and type from the arguments and starts Update. Update shows a blocking progress dialog, fetches
 * the list into jsonArray on a background thread, and then either attaches ItemAdapter and the
 * click listener or refreshes the adapter that is already there. onDestroy cancels a load that is
 * still running, together with its dialog.
 */
package com.renvato.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.renvato.widget.RoundedImageView;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Fragment listing a user's friends of the given type
 */

public class FriendsFragment extends Fragment {
	private static final String TAG = "FriendsFragment";
	private ItemAdapter adapter;
	/**
	 * Kept so onDestroy can cancel the load this view started.
	 */
	private Update update;
	private JSONArray jsonArray = new JSONArray();
	private JSONObject jsonObject;
	private ListView friendListView;
	private String userId;
	private String friendType;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.more_rank_person).showImageForEmptyUri(R.drawable.more_rank_person)
	.showImageOnFail(R.drawable.more_rank_person).cacheInMemory(true)
	.cacheOnDisk(true).considerExifParams(true).build();


	/**
	 * Values travel only through the arguments, so they survive the system recreating the
	 * fragment.
	 */
	public static FriendsFragment newInstance(String userID, String friendType) {
		FriendsFragment myFragment = new FriendsFragment();
		Bundle args = new Bundle();
		args.putString("EXTRA_USER_ID", userID);
		args.putString("EXTRA_FRIEND_TYPE", friendType);
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Missing arguments become empty strings, which then go straight into the request URL.
		userId = getArguments().getString("EXTRA_USER_ID", "");
		friendType = getArguments().getString("EXTRA_FRIEND_TYPE", "");
		// Inflated against the container without attaching, leaving attachment to the fragment
		// manager.
		View view = inflater.inflate(R.layout.friends_layout, container, false);

		friendListView = (ListView) view.findViewById(R.id.friends_layout_listview);

		update = new Update();
		update.execute();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A load still running is cancelled with its dialog, so neither outlives the screen.
		if (update != null)
			Utils.cancelWithDialog(update, update.progress);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private class ItemAdapter extends BaseAdapter {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		@Override
		public int getCount() {
			return jsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position; the click listener and getView read the element from jsonArray
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			public TextView name, currentBalance;
			public RoundedImageView photo;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			if (convertView == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.friends_layout_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.friends_layout_item_name);
				holder.photo = (RoundedImageView) view.findViewById(R.id.friends_layout_item_photo);
				holder.currentBalance = (TextView) view.findViewById(R.id.friends_layout_item_gain);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			try {

				JSONObject jsonObject = jsonArray.getJSONObject(position);


				// currentBalance arrives as a string and is parsed to an int before
				// Utils.getShortNum formats it for display.
				holder.currentBalance.setText(Utils.getShortNum(Integer.parseInt(jsonObject.getString("currentBalance"))));
				holder.name.setText(jsonObject.getString("name")); 
				String PictureUrl = jsonObject.getString("pictureURL");
				String userAvatar = jsonObject.getString("avatarCode");

				// Android's getString returns a JSON null as the text "null", so that text counts
				// as no avatar and the picture URL is loaded instead.
				if(userAvatar != null && !"null".equals(userAvatar) && !userAvatar.isEmpty()) {
					holder.photo.setImageResource(Utils.getDrawable(getActivity(), userAvatar));
				} else {
					imageLoader.displayImage(PictureUrl, holder.photo, options, animateFirstListener);
				}

			} catch (JSONException e) {
				FlurryAgent.onError("JSONException", e.getMessage(), e);
			}
			return view;
		}
	}

	private class Update extends AsyncTask<Void, Void, Void> {
		/**
		 * Built with the activity when Update is constructed, so Update must be created while the
		 * fragment is attached.
		 */
		private ProgressDialog progress = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute() {
			// Not cancelable, so only onPostExecute or Utils.cancelWithDialog in onDestroy can
			// close it.
			progress.setCancelable(false);
			progress.setTitle("Loading");
			progress.setMessage("Wait while loading...");
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// The same friendType string picks the list in the URL and names the array read from
			// the reply.
			String url = Constants.getURLFollowingList(userId, friendType);

			try {
				jsonObject = ConnectServer.GetJsonObjectGet(url);
				jsonArray = jsonObject.getJSONArray(friendType);
			} catch (JSONException e) {
				FlurryAgent.onError("JSONException", e.getMessage(), e);
				Log.e(TAG, "Update(): onStop(): Exception: failed to read Json object");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A list view made again for the same fragment has no adapter yet, so it gets its own.
			if (friendListView.getAdapter() == null) {
				adapter = new ItemAdapter();
				friendListView.setAdapter(adapter);

				// Attached to each list view together with its adapter. It reads jsonArray at click
				// time, so it follows later reloads. arg2 is the row position.
				friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					/*
					 * This is the event listener for list select
					 */
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						try {
							Utils.StartProfileActivity4others(getActivity(), jsonArray.getJSONObject(arg2).getString("userId"));
						} catch (JSONException e) {
							FlurryAgent.onError("JSONException", e.getMessage(), e);
						}
					};
				});
			} 

			else {
				// Reached when the list view already has an adapter; this refreshes the adapter
				// kept from the earlier load.
				adapter.notifyDataSetChanged();
			}

			// Dismissed only after the list is bound, so the user never sees the list without its
			// data.
			progress.dismiss();
			super.onPostExecute(result);
		}
	}

}
