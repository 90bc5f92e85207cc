/*
 * Public entry point for requesting a verification code and then checking it. Each static method
 * validates its arguments synchronously. On failure it calls the listener at once on the caller's
 * thread with -1 and a UcsReason. Otherwise it starts a new Thread running VerifyRequestTask or
 * CheckCodeTask, so results arrive on that worker thread.
 */
package com.valravo.api;

import android.content.Context;

import com.valravo.listener.UcsReason;
import com.valravo.listener.VerificationCodeListener;

import java.util.regex.Pattern;

/**
 * 号码验证接口，负责获取验证码和验证。
 */
public class VerificationCode {

    /**
     * The shared log tag, read by both tasks in this package for every verbose log line.
     */
    static String logTag="VERIFICATION_CODE";

    /**
     * 获取验证号码
     *
     * @param ctx      上下文
     * @param appSign  AppSign
     * @param sid      Sid
     * @param appId    AppId
     * @param appName  应用名称
     * @param business 业务标识
     * @param phone    手机号码
     */
    public static void getVerificationCode(Context ctx, String appSign, String sid, String appId, String appName, int seconds,int business,String phone, VerificationCodeListener verificationCodeListener) {

        UcsReason errorReason;

        // Only ctx, sid, appId and appName are checked here; appSign, seconds and business pass
        // through unchanged, and a failure reports 300251 with an empty message.
        if (ctx == null ||
                sid == null || sid.length() <= 0 ||
                appId == null || appId.length() <= 0 ||
                appName == null || appName.length() <= 0) {
            // 参数错误
            errorReason = new UcsReason(300251).setMsg("");
            if (verificationCodeListener != null)
                verificationCodeListener.onVerificationCode(-1, errorReason);
            // Returning here keeps the request thread from starting; the listener, if present, has
            // already been told.
            return;
        }

        // Requires 11 characters: 1, one of 1 or 3 to 9, then nine digits, e.g. 13812345678.
        if (phone == null || !Pattern.compile("^1[13456789]\\d{9}$").matcher(phone).matches()) {
            // 号码格式不正确
            errorReason = new UcsReason(300256).setMsg("");
            if (verificationCodeListener != null)
                verificationCodeListener.onVerificationCode(-1, errorReason);
            return;
        }

        //开始获取验证号码
        new Thread(new VerifyRequestTask(phone, appId, ctx, sid,appName,seconds,business,appSign,verificationCodeListener)).start();

    }


    // 号码验证
    public static void doVerificationCode(Context ctx, String phone, String verifyCode, String sid, String appId, VerificationCodeListener verificationCodeListener) {

        UcsReason errorReason;

        // phone is only checked for being non-empty, not for format; ctx and verifyCode are passed
        // on unchecked, and a failure reports 300257.
        if (phone == null || phone.length() <= 0 ||
                appId == null || appId.length() <= 0 ||
                sid == null || sid.length() <= 0) {
            // 参数错误
            errorReason = new UcsReason(300257).setMsg("");
            // The listener is optional; with none, invalid input is dropped silently.
            if (verificationCodeListener != null)
                verificationCodeListener.onVerificationCode(-1, errorReason);
            return;
        }

        //提交验证号码
        new Thread(new CheckCodeTask(phone, ctx, verifyCode, appId, sid, verificationCodeListener)).start();


    }

}
