/*
 * Robolectric tests that point both VerificationCode calls at a local TinyServer through the
 * valravo.server system property. They check the reason each call reports for a non-200 status, an
 * unreachable port and a body that is not JSON. start gives every test a fresh server, and stop
 * clears the property, so one test's settings do not leak into the next. The request and check
 * helpers block on an Answer until its callback fires and return only the reason.
 */
package com.valravo.api;

import android.content.Context;

import com.valravo.http.TinyServer;
import com.valravo.listener.UcsReason;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;

/** What each task reports when the server answers badly or not at all. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private TinyServer server;

    @Before
    public void start() throws Exception {
        server = new TinyServer();
        System.setProperty("valravo.server", server.url());
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("valravo.server");
    }

    private UcsReason request() throws InterruptedException {
        Answer answer = new Answer();
        VerificationCode.getVerificationCode(ctx, "sign", "sid", "app", "name", 60, 0, "13812345678", answer);
        return answer.await().reason;
    }

    private UcsReason check() throws InterruptedException {
        Answer answer = new Answer();
        VerificationCode.doVerificationCode(ctx, "13812345678", "123456", "sid", "app", answer);
        return answer.await().reason;
    }

    @Test
    public void anotherStatusGivesNoJson() throws Exception {
        // The body stays at TinyServer's default, so only the status is wrong. request expects
        // 300261 with its message, while check expects 300258.
        server.status = 503;
        UcsReason requested = request();
        assertEquals(300261, requested.getReason());
        assertEquals("response json is null", requested.getMsg());
        assertEquals(300258, check().getReason());
    }

    @Test
    public void aClosedPortGivesAnIoError() throws Exception {
        int port;
        // Binding port 0 and then closing the socket yields a port that was free a moment ago and
        // now has nothing listening. Connections to it should fail, and both calls are expected to
        // report 300001.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("valravo.server", "http://localhost:" + port);
        assertEquals(300001, request().getReason());
        assertEquals(300001, check().getReason());
    }

    @Test
    public void aBodyThatIsNotJsonGivesAJsonError() throws Exception {
        // The status stays 200, so the failure comes from parsing the body, and both calls expect
        // 300003.
        server.body = "not json";
        assertEquals(300003, request().getReason());
        assertEquals(300003, check().getReason());
    }
}
