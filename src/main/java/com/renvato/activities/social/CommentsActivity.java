/*
 * Shows the comments on one game question and lets the user post a new one. The comments arrive as
 * a JSON string extra, together with gameId and questionId. ItemAdapter reads commentsArray
 * directly by position, and tapping a row opens that commenter's profile by userId. sendComment
 * posts the typed text; when the reply holds a "comments" array, it replaces commentsArray and the
 * list is refreshed. finish is overridden, so every exit through it, the Up arrow included,
 * returns the current array to the caller as "comments" with RESULT_OK.
 */
package com.renvato.activities.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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

public class CommentsActivity extends Activity {

	/**
	 * The adapter, the row click handler, sendComment and finish all share this array. It is
	 * replaced whole after a post and never edited in place.
	 */
	private JSONArray commentsArray;
	private EditText content;
	private Button send;
	private ItemAdapter adapter;
	/**
	 * Holds only the most recent post task, so onDestroy can reach its progress dialog.
	 */
	private sendComment sendcomment;
	private String gameId;
	private String questionId;
	private static final String TAG = "CommentsList";
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = Constants.options;

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("commentsList_shown");

		if (Constants.USER != null && Constants.USER.has("username"))
			try {
				FlurryAgent.setUserId(Constants.USER.getString("username"));
			} catch (JSONException e) {

			}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.commentslist);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("Comments");
		try {
			// The list arrives as JSON text under "commentslist"; a parse failure is logged.
			commentsArray = new JSONArray(getIntent().getExtras()
					.getString("commentslist"));
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "onCreate(): failed to create comments array");
		}
		gameId = getIntent().getExtras().getString("gameId");
		questionId = getIntent().getExtras().getString("questionId");
		adapter = new ItemAdapter();
		ListView listview = (ListView) findViewById(R.id.commentslist_listview);
		send = (Button) findViewById(R.id.commentslist_send_bn);
		content = (EditText) findViewById(R.id.commentslist_edittext);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View itemView, int position,
					long id) {
				try {
					// The list position is used directly as the array index, since rows map one to
					// one onto commentsArray.
					Utils.StartProfileActivity4others(CommentsActivity.this,
							commentsArray.getJSONObject(position).getString(
									"userId"));
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "onItemClick(): failed to get comments array");
				}

			}
		});

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an empty field is blocked; whitespace such as "  " is still sent.
				if (!content.getText().toString().equals("")) {
					// A new task per tap, since an AsyncTask runs once; onPreExecute disables the
					// button so a second tap cannot start another while one runs.
					sendcomment = new sendComment();
					sendcomment.execute();
				}

			}

		});

		FlurryAgent.onPageView();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A post still running goes on to the server; only its dialog goes with the screen.
		if (sendcomment != null && sendcomment.progress.isShowing()) {
			sendcomment.progress.dismiss();
		}
	}

	@Override
	public void finish() {
		Log.d(TAG, "CommentsList Activity: finish() begins");
		Bundle bundle = new Bundle();
		// The array goes back as text, so the caller sees any comments added here.
		bundle.putString("comments", commentsArray.toString());
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		super.finish();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();

			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;
	}

	private class ItemAdapter extends BaseAdapter {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		@Override
		public int getCount() {
			// The count follows whichever array is current; notifyDataSetChanged after a post
			// makes the list re-read it.
			return commentsArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the JSON object; callers read commentsArray themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;
			// New rows inflate the layout and cache their three views in a holder stored as the
			// tag; recycled rows take the holder back from the tag.
			if (convertView == null) {
				view = getLayoutInflater().inflate(
						R.layout.games_detail_comments_item, parent, false);
				// use view holder pattern
				holder = new ViewHolder();
				holder.name = (TextView) view
						.findViewById(R.id.games_detail_comments_item_name);
				holder.photo = (RoundedImageView) view
						.findViewById(R.id.games_secondlevel_item_photo);
				holder.content = (TextView) view
						.findViewById(R.id.games_detail_comments_item_content);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			try {
				// Each comment needs "name", "body", "pictureURL" and "avatarCode". If a key is
				// missing, the exception is logged and the row keeps whatever it already showed.
				JSONObject item = commentsArray.getJSONObject(position);
				// name
				holder.name.setText(item.getString("name"));
				// content
				holder.content.setText(item.getString("body"));
				// comments photos
				String image = item.getString("pictureURL");
				// Same rule as the profile screen: a missing code, the text "null" or an empty
				// string loads the remote picture; otherwise the bundled avatar drawable is used.
				if (item.getString("avatarCode") == null
						|| "null".equals(item.getString("avatarCode"))
						|| item.getString("avatarCode").isEmpty()){
					imageLoader.displayImage(item.getString("pictureURL"),
							holder.photo, options, animateFirstListener);
				}else {
					holder.photo.setImageResource(Utils.getDrawable(CommentsActivity.this,item.getString("avatarCode")));	
				}
				

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG,
						"ItemAdapter(): getView(): Exception: failed to read Json object");
			}

			return view;
		}

		private class ViewHolder {
			public TextView name;
			public RoundedImageView photo;
			public TextView content;
		}
	}

	private class sendComment extends AsyncTask<Void, Void, Void> {
		/**
		 * The text captured at onPreExecute; it is the only copy of it, because the field is
		 * cleared there.
		 */
		private String message = "";
		private ProgressDialog progress;
		// Filled in the background and handed to the list in onPostExecute, on the UI thread.
		private JSONArray comments = null;

		public sendComment() {
			// The dialog is built in the constructor, so onDestroy can check it even before the
			// task runs.
			progress = new ProgressDialog(CommentsActivity.this);
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
			progress.setCancelable(false);
			progress.setTitle("Loading");
			progress.setMessage("Wait while loading...");
			progress.show();
			// The text is captured and cleared on the UI thread, so the background step reads
			// message rather than the EditText.
			message = content.getText().toString();
			content.setText("");
			// Sending stays disabled until onPostExecute re-enables it, whatever the outcome.
			send.setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			JSONObject request = new JSONObject();
			try {
				// The body carries the session token and the message; the reply is expected to
				// hold the whole updated list under "comments".
				request.put("sessionToken",
						Constants.USER.getString("sessionToken"));
				request.put("message", message);
				JSONObject result = ConnectServer.sendRequest(request,
						Constants.getURLGamesQuestionComments(gameId,
								questionId));
				// Any failure here leaves comments null, so the old list is kept.
				comments = result.getJSONArray("comments");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG,
						"sendComment(): doInBackground(): Exception: failed to send comment request Json object");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A failed post keeps the old list, but the dialog still closes, the button comes back
			// and the event is logged.
			if (comments != null) {
				commentsArray = comments;
			}
			progress.dismiss();
			adapter.notifyDataSetChanged();
			send.setEnabled(true);
			FlurryAgent.logEvent("commentsList_newCommentsAdded");
			super.onPostExecute(result);
		}
	}

}
