/*
 * Shows the people who bet on a game as a list, built from a JSON array string passed in through
 * the fragment arguments. newInstance stores that string, onCreateView parses it into the shared
 * jsonArray field, and the inner adapter reads the same field to size and fill each row. Tapping a
 * row opens the profile for that entry's userId. Each row's photo comes either from a URL through
 * the shared image loader or from a local drawable picked by an avatar code.
 */
package com.renvato.fragments.games;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Utils;
import com.renvato.widget.RoundedImageView;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameBettersFragment extends Fragment {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The same placeholder drawable is shown while loading, for an empty URI and on failure, and
	 * loaded images are cached in memory and on disk.
	 */
	private DisplayImageOptions options =new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.more_rank_person) 
	.showImageForEmptyUri(R.drawable.more_rank_person)
	.showImageOnFail(R.drawable.more_rank_person)
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.considerExifParams(true)
	.build();
	private ListView listView;
	private JSONArray jsonArray;
	public static GameBettersFragment newInstance(String array) {

		GameBettersFragment myFragment = new GameBettersFragment();

		Bundle args = new Bundle();
		// This key must match the one read in onCreateView.
		args.putString("EXTRA_JSON_ARRAY",array);
		myFragment.setArguments(args);

		return myFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			// If the text is not valid JSON, the exception is only printed.
			jsonArray = new JSONArray(getArguments().getString("EXTRA_JSON_ARRAY",""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		View view = inflater.inflate(R.layout.game_detail_better, null);
		listView = (ListView) view.findViewById(R.id.game_detail_better_listview);
		listView.setAdapter(new ItemAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				try {
					// Row positions index jsonArray directly, because the adapter reports
					// positions as item ids. A missing userId is printed and no activity starts.
					Utils.StartProfileActivity4others(getActivity(),jsonArray.getJSONObject(position).getString("userId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		// The fragment layout also holds views with the row item ids. INVISIBLE hides them but
		// keeps their space in the layout.
		view.findViewById(R.id.game_detail_better_item_photo).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.game_detail_better_item_name).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.game_detail_better_item_coin).setVisibility(View.INVISIBLE);
		return view;
	}
	private class ItemAdapter extends BaseAdapter {
		
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private class ViewHolder {
			public TextView name;
			public RoundedImageView photo;
			public TextView wager;
			public TextView payout;
			public ImageView fblogo;
		}
		@Override
		public int getCount() {
			
			// Row count follows the parsed array length, so onCreateView must have parsed before
			// the list asks for it.
			return jsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			
			// Returns the position rather than the JSON object, so callers must look the entry up
			// in jsonArray themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			
			// A new row is inflated and its child views are cached in a ViewHolder tag. A recycled
			// row reuses that holder and skips the findViewById lookups.
			if (convertView == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.game_detail_better_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView)view.findViewById(R.id.game_detail_better_item_name);
				holder.photo = (RoundedImageView)view.findViewById(R.id.game_detail_better_item_photo);
				holder.fblogo=(ImageView)view.findViewById(R.id.game_detail_better_item_fb_logo);
				holder.wager = (TextView)view.findViewById(R.id.game_detail_better_item_wager);
				holder.payout = (TextView)view.findViewById(R.id.game_detail_better_item_payout);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(position);
				// When isFollowing is absent, the logo keeps whatever visibility the recycled row
				// last had.
				if(jsonObject.has("isFollowing")){
					if(jsonObject.getBoolean("isFollowing")){
						holder.fblogo.setVisibility(View.VISIBLE);
					}
					else
						holder.fblogo.setVisibility(View.INVISIBLE);
				}
				holder.name.setText(jsonObject.getString("name"));
				String PictureUrl = jsonObject.getString("pictureURL");
				String userAvatar = jsonObject.getString("avatarCode");
				// An empty avatarCode means the remote pictureURL is used. Otherwise the code is
				// resolved to a bundled drawable.
				if(userAvatar.isEmpty()){

					imageLoader.displayImage(PictureUrl, holder.photo, options, animateFirstListener);
				}
				else
				{
					holder.photo.setImageResource(Utils.getDrawable(getActivity(), userAvatar));
				}
				holder.wager.setText(jsonObject.getString("wager"));
				// The shown figure is the expected payout minus the wager. For example, 150 and
				// 100 gives "(+50)", 100 and 100 gives "(0)", and 80 and 100 gives "(-20)".
				if(jsonObject.getInt("expectedPayout") - jsonObject.getInt("wager") > 0){
					holder.payout.setText("(+" + (jsonObject.getInt("expectedPayout") - jsonObject.getInt("wager")) + ")");
				}
				else {
					holder.payout.setText("(" + (jsonObject.getInt("expectedPayout") - jsonObject.getInt("wager")) + ")");
				}
				
			} catch (JSONException e) {
				// A missing key or wrong type stops filling the row partway through, so fields set
				// later may keep a recycled row's old values.
				FlurryAgent.onError("JSONException", e.getMessage(), e);
			}
			return view;
		}

	}
}
