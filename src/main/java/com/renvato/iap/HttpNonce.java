/*
 * Background task that POSTs to the nonce URL and returns the reply JSON as text; the result
 * handler does nothing with it.
 */
package com.renvato.iap;

import android.os.AsyncTask;

import com.renvato.sync.ConnectServer;
import com.renvato.utils.Constants;

import org.json.JSONObject;

public class HttpNonce extends AsyncTask<Void, Void, String> {

	public AsyncResponse response;

	protected String doInBackground(Void... inString) {
		JSONObject ret_json = ConnectServer.sendRequestPost(Constants.getURLNonce());
		// A cancelled task yields the literal "Error" instead of the reply text.
		return isCancelled() ? "Error" : ret_json.toString();
	}

	protected void onPostExecute(String result) {

	}
}
