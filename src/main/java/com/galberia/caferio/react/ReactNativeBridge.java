/*
 * Exposes native Android operations to JavaScript: card tokenization handed to MainActivity, a
 * signed POST whose redirect becomes the URL for getSSOURL, pending push payloads, settings and
 * store intents, request signing and client configuration, QR codes as Base64 PNG, a storage
 * permission check and screen brightness control. Several methods answer through a Promise or
 * Callback and only log or swallow exceptions, so some failures leave the callback uninvoked.
 * getOrderUrl builds its headers from string resources and helper classes and ties its URL, digest
 * and hash to one timestamp. Brightness state is shared through local storage: setFullBrightness
 * saves the prior value that setOrignalBrightness reads back, so they are meant to be called in
 * that order.
 */
package com.galberia.caferio.react;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.galberia.app.GalberiaApplication;
import com.galberia.caferio.AuthHelper;
import com.galberia.caferio.MainActivity;
import com.galberia.caferio.MainApplication;
import com.galberia.caferio.R;
import com.galberia.config.ServerConfig;
import com.galberia.services.LocalStorage;
import com.galberia.util.ApiRequestHelper;
import com.galberia.util.DeviceIdHasher;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

@ReactModule(name = ReactNativeBridge.MODULE_NAME)
public class ReactNativeBridge extends ReactContextBaseJavaModule {
    /**
     * React Native registers the module under this string, so JavaScript looks it up by this exact
     * name and getName must return it.
     */
    public static final String MODULE_NAME = "ReactNativeBridge";
    /**
     * Held for resource strings, the current activity and starting activities; it is the same
     * context passed to super.
     */
    private ReactApplicationContext reactContext;

    public ReactNativeBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void getCreditCardToken(ReadableMap cardData, Promise promise) {
        try {
            // Forwards only when the foreground activity is MainActivity and card data is present.
            // In any other case, or on an exception, it rejects with the generic error.
            if ((this.reactContext.getCurrentActivity() instanceof MainActivity) && cardData != null) {
                ((MainActivity) this.reactContext.getCurrentActivity()).tokenizeCard(cardData, promise);
            } else {
                promise.reject(this.reactContext.getString(R.string.generic_error));
            }
        } catch (Exception unused) {
            promise.reject(this.reactContext.getString(R.string.generic_error));
        }
    }

    @ReactMethod
    public void isShowStripe(boolean shouldShow) {
    }

