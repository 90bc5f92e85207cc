/*
 * Holds a fixed reason code and a message that can be set later; setMsg returns this, so both can
 * be given in one expression.
 */
package com.valravo.listener;

/**
 * 结果原因：原因码和消息，交给 VerificationCodeListener。
 */
public class UcsReason {

    private final int reason;
    private String msg;

    public UcsReason(int reason) {
        this.reason = reason;
    }

    public UcsReason setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public int getReason() {
        return reason;
    }

    public String getMsg() {
        return msg;
    }
}
