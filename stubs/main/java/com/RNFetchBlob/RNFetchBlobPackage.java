// Stand-in for react-native-fetch-blob's React Native package: registers nothing.
package com.RNFetchBlob;

import com.facebook.react.ReactPackage;

public class RNFetchBlobPackage implements ReactPackage {
}
