// Stand-in for React Native's ReactInstanceManager: with no JavaScript engine, starting creates the
// context and every package's native modules on it; resume and pause set the current activity.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private ReactApplicationContext currentReactContext;

    public ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    /**
     * Builds the context synchronously, so it exists on return; React Native's builds it on a
     * background thread after loading JavaScript.
     */
    public void createReactContextInBackground() {
        if (currentReactContext == null) {
            ReactApplicationContext context = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : packages) {
                context.addNativeModules(reactPackage.createNativeModules(context));
            }
            currentReactContext = context;
        }
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void onHostResume(Activity activity) {
        currentReactContext.setCurrentActivity(activity);
    }

    public void onHostPause() {
        currentReactContext.setCurrentActivity(null);
    }
}
