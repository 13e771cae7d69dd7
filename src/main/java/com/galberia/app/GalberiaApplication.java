/*
 * Holds process-wide app state: a static reference to the running instance, the API key and
 * secret, an enabled flag, the in-memory card and user, and a lazily fetched LocalStorage.
 * onCreate stores the instance first so that static getInstance() callers work, then may drop a
 * cached server entry, then calls ApiConfig.init. getInstance() returns null until onCreate has
 * run.
 */
package com.galberia.app;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.galberia.R;
import com.galberia.api.ApiConfig;
import com.galberia.models.Card;
import com.galberia.models.User;
import com.galberia.services.LocalStorage;

public class GalberiaApplication extends MultiDexApplication {

    /**
     * Set only through setInstance, which onCreate calls; static callers such as AuthHelper and
     * MainActivity reach storage and the API secret through it.
     */
    private static GalberiaApplication instance;
    private LocalStorage localStorage;

    private String apiKey = null;
    private String apiSecret = null;
    private boolean enabled = true;

    private Card card;
    private User user;

    public static void setInstance(GalberiaApplication instance) {
        GalberiaApplication.instance = instance;
    }

    public static GalberiaApplication getInstance() {
        return instance;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public LocalStorage getLocalStorage() {
        // Fetched on first use and reused after that; other methods here call
        // LocalStorage.getInstance directly instead.
        if (localStorage == null) {
            localStorage = LocalStorage.getInstance(this);
        }
        return localStorage;
    }


    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }
    
    public boolean getEnabled() {
        return enabled;
    }
    /**
     * Removing "userData" also empties what AuthHelper.getAuthHeader reads, so it returns "" until
     * new user data is stored.
     */
    public void clearSession() {
        this.card = null;
        this.user = null;

        LocalStorage.getInstance(this).remove("last_card");
        LocalStorage.getInstance(this).remove("userData");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before ApiConfig.init and before any subclass onCreate code, so they can use
        // getInstance().
        setInstance(this);

        // Without an admin URL, a cached server other than production is dropped.
        if (TextUtils.isEmpty(LocalStorage.getInstance(this).getString("GALBERIA_ADMIN_URL"))) {
            // For example, with no admin URL and a cached server that equals the production URL in
            // another letter case, both entries are kept.
            if (!TextUtils.isEmpty(LocalStorage.getInstance(this).getString("SP_CACHE_SERVER")) &&
                    !LocalStorage.getInstance(this).getString("SP_CACHE_SERVER").equalsIgnoreCase(getString(R.string.BASE_PRODUCTION_API))) {
                getLocalStorage().remove("SP_CACHE_IS_SERVER_SAVED");
                getLocalStorage().remove("SP_CACHE_SERVER");
            }
        }

        ApiConfig.init(GalberiaApplication.this);

    }
}
