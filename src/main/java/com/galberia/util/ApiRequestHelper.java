/*
 * Builds what every API call needs: the common header map, the client configuration JavaScript
 * uses to send its own requests, and the signature of each request. Headers come from string
 * resources, the running package and the current auth token and locale, all read at call time.
 * getClientConfig turns the header map into a React map by way of JSON and a Bundle. signRequest
 * uses one timestamp for both an HMAC of path plus body and an MD5 of the API key plus that
 * timestamp.
 */
package com.galberia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.galberia.app.GalberiaApplication;
import com.galberia.caferio.AuthHelper;
import com.galberia.caferio.R;
import com.galberia.config.ServerConfig;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Headers and signatures of the app's API requests, by the scheme ReactNativeBridge.getOrderUrl uses.
 */
public class ApiRequestHelper {

    /**
     * Added to the base URL in getClientConfig and placed before methodName when signing, so the
     * signed path and the served path share this prefix.
     */
    private static final String API_PATH = "/api/mobile/";

    /**
     * Adds the timestamp query parameter, after "&" when the url already has a query.
     */
    public static String appendTimestamp(String url, String timestamp) {
        // Example: /api/mobile/orders with 123 becomes /api/mobile/orders?timestamp=123, while a
        // url ending in ?a=1 gets &timestamp=123; the timestamp is not URL-encoded.
        return url + (url.contains("?") ? "&" : "?") + "timestamp=" + timestamp;
    }

    public static int getBuildNumber() {
        return getPackageInfo().versionCode;
    }

    public static String getAppVersion() {
        return getPackageInfo().versionName;
    }

    public static String getUserAgent() {
        return "Caferio/" + getAppVersion() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    private static PackageInfo getPackageInfo() {
        Context context = GalberiaApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package is always found, so this only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The headers getOrderUrl sets, plus extraHeaders when not null.
     */
    public static Map<String, String> buildHeaders(Map<String, String> extraHeaders) {
        Context context = GalberiaApplication.getInstance();
        Map<String, String> headers = new HashMap<>();
        headers.put(context.getString(R.string.API_HEADER_KEY_build), getBuildNumber() + "");
        headers.put(context.getString(R.string.API_HEADER_KEY_version), getAppVersion());
        // The api version header is sent only when the two version resources differ.
        if (!context.getString(R.string.API_HEADER_version).equals(context.getString(R.string.API_HEADER_CHECKER_version))) {
            headers.put(context.getString(R.string.API_HEADER_KEY_api_version), context.getString(R.string.API_HEADER_version));
        }
        headers.put(context.getString(R.string.API_HEADER_KEY_model), Build.MANUFACTURER + " " + Build.MODEL);
        headers.put(context.getString(R.string.API_HEADER_KEY_device_id), DeviceIdHasher.getDeviceId(context));
        headers.put(context.getString(R.string.API_HEADER_KEY_os), "Android " + Build.VERSION.RELEASE);
        headers.put(context.getString(R.string.API_HEADER_KEY_user_agent), getUserAgent());
        String token = AuthHelper.getAuthHeader();
        // trim would throw if getAuthHeader returned null; a blank or whitespace-only token leaves
        // the Authorization header out.
        if (!TextUtils.isEmpty(token.trim())) {
            headers.put("Authorization", token);
        }
        headers.put(context.getString(R.string.API_HEADER_KEY_accept_language),
                "" + context.getResources().getConfiguration().locale);
        if (extraHeaders != null) {
            // putAll runs last, so a caller's extra header replaces any default with the same key.
            headers.putAll(extraHeaders);
        }
        return headers;
    }

    public static Bundle jsonToBundle(JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString stores every value as text, so numbers and nested objects lose their type.
            bundle.putString(key, jsonObject.optString(key));
        }
        return bundle;
    }

    /**
     * The API base URL and the common headers, for requests that JavaScript sends itself.
     */
    public static WritableMap getClientConfig() {
        WritableMap config = Arguments.createMap();
        config.putString("base_url", ServerConfig.getBaseUrl() + API_PATH);
        // null means no extra headers.
        config.putMap("headers", Arguments.fromBundle(jsonToBundle(new JSONObject(buildHeaders(null)))));
        return config;
    }

    /**
     * The timestamp, x-pch-digest and x-pch-hash of a request to API_PATH + methodName with this body.
     */
    public static WritableMap signRequest(String payload, String methodName) throws GeneralSecurityException {
        // Milliseconds since the epoch; the same string goes into the digest, the hash and the
        // returned map, so the receiver can recompute both.
        String timestamp = String.valueOf(System.currentTimeMillis());
        WritableMap signature = Arguments.createMap();
        signature.putString("timestamp", timestamp);
        // For methodName orders and timestamp 123, the signed path is
        // /api/mobile/orders?timestamp=123, and AuthHelper.hmacSha256 gets it together with the
        // body.
        signature.putString("x-pch-digest", AuthHelper.hmacSha256(appendTimestamp(API_PATH + methodName, timestamp), payload));
        signature.putString("x-pch-hash", AuthHelper.md5Hex(GalberiaApplication.getInstance().getApiKey() + timestamp));
        return signature;
    }
}
