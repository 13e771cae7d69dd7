// Stand-in for react-native-linear-gradient's React Native package: registers nothing.
package com.BV.LinearGradient;

import com.facebook.react.ReactPackage;

public class LinearGradientPackage implements ReactPackage {
}
