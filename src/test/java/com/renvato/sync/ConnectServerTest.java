/*
 * Exercises ConnectServer's static GET and POST helpers against a local server serving
 * src/test/data/connect, checking parsed objects and arrays, the posted body, and how failures
 * come back. startServer gives each test a fresh base url before it runs.
 */
package com.renvato.sync;

import com.renvato.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConnectServerTest extends AppTest {

    private String url;

    @Before
    public void startServer() throws Exception {
        // serve returns the server, and url() is the base each request path is appended to.
        url = serve("src/test/data/connect").url();
    }

    @Test
    public void getsObjectsAndArrays() throws Exception {
        assertEquals("kim", ConnectServer.GetJsonObjectGet(url + "/v1/profile").getString("username"));
        JSONArray games = ConnectServer.GetJsonArrayGet(url + "/v1/games?userId=u1");
        assertEquals(2, games.length());
        assertEquals("g2", games.getJSONObject(1).getString("gameId"));
    }

    @Test
    public void postsTheBodyAndReadsTheReply() throws Exception {
        JSONObject reply = ConnectServer.sendRequest(new JSONObject().put("wager", 50), url + "/v1/bets");
        assertTrue(reply.getBoolean("ok"));
        // The server records the body as the JSONObject's compact string, so wager 50 arrives as
        // {"wager":50}.
        assertEquals("{\"wager\":50}", server.requests.get(0).body);
    }

    @Test
    public void failuresComeBackAsAnErrorKey() throws Exception {
        assertEquals("no route for GET /v1/missing",
                ConnectServer.GetJsonObjectGet(url + "/v1/missing").getString("error"));
        assertTrue(ConnectServer.sendRequestPost(url + "/v1/missing").has("error"));
        // An object where an array is expected comes back in the array form [{"error":…}].
        JSONArray array = ConnectServer.sendRequestPostJsonArrayResponse(new JSONObject(), url + "/v1/bets");
        assertTrue(array.getJSONObject(0).has("error"));
        // A failing array GET yields an empty array, unlike the array POST, which wraps the error
        // in a one-element array.
        assertEquals(0, ConnectServer.GetJsonArrayGet(url + "/v1/missing").length());
    }
}
