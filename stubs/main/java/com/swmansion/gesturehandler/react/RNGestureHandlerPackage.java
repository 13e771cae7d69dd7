// Stand-in for react-native-gesture-handler's React Native package: registers nothing.
package com.swmansion.gesturehandler.react;

import com.facebook.react.ReactPackage;

public class RNGestureHandlerPackage implements ReactPackage {
}
