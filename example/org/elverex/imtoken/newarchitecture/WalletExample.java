package org.elverex.imtoken.newarchitecture;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.elverex.imtoken.nativemodule.walletapi.WalletModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example. Robolectric starts the app as its manifest says (MainApplication); this
 * class plays JavaScript's part: it takes WalletAPI from the app's React Native host and its
 * packages, calls generateMnemonic with a promise of its own, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletExample {

  @Test
  public void run() throws Exception {
    ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
    MainApplicationReactNativeHost host = (MainApplicationReactNativeHost) app.getReactNativeHost();
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    WalletModule walletApi = null;
    for (ReactPackage reactPackage : host.getPackages()) {
      if (reactPackage instanceof TurboReactPackage) {
        continue; // React Native's own modules
      }
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        System.out.println("native module: " + module.getName());
        if (module.getName().equals("WalletAPI")) {
          walletApi = (WalletModule) module;
        }
      }
    }

    CountDownLatch settled = new CountDownLatch(1);
    walletApi.generateMnemonic(new JavaOnlyMap(), new PromiseImpl(null, null) {
      @Override
      public void resolve(Object value) {
        System.out.println("WalletAPI.generateMnemonic resolved: " + value);
        settled.countDown();
      }

      @Override
      public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        System.out.println("WalletAPI.generateMnemonic rejected: " + (message != null ? message : throwable.getMessage()));
        settled.countDown();
      }
    });
    settled.await(60, TimeUnit.SECONDS);
  }
}
