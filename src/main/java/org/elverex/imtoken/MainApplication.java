package org.elverex.imtoken;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;

import org.elverex.imtoken.newarchitecture.MainApplicationReactNativeHost;

/**
 * The application that Android starts (see AndroidManifest.xml). React Native asks it for its
 * host, which lists the packages that create the native modules.
 */
public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new MainApplicationReactNativeHost(this);

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
