/*
 * Robolectric tests of JsonHttpClient.fetchJson against a TinyServer. The parsed body must carry
 * the response's Set-Cookie value under "cookie", replacing any cookie field in the body, and two
 * calls must send two different SecurityFlag headers.
 */
package com.valravo.http;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class JsonHttpClientTest {

    /**
     * JUnit builds a new instance for every test, so each test gets its own server, which stop
     * shuts down afterwards.
     */
    private final TinyServer server = new TinyServer();

    public JsonHttpClientTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    private JSONObject fetch() throws Exception {
        return JsonHttpClient.fetchJson(new StringBuffer(server.url() + "/any"));
    }

    @Test
    public void fetchJsonReturnsTheBodyWithTheCookie() throws Exception {
        server.body = "{\"result\":0,\"cookie\":\"old\"}";
        server.cookie = "session=abc";
        JSONObject json = fetch();
        assertEquals(0, json.getInt("result"));
        assertEquals("session=abc", json.getString("cookie"));
    }

    @Test
    public void eachRequestSendsANewSecurityFlag() throws Exception {
        fetch();
        fetch();
        assertEquals(2, server.securityFlags.size());
        assertNotEquals(server.securityFlags.get(0), server.securityFlags.get(1));
    }
}
