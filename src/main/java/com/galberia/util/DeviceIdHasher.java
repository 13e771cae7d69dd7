/*
 * Produces the device identifier as an MD5 hex string: from the telephony device id while the
 * phone state permission is granted, and from ANDROID_ID otherwise. The result therefore changes
 * when that permission is granted.
 */
package com.galberia.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galberia.caferio.AuthHelper;

public class DeviceIdHasher {

    /**
     * MD5 of the phone's device id while READ_PHONE_STATE is granted, else of ANDROID_ID.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            // Any failure reading the telephony id, such as a null manager or a security
            // exception, falls through to ANDROID_ID.
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = telephonyManager.getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // String.valueOf turns a null id into the text null, so a hash is always returned.
        return AuthHelper.md5Hex(String.valueOf(deviceId));
    }
}
