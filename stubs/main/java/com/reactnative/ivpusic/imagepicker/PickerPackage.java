// Stand-in for react-native-image-crop-picker's React Native package: registers nothing.
package com.reactnative.ivpusic.imagepicker;

import com.facebook.react.ReactPackage;

public class PickerPackage implements ReactPackage {
}
