/*
 * Submits a phone number and the code the user typed to the server's check endpoint and reports
 * the outcome through the listener; it runs on a thread started by
 * VerificationCode.doVerificationCode. run builds a GET query from the stored fields plus the
 * device identifier and MAC address read through DeviceUtils. It passes the query to
 * JsonHttpClient.fetchJson and maps the integer "result" field of the reply to a UcsReason code.
 * Each listener call in run passes -1 as its first argument, and every call is skipped when the
 * listener is null.
 */
package com.valravo.api;

import android.content.Context;
import android.util.Log;

import com.valravo.http.JsonHttpClient;
import com.valravo.listener.UcsReason;
import com.valravo.listener.VerificationCodeListener;
import com.valravo.util.DeviceUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能: 检测验证码接口
 */
final class CheckCodeTask implements Runnable {
    private final String phone;
    /**
     * Used only in run, to read the device identifier and MAC address at request time.
     */
    private final Context context;
    private final String verifyCode;
    private final String appId;
    private final String sid;
    /**
     * May be null; every callback in run is guarded by a null check.
     */
    private final VerificationCodeListener listener;

    /**
     * Only stores its arguments and validates nothing, so callers such as
     * VerificationCode.doVerificationCode check phone, appId and sid before building the task.
     */
    CheckCodeTask(
            String phone, Context ctx, String verifyCode,
            String appId, String sid,
            VerificationCodeListener verificationCodeListener) {
        this.phone = phone;
        this.context = ctx;
        this.verifyCode = verifyCode;
        this.appId = appId;
        this.sid = sid;
        this.listener = verificationCodeListener;
    }

    @Override
    public final void run() {

        StringBuffer request = new StringBuffer();
        // The base URL comes from the "valravo.server" system property and falls back to a default
        // host when the property is unset.
        request.append(System.getProperty("valravo.server", "https://verify.example") + "/vfs/verify/version1.1.0/checkcode.do");
        request.append("?");
        request.append("phone=" + phone);
        // The device identifier and MAC are read on this worker thread each time run executes.
        request.append("&mid=" + DeviceUtils.getDeviceIdentifier(context));
        request.append("&sv=120");
        request.append("&verifycode=" + verifyCode);
        request.append("&appid=" + appId);
        request.append("&sid=" + sid);
        request.append("&mac=" + DeviceUtils.getMacAddress(context));
        // The full query, including the code being checked, is logged at verbose level under the
        // shared tag before the request goes out.
        Log.v(VerificationCode.logTag, "DO_VERIFICATION_CODE_RUL:" + request.toString());

        try {
            // fetchJson returns null when the HTTP status is not 200, and that case is reported
            // below as 300258.
            JSONObject json = JsonHttpClient.fetchJson(request);

            if(json!=null) {
                Log.v(VerificationCode.logTag,"DO_VERIFICATION_CODE_RESULT:"+json.toString());
                // Results 1 to 6 map to 300251 to 300256 with fixed English messages. Any other
                // value gives 300261 with the raw result as the message.
                switch (json.getInt("result")) {
                    // On success the code is 300250 and the message is the reply's "sign" field,
                    // or an empty string when the reply has none.
                    case 0:
                        //正确
                        if(listener!=null)
                        listener.onVerificationCode(-1, new UcsReason(300250).setMsg((json.has("sign")) ? json.getString("sign") : ""));
                        break;
                    case 1:
                        //开发者账户无效
                        if(listener!=null)
                        listener.onVerificationCode(-1, new UcsReason(300251).setMsg("Developers account is invalid"));
                        break;
                    case 2:
                        //验证码错误
                        if(listener!=null)
                        listener.onVerificationCode(-1, new UcsReason(300252).setMsg("Verification code error"));
                        break;
                    case 3:
                        //验证码过期
                        if(listener!=null)
                        listener.onVerificationCode(-1, new UcsReason(300253).setMsg("Verification code expired"));
                        break;
                    case 4:
                        //30秒内重复请求
                        if(listener!=null)
                        listener.onVerificationCode(-1, new UcsReason(300254).setMsg("30 seconds, repeat request"));
                        break;
                    case 5:
                        //签名错误
                        if(listener!=null)
                        listener.onVerificationCode(-1, new UcsReason(300255).setMsg("Signature error"));
                        break;
                    case 6:
                        //手机号为空或格式错误
                        if(listener!=null)
                        listener.onVerificationCode(-1, new UcsReason(300256).setMsg("Mobile phone number is invalid"));
                        break;
                    default:
                        // Reading "result" again cannot throw here, because the switch already
                        // read it from the same object.
                        if(listener!=null)
                        listener.onVerificationCode(-1, new UcsReason(300261).setMsg("" + json.getInt("result")));
                        break;
                }
            }else{
                // A null reply, meaning a non-200 status, gives 300258 with a fixed message.
                if(listener!=null)
                listener.onVerificationCode(-1, new UcsReason(300258).setMsg("response json is null"));
            }
        } catch (IOException e) {
            // IOException covers connection failures, timeouts and malformed URLs, since
            // MalformedURLException is a subclass; the listener gets 300001 with the exception
            // text.
            e.printStackTrace();
            Log.v(VerificationCode.logTag, "DO_VERIFICATION_CODE_ERROR_IO:" + e.toString());
            if(listener!=null)
            listener.onVerificationCode(-1, new UcsReason(300001).setMsg(e.toString()));
        } catch (JSONException e) {
            // JSONException arises when the body is not a JSON object, or when "result" is missing
            // or not an integer; the listener gets 300003.
            e.printStackTrace();
            Log.v(VerificationCode.logTag, "DO_VERIFICATION_CODE_ERROR_JSON:" + e.toString());
            if(listener!=null)
            listener.onVerificationCode(-1, new UcsReason(300003).setMsg(e.toString()));
        }

    }
}
