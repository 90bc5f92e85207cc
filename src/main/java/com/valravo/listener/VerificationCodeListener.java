/*
 * Single callback that receives a result type and its UcsReason.
 */
package com.valravo.listener;

/**
 * 获取验证码和验证的结果回调，由调用方实现。
 */
public interface VerificationCodeListener {

    void onVerificationCode(int type, UcsReason reason);
}
