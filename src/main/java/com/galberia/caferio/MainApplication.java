/*
 * Defines the Application class that runs React Native, extending GalberiaApplication so the
 * shared instance, storage and credentials are set up first. The host loads the JavaScript entry
 * "index" with developer support off and registers a fixed list of native packages. One static
 * CallbackManager is shared by FBSDKPackage and MainActivity.onActivityResult. getPushData reads
 * stored push payloads as a Gson array.
 */
package com.galberia.caferio;

import android.text.TextUtils;

import com.BV.LinearGradient.LinearGradientPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.airbnb.android.react.maps.MapsPackage;
import com.brentvatne.react.ReactVideoPackage;
import com.cardio.RNCardIOPackage;
import com.facebook.CallbackManager;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.reactnative.androidsdk.FBSDKPackage;
import com.facebook.soloader.SoLoader;
import com.gds.quickfirebase.QuickFirebasePackage;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.galberia.app.GalberiaApplication;
import com.galberia.caferio.react.APIGuardPackage;
import com.galberia.caferio.react.ReactNativePackage;
import com.galberia.caferio.services.HttpClientFactory;
import com.oblador.vectoricons.VectorIconsPackage;
import com.psykar.cookiemanager.CookieManagerPackage;
import com.react.rnspinkit.RNSpinkitPackage;
import com.reactNativeQuickActions.AppShortcutsPackage;
import com.reactnative.ivpusic.imagepicker.PickerPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;

import org.reactnative.camera.RNCameraPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends GalberiaApplication implements ReactApplication {

    /**
     * Created when the class loads, so the package list and MainActivity share this one instance
     * for the whole process.
     */
    private static CallbackManager callbackManager = CallbackManager.Factory.create();

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Arrays.asList builds the list again on each call with new package objects; each
            // package adds its native modules or views to the React instance.
            return Arrays.asList(
                    new MainReactPackage(),
                    new CookieManagerPackage(),
                    new RNCameraPackage(),
                    new RNSpinkitPackage(),
                    new AppShortcutsPackage(),
                    new QuickFirebasePackage(),
                    new ReactNativePackage(),
                    new LinearGradientPackage(),
                    new VectorIconsPackage(),
                    new RNFetchBlobPackage(),
                    new PickerPackage(),
                    new MapsPackage(),
                    new FBSDKPackage(callbackManager),
                    new RNCardIOPackage(),
                    new ReactVideoPackage(),
                    new APIGuardPackage(),
                    new RNGestureHandlerPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    /**
     * Returns new JsonArray() when "pn_data" is empty or missing. Otherwise the stored text is parsed.
     */
    public static JsonArray getPushData() {
        // A non-empty value that is not valid JSON makes parse throw, and a valid value that is
        // not an array makes getAsJsonArray throw; neither is caught here.
        String pnData = GalberiaApplication.getInstance().getLocalStorage().getString("pn_data");
        if (!TextUtils.isEmpty(pnData)) {
            return new JsonParser().parse(pnData).getAsJsonArray();
        } else {
            return new JsonArray();
        }
    }

    protected static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    @Override
    public void onCreate() {
        // The superclass runs first, so the instance is stored and ApiConfig.init has already run
        // before the HTTP factory and credentials below are set.
        super.onCreate();
        // Installed before any React instance is created, so React Native's networking builds its
        // clients from this factory.
        OkHttpClientProvider.setOkHttpClientFactory(new HttpClientFactory());
        SoLoader.init(this, false);
        // AuthHelper.hmacSha256 reads the secret set on the next line; before these calls both
        // values are null.
        setApiKey("YOUR_API_KEY_HERE");
        setApiSecret("YOUR_API_SECRET_HERE");

        // enabled already starts as true, so this only sets the same value again on each launch.
        setEnabled(true);
    }
}
