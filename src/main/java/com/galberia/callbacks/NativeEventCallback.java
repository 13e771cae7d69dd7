/*
 * Hooks through which a component asks its host to log an event, show a verification or
 * no-connection dialog, or note readiness.
 */
package com.galberia.callbacks;

public interface NativeEventCallback {
    void logEvent(String eventName, String message);
    void showVerificationDialog(String message, boolean isRooted);
    void showNoInternetDialog();
    void onReady();
}
