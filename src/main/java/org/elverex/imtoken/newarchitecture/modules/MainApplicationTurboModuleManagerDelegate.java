/*
 * Supplies the app's TurboModule manager delegate. Its Builder creates the delegate from the
 * context and the package list, and maybeLoadOtherSoLibraries loads the imtoken_appmodules native
 * library at most once per process. canCreateTurboModule and initHybrid are implemented in native
 * code.
 */
package org.elverex.imtoken.newarchitecture.modules;

import com.facebook.jni.HybridData;
import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

@DoNotStrip
public class MainApplicationTurboModuleManagerDelegate extends ReactPackageTurboModuleManagerDelegate {

  /**
   * The flag is static so every delegate instance shares it, and volatile so other threads see its
   * write. Once set to true it is never reset.
   */
  private static volatile boolean sIsSoLibraryLoaded;

  protected MainApplicationTurboModuleManagerDelegate(
      ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
    super(reactApplicationContext, packages);
  }

  native boolean canCreateTurboModule(String moduleName);

  @Override
  protected synchronized void maybeLoadOtherSoLibraries() {
    if (!sIsSoLibraryLoaded) {
      SoLoader.loadLibrary("imtoken_appmodules");
      // The flag is set only after loadLibrary returns, so a load that throws leaves it false and
      // the next call tries again.
      sIsSoLibraryLoaded = true;
    }
  }

  @DoNotStrip
  @Override
  protected native HybridData initHybrid();


  public static class Builder extends ReactPackageTurboModuleManagerDelegate.Builder {
    @Override
    protected MainApplicationTurboModuleManagerDelegate build(
        ReactApplicationContext context, List<ReactPackage> packages) {
      return new MainApplicationTurboModuleManagerDelegate(context, packages);
    }
  }
}
