/*
 * Checks READ_PHONE_STATE each time checkPermissions runs, asks the user for it at most once per
 * instance, and tells the activity through Callback the first time the permission is seen granted,
 * whether a check finds it or onRequestPermissionsResult reports it. The activity must implement
 * Callback and must forward its permission results here.
 */
package com.galberia.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Tracks READ_PHONE_STATE, which changes the device id. The activity is also the Callback.
 */
public class PermissionChecker {

    public interface Callback {
        void onDeviceIdChanged();
    }

    /**
     * onRequestPermissionsResult filters on this code, so it must differ from other requests the
     * activity makes; the write storage request in BridgeTest uses 2.
     */
    private static final int REQUEST_CODE_PHONE_STATE = 1;

    private final Activity activity;
    /**
     * Starts from the constructor value; when that is true, onGranted never fires the callback.
     */
    private boolean granted;
    private boolean requested = false;

    public PermissionChecker(Activity activity, boolean granted) {
        this.activity = activity;
        this.granted = granted;
    }

    /**
     * Requests the permission once per checker, not at every resume.
     */
    public void checkPermissions() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            onGranted();
        } else if (!requested) {
            requested = true;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_PHONE_STATE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A dismissed dialog can deliver an empty grantResults array, and the length check turns
        // that into no action.
        if (requestCode == REQUEST_CODE_PHONE_STATE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onGranted();
        }
    }

    private void onGranted() {
        if (!granted) {
            // Setting the flag before the callback means repeated grants, such as a check on every
            // resume, notify only once; the cast throws ClassCastException when the activity does
            // not implement Callback.
            granted = true;
            ((Callback) activity).onDeviceIdChanged();
        }
    }
}
