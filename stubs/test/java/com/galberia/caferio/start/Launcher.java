// Stand-in for the app's JavaScript side: starts the app under Robolectric, then calls the native
// modules' @ReactMethods typed on standard input as: Module.method [arguments as a JSON array]
package com.galberia.caferio.start;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.galberia.caferio.MainActivity;
import com.galberia.caferio.MainApplication;
import com.galberia.services.LocalStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Launcher {
    public static void main(String[] args) {
        for (Failure failure : JUnitCore.runClasses(Console.class).getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(0);
    }

    /** The device's stored values (-Dstored=FILE, a JSON object) are written before MainApplication.onCreate. */
    public static class StoredApplication extends MainApplication {
        @Override
        public void onCreate() {
            try {
                String file = System.getProperty("stored");
                JSONObject stored = new JSONObject(file == null ? "{}" : new String(Files.readAllBytes(Paths.get(file))));
                for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    LocalStorage.getInstance(this).putString(key, stored.getString(key));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = StoredApplication.class)
    public static class Console {
        private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

        @Test
        public void run() throws Exception {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
            MainActivity activity = controller.get();
            ReactContext context = ((MainApplication) activity.getApplication()).getReactNativeHost()
                    .getReactInstanceManager().getCurrentReactContext();
            context.setJavaScriptSide((name, data) -> System.out.println("event to JavaScript: " + name + " " + data));
            controller.start().resume().visible();
            ViewGroup content = activity.findViewById(android.R.id.content);
            System.out.println("root view: " + content.getChildAt(0).getClass().getName());
            for (NativeModule module : context.getNativeModules()) {
                System.out.println("module: " + module.getName());
            }
            printDialog();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    try {
                        call(context, line.trim());
                    } catch (Exception e) {
                        System.out.println("error: " + e);
                    }
                }
            }
        }

        private void call(ReactContext context, String line) throws Exception {
            String[] parts = line.split("[.\\s]", 3);
            JSONArray arguments = new JSONArray(parts.length > 2 ? parts[2] : "[]");
            for (NativeModule module : context.getNativeModules()) {
                if (module.getName().equals(parts[0])) {
                    for (Method method : module.getClass().getMethods()) {
                        if (method.getName().equals(parts[1]) && method.isAnnotationPresent(ReactMethod.class)) {
                            invoke(module, method, arguments);
                            return;
                        }
                    }
                }
            }
            System.out.println("no such @ReactMethod: " + line);
        }

        /** Calls the method, waits (bounded) for its Callback or Promise, and prints what came back to JavaScript. */
        private void invoke(NativeModule module, Method method, JSONArray arguments) throws Exception {
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // A missing argument becomes null and extra ones are dropped, whereas React Native
                // refuses a call whose argument count does not match the method.
                values[i] = argument(types[i], i < arguments.length() ? arguments.get(i) : null);
            }
            // Called directly on the thread running this test, whereas React Native calls
            // @ReactMethods on its own native-modules thread.
            Object returned = method.invoke(module, values);
            if (method.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod()) {
                System.out.println("returned: " + returned);
            }
            boolean waits = types.length > 0 && (types[types.length - 1] == Callback.class
                    || types[types.length - 1] == Promise.class);
            long deadline = System.currentTimeMillis() + 70000;
            while (waits && answers.isEmpty() && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            ShadowLooper.idleMainLooper();
            for (String answer; (answer = answers.poll()) != null; ) {
                System.out.println(answer);
            }
            printDialog();
        }

        private Object argument(Class<?> type, Object json) throws Exception {
            if (type == Callback.class) {
                // Records every invocation, whereas a React Native Callback throws when it is
                // invoked a second time.
                return (Callback) values -> answers.add("callback: " + Arrays.toString(values));
            } else if (type == Promise.class) {
                return new Promise() {
                    public void resolve(Object value) {
                        answers.add("resolved: " + value);
                    }

                    public void reject(String message) {
                        answers.add("rejected: " + message);
                    }

                    public void reject(Throwable throwable) {
                        answers.add("rejected: " + throwable);
                    }
                };
            }
            return json instanceof JSONObject ? toMap((JSONObject) json) : json;
        }

        private static JavaOnlyMap toMap(JSONObject json) throws Exception {
            JavaOnlyMap map = new JavaOnlyMap();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.get(key);
                // Every non-object value is stored as its string, so 5 reads back as "5", true as
                // "true" and a JSON null as "null"; React Native's maps keep numbers, booleans and
                // null typed, and arrays as arrays.
                map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : String.valueOf(value));
            }
            return map;
        }

        private static void printDialog() {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + Shadows.shadowOf(dialog).getTitle() + ": "
                        + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            }
        }
    }
}
