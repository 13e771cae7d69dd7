/*
 * Gives React Native's network module a new OkHttpClient with default settings each time it asks
 * for one.
 */
package com.galberia.caferio.services;

import com.facebook.react.modules.network.OkHttpClientFactory;

import okhttp3.OkHttpClient;

/**
 * Installed by MainApplication so that React Native's network clients come from here.
 */
public class HttpClientFactory implements OkHttpClientFactory {

    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        // Each call builds a separate client, so no pool or interceptor is shared between clients.
        return new OkHttpClient();
    }
}
