/*
 * End-to-end Robolectric tests that run both VerificationCode calls against a VerifyServer on a
 * free loopback port. The server's address is published through the valravo.server property before
 * each test and cleared after it. The request helpers return the whole Answer so the type and
 * message can be inspected. check asserts that the answer's type is -1 before handing back the
 * reason.
 */
package com.valravo.api;

import android.content.Context;

import com.valravo.listener.UcsReason;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VerifyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Both jobs end to end against the stand-in verification server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class VerificationCodeServerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private VerifyServer server;

    @Before
    public void start() throws Exception {
        server = new VerifyServer(0);
        System.setProperty("valravo.server", "http://localhost:" + server.port());
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("valravo.server");
    }

    private Answer request(String phone, int seconds) throws InterruptedException {
        return request("name", phone, seconds);
    }

    private Answer request(String appName, String phone, int seconds) throws InterruptedException {
        Answer answer = new Answer();
        VerificationCode.getVerificationCode(ctx, "sign", "sid", "app", appName, seconds, 0, phone, answer);
        return answer.await();
    }

    private UcsReason check(String phone, String code) throws InterruptedException {
        Answer answer = new Answer();
        VerificationCode.doVerificationCode(ctx, phone, code, "sid", "app", answer);
        assertEquals(-1, answer.await().type);
        return answer.reason;
    }

    @Test
    public void requestSendsACodeOncePerThirtySeconds() throws Exception {
        // The first request for a phone expects type 1, reason 300250 and a message of 64
        // lowercase hex characters.
        Answer first = request("13812345678", 60);
        assertEquals(1, first.type);
        assertEquals(300250, first.reason.getReason());
        assertTrue(first.reason.getMsg().matches("[0-9a-f]{64}"));
        // Asking again for the same phone straight away is expected to give 300254. Other phones
        // still succeed, including one sent with an app name containing spaces and an ampersand.
        assertEquals(300254, request("13812345678", 60).reason.getReason());
        assertEquals(300250, request("16612345678", 60).reason.getReason());
        assertEquals(300250, request("My App & Co", "19912345678", 60).reason.getReason());
    }

    @Test
    public void checkAcceptsOnlyTheSentCodeInTime() throws Exception {
        request("13812345678", 60);
        // lastCode reads the code the server recorded for this phone, so the test can submit both
        // a wrong code and the right one.
        String code = server.lastCode("13812345678");
        // Choosing 000001 when the real code is 000000 guarantees a mismatch, so 300252 is
        // expected whichever code was drawn.
        assertEquals(300252, check("13812345678", code.equals("000000") ? "000001" : "000000").getReason());

        UcsReason accepted = check("13812345678", code);
        assertEquals(300250, accepted.getReason());
        assertTrue(accepted.getMsg().matches("[0-9a-f]{64}"));

        // A one-second validity followed by a 1.5-second sleep leaves the correct code expired,
        // which is expected to give 300253.
        request("15012345678", 1);
        Thread.sleep(1500);
        assertEquals(300253, check("15012345678", server.lastCode("15012345678")).getReason());

        // A phone that is not digits, with no earlier request, expects 300256.
        assertEquals(300256, check("abc", "123456").getReason());
    }
}
