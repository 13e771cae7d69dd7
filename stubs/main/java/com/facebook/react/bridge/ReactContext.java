// Stand-in for React Native's ReactContext: keeps the native modules and the current activity, and
// hands events emitted to JavaScript on to whatever plays the JavaScript side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private Activity currentActivity;
    private RCTDeviceEventEmitter javaScriptSide = (eventName, data) -> { };

    public ReactContext(Context base) {
        super(base);
    }

    public void addNativeModules(Collection<NativeModule> modules) {
        nativeModules.addAll(modules);
    }

    public Collection<NativeModule> getNativeModules() {
        return nativeModules;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : nativeModules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void setJavaScriptSide(RCTDeviceEventEmitter javaScriptSide) {
        this.javaScriptSide = javaScriptSide;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // Casts the one emitter to the asked interface, so other JavaScript module interfaces
        // throw ClassCastException unless the emitter implements them; React Native returns a
        // proxy for each.
        return jsInterface.cast(javaScriptSide);
    }
}
