/*
 * Blocking HTTP helpers built on Apache DefaultHttpClient that send POST, PUT or GET requests and
 * parse the reply body as a JSON object or array. Object-returning methods turn failures into a
 * JSON object holding the exception message under "error" instead of throwing. The array variants
 * either wrap that object in an array or return an empty array. Each call builds a new client, so
 * no connection state is shared between calls. Because the calls block, they need a background
 * thread, as HttpNonce provides.
 */
package com.renvato.sync;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectServer {


    private static final String TAG = "ConnectServer";

    /**
     * POSTs jsonObject's text as an application/json body and parses the reply as a JSON object.
     * The status code is never read; only whether the body parses decides between the reply and
     * the error object.
     */
    public static JSONObject sendRequest(JSONObject jsonObject, String uri) {
        HttpPost httpPostReq = new HttpPost(uri);
        JSONObject errorResult = null;
        try {

            StringEntity se = new StringEntity(jsonObject.toString());
            se.setContentType("application/json");
            httpPostReq.setEntity(se);

            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(httpPostReq);
            String retSrc = EntityUtils.toString(httpResponse.getEntity());
            return new JSONObject(retSrc);

        } catch (Exception e) {
            errorResult = new JSONObject();
            try {
                e.printStackTrace();
                // An exception with a null message leaves errorResult empty, because putting a
                // null value removes the key rather than storing it.
                errorResult.put("error", e.getMessage());
            } catch (JSONException e1) {
                FlurryAgent.onError("JSONException", e1.getMessage(), e1);
            }
        }
        return errorResult;
    }

    /**
     * Same flow as sendRequest but the POST carries no body, so only the URL reaches the server.
     */
    public static JSONObject sendRequestPost(String url) {
        HttpPost httpPostReq = new HttpPost(url);
        JSONObject errorResult = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(httpPostReq);
            String retSrc = EntityUtils.toString(httpResponse.getEntity());
            return new JSONObject(retSrc);

        } catch (Exception e) {
            errorResult = new JSONObject();
            try {
                e.printStackTrace();
                errorResult.put("error", e.getMessage());
            } catch (JSONException e1) {
                FlurryAgent.onError("JSONException", e1.getMessage(), e1);
            }
        }
        return errorResult;
    }

    /**
     * PUTs the JSON body with the token in a custom "sessionToken" header; on success it returns
     * the parsed reply, on any exception the error object built in the catch.
     */
    public static JSONObject UpdateJsonObject(JSONObject jsonObject, String requestUri, String sessionToken) {
        HttpPut httpPutReq = new HttpPut(requestUri);
        JSONObject ret_json = null;
        JSONObject errorResult = null;

        try {
            httpPutReq.addHeader("sessionToken", sessionToken);
            StringEntity se = new StringEntity(jsonObject.toString());
            se.setContentType("application/json");
            httpPutReq.setEntity(se);

            HttpClient httpclient = new DefaultHttpClient();

            HttpResponse httpResponse = httpclient.execute(httpPutReq);
            String retSrc = EntityUtils.toString(httpResponse.getEntity());
            ret_json = new JSONObject(retSrc);

        } catch (Exception e) {
            errorResult = new JSONObject();
            try {
                e.printStackTrace();
                errorResult.put("error", e.getMessage());
            } catch (JSONException e1) {
                FlurryAgent.onError("JSONException", e1.getMessage(), e1);
            }
            return errorResult;
        }
        return ret_json;
    }

    /**
     * GET that joins the body's lines and parses them as a JSON object. Each caught exception type
     * returns an "error" object, and a response with no entity falls through to an empty object.
     */
    public static JSONObject GetJsonObjectGet(String requestUrl) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet;
        httpGet = new HttpGet(requestUrl);

        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpGet);

            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        httpEntity.getContent()));

                StringBuffer sb = new StringBuffer("");
                String line = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                return new JSONObject(sb.toString());
            }
        } catch (HttpHostConnectException e) {
            e.printStackTrace();
            JSONObject errorResult = new JSONObject();
            try {
                errorResult.put("error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return errorResult;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            JSONObject errorResult = new JSONObject();
            try {
                errorResult.put("error", e.getMessage());
            } catch (JSONException e1) {
                FlurryAgent.onError("JSONException", e1.getMessage(), e1);
            }
            return errorResult;
        } catch (IOException e) {
            e.printStackTrace();
            JSONObject errorResult = new JSONObject();
            try {
                errorResult.put("error", e.getMessage());
            } catch (JSONException e1) {
                FlurryAgent.onError("JSONException", e1.getMessage(), e1);
            }
            return errorResult;
        } catch (JSONException e) {
            FlurryAgent.onError("JSONException", e.getMessage(), e);
            JSONObject errorResult = new JSONObject();
            try {
                errorResult.put("error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return errorResult;
        } catch (Exception e) {
            FlurryAgent.onError("JSONException", e.getMessage(), e);
            JSONObject errorResult = new JSONObject();
            try {
                errorResult.put("error", e.getMessage());
            } catch (JSONException e1) {
                FlurryAgent.onError("JSONException", e1.getMessage(), e1);
            }
            return errorResult;
        }
        return new JSONObject();
    }

    /**
     * Array version of GetJsonObjectGet, except that caught failures return an empty array with no
     * error entry, which looks the same as an empty reply. Runtime exceptions are not caught and
     * reach the caller.
     */
    public static JSONArray GetJsonArrayGet(String requestUrl) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet;
        httpGet = new HttpGet(requestUrl);

        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpGet);

            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        httpEntity.getContent()));

                StringBuffer sb = new StringBuffer("");
                String line = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                return new JSONArray(sb.toString());
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            FlurryAgent.onError("JSONException", e.getMessage(), e);
        }
        return new JSONArray();
    }

    /**
     * POSTs a JSON body and expects an array reply; on any exception it returns a one-element
     * array whose only entry is the "error" object.
     */
    public static JSONArray sendRequestPostJsonArrayResponse(JSONObject jsonObject, String uri) {
        HttpPost httpPostReq = new HttpPost(uri);
        JSONArray errorResult = null;
        try {

            StringEntity se = new StringEntity(jsonObject.toString());
            se.setContentType("application/json");
            httpPostReq.setEntity(se);

            HttpClient httpclient = new DefaultHttpClient();

            HttpResponse httpResponse = httpclient.execute(httpPostReq);
            String retSrc = EntityUtils.toString(httpResponse.getEntity());

            return new JSONArray(retSrc);

        } catch (Exception e) {
            errorResult = new JSONArray();
            JSONObject error = new JSONObject();
            try {
                e.printStackTrace();
                error.put("error", e.getMessage());
                errorResult.put(error);
            } catch (JSONException e1) {
                FlurryAgent.onError("JSONException", e1.getMessage(), e1);
            }
        }
        return errorResult;
    }

}
