/*
 * Base class for the Robolectric tests. restartWith seeds stored preferences and reruns
 * Application.onCreate. start builds MainActivity and hooks the React context so that every event
 * sent to JavaScript is recorded in events. Answer takes the place of a JavaScript Callback or
 * Promise that a test can wait on. When startup must see stored values, restartWith has to run
 * before start.
 */
package com.galberia.caferio;

import android.app.Application;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.galberia.services.LocalStorage;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android would, with what the device has stored, and plays the JavaScript side. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Stored user JSON shared by the tests; its auth_token.token is what produces the Bearer tok
     * header they assert.
     */
    static final String USER = "{\"id\":\"7\",\"email\":\"ann@example.com\",\"first_name\":\"Ann\","
            + "\"last_name\":\"Lee\",\"auth_token\":{\"token\":\"tok\"}}";

    /**
     * Each entry is the event name, a space, then the data, for example onPNReceived null.
     */
    protected final List<String> events = new ArrayList<>();
    protected ActivityController<MainActivity> controller;
    protected ReactContext context;

    /** The app started again on a device that keeps these key, value pairs. */
    protected static Application restartWith(String... stored) {
        Application application = RuntimeEnvironment.getApplication();
        // Arguments are key, value pairs: restartWith("a", "1", "b", "2") stores two keys, and an
        // odd count throws ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < stored.length; i += 2) {
            LocalStorage.getInstance(application).putString(stored[i], stored[i + 1]);
        }
        // onCreate runs again after the values are stored, so startup reads them.
        application.onCreate();
        return application;
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        // The React context already exists after create, and start keeps it so module() can look
        // up native modules.
        context = ((MainApplication) controller.get().getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        // The hook is set after create but before start and resume, so events sent while resuming,
        // such as a device id update, are caught.
        context.setJavaScriptSide((name, data) -> events.add(name + " " + data));
        controller.start().resume();
        return controller.get();
    }

    protected <T extends NativeModule> T module(Class<T> moduleClass) {
        return context.getNativeModule(moduleClass);
    }

    /** What JavaScript gets back through a Callback or a Promise. */
    protected static class Answer implements Callback, Promise {
        volatile Object value;
        volatile boolean rejected;
        volatile boolean answered;

        @Override
        public void invoke(Object... args) {
            // Only the first argument is kept; a call with no arguments throws.
            value = args[0];
            answered = true;
        }

        @Override
        public void resolve(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void reject(String message) {
            rejected = true;
            value = message;
            answered = true;
        }

        @Override
        public void reject(Throwable throwable) {
            reject(throwable.toString());
        }

        /**
         * Polls for up to 10000 ms, idling the main looper each round so that work posted there
         * can answer. On timeout it returns the current value, usually null, so tests that expect
         * null also check answered.
         */
        Object await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            while (!answered && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            return value;
        }
    }
}
