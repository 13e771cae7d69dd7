// Stand-in for React Native's OkHttpClientProvider: keeps the factory its network clients come from.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider {
    private static OkHttpClientFactory factory = OkHttpClient::new;

    public static void setOkHttpClientFactory(OkHttpClientFactory okHttpClientFactory) {
        factory = okHttpClientFactory;
    }

    public static OkHttpClient createClient() {
        return factory.createNewNetworkModuleClient();
    }
}
