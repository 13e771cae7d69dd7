/*
 * Registers a React Native module under MODULE_NAME, with a static helper that pushes the hashed
 * device id to JavaScript as an event; any code holding a React context can call it without an
 * instance of the module.
 */
package com.galberia.caferio.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.galberia.util.DeviceIdHasher;

/**
 * Sends native events to JavaScript; its name must differ from ReactNativeBridge's.
 */
@ReactModule(name = GalberiaNativeBridge.MODULE_NAME)
public class GalberiaNativeBridge extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "GalberiaNativeBridge";
    /**
     * JavaScript listeners subscribe by this exact string, so it must change together with them.
     */
    public static final String DEVICE_ID_UPDATE_EVENT = "onDeviceIdUpdate";

    public GalberiaNativeBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Emits the current device id; with no React context nothing is sent.
     */
    public static void emitDeviceIdUpdateEvent(ReactContext reactContext) {
        if (reactContext != null) {
            // The payload is computed by DeviceIdHasher at call time, so it reflects whether
            // READ_PHONE_STATE is granted at the moment of emitting.
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(DEVICE_ID_UPDATE_EVENT, DeviceIdHasher.getDeviceId(reactContext));
        }
    }
}
