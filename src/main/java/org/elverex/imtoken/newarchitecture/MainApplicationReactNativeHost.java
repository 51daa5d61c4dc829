/*
 * Configures the React Native host for the new architecture. It turns developer support off, takes
 * the autolinked package list, and supplies a TurboModule delegate builder that loads the app's
 * native module library. It also registers a Fabric UIManager through a JSI module package. When
 * that UIManager is requested, core and app components are registered into one ComponentFactory,
 * the instance manager's view managers are wrapped in a registry, and both are handed to a
 * FabricJSIModuleProvider.
 */
package org.elverex.imtoken.newarchitecture;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.fabric.ReactNativeConfig;
import com.facebook.react.uimanager.ViewManagerRegistry;

import java.util.ArrayList;
import java.util.List;

import org.elverex.imtoken.newarchitecture.components.MainComponentsRegistry;
import org.elverex.imtoken.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;

public class MainApplicationReactNativeHost extends ReactNativeHost {

  public MainApplicationReactNativeHost(Application application) {
    super(application);
  }

  @Override
  public boolean getUseDeveloperSupport() {
    // Returning a constant false turns developer support off in every build, debug builds
    // included.
    return false;
  }

  @Override
  protected List<ReactPackage> getPackages() {
    @SuppressWarnings("UnnecessaryLocalVariable")
    List<ReactPackage> packages = new PackageList(this).getPackages();
    return packages;
  }

  @Override
  protected ReactPackageTurboModuleManagerDelegate.Builder
  getReactPackageTurboModuleManagerDelegateBuilder() {
    // This builder creates MainApplicationTurboModuleManagerDelegate, which is where the app's own
    // native module library gets loaded.
    return new MainApplicationTurboModuleManagerDelegate.Builder();
  }

  @Override
  protected String getJSMainModuleName() {
    return "index";
  }

  @Override
  protected JSIModulePackage getJSIModulePackage() {
    return new JSIModulePackage() {
      @Override
      public List<JSIModuleSpec> getJSIModules(
              final ReactApplicationContext reactApplicationContext,
              final JavaScriptContextHolder jsContext) {
        final List<JSIModuleSpec> specs = new ArrayList<>();

        specs.add(new JSIModuleSpec() {
          @Override
          public JSIModuleType getJSIModuleType() {
            return JSIModuleType.UIManager;
          }

          @Override
          public JSIModuleProvider<UIManager> getJSIModuleProvider() {

            // Core components are registered first and the app's components after, both into this
            // single factory that the Fabric provider receives.
            final ComponentFactory componentFactory = new ComponentFactory();
            CoreComponentsRegistry.register(componentFactory);

            // Get components added by the app
            MainComponentsRegistry.register(componentFactory);

            final ReactInstanceManager reactInstanceManager = getReactInstanceManager();

            // The view manager registry is built lazily, only when the provider is requested,
            // using the context passed into getJSIModules.
            ViewManagerRegistry viewManagerRegistry = new ViewManagerRegistry(
                    reactInstanceManager.getOrCreateViewManagers(reactApplicationContext));

            return new FabricJSIModuleProvider(
                    reactApplicationContext,
                    componentFactory,
                    ReactNativeConfig.DEFAULT_CONFIG,
                    viewManagerRegistry);
          }
        });
        return specs;
      }
    };
  }
}
