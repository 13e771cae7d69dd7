// Stand-in for react-native-cookies's React Native package: registers nothing.
package com.psykar.cookiemanager;

import com.facebook.react.ReactPackage;

public class CookieManagerPackage implements ReactPackage {
}
