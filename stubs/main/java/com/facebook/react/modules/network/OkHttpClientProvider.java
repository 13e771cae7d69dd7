// Stand-in for React Native's OkHttpClientProvider: keeps the factory its network clients come from.
package com.facebook.react.modules.network;

public class OkHttpClientProvider {
    private static OkHttpClientFactory factory;

    public static void setOkHttpClientFactory(OkHttpClientFactory okHttpClientFactory) {
        // Stored only; React Native builds network clients from it.
        factory = okHttpClientFactory;
    }
}
