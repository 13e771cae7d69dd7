// Stand-in for Crashlytics (crash reports): sends nothing, and writes the user's e-mail to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void setUserEmail(String email) {
        Log.i("Crashlytics", "user email: " + email);
    }
}
