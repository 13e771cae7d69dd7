package com.galberia.caferio;

import android.text.TextUtils;

import com.RNFetchBlob.e;
import com.airbnb.android.react.maps.o;
import com.facebook.f;
import com.facebook.react.e.b_2;
import com.facebook.react.j;
import com.facebook.react.m;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.n;
import com.facebook.soloader.SoLoader;
import com.google.gson.g;
import com.galberia.app.GalberiaApplication;
import com.galberia.caferio.react.APIGuardPackage;
import com.galberia.caferio.react.ReactNativePackage;
import com.galberia.caferio.services.HttpClientFactory;
import com.reactnative.ivpusic.imagepicker.c;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends GalberiaApplication implements j {

    /**
     * Shared by the package list below and MainActivity.onActivityResult.
     */
    private static f sdkHandle = f.a_2.a();

    private final m reactNativeHost = new m(this) {
        @Override
        protected String h() {
            return "index";
        }

        @Override
        public boolean k() {
            return false;
        }

        @Override
        protected List<n> l() {
            return Arrays.asList(
                    new b_2(),
                    new com.psykar.cookiemanager.a_2(),
                    new org.reactnative.camera.b_2(),
                    new com.react.rnspinkit.a_2(),
                    new com.reactNativeQuickActions.a_2(),
                    new com.gds.quickfirebase.a_2(),
                    new ReactNativePackage(),
                    new com.BV.LinearGradient.a_2(),
                    new com.oblador.vectoricons.a_2(),
                    new e(),
                    new c(),
                    new o(),
                    new com.facebook.reactnative.androidsdk.a_2(sdkHandle),
                    new com.cardio.a_2(),
                    new com.brentvatne.a.b_2(),
                    new APIGuardPackage(),
                    new com.swmansion.gesturehandler.react.e()
            );
        }
    };

    @Override
    public m a() {
        return reactNativeHost;
    }

    /**
     * Returns new g() when "pn_data" is empty or missing. Otherwise the stored text is parsed.
     */
    public static g getPushData() {
        String pnData = GalberiaApplication.getInstance().getServices().getString("pn_data");
        if (!TextUtils.isEmpty(pnData)) {
            return new com.google.gson.o().a(pnData).m();
        } else {
            return new g();
        }
    }

    protected static f getSdkHandle() {
        return sdkHandle;
    }

    @Override
    public void onCreate() {
        // The superclass sets the instance and prunes the cached server before anything below
        // runs.
        super.onCreate();
        // Installed before React Native creates any network client, so every client comes from
        // this factory.
        OkHttpClientProvider.setOkHttpClientFactory(new HttpClientFactory());
        SoLoader.init(this, false);
        setPushToken("YOUR_API_KEY_HERE");
        // This value becomes the HMAC key in AuthHelper.hmacSha256.
        setSessionToken("YOUR_API_SECRET_HERE");

        // Same as the field's default of true.
        setEnabled(true);
    }
}
