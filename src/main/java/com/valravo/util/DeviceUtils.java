/*
 * Static helpers that read device identity: the ANDROID_ID secure setting, the Wi-Fi MAC address,
 * and a fresh random UUID string. The private constructor keeps the class from being instantiated.
 */
package com.valravo.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.UUID;

/**
 * 设备标识。
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getDeviceIdentifier(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMacAddress(Context ctx) {
        WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        // Gives an empty string when the Wi-Fi service or its connection info is unavailable,
        // instead of failing.
        return info == null ? "" : info.getMacAddress();
    }

    public static String generateRandomId() {
        return UUID.randomUUID().toString();
    }
}
