/*
 * Runs its checks in the constructor in a fixed order (connectivity, then root, then emulator) and
 * calls exactly one outcome on the callback: the no-internet dialog, a logged event plus a
 * verification dialog, or onReady. Because of the order, an offline device is never tested for
 * root, and a rooted emulator is reported as rooted.
 */
package com.galberia.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.galberia.callbacks.NativeEventCallback;

import java.io.File;

/**
 * Verifies the device as soon as it is created and reports the outcome to the callback.
 */
public class DeviceVerifier {

    static final String ROOTED_EVENT = "device_rooted";
    static final String EMULATOR_EVENT = "device_emulator";
    static final String ROOTED_MESSAGE = "This device appears to be rooted.";
    static final String EMULATOR_MESSAGE = "This app cannot run on an emulator.";

    // Android's usual folders for an su binary.
    private static final String[] SU_FOLDERS = {"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/",
            "/system/sd/xbin/", "/data/local/xbin/", "/data/local/bin/"};

    public DeviceVerifier(Context context, NativeEventCallback callback) {
        if (!isConnected(context)) {
            callback.showNoInternetDialog();
        } else if (isRooted()) {
            callback.logEvent(ROOTED_EVENT, ROOTED_MESSAGE);
            // The boolean argument is true for root and false for emulator; what it changes is
            // decided by the callback.
            callback.showVerificationDialog(ROOTED_MESSAGE, true);
        } else if (isEmulator()) {
            callback.logEvent(EMULATOR_EVENT, EMULATOR_MESSAGE);
            callback.showVerificationDialog(EMULATOR_MESSAGE, false);
        } else {
            callback.onReady();
        }
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and a missing manager is treated the same as having no
        // network.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static boolean isRooted() {
        // Build.TAGS can be null, hence the guard; a test-keys tag on its own counts as rooted.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String folder : SU_FOLDERS) {
            // Only existence is tested, so for example a lone /sbin/su returns true whatever its
            // permissions.
            if (new File(folder + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmulator() {
        // Any one marker is enough: a fingerprint starting with generic, or a hardware name
        // containing goldfish or ranchu.
        return Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }
}
