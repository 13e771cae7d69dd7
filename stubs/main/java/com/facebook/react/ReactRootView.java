// Stand-in for React Native's ReactRootView: the view the app's JavaScript would render into.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
        // moduleName is ignored and nothing is rendered.
        reactInstanceManager.createReactContextInBackground();
    }
}
