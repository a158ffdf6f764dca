package com.renvato.sync;

import com.parse.ParseTwitterUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking Twitter REST calls signed with the Parse Twitter client, so they must run off the main
 * thread. The base URL is the system property "renvato.twitter.url" when set.
 */
public class TwitterAPICall {

    private static final String DEFAULT_URL = "https://api.twitter.com/1.1";

    private static String getBaseUrl() {
        return System.getProperty("renvato.twitter.url", DEFAULT_URL);
    }

    /**
     * GETs users/show for the given user id and returns the user object, or {"error": message}
     * when the request fails or the reply is not a 2xx JSON object.
     */
    public static JSONObject getUserProfile(String twitterUserId) {
        try {
            HttpGet request = new HttpGet(getBaseUrl() + "/users/show.json?user_id=" + twitterUserId);
            ParseTwitterUtils.getTwitter().signRequest(request);

            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(request);
            int status = httpResponse.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(httpResponse.getEntity());
            if (status < 200 || status >= 300) {
                return error("HTTP " + status + ": " + body);
            }
            return new JSONObject(body);
        } catch (Exception e) {
            e.printStackTrace();
            return error(String.valueOf(e.getMessage()));
        }
    }

    private static JSONObject error(String message) {
        JSONObject errorResult = new JSONObject();
        try {
            errorResult.put("error", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorResult;
    }
}
