// Stand-in for react-native-video's React Native package: registers nothing.
package com.brentvatne.react;

import com.facebook.react.ReactPackage;

public class ReactVideoPackage implements ReactPackage {
}
