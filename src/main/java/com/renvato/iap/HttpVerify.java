package com.renvato.iap;

import android.os.AsyncTask;

import com.renvato.sync.ConnectServer;
import com.renvato.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpVerify extends AsyncTask<String, Void, String> {

	public AsyncResponse response;

	/**
	 * Arguments: signature, nonce, original purchase JSON, developer payload. Posts them to the
	 * verify URL and returns "Error" if cancelled, otherwise the reply's JSON text ("Status" "0"
	 * when the receipt is valid, "Process", "Message"), which holds an "error" key when the
	 * request failed.
	 */
	protected String doInBackground(String... params) {
		JSONObject request = new JSONObject();
		JSONObject ret_json;
		try {
			request.put("signature", params[0]);
			request.put("nonce", params[1]);
			request.put("signedData", params[2]);
			request.put("payload", params[3]);
			ret_json = ConnectServer.sendRequest(request, Constants.getURLVerify());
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
