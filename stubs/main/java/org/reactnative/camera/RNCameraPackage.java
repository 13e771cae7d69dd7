// Stand-in for react-native-camera's React Native package: registers nothing.
package org.reactnative.camera;

import com.facebook.react.ReactPackage;

public class RNCameraPackage implements ReactPackage {
}
