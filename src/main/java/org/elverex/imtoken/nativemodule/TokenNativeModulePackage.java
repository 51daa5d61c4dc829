/*
 * Supplies the app's native modules to React Native: each createNativeModules call builds a new
 * WalletModule and a new HelpScoutModule on the given context, and the package registers no view
 * managers.
 */
package org.elverex.imtoken.nativemodule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elverex.imtoken.helpscout.HelpScoutModule;
import org.elverex.imtoken.nativemodule.walletapi.WalletModule;

/** Creates the app's native modules: WalletAPI and HelpScoutModule. */
public class TokenNativeModulePackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // New instances are built on every call, so each context gets modules of its own.
    return Arrays.<NativeModule>asList(new WalletModule(reactContext), new HelpScoutModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
