// Stand-in for react-native-awesome-card-io's React Native package: registers nothing.
package com.cardio;

import com.facebook.react.ReactPackage;

public class RNCardIOPackage implements ReactPackage {
}
