// Stand-in for React Native's JavaOnlyArray: a plain Java list that is a WritableArray.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    @Override
    public void pushMap(ReadableMap map) {
        add(map);
    }
}
