/*
 * Test listener that records the type and reason of a callback and releases a one-count latch. A
 * test thread can then block on await until the asynchronous result arrives.
 */
package com.valravo.api;

import com.valravo.listener.UcsReason;
import com.valravo.listener.VerificationCodeListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/** Keeps the listener's one call; await() waits for it a bounded time. */
class Answer implements VerificationCodeListener {
    private final CountDownLatch called = new CountDownLatch(1);
    int type;
    UcsReason reason;

    @Override
    public void onVerificationCode(int type, UcsReason reason) {
        this.type = type;
        this.reason = reason;
        // Counting down after both writes lets the waiting thread read type and reason once await
        // returns.
        called.countDown();
    }

    Answer await() throws InterruptedException {
        // Fails the test when no callback arrives within 20 seconds. A later callback would only
        // overwrite the fields.
        assertTrue("listener not called", called.await(20, TimeUnit.SECONDS));
        return this;
    }
}
