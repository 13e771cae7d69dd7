// Stand-in for React Native's Promise: a JavaScript promise a native method settles.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String message);

    void reject(Throwable throwable);
}
