// Stand-in for react-native-maps's React Native package: registers nothing.
package com.airbnb.android.react.maps;

import com.facebook.react.ReactPackage;

public class MapsPackage implements ReactPackage {
}
