/*
 * Declares the contract for a React Native native module whose wallet operations are called from
 * JavaScript. The abstract class extends ReactContextBaseJavaModule and is marked as a
 * TurboModule, so a concrete subclass supplies every body while the bridge dispatches calls by
 * method name. Each exposed method is annotated with @ReactMethod and returns void, so results go
 * back asynchronously through the Promise argument rather than as a return value. All but
 * getChannel take their inputs as one ReadableMap, so the key names and types are checked inside
 * the implementation, not by these signatures.
 */
package org.elverex.imtoken.nativemodule;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReactModuleWithSpec;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Being abstract, this class cannot be instantiated; only a concrete subclass that implements
 * every method below can be created and registered as the module.
 */
public abstract class NativeWalletAPISpec extends ReactContextBaseJavaModule implements ReactModuleWithSpec, TurboModule {
  /**
   * Hands the application context to the base module, which keeps it so subclasses can reach it
   * through getReactApplicationContext() and look up the current activity.
   */
  public NativeWalletAPISpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public abstract void batchECRecover(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void batchSign(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void cacheDerivedKey(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void calcExternalAddress(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void checkBiometricMode(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void createIdentity(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void decryptData(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void decryptDataFromIpfs(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void deleteDerivedKey(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void deriveWalletsFromIdentity(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void ecRecover(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void encryptDataToIpfs(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void eosEcRecover(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void eosEcSign(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void exportIdentity(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void exportKeystore(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void exportMnemonic(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void exportPrivateKey(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void exportWalletMetadata(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void findEOSWalletByAccountName(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void findWalletByKeystore(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void findWalletByMnemonic(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void findWalletByPrivateKey(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void generateMnemonic(ReadableMap param, Promise promise);

  /**
   * getChannel is the only method without a ReadableMap; JavaScript calls it with no arguments,
   * and its value arrives only through the promise.
   */
  @ReactMethod
  public abstract void getChannel(Promise promise);

  @ReactMethod
  public abstract void getDerivedKey(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void getPublicKey(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void importWalletFromKeystore(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void importWalletFromMnemonic(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void importWalletFromPrivateKey(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void migrateEOSDerivingToMnemonicPath(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void mnemonicToPublicKey(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void personalSign(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void privateKeyToPublicKey(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void recoverIdentity(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void removeIdentity(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void removeWallet(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void sign(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void signAuthenticationMessage(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void signMessage(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void signTransaction(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void switchBTCWalletMode(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void tryImportWalletFromUnknownKeystore(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void updateEOSWalletAccountName(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void verifyPassword(ReadableMap param, Promise promise);
}
