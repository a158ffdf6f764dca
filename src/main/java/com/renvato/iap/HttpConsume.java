package com.renvato.iap;

import android.os.AsyncTask;

import com.renvato.sync.ConnectServer;
import com.renvato.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConsume extends AsyncTask<String, Void, String> {

	public AsyncResponse response;

	/**
	 * Arguments: nonce, user id, original purchase JSON. Posts them to the activate URL, which
	 * adds the pack's coins to the user. Returns "Error" if cancelled, otherwise the reply's JSON
	 * text ("Status" "0" when applied, "Process", "Message", "newBalance"), which holds an "error"
	 * key when the request failed.
	 */
	protected String doInBackground(String... params) {
		JSONObject request = new JSONObject();
		JSONObject ret_json;
		try {
			request.put("nonce", params[0]);
			request.put("userId", params[1]);
			request.put("signedData", params[2]);
			ret_json = ConnectServer.sendRequest(request, Constants.getURLActivate());
		} catch (JSONException e) {
			ret_json = new JSONObject();
			try {
				ret_json.put("error", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return isCancelled() ? "Error" : ret_json.toString();
	}

	protected void onPostExecute(String result) {

	}
}
