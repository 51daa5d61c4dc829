package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

import org.elverex.imtoken.nativemodule.TokenNativeModulePackage;

/**
 * The package list that React Native's build generates for the host: React Native's own modules
 * and the app's native modules.
 */
public class PackageList {
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
        new MainReactPackage(),
        new TokenNativeModulePackage()
    ));
  }
}
