// Stand-in for React Native's Arguments: makes plain Java maps and arrays instead of native ones.
package com.facebook.react.bridge;

import android.os.Bundle;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    public static WritableMap fromBundle(Bundle bundle) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (String key : bundle.keySet()) {
            // Nested Bundles stay Bundles; React Native converts them to maps.
            map.put(key, bundle.get(key));
        }
        return map;
    }
}
