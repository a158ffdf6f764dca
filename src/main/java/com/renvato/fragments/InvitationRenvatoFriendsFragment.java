/*
 * Shows the user's connections as a list with an Add button on each row, and sends a tournament
 * invite when a button is pressed. onCreateView reads the user and tournament ids from the
 * arguments and starts Update. Update fetches the connections in the background into the shared
 * jsonArray, then attaches ItemAdapter to the list. Each row reads its name, picture and user id
 * from jsonArray by position. Pressing Add marks the row in friendAdded, refreshes the list and
 * starts sendTournamentInvite with that user's id and name; the task reports the outcome as a
 * toast or an error dialog.
 */
package com.renvato.fragments;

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
import com.renvato.activities.authenticator.LaunchPageActivity;
import com.renvato.sync.ConnectServer;
import com.renvato.utils.AnimateFirstDisplayListener;
import com.renvato.utils.Constants;
import com.renvato.utils.Utils;
import com.renvato.widget.RoundedImageView;
import com.wingo.renvato.nbadraft.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationRenvatoFriendsFragment extends Fragment
{
	/**
	 * Set in Update.onPostExecute and used by the row click handlers to refresh the list after a
	 * row is marked as added.
	 */
	private ItemAdapter adapter;
	private static final String TAG = "Invite_Contact_Fragment";
	private JSONObject jsonObject;
	/**
	 * Starts empty so getCount returns 0 before the first load; Update replaces it with the
	 * server's "connections" array.
	 */
	private JSONArray jsonArray = new JSONArray();
	private ListView listView;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private String userId;
	private String tournamentId;
	/**
	 * Loading, an empty URL and a failed load all show the same placeholder drawable, and loaded
	 * pictures are cached in memory and on disk.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.more_rank_person)
	.showImageForEmptyUri(R.drawable.more_rank_person)
	.showImageOnFail(R.drawable.more_rank_person)
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.considerExifParams(true)
	.build();

	/**
	 * Stores the user id and tournament id in the argument bundle under the same keys that
	 * onCreateView reads back.
	 */
	public static InvitationRenvatoFriendsFragment newInstance(String id, String tournamentID)
	{
		InvitationRenvatoFriendsFragment myFragment = new InvitationRenvatoFriendsFragment();
		Bundle args = new Bundle();
		args.putString("EXTRA_USER_ID", id);
		args.putString("EXTRA_TOURNAMENT_ID", tournamentID);
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A missing key yields an empty string rather than null.
		this.userId = getArguments().getString("EXTRA_USER_ID", "");
		this.tournamentId = getArguments().getString("EXTRA_TOURNAMENT_ID", "");
		View view = inflater.inflate(R.layout.renvato_contact_list,null);
		listView = (ListView) view.findViewById(R.id.Renvato_ContactsListView);
		// The list has no adapter until this task finishes, so no rows are drawn before the
		// connections arrive.
		Update update = new Update();
		update.execute();
		return view;
	}


	/**
	 * Binds one row per element of jsonArray; both the item and the item id are simply the
	 * position.
	 */
	private class ItemAdapter extends BaseAdapter
	{
		private class ViewHolder
		{
			public TextView name;
			public RoundedImageView photo;
			public Button invite;
			public ImageView check;
		}
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		/**
		 * Evaluated when the adapter is constructed, so its length is the list size at that
		 * moment. Each entry records whether that row's invite has been pressed, and it is indexed
		 * by position rather than kept in the row view.
		 */
		boolean[] friendAdded = new boolean[getCount()];

		@Override
		public int getCount()
		{
			return jsonArray.length();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final ViewHolder holder;

			// A new view has its child views looked up once and cached in a ViewHolder tag; a
			// recycled view reuses that holder.
			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.renvato_contact_layout_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.renvato_following_layout_item_name);
				holder.photo = (RoundedImageView) convertView.findViewById(R.id.renvato_following_layout_item_photo);
				holder.invite = (Button) convertView.findViewById(R.id.renvato_following_invite_Button);
				holder.check = (ImageView) convertView.findViewById(R.id.invite_check);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
				
				// A recycled view can still show another row's button state, so the button is
				// reset here from friendAdded for this position.
				if(friendAdded[position])
				{
					holder.invite.setPressed(true);
					holder.invite.setText("Added");
					holder.invite.setEnabled(false);
				}
				else
				{
					holder.invite.setPressed(false);
					holder.invite.setText("Add");
					holder.invite.setEnabled(true);
				}

			}
			try
			{
				JSONObject jsonObject = jsonArray.getJSONObject(position);
				holder.name.setText(jsonObject.getString("name"));

				// getString throws JSONException when a key is absent, which skips the rest of the
				// binding for this row, including the click listener.
				final String holderName = jsonObject.getString("name");
				final String holderUserId = jsonObject.getString("userId");

				// Use the avatar drawable if set, otherwise load the picture from its URL
				String PictureUrl = jsonObject.getString("pictureURL");
				String userAvatar = jsonObject.getString("avatarCode");

				// The literal text "null" is treated the same as an empty avatar code, so the
				// picture URL is used instead.
				if(userAvatar != null && !"null".equals(userAvatar) && !userAvatar.isEmpty())
				{
					holder.photo.setImageResource(Utils.getDrawable(getActivity(), userAvatar));
				}
				else
				{
					imageLoader.displayImage(PictureUrl, holder.photo,options,animateFirstListener);
				}

				// The listener is set again on every bind, so a recycled button always invites the
				// user at the current position.
				holder.invite.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						FlurryAgent.logEvent("invitePage_renvatoContants_add_clicked");
						
						// The row is marked at once, before the server answers, and a later
						// failure does not clear the mark.
						friendAdded[position] = true;
						adapter.notifyDataSetChanged();
						sendTournamentInvite inviteTask = new sendTournamentInvite();
						inviteTask.execute(holderUserId, holderName);
					}
				});
			}
			catch(JSONException e)
			{
				FlurryAgent.onError("JSONException", e.getMessage(), e);
			}
			return convertView;
		}
	}

	/**
	 * Loads the connections for userId in the background, then creates the adapter or refreshes it
	 * on the main thread.
	 */
	private class Update extends AsyncTask<Void,Void,Void>
	{
		private ProgressDialog progress = new ProgressDialog(getActivity());

		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				// A JSONException here, such as a missing "connections" key, leaves jsonArray
				// unchanged, so the list shows the previous or empty data.
				jsonObject = ConnectServer.GetJsonObjectGet(Constants.getURLAllConnections(userId));
				jsonArray = jsonObject.getJSONArray("connections");
			}
			catch (JSONException e)
			{
				FlurryAgent.onError("JSONException", e.getMessage(), e);
				Log.d(TAG, "Update(): onStop(): Exception: failed to read Json object");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The adapter is created only after the first load into each list view, so friendAdded
			// is sized to the loaded list.
			if (listView.getAdapter() == null)
			{
				adapter = new ItemAdapter();
				listView.setAdapter(adapter);
			}
			else
			{
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Posts an invite for one user to the current tournament and reports the result; params are
	 * the invitee's user id, then their display name.
	 */
	public class sendTournamentInvite extends AsyncTask<String,Void,JSONArray>
	{
		private String inviteeName = "";

		@Override
		protected JSONArray doInBackground(String... params)
		{
			JSONArray response = null;
			JSONObject request = new JSONObject();

			try
			{
				ArrayList<String> invites = new ArrayList<String>();
				invites.add(params[0]);
				// The name is kept in a field so onPostExecute can include it in the success
				// toast.
				inviteeName = params[1];
				JSONArray inviteUsersArray = new JSONArray(invites);

				// The request carries the stored user's session token and a one-element array
				// holding the invited user id.
				request.put("sessionToken", Constants.USER.get("sessionToken").toString());
				request.put("invitingUserIds", inviteUsersArray);

				response = ConnectServer.sendRequestPostJsonArrayResponse(request, Constants.getURLTournamentInvite(tournamentId));
			}
			catch (JSONException e)
			{
				FlurryAgent.onError("JSONException", e.getMessage(), e);
			}

			return response;
		}

		@Override
		protected void onPostExecute(JSONArray result)
		{
			// The fragment may have left its activity, e.g. on rotation, while the invite was sent.
			if (getActivity() == null)
			{
				return;
			}
			try
			{
				// An error is recognised by no response, or by an "error" key in the first element
				// of the response array. Any other response counts as success.
				if (result == null || result.getJSONObject(0).has("error"))
				{
					Log.e(TAG,"sendTournamentInvite(): OnPostExecute(): Error sending tournament invite: " + result);

					AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
					alertDialog.setMessage("Error sending tournment invite");
					// Retry only shows a toast; it does not send the request again.
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Retry",
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
						}
					});
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Home",
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Home opens the launch page activity.
							Intent homeIntent = new Intent(getActivity(), LaunchPageActivity.class);
							startActivity(homeIntent);
						}
					});
					alertDialog.setIcon(R.drawable.ic_launcher);
					alertDialog.show();

				}
				else
				{
					Toast.makeText(getActivity(), "An invitation has been sent to " +inviteeName, Toast.LENGTH_LONG).show();
				}
			}
			catch(JSONException e)
			{
				FlurryAgent.onError("JSONException", e.getMessage(), e);
			}
		}
	}
}