    /**
     * Builds a form-encoded string by joining UTF-8-encoded key=value pairs with '&', with no
     * separator before the first pair; a single entry service -> ordering gives service=ordering.
     * Pair order follows ContentValues iteration, and a null value makes toString throw a
     * NullPointerException that reaches the caller.
     */
    private String getQuery(ContentValues params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Object> entry : params.valueSet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            String key = entry.getKey();
            String value = entry.getValue().toString();
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value, "UTF-8"));
        }
        return result.toString();
    }

    // Posts a signed "ordering" service request and returns the redirect location on a 302, otherwise null.
    public String getOrderUrl(String urlString, int timeout) {
        String redirectUrl = null;
        HttpURLConnection urlConnection = null;
        // One timestamp is taken up front and reused for the request URL, the digest input and the
        // hash, so all three carry the same value.
        String timestamp = String.valueOf(System.currentTimeMillis());

        try {
            String requestUrl = ApiRequestHelper.appendTimestamp(urlString, timestamp);
            URL url = new URL(requestUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty(this.reactContext.getString(R.string.API_HEADER_KEY_build), ApiRequestHelper.getBuildNumber() + "");
            urlConnection.setRequestProperty(this.reactContext.getString(R.string.API_HEADER_KEY_version), ApiRequestHelper.getAppVersion());
            // The API version header is sent only when the two version string resources differ.
            if (!this.reactContext.getString(R.string.API_HEADER_version)
                    .equals(this.reactContext.getString(R.string.API_HEADER_CHECKER_version))) {
                urlConnection.setRequestProperty(this.reactContext.getString(R.string.API_HEADER_KEY_api_version),
                        this.reactContext.getString(R.string.API_HEADER_version));
            }
            urlConnection.setRequestProperty(this.reactContext.getString(R.string.API_HEADER_KEY_model),
                    Build.MANUFACTURER + " " + Build.MODEL);
            urlConnection.setRequestProperty(this.reactContext.getString(R.string.API_HEADER_KEY_device_id),
                    DeviceIdHasher.getDeviceId(GalberiaApplication.getInstance()));
            urlConnection.setRequestProperty(this.reactContext.getString(R.string.API_HEADER_KEY_os),
                    "Android " + Build.VERSION.RELEASE);
            urlConnection.setRequestProperty(this.reactContext.getString(R.string.API_HEADER_KEY_user_agent),
                    ApiRequestHelper.getUserAgent());
            // Authorization is set only for a non-blank token; a null or whitespace-only token
            // sends no such header.
            String token = AuthHelper.getAuthHeader();
            if (token != null && token.trim().length() != 0) {
                urlConnection.setRequestProperty("Authorization", token);
            }
            if (GalberiaApplication.getInstance().getApplicationContext() != null) {
                Locale appLocale = GalberiaApplication.getInstance().getApplicationContext().getResources().getConfiguration()
                        .locale;
                Log.e("appLocale : ", "-" + appLocale);
                urlConnection.setRequestProperty(this.reactContext.getString(R.string.API_HEADER_KEY_accept_language),
                        "" + appLocale);
            }
            // The same form body, service=ordering, is both signed into x-pch-digest and written
            // as the request body, so the two must stay identical.
            ContentValues data = new ContentValues();
            data.put("service", "ordering");
            // The HMAC-SHA256 helper gets the URL path with the timestamp appended plus the form
            // body; getPath drops any query already present in urlString.
            urlConnection.setRequestProperty("x-pch-digest", AuthHelper.hmacSha256(
                    ApiRequestHelper.appendTimestamp(new URL(urlString).getPath(), timestamp), getQuery(data)));
            String clientId = GalberiaApplication.getInstance().getApiKey();
            // x-pch-hash is the MD5 hex of the API key followed by the timestamp, so key k and
            // timestamp 1000 hash the string k1000.
            urlConnection.setRequestProperty("x-pch-hash", AuthHelper.md5Hex(clientId + timestamp));
            urlConnection.setUseCaches(false);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setReadTimeout(timeout);
            // All headers must be set before this point, because getOutputStream opens the
            // connection and request properties can no longer change after that.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(data));
            writer.flush();
            writer.close();
            os.close();
            urlConnection.connect();
            urlConnection.setInstanceFollowRedirects(false);

            // Only status 302 yields a result; any other status, including 200 or other redirect
            // codes, leaves redirectUrl null, as does any exception, which is only logged.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                redirectUrl = urlConnection.getHeaderField("Location");
            }
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        } finally {
            // disconnect runs whether or not the request succeeded, and a failure inside it is
            // only logged.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
                }
            }
        }
        return redirectUrl;
    }

    @ReactMethod
    public void getSSOURL(String key, String value, Callback successCallback) {
        // value is Base64-encoded without line breaks using the platform default charset, so abc
        // becomes YWJj; a null value throws here, outside the try.
        String tokenValue = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
        String urlString = ServerConfig.getBaseUrl() + "/api/mobile/";
        try {
            // getOrderUrl does network I/O synchronously, allowing up to 60000 ms for connecting
            // and 60000 ms for reading, so this call blocks the calling thread until it finishes.
            String orderUrl = getOrderUrl(urlString + "secure_tokens", 60000);
            // key and the encoded token are appended unescaped after an '&', so redirect R with
            // key t and value abc gives R&t=YWJj.
            String queryString = key + "=" + tokenValue;
            // Without a redirect there is no URL, and the callback gets null.
            orderUrl = orderUrl == null ? null : orderUrl + "&" + queryString;
            successCallback.invoke(orderUrl);
        } catch (Exception e) {
        }
    }

    @ReactMethod
    public void getPendingPNData(Promise promise) {
        try {
            // Resolves with a map whose pn_array holds one map per stored JSON object, copying
            // only the listed keys and always as strings.
            WritableMap writableMap = Arguments.createMap();
            JsonArray dataArray = MainApplication.getPushData();
            WritableArray writableArray = Arguments.createArray();
            for (int i = 0; i < dataArray.size(); i++) {
                // getAsJsonObject throws for a non-object element and getAsString throws for a
                // non-primitive value; either one rejects the whole call.
                JsonObject jsonobj = dataArray.get(i).getAsJsonObject();
                WritableMap pnData = Arguments.createMap();
                if (jsonobj.has("payload")) {
                    pnData.putString("payload", jsonobj.get("payload").getAsString());
                }
                if (jsonobj.has("u")) {
                    pnData.putString("u", jsonobj.get("u").getAsString());
                }
                if (jsonobj.has("title")) {
                    pnData.putString("title", jsonobj.get("title").getAsString());
                }
                if (jsonobj.has("subTitle")) {
                    pnData.putString("subTitle", jsonobj.get("subTitle").getAsString());
                }
                if (jsonobj.has("i")) {
                    pnData.putString("i", jsonobj.get("i").getAsString());
                }
                if (jsonobj.has("t")) {
                    pnData.putString("t", jsonobj.get("t").getAsString());
                }
                if (jsonobj.has("rd")) {
                    pnData.putString("rd", jsonobj.get("rd").getAsString());
                }
                if (jsonobj.has("f")) {
                    // The f value is exposed twice, under isFirstVisitString here and under f
                    // below.
                    pnData.putString("isFirstVisitString", jsonobj.get("f").getAsString());
                }
                // JsonObject.get returns null only for an absent key, so these checks pass in the
                // same cases as the has checks above and put the same values again.
                if (jsonobj.get("f") != null) {
                    pnData.putString("f", jsonobj.get("f").getAsString());
                }
                if (jsonobj.get("rd") != null) {
                    pnData.putString("rd", jsonobj.get("rd").getAsString());
                }
                writableArray.pushMap(pnData);
            }
            writableMap.putArray("pn_array", writableArray);
            promise.resolve(writableMap);
            // The stored pn_data entry is cleared only after a successful resolve; on failure it
            // is kept.
            GalberiaApplication.getInstance().getLocalStorage().putString("pn_data", "");
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @ReactMethod
    public void openGPSSettings() {
        try {
            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an Activity; if no activity handles the intent,
            // the exception is only printed.
            this.reactContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void openSettings() {
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:com.example.orderapp"));
            this.reactContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void launchPlayStoreForRating() {
        if (this.getReactApplicationContext() != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.example.orderapp"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getReactApplicationContext().startActivity(intent);
            } catch (Exception e) {
                // Falls back to the web store page when no market app can handle the intent
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.example.orderapp"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getReactApplicationContext().startActivity(intent);
            }
        }
    }

    @ReactMethod
    public void handleDone() {
    }

    @ReactMethod
    public void saveFeedback(int rate) {
    }

    @ReactMethod
    public void signedRequest(String payloadString, String methodName, Callback successCallback) {
        try {
            // The callback receives whatever signRequest returns; if signing throws, the trace is
            // printed and the callback is never called.
            successCallback.invoke(ApiRequestHelper.signRequest(payloadString, methodName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void getShapeClientConfig(Callback successCallback) {
        LocalStorage localStorage = LocalStorage.getInstance(GalberiaApplication.getInstance());
        String cardData = localStorage.getString("cardData");
        String shapeBaseUrl = getShapeEndpoint(cardData);
        try {
            // Headers go from a String map through JSONObject and a Bundle into a WritableMap, and
            // the callback gets base_url and headers, or is never called if any step throws.
            Map<String, String> shapeHeaders = ApiRequestHelper.buildHeaders(null);
            JSONObject headers = new JSONObject(shapeHeaders);
            Bundle headersBundle = ApiRequestHelper.jsonToBundle(headers);
            WritableMap headersMap = Arguments.fromBundle(headersBundle);
            WritableMap map = Arguments.createMap();
            map.putString("base_url", shapeBaseUrl);
            map.putMap("headers", headersMap);
            successCallback.invoke(map);
        } catch (Exception ignored) {
        }
    }

    private String getShapeEndpoint(String cardData) {
        return "https://mobile-login-api.example/api/mobile/";
    }

    @ReactMethod
    public void getClientConfig(Callback successCallback) {
        try {
            // The callback is never called if getClientConfig throws.
            successCallback.invoke(ApiRequestHelper.getClientConfig());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void getQRCodeImage(String qrContent, Callback successCallback) {
        String qrImageFileString = "";
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
            // Asks for a 512 by 512 matrix but sizes the bitmap from the matrix actually returned,
            // then copies it column by column as black or white pixels.
            BitMatrix qrCodeMatrix = qrCodeWriter.encode(qrContent, BarcodeFormat.QR_CODE, 512, 512);
            int qrPixelMapWidth = qrCodeMatrix.getWidth();
            int qrPixelMapHeight = qrCodeMatrix.getHeight();
            // RGB_565 has no alpha channel and uses two bytes per pixel, which is enough for a
            // two-colour image.
            Bitmap qrCodeBitmap = Bitmap.createBitmap(qrPixelMapWidth, qrPixelMapHeight, Bitmap.Config.RGB_565);
            for (int x = 0; x < qrPixelMapWidth; x++) {
                for (int y = 0; y < qrPixelMapHeight; y++) {
                    qrCodeBitmap.setPixel(x, y, qrCodeMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 100 has no effect.
            qrCodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            byte[] b = outputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks into the output, unlike the NO_WRAP encoding in
            // getSSOURL.
            qrImageFileString = Base64.encodeToString(b, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The callback is always invoked, with an empty string if encoding or compression failed.
        successCallback.invoke(qrImageFileString);
    }

    // Synchronous, so that the boolean reaches JavaScript.
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isWriteStoragePermissionGranted() {
        // Before API 23 permissions are granted at install time, so there is nothing to check at
        // runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.reactContext
                    .checkSelfPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // Returns false at once while the system dialog is shown, and the activity
                // receives the answer with request code 2. With no current activity nothing is
                // asked.
                if (this.getCurrentActivity() != null) {
                    ActivityCompat.requestPermissions(this.getCurrentActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
                return false;
            }
        } else {
            return true;
        }
    }

    @ReactMethod
    public void getVersionNotesData(final Callback successCallback) {
        // Every value is fixed except model, which is the manufacturer and model joined by a
        // space.
        WritableMap versionNotesData = Arguments.createMap();
        versionNotesData.putString("version", String.valueOf(43));
        versionNotesData.putString("os", "android");
        versionNotesData.putString("model", Build.MANUFACTURER + " " + Build.MODEL);
        versionNotesData.putString("storeID", "com.example.orderapp");

        successCallback.invoke(versionNotesData);
    }

    @ReactMethod
    public void setFullBrightness() {
        if (this.getCurrentActivity() != null) {
            // Window attributes are changed on the UI thread, and the activity is read again
            // inside the lambda because it may have changed or gone by the time it runs; a null
            // activity then throws and is caught.
            this.getCurrentActivity().runOnUiThread(() -> {
                try {
                    Activity currentActivity = this.getCurrentActivity();
                    WindowManager.LayoutParams layoutParams = currentActivity.getWindow().getAttributes();
                    // A second call before a restore saves 1.0, so setOrignalBrightness would then
                    // keep full brightness.
                    float currentBrightness = layoutParams.screenBrightness;
                    // 1F is full brightness, while the saved prior value may be negative, which
                    // means the window follows the system setting.
                    layoutParams.screenBrightness = 1F;
                    currentActivity.getWindow().setAttributes(layoutParams);
                    // Remembers the previous brightness so setOrignalBrightness can restore it
                    GalberiaApplication.getInstance().getLocalStorage().putString("screenBrightness", currentBrightness + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @ReactMethod
    public void setOrignalBrightness() {
        if (this.getCurrentActivity() != null) {
            this.getCurrentActivity().runOnUiThread(() -> {
                try {
                    // Parsing throws if the saved string is missing or not a number; the exception
                    // is caught and the brightness stays unchanged.
                    float brightness = Float.parseFloat(GalberiaApplication.getInstance().getLocalStorage().getString("screenBrightness"));
                    Activity currentActivity = this.getCurrentActivity();
                    WindowManager.LayoutParams layoutParams = currentActivity.getWindow().getAttributes();
                    layoutParams.screenBrightness = brightness;
                    currentActivity.getWindow().setAttributes(layoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

}
