/*
 * Lists installed apps that accept plain-text ACTION_SEND in a grid and shares an invitation
 * through the one tapped. The list is narrowed to mail, messaging and a few social apps by
 * matching package-name fragments. display fills ShareList before ShareAdapter is built on it. An
 * app whose label contains "Facebook" gets a ShareDialog link post; every other app gets an
 * ACTION_SEND intent aimed at its package. Any activity result is passed to the CallbackManager,
 * and then the screen closes.
 */
package com.renvato.activities.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.renvato.model.ShareApp;
import com.wingo.renvato.nbadraft.R;

import java.util.ArrayList;
import java.util.List;

public class FacebookShareActivity extends Activity {
	private static final String TAG = "FB_Share_Activity";

	/**
	 * Backing list of the grid's adapter, filled once by display.
	 */
	public ArrayList<ShareApp> ShareList = new ArrayList<ShareApp>();
	/**
	 * Created in onCreate; onActivityResult forwards results to it.
	 */
	CallbackManager callbackManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.select_share);
		ImageView share = (ImageView) findViewById(R.id.ShareSelectImage);
		GridView grid = (GridView) findViewById(R.id.ShareGridView);

		callbackManager = CallbackManager.Factory.create();

		// display must fill ShareList before the adapter takes it, since no change is signalled
		// after that.
		display();
		ArrayAdapter<ShareApp> adapter = new ShareAdapter();
		grid.setAdapter(adapter);
		super.onCreate(savedInstanceState);
	}

	public void display() {
		PackageManager pm = getPackageManager();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
		// Only a query with no matches at all shows the dialog, whose OK closes the screen. If
		// apps exist but none pass the filter, the grid is simply empty.
		if (!resInfo.isEmpty()) {
			for (ResolveInfo infos : resInfo) {
				String packageName = infos.activityInfo.packageName;
				// Each fragment is a plain substring test on the package name. The label from
				// loadLabel becomes the name shown and is later used to choose the share path.
				if (packageName.contains("android.email")
						|| packageName.contains("mms")
						|| packageName.contains("sonyericsson.conversations")
						|| packageName.contains(".google.android.gm")
						|| packageName.contains("twitter")
						|| packageName.contains("facebook")) {
					ShareList.add(new ShareApp(infos, infos.loadLabel(pm)
							.toString()));
				}

			}
		} else {
			System.out.println("No Sharing apps found");
			new AlertDialog.Builder(this)
					.setTitle("No Sharing apps Found")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					}).show();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
		// The screen closes after any result, whether the share succeeded or not.
		finish();
	}

	public class ShareAdapter extends ArrayAdapter<ShareApp> {
		public ShareAdapter() {
			super(FacebookShareActivity.this, R.layout.share_select_items,
					ShareList);
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent) {

			View view = itemView;
			// Recycled cells are reused, but the icon, name and click listener are set fresh on
			// every call, so each cell always acts for its current app.
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.share_select_items, parent, false);

			}
			final ShareApp currentApp = ShareList.get(position);
			ImageView appIcon = (ImageView) view.findViewById(R.id.shareIcon);

			TextView appName = (TextView) view.findViewById(R.id.shareName);

			appIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The path is chosen by the visible label, not the package name; any label
					// containing "Facebook" uses ShareDialog.
					if (!currentApp.getAppName().contains("Facebook")) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT,
								"Challenge your friends on an engaging sports pick'em game. Download here:http://app.sportsgame.example");
						intent.putExtra(Intent.EXTRA_SUBJECT,"Check out Renvato");
						// setPackage sends the intent straight to this app, without a chooser.
						intent.setPackage(currentApp.getPackageName());

						startActivity(intent);

					} else {
						ShareLinkContent content = new ShareLinkContent.Builder()
								.setContentUrl(
										Uri.parse("http://app.sportsgame.example"))
								.setContentTitle("Renvato")
								.setImageUrl(
										Uri.parse("https://s3-us-west-2.amazonaws.com/shareapppicture/mockups.png"))
								.setContentDescription(
										"More Fun with Friends!\n"
												+ "You can connect your Renvato account with Facebook"
												+ " and easily find and challenge your friends.")
								.build();

						// The dialog is shown from this activity; its outcome comes back through
						// onActivityResult.
						ShareDialog.show(FacebookShareActivity.this, content);
					}

				}

			});
			appIcon.setImageDrawable(currentApp.getInfo().loadIcon(
					getPackageManager()));
			appName.setText(currentApp.getAppName());
			return view;

		}

	}
}
