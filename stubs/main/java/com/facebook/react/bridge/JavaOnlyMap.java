// Stand-in for React Native's JavaOnlyMap: a plain Java map that is a ReadableMap and WritableMap.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
    @Override
    public String getString(String name) {
        return (String) get(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) get(name);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        put(key, value);
    }
}
