/*
 * Holds one static base URL for the whole process; it is null until setBaseUrl runs, and each
 * later call replaces it for every reader.
 */
package com.galberia.config;

/**
 * The API base URL that ApiConfig.init picked, without a trailing slash.
 */
public class ServerConfig {

    private static String baseUrl;

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        ServerConfig.baseUrl = baseUrl;
    }
}
