/*
 * Asks the server to send a verification code to a phone number; it runs on a thread started by
 * VerificationCode.getVerificationCode. run builds a GET query from an OS flag, the phone, app
 * data, device data (identifier, brand, model, MAC), display name, seconds, business and sign. It
 * fetches the reply through JsonHttpClient.fetchJson and maps the "result" field to a UcsReason
 * code. Success passes the reply's "verfiytype" integer as the listener's first argument, and
 * every other outcome passes -1. Unlike CheckCodeTask, error messages carry the raw result number
 * as text, and a null reply maps to 300261 rather than 300258.
 */
package com.valravo.api;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.valravo.http.JsonHttpClient;
import com.valravo.listener.UcsReason;
import com.valravo.listener.VerificationCodeListener;
import com.valravo.util.DeviceUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class VerifyRequestTask implements Runnable {
    private final String phone;
    private final String appId;
    private final Context context;
    private final String sid;
    private final String appName;
    /**
     * seconds and business are appended as plain decimal numbers with no range check, so zero or
     * negative values are sent as given.
     */
    private final int seconds;
    private final int business;
    /**
     * Holds the appSign argument of getVerificationCode, sent as the "sign" query parameter.
     */
    private final String sign;
    private final VerificationCodeListener listener;

    VerifyRequestTask(String phone, String appId, Context context, String sid, String appName, int seconds, int business, String sign, VerificationCodeListener listener) {
        this.phone = phone;
        this.appId = appId;
        this.context = context;
        this.sid = sid;
        this.appName = appName;
        this.seconds = seconds;
        this.business = business;
        this.sign = sign;
        this.listener = listener;
    }

    @Override
    public final void run() {

        StringBuffer request = new StringBuffer();
        // Reads the same "valravo.server" property as CheckCodeTask, so both tasks reach the same
        // host.
        request.append(System.getProperty("valravo.server", "https://verify.example") + "/vfs/verify/version1.1.0/requestverify.do");
        request.append("?");
        request.append("os=1");

        request.append("&phone=" + phone);


        request.append("&appid=" + appId);
        // The device identifier comes from DeviceUtils at run time, while midtype and sv are fixed
        // values.
        request.append("&mid=" + DeviceUtils.getDeviceIdentifier(context));
        request.append("&midtype=1");
        request.append("&sv=120");

        request.append("&brand=" + Build.BRAND);
        // Spaces are stripped from the model name, so "AB 12 X" is sent as "AB12X"; Build.BRAND is
        // appended unchanged.
        request.append("&modeltype=" + Build.MODEL.replaceAll(" ", ""));

        request.append("&sid=" + sid);
        // appName goes through Uri.encode so spaces and non-ASCII characters survive in the query,
        // e.g. "My App" becomes "My%20App".
        request.append("&appName=" + Uri.encode(appName));
        request.append("&seconds=" + seconds);

        request.append("&business=" + business);

        request.append("&sign=" + sign);
        request.append("&mac=" + DeviceUtils.getMacAddress(context));

        try {

            Log.v(VerificationCode.logTag,"VERIFICATION_CODE_RUL:"+request.toString());
            // Blocks this worker thread for up to the client's connect and read timeouts.
            JSONObject json = JsonHttpClient.fetchJson(request);


            // json is null when the server answered with a status other than 200.
            if (json != null) {

                Log.v(VerificationCode.logTag,"VERIFICATION_CODE_RESULT:"+json.toString());

                switch (json.getInt("result")) {

                    // If the reply lacks "verfiytype", getInt throws JSONException and the
                    // listener gets 300003 instead of a success callback.
                    case 0:
                        if (listener != null)
                            listener.onVerificationCode(json.getInt("verfiytype"), new UcsReason(300250).setMsg((json.has("sign")) ? json.getString("sign") : ""));

                        break;
                    // Cases 1 to 10 map linearly to 300250 plus the result, with the number as the
                    // message, e.g. result 4 gives 300254 with message "4".
                    case 1:
                         /*
                        *1：开发者账户无效
                        *2：验证码错误
                         *3：验证码过期
                         *4：30秒内重复请求
                        *5：签名错误
                        *6：手机号为空或格式错误
                        */
                        if (listener != null)
                            listener.onVerificationCode(-1, new UcsReason(300251).setMsg("" + json.getInt("result")));
                        break;
                    case 2:
                        if (listener != null)
                            listener.onVerificationCode(-1, new UcsReason(300252).setMsg("" + json.getInt("result")));
                        break;
                    case 3:
                        if (listener != null)
                            listener.onVerificationCode(-1, new UcsReason(300253).setMsg("" + json.getInt("result")));
                        break;
                    case 4:
                        if (listener != null)
                            listener.onVerificationCode(-1, new UcsReason(300254).setMsg("" + json.getInt("result")));
                        break;
                    case 5:
                        if (listener != null)
                            listener.onVerificationCode(-1, new UcsReason(300255).setMsg("" + json.getInt("result")));
                        break;
                    case 6:
                        if (listener != null)
                            listener.onVerificationCode(-1, new UcsReason(300256).setMsg("" + json.getInt("result")));
                        break;
                    case 7:
                        if(listener!=null)
                        listener.onVerificationCode(-1, new UcsReason(300257).setMsg("" + json.getInt("result")));
                        break;
                    case 8:
                        if(listener!=null)
                        listener.onVerificationCode(-1, new UcsReason(300258).setMsg("" + json.getInt("result")));
                        break;
                    case 9:
                        if(listener!=null)
                        listener.onVerificationCode(-1, new UcsReason(300259).setMsg("" + json.getInt("result")));
                        break;
                    case 10:
                        if(listener!=null)
                        listener.onVerificationCode(-1, new UcsReason(300260).setMsg("" + json.getInt("result")));
                        break;
                    // Any result outside 0 to 10, including negative values, gives 300261.
                    default:
                        if(listener!=null)
                        listener.onVerificationCode(-1, new UcsReason(300261).setMsg("" + json.getInt("result")));
                        break;


                }
            }else{
                // Shares code 300261 with unknown results, so a listener can tell the two apart
                // only by the message.
                if(listener!=null)
                listener.onVerificationCode(-1, new UcsReason(300261).setMsg("response json is null"));
            }

        } catch (IOException e) {
            // Exceptions map as in CheckCodeTask: IOException to 300001 and JSONException to
            // 300003, each with the exception text.
            e.printStackTrace();
            Log.v(VerificationCode.logTag,"VERIFICATION_CODE_ERROR_IO:"+e.toString());
            if(listener!=null)
            listener.onVerificationCode(-1, new UcsReason(300001).setMsg(e.toString()));

        } catch (JSONException e) {
            e.printStackTrace();
            Log.v(VerificationCode.logTag,"VERIFICATION_CODE_ERROR_JSON:"+e.toString());
            if(listener!=null)
            listener.onVerificationCode(-1, new UcsReason(300003).setMsg(e.toString()));
        }


    }
}
