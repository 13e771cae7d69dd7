/*
 * Hosts the React Native component "Caferio" and connects native services to it. onCreate sets up
 * permission checks and crash reporting tagged with the stored user's email, cancels the
 * notification named in the launch intent, and starts a DeviceVerifier; this activity implements
 * NativeEventCallback, so its methods handle event logging and blocking dialogs. A push intent
 * delivered to the running activity is forwarded to JavaScript as "onPNReceived". tokenizeCard
 * reads the stored "cardData" for the endpoint and credentials, sends the card form through
 * Retrofit, unwraps the reply and, on a token, hands it to PaymentModule; its failure paths reject
 * the promise with a message.
 */
package com.galberia.caferio;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.ReactRootView;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galberia.app.GalberiaApplication;
import com.galberia.callbacks.NativeEventCallback;
import com.galberia.caferio.payment.PaymentApi;
import com.galberia.caferio.payment.PaymentConfig;
import com.galberia.caferio.payment.PaymentModule;
import com.galberia.caferio.react.GalberiaNativeBridge;
import com.galberia.permissions.PermissionChecker;
import com.galberia.services.DeviceVerifier;
import com.galberia.services.LocalStorage;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class MainActivity extends ReactActivity implements NativeEventCallback, PermissionChecker.Callback {

    private PermissionChecker permissionChecker;
    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     * <p>
     * Returns "Caferio"
     */
    @Override
    protected String getMainComponentName() {
        return "Caferio";
    }

    /**
     * Creates the React delegate with a custom root view.
     */
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // The delegate is subclassed only to swap in a gesture-handler-enabled root view, which
        // goes with the RNGestureHandlerPackage that MainApplication registers.
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected ReactRootView createRootView() {
                return new RNGestureHandlerEnabledRootView(MainActivity.this);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is also passed to the same CallbackManager that MainApplication gives to its
        // package list.
        MainApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionChecker = new PermissionChecker(this, false);

        setupCrashlytics();

        // getIntExtra falls back to 0, so an intent without "notification_id" cancels notification
        // id 0.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager != null) {
            manager.cancel(getIntent().getIntExtra("notification_id", 0));
        }
        // Both arguments are this activity; the verifier object is not kept in a field.
        new DeviceVerifier(this, this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Called when an intent reaches this already running activity; only intents with the
        // "pn_intent" flag set send the event.
        if (intent != null && intent.getBooleanExtra("pn_intent", false)) {
            notifyPushReceived();
        }
    }

    private void setupCrashlytics() {
        Fabric.with(this, new Crashlytics());
        // getUserEmail falls back to a fixed address when "userData" is empty, and to "" when the
        // stored JSON has no "email", because optString returns "" for a missing key.
        Crashlytics.setUserEmail(getUserEmail());
    }

    private String getUserEmail() {
        String userData = LocalStorage.getInstance(GalberiaApplication.getInstance()).getString("userData");

        String email = "anonymoususer@yopmail.com";
        try {
            if (!TextUtils.isEmpty(userData)) {
                JSONObject jsonObject = new JSONObject(userData);
                email = jsonObject.optString("email");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return email;
    }

    private void notifyPushReceived() {
        try {
            // If JavaScript has not loaded yet there is no React context and the event is dropped.
            // The cast to MainApplication and the context lookups sit inside the try, so their
            // exceptions are only logged.
            if (((MainApplication) MainApplication.getInstance()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext() != null) {
                ((MainApplication) MainApplication.getInstance()).getReactNativeHost()
                        .getReactInstanceManager()
                        .getCurrentReactContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onPNReceived", null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("callPNEvent ", "callPNEvent: ");
        }
    }

    @Override
    public void logEvent(String eventName, String message) {
        try {
            Bundle bundle = new Bundle();
            // eventName is the Firebase event name, and message is stored under
            // "root_failed_error".
            bundle.putString("root_failed_error", message);
            FirebaseAnalytics.getInstance(this).logEvent(eventName, bundle);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void showVerificationDialog(String message, boolean isRooted) {
        // The dialog appears only when isRooted is false and the activity is not finishing; it
        // cannot be cancelled, and its one button closes the activity.
        if (!isFinishing() && !isRooted) {
            new AlertDialog.Builder(this)
                    .setTitle("Device Verification Failed")
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton("Exit", (dialog, which) -> onVerificationExit(dialog, which))
                    .create()
                    .show();
        }
    }

    private void onVerificationExit(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    @Override
    public void onReady() {

    }

    @Override
    public void showNoInternetDialog() {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle("No Internet")
                    .setCancelable(false)
                    .setMessage("Please check your internet connection.")
                    .setPositiveButton("Exit", (dialog, which) -> onNoInternetExit(dialog, which))
                    .create()
                    .show();
        }
    }

    private void onNoInternetExit(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to the framework first and then to the checker created in onCreate.
        permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so permissionChecker is
        // always set by the time this line runs.
        permissionChecker.checkPermissions();
    }

    @Override
    public void onDeviceIdChanged() {
        // The current React context can be null before JavaScript has loaded; it is passed along
        // as it is.
        GalberiaNativeBridge.emitDeviceIdUpdateEvent(getReactInstanceManager().getCurrentReactContext());
    }

    public void tokenizeCard(ReadableMap cardMap, Promise promise) {
        // The endpoint comes from the stored "cardData" text, and an empty result rejects at once
        // with "Network Error", before any request is built.
        String tokenizeURL = PaymentConfig.getApiEndPoint(LocalStorage.getInstance(GalberiaApplication.getInstance()).getString("cardData"));
        if (TextUtils.isEmpty(tokenizeURL)) {
            promise.reject("Network Error");
            return;
        }

        // cardParams is the nested "cardData" map of the argument, not the stored entry of the
        // same name.
        ReadableMap cardParams = cardMap.getMap("cardData");

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Request data holds card details and keys, so nothing is logged.
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        // The same stored "cardData" text supplies the merchant credentials, and cardParams
        // supplies the card fields.
        Map<String, String> params = buildPaymentParams(LocalStorage
                .getInstance(GalberiaApplication.getInstance()).getString("cardData"), cardParams);

        // enqueue runs the call off the calling thread, and exactly one of the two callbacks below
        // settles or forwards the promise.
        new Retrofit.Builder()
                .baseUrl(tokenizeURL).client(httpClient).addConverterFactory(ScalarsConverterFactory.create())
                .build().create(PaymentApi.class)
                .getSecurityToken(params).enqueue(new Callback<String>() {
            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                promise.reject(getString(R.string.generic_error));
            }

            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                try {
                    // A non-2xx status or an empty body rejects with the generic message, and so
                    // does any exception thrown while the reply is handled.
                    if (response.isSuccessful() && response.body() != null) {
                        handlePaymentResponse(response.body(), promise, cardParams);
                    } else {
                        promise.reject(getString(R.string.generic_error));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    promise.reject(getString(R.string.generic_error));
                }
            }
        });
    }

    private void handlePaymentResponse(String response, Promise promise, ReadableMap cardParams) {
        // The request asks for a reply wrapped in a call to the KEY_CALLBACK function, so the
        // function name and every parenthesis are stripped to leave plain JSON, e.g.
        // name({"status":"201"}) becomes {"status":"201"}.
        response = response.replaceAll("Payeezy.callback", "")
                .replaceAll("\\(", "")
                .replaceAll("\\)", "");

        try {
            JSONObject obj = new JSONObject(response);
            // A missing "status" or "results" throws, and the catch below rejects with the generic
            // message.
            String status = obj.getString("status");

            JSONObject result = obj.getJSONObject("results");

            String tokenValue = null;
            String avs = "";


            if (result != null && result.has("token")) {
                JSONObject token = result.getJSONObject("token");
                tokenValue = token.getString("value");

                if (result.has("avs")) {
                    avs = result.getString("avs");
                }
            } else if (result != null && result.has("Error")) {
                JSONObject error = result.getJSONObject("Error");
                JSONArray errorMessages = error.getJSONArray("messages");
                // Only the first entry of "messages" is used as the rejection text.
                JSONObject object = errorMessages.getJSONObject(0);
                String description = object.getString("description");

                promise.reject(description);
            }

            // For example, status "201" with a token value goes to PaymentModule, which then
            // settles the promise, while status "400" with a token rejects generically in the else
            // branch.
            if (!TextUtils.isEmpty(status) && status.equals("201") && !TextUtils.isEmpty(tokenValue)) {
                PaymentModule paymentModule = new PaymentModule(this);
                paymentModule.processPayment(promise, tokenValue, cardParams);
            } else {
                // Rejects with the generic message unless the Error branch above has already
                // rejected with its description.
                if (avs.equalsIgnoreCase("N") || tokenValue != null || !result.has("Error")) {
                    promise.reject(getString(R.string.generic_error));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            promise.reject(getString(R.string.generic_error));
        }
    }

    /**
     * The stored card data is JSON whose "payment_credential" field is itself a JSON string, so it
     * is parsed a second time. A missing required key or unparsable text throws inside the try,
     * and the method returns null.
     */
    private Map<String, String> buildPaymentParams(String cardData, ReadableMap cardParams) {
        try {
            JSONObject jsonObject = new JSONObject(cardData);

            Map<String, String> params = new HashMap<>();
            String paymentCredentialString = jsonObject.getString("payment_credential");
            JSONObject paymentCredential = new JSONObject(paymentCredentialString);

            params.put(PaymentConfig.KEY_API_KEY, paymentCredential.optString("api_key"));
            params.put(PaymentConfig.KEY_JS_SECURITY_KEY, paymentCredential.optString("js_security_key"));
            params.put(PaymentConfig.KEY_TA_TOKEN, paymentCredential.optString("ta_token"));
            // The auth flag is sent as the text "true".
            params.put(PaymentConfig.KEY_AUTH, String.valueOf(true));
            params.put(PaymentConfig.KEY_CALLBACK, "Payeezy.callback");
            params.put(PaymentConfig.KEY_TYPE, "FDToken");
            params.put(PaymentConfig.KEY_CVV, cardParams.getString("cardCVV"));
            // Whitespace is removed from the card number, so "4111 2222" is sent as "41112222".
            params.put(PaymentConfig.KEY_CARD_NUMBER, cardParams.getString("cardNumber").replaceAll("\\s+", ""));
            params.put(PaymentConfig.KEY_EXP_DATE, cardParams.getString("exp_date"));
            params.put(PaymentConfig.KEY_CREDIT_CARD_TYPE, cardParams.getString("type"));
            params.put(PaymentConfig.KEY_CARDHOLDER_NAME, cardParams.getString("cardholder_name"));

            return params;
        } catch (Exception ex) {
            return null;
        }
    }
}
