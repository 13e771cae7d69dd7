// Stand-in for react-native-spinkit's React Native package: registers nothing.
package com.react.rnspinkit;

import com.facebook.react.ReactPackage;

public class RNSpinkitPackage implements ReactPackage {
}
