package org.elverex.imtoken.newarchitecture;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** Plays JavaScript's side for the tests: the app's modules, and calls that wait for their promise. */
public class JsBridge {
  public static ReactApplicationContext context;

  /** The native modules by name, as the started app's host and packages create them. */
  public static Map<String, NativeModule> modules() {
    ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
    MainApplicationReactNativeHost host = (MainApplicationReactNativeHost) app.getReactNativeHost();
    context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    Map<String, NativeModule> modules = new LinkedHashMap<>();
    for (ReactPackage reactPackage : host.getPackages()) {
      if (!(reactPackage instanceof TurboReactPackage)) {
        for (NativeModule module : reactPackage.createNativeModules(context)) {
          modules.put(module.getName(), module);
        }
      }
    }
    return modules;
  }

  /** A promise that records the value or the error message the call settles with. */
  public static class JsPromise extends PromiseImpl {
    private final CountDownLatch settled = new CountDownLatch(1);
    public Object value;
    public String error;

    public JsPromise() {
      super(null, null);
    }

    @Override
    public void resolve(Object value) {
      this.value = value;
      settled.countDown();
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
      error = Objects.toString(message != null ? message : throwable != null ? throwable.getMessage() : code, "rejected");
      settled.countDown();
    }

    /** Waits for the call, running the main looper meanwhile (dialogs post to it). */
    public JsPromise await() throws InterruptedException {
      long end = System.currentTimeMillis() + 120_000;
      while (!settled.await(5, TimeUnit.MILLISECONDS)) {
        shadowOf(Looper.getMainLooper()).idle();
        if (System.currentTimeMillis() > end) {
          fail("the call did not settle");
        }
      }
      return this;
    }
  }

  /** Calls module.method(request, promise), or module.method(promise) without a request. */
  public static JsPromise start(NativeModule module, String method, ReadableMap request) throws Exception {
    JsPromise promise = new JsPromise();
    if (request == null) {
      module.getClass().getMethod(method, com.facebook.react.bridge.Promise.class).invoke(module, promise);
    } else {
      module.getClass().getMethod(method, ReadableMap.class, com.facebook.react.bridge.Promise.class)
          .invoke(module, request, promise);
    }
    return promise;
  }

  public static JsPromise invoke(NativeModule module, String method, ReadableMap request) throws Exception {
    return start(module, method, request).await();
  }

  /** The value of a call that must succeed. */
  @SuppressWarnings("unchecked")
  public static <T> T call(NativeModule module, String method, ReadableMap request) throws Exception {
    JsPromise promise = invoke(module, method, request);
    if (promise.error != null) {
      fail(method + " failed: " + promise.error);
    }
    return (T) promise.value;
  }

  /** The error message of a call that must fail. */
  public static String error(NativeModule module, String method, ReadableMap request) throws Exception {
    JsPromise promise = invoke(module, method, request);
    assertNotNull(method + " should fail", promise.error);
    return promise.error;
  }
}
