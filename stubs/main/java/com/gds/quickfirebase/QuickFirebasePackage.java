// Stand-in for react-native-quick-firebase's React Native package: registers nothing.
package com.gds.quickfirebase;

import com.facebook.react.ReactPackage;

public class QuickFirebasePackage implements ReactPackage {
}
