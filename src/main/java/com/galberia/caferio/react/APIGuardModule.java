/*
 * Registers a React Native module named APIGuard that declares no methods of its own; JavaScript
 * finds it only by the name getName returns.
 */
package com.galberia.caferio.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class APIGuardModule extends ReactContextBaseJavaModule {

    public APIGuardModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "APIGuard";
    }
}
