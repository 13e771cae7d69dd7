// Stand-in for React Native's ReactActivity: hands its life cycle to the delegate.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Only create, resume and pause reach the delegate; React Native's also forwards destroy and back
 * presses.
 */
public abstract class ReactActivity extends Activity {
    private final ReactActivityDelegate delegate = createReactActivityDelegate();

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate.onPause();
    }

    protected ReactInstanceManager getReactInstanceManager() {
        return delegate.getReactInstanceManager();
    }
}
