/*
 * Registers two native modules with React Native, ReactNativeBridge and GalberiaNativeBridge, each
 * built from the context the host passes in, and contributes no view managers.
 */
package com.galberia.caferio.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactNativePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A mutable list is returned, holding the modules in the order they are added here.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ReactNativeBridge(reactContext));
        modules.add(new GalberiaNativeBridge(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
