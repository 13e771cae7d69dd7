// Stand-in for react-native-quick-actions's React Native package: registers nothing.
package com.reactNativeQuickActions;

import com.facebook.react.ReactPackage;

public class AppShortcutsPackage implements ReactPackage {
}
