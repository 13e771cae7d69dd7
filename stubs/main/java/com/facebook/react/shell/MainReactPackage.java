// Stand-in for React Native's React Native package: registers nothing.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {
}
