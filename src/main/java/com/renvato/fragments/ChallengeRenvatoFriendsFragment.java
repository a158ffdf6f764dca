/*
 * Lists the current user's connections from the server and lets the user send a challenge to one
 * of them for the given game. newInstance stores the user id, game id and tutorial flag in the
 * arguments. onCreate records which activity hosts the fragment, and onCreateView reads the
 * arguments back and starts Update. Update downloads the "connections" array into jsonArray on a
 * background thread and then attaches ItemAdapter. Each row's button marks that row in friendAdded
 * and starts SendChallenge, which posts the challenge. On success it opens the comparison screen
 * and finishes the host activity; on failure it shows an error dialog.
 */
package com.renvato.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renvato.activities.MainActivity;
import com.renvato.activities.authenticator.LaunchPageActivity;
import com.renvato.activities.challenge.PickFriendsActivity;
import com.renvato.activities.social.InvitationActivity;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.renvato.widget.RoundedImageView;
import com.wingo.renvato.nbadraft.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeRenvatoFriendsFragment extends Fragment{
	/**
	 * Tells which activity hosts the fragment; Update reads it when it picks the connections URL.
	 */
	enum ParentActivityEnums {PICK_FRIENDS_ACTIVITY, INVITATION_ACTIVTY};
	/**
	 * Stays null when the host is neither PickFriendsActivity nor InvitationActivity.
	 */
	ParentActivityEnums parentActivity;
	
	private static final String TAG = "Invite_Contact_Fragment";
	private ItemAdapter adapter;
	/**
	 * Starts empty so the adapter reports zero rows until Update replaces it with the downloaded
	 * array.
	 */
	private JSONArray jsonArray = new JSONArray();
	private JSONObject jsonObject;
	private ListView listView;
	private String gameId;
	private String userId;
	private boolean fromTutorial;
	public int inviteCounter = 0;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The same placeholder drawable covers loading, an empty URI and a failed load, and loaded
	 * pictures are cached in memory and on disk.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.more_rank_person).showImageForEmptyUri(R.drawable.more_rank_person)
	.showImageOnFail(R.drawable.more_rank_person).cacheInMemory(true)
	.cacheOnDisk(true).considerExifParams(true).build();

	/**
	 * The values go both into the arguments and straight into the fields; the fields alone would
	 * be lost when the system recreates the fragment, so onCreateView reads them back from the
	 * arguments.
	 */
	public static ChallengeRenvatoFriendsFragment newInstance(String userId, String gameId, boolean fromTutorial) {
		ChallengeRenvatoFriendsFragment myFragment = new ChallengeRenvatoFriendsFragment();
		Bundle args = new Bundle();
		args.putString("EXTRA_USER_ID", userId);
		args.putString("EXTRA_TOURNAMENT_ID", gameId);
		args.putBoolean("EXTRA_FROM_TUTORIAL", fromTutorial);
		myFragment.setArguments(args);
		myFragment.gameId = gameId;
		myFragment.userId = userId;
		myFragment.fromTutorial = fromTutorial;
		return myFragment;
	}
	
	/**
	 * Runs before onCreateView, so parentActivity is set before Update can read it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		if (activity instanceof PickFriendsActivity) {
			parentActivity = ParentActivityEnums.PICK_FRIENDS_ACTIVITY;
		}
		else if (activity instanceof InvitationActivity) {
			parentActivity = ParentActivityEnums.INVITATION_ACTIVTY;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Missing arguments fall back to empty ids and a false tutorial flag.
		userId = getArguments().getString("EXTRA_USER_ID", "");
		gameId = getArguments().getString("EXTRA_TOURNAMENT_ID", "");
		fromTutorial = getArguments().getBoolean("EXTRA_FROM_TUTORIAL", false);
		
		View view = inflater.inflate(R.layout.renvato_contact_list, null);
		listView = (ListView) view.findViewById(R.id.Renvato_ContactsListView);
		// A new load starts every time the view is made; the list gets its adapter only when the
		// load finishes.
		new Update().execute();
		return view;
	}

	/**
	 * Row i shows element i of jsonArray, so the row count follows whatever array Update last
	 * stored.
	 */
	private class ItemAdapter extends BaseAdapter {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		/**
		 * One flag per row, all false at first, sized from getCount() when the adapter is built in
		 * Update.onPostExecute; with 5 connections loaded there are 5 flags.
		 */
		boolean friendAdded[] = new boolean[getCount()];
		
		@Override
		public int getCount() {
			return jsonArray.length();
		}

		/**
		 * Returns the position itself, not the JSON element; getView reads the element from
		 * jsonArray.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			public TextView name;
			public RoundedImageView photo;
			public ImageView check;
			public Button invite;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// A freshly inflated row always starts as "Challenge"; the friendAdded state is
			// applied only in the recycled-row branch below.
			if (convertView == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.renvato_contact_layout_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.renvato_following_layout_item_name);
				holder.photo = (RoundedImageView) view.findViewById(R.id.renvato_following_layout_item_photo);
				holder.invite = (Button) view.findViewById(R.id.renvato_following_invite_Button);
				holder.check = (ImageView) view.findViewById(R.id.invite_check);
				view.setTag(holder);
				holder.invite.setText("Challenge");									
				
			} else {
				holder = (ViewHolder) view.getTag();
				// Example: after the button in row 2 is tapped, friendAdded[2] is true, so when
				// row 2 is bound again on a recycled view it shows "Challenged" and the button is
				// disabled.
				if(friendAdded[position]) {
					holder.invite.setPressed(true);
					holder.invite.setText("Challenged");
					holder.invite.setEnabled(false);
				}
				else {
					holder.invite.setPressed(false);
					holder.invite.setText("Challenge");
					holder.invite.setEnabled(true);
				}

			}
			try {

				final JSONObject jsonObject = jsonArray.getJSONObject(position);
				holder.name.setText(jsonObject.getString("name"));

				final String holderName = jsonObject.getString("name");
				final String holderUserId = jsonObject.getString("userId");
				final String pictureUrl = jsonObject.getString("pictureURL");
				final String userAvatar = jsonObject.getString("avatarCode");

				// Android's getString returns a JSON null as the text "null", so that text counts
				// as no avatar; only a real avatar code selects the bundled drawable, and
				// otherwise pictureURL is loaded.
				if(userAvatar != null && !"null".equals(userAvatar) && !userAvatar.isEmpty()) {
					holder.photo.setImageResource(Utils.getDrawable(getActivity(), userAvatar));
				} else {

					imageLoader.displayImage(pictureUrl, holder.photo, options, animateFirstListener);
				}
				
				// The listener is replaced on every bind so it captures this row's position and
				// data.
				holder.invite.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Records the tap in Flurry analytics before anything else happens.
						FlurryAgent.logEvent("invitePage_renvatoContants_add_clicked");
						// The flag is set before the request starts, so the row shows "Challenged"
						// even if the request later fails.
						friendAdded[position] = true;
						adapter.notifyDataSetChanged();
						
						SendChallenge challenge = new SendChallenge();
						// The argument order must match query[0..3] in SendChallenge: user
						// id, name, picture URL, avatar code.
						challenge.execute(holderUserId, holderName, pictureUrl, userAvatar);
					}
				});
			} catch (JSONException e) {
				// A row missing any of the four keys is reported to Flurry and returned only
				// partly bound.
				FlurryAgent.onError("JSONException", e.getMessage(), e);
			}
			return view;
		}
	}

	/**
	 * Fetches the connections list and hands it to the adapter on the UI thread.
	 */
	private class Update extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress = new ProgressDialog(getActivity());

		@Override
		protected Void doInBackground(Void... voids) {
			// Every host, including none, gets the same connections URL for userId.
			String url = "";
			if(parentActivity == ParentActivityEnums.INVITATION_ACTIVTY) {
				url = Constants.getURLAllConnections(userId);
			}
			else if(parentActivity == ParentActivityEnums.PICK_FRIENDS_ACTIVITY) {
				url = Constants.getURLAllConnections(userId);
			}
			else {
				url = Constants.getURLAllConnections(userId);
			}

			try {
				// When reading the reply fails, jsonArray keeps its previous contents, which is
				// the empty array on the first load.
				jsonObject = ConnectServer.GetJsonObjectGet(url);
				jsonArray = jsonObject.getJSONArray("connections");
			} catch (JSONException e) {
				FlurryAgent.onError("JSONException", e.getMessage(), e);
				Log.d(TAG, "Update(): onStop(): Exception: failed to read Json object");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The first completed load builds the adapter, and with it friendAdded; later loads
			// only ask the list to redraw.
			if (adapter == null) {
				adapter = new ItemAdapter();
				listView.setAdapter(adapter);
			} 
			else {
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * The four fields hold the chosen friend's data, so onPostExecute can open the comparison
	 * screen for that friend.
	 */
	public class SendChallenge extends AsyncTask<String, Void, JSONObject> {
		private String userName = "";
		private String pictureUrl = "";
		private String avartarCode = "";
		private String challengeeId = "";
		
		protected JSONObject doInBackground(String... query) {
			JSONObject invitePost = new JSONObject();
			JSONObject message = null;
			try {
				challengeeId = query[0];
				userName = query[1];
				pictureUrl = query[2];
				avartarCode = query[3];
				// The request body combines the session token and user id of the signed-in user in
				// Constants.USER with the challengee id and this fragment's game id.
				invitePost.put("sessionToken", Constants.USER.get("sessionToken").toString());
				invitePost.put("challengeeUserId", query[0]);
				invitePost.put("challengerUserId", Constants.USER.get("userId").toString());
				invitePost.put("gameId", gameId);

				// send the challenge
				message = ConnectServer.sendRequest(invitePost, Constants.sendChallenges());
			} catch (JSONException e) {
				FlurryAgent.onError("JSONException", e.getMessage(), e);
			}
			// Stays null when building the request threw, and onPostExecute treats null as an
			// error.
			return message;
		}

		protected void onPostExecute(JSONObject theJson) {
			// The user left the screen before the reply came: there is nothing left to show it on.
			if (getActivity() == null) {
				return;
			}
			// Both a missing reply and a reply with an "error" key lead to the dialog.
			if (theJson == null || theJson.has("error")) {
				Log.e(TAG, "SendChallenge(): OnPostExecute(): Error sending challenge invite: " + theJson);
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setMessage("Error sending challenge invite");
				// Retry does not resend the challenge: it only shows a toast, and the row stays
				// marked as challenged.
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Retry",  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
					}
				});

				// Home opens LaunchPageActivity.
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Home",  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(getActivity(), LaunchPageActivity.class));
					}
				});
				alertDialog.setIcon(R.drawable.ic_launcher);

				alertDialog.show();
			} 

			else {
				// Success adds one to the new-challenge counter on MainActivity's shared instance,
				// opens the comparison screen for the challenged friend and then finishes the host
				// activity, so the screen closes after the first successful challenge.
				MainActivity.getInstance().updateNewChallengeCounter(1);
				Utils.StartCompareUser(getActivity(), challengeeId, gameId, userName, 0, 0, null, null, pictureUrl , avartarCode, false, "PNEDING", "", "", fromTutorial);
				Toast.makeText(getActivity(), "An challenge has been sent to " + userName, Toast.LENGTH_LONG).show();
				getActivity().finish();
			}	
		}
	}
}
