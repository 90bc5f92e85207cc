/*
 * Robolectric tests that feed invalid arguments to getVerificationCode and doVerificationCode.
 * Each case expects the listener to answer with type -1 and a specific reason code. No server
 * property is set here. The request helper changes one argument at a time and otherwise passes
 * fixed valid values.
 */
package com.valravo.api;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VerificationCodeInputTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void assertAnswer(int reason, Answer answer) {
        assertEquals(-1, answer.type);
        assertEquals(reason, answer.reason.getReason());
    }

    private Answer request(Context ctx, String sid, String appId, String appName, String phone) throws InterruptedException {
        Answer answer = new Answer();
        VerificationCode.getVerificationCode(ctx, "sign", sid, appId, appName, 60, 0, phone, answer);
        return answer.await();
    }

    @Test
    public void getVerificationCodeChecksItsInput() throws Exception {
        // A null context, or an empty or null sid, appId or appName, each expect 300251.
        assertAnswer(300251, request(null, "sid", "app", "name", "13812345678"));
        assertAnswer(300251, request(ctx, "", "app", "name", "13812345678"));
        assertAnswer(300251, request(ctx, "sid", null, "name", "13812345678"));
        assertAnswer(300251, request(ctx, "sid", "app", "", "13812345678"));
        // A phone of the wrong length, or one containing a non-digit, expects 300256 instead.
        assertAnswer(300256, request(ctx, "sid", "app", "name", "12345"));
        assertAnswer(300256, request(ctx, "sid", "app", "name", "1,812345678"));
    }

    @Test
    public void doVerificationCodeChecksItsInput() throws Exception {
        // Each row holds phone, appId and sid, with exactly one of them empty or null; every row
        // expects 300257.
        String[][] missing = {{"", "app", "sid"}, {"13812345678", null, "sid"}, {"13812345678", "app", ""}};
        for (String[] in : missing) {
            Answer answer = new Answer();
            // The call takes phone, code, sid and appId in that order, so the row indexes are read
            // out of sequence on purpose.
            VerificationCode.doVerificationCode(ctx, in[0], "123456", in[2], in[1], answer);
            assertAnswer(300257, answer.await());
        }
    }
}
