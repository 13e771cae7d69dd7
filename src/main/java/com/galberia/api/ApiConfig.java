/*
 * Sets the process-wide API base URL in ServerConfig from the stored SP_CACHE_SERVER value,
 * falling back to the production URL resource; until init runs, ServerConfig.getBaseUrl returns
 * null.
 */
package com.galberia.api;

import android.content.Context;
import android.text.TextUtils;

import com.galberia.R;
import com.galberia.config.ServerConfig;
import com.galberia.services.LocalStorage;

public class ApiConfig {

    /**
     * Picks the API base URL once at start: the stored server when one is saved, else production.
     */
    public static void init(Context context) {
        String cachedServer = LocalStorage.getInstance(context).getString("SP_CACHE_SERVER");
        // LocalStorage.getString returns an empty string for a missing key, so isEmpty treats a
        // missing value and a stored empty value alike, and both fall back to production.
        ServerConfig.setBaseUrl(TextUtils.isEmpty(cachedServer)
                ? context.getString(R.string.BASE_PRODUCTION_API) : cachedServer);
    }
}
