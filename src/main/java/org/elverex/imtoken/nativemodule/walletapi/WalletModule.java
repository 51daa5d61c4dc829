/*
 * Exposes the wallet API to React Native JavaScript as a bridge module. Each @ReactMethod takes
 * the JSON-RPC style request map and the JS promise and passes both straight to a WalletModuleImpl
 * built with the same React context, so all parsing, key handling and promise settling happen
 * there. The class keeps no state beyond that one delegate and adds no logic of its own. It exists
 * to satisfy the NativeWalletAPISpec base type and to give the module its registered name.
 */
package org.elverex.imtoken.nativemodule.walletapi;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import org.elverex.imtoken.nativemodule.NativeWalletAPISpec;

public class WalletModule extends NativeWalletAPISpec {

    /**
     * One delegate is created per module instance and shared by every call. Since the field is
     * final, all calls on this module reach the same WalletModuleImpl for the module's whole
     * lifetime.
     */
    private final WalletModuleImpl implementation;

    public WalletModule(ReactApplicationContext reactContext) {
        // The base constructor runs first so the module is bound to reactContext. The same context
        // is then handed to the implementation, which keeps module and implementation on one
        // context.
        super(reactContext);
        implementation = new WalletModuleImpl(reactContext);
    }

    /**
     * The request map is accepted so the signature matches the uniform (request, promise) shape
     * the other methods use. It is dropped here, and only the promise is passed on.
     */
    @ReactMethod
    public void generateMnemonic(ReadableMap jsonRpcRequest, Promise promise) {
        // This wrapper switches no thread and adds no queuing, so the implementation runs on
        // whatever thread the bridge used to invoke this method.
        implementation.generateMnemonic(promise);
    }

    @ReactMethod
    public void createIdentity(ReadableMap jsonRpcRequest, Promise promise) {
        // None of these wrappers read, check or copy the request, and none settle the promise
        // themselves. A null or malformed map reaches the implementation unchanged, and any
        // resolve or reject is up to it.
        implementation.createIdentity(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void recoverIdentity(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.recoverIdentity(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void exportIdentity(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.exportIdentity(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void removeIdentity(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.removeIdentity(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void deriveWalletsFromIdentity(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.deriveWalletsFromIdentity(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void encryptDataToIpfs(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.encryptDataToIpfs(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void decryptDataFromIpfs(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.decryptDataFromIpfs(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void mnemonicToPublicKey(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.mnemonicToPublicKey(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void privateKeyToPublicKey(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.privateKeyToPublicKey(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void importWalletFromMnemonic(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.importWalletFromMnemonic(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void findWalletByMnemonic(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.findWalletByMnemonic(jsonRpcRequest, promise);
    }


    @ReactMethod
    public void importWalletFromKeystore(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.importWalletFromKeystore(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void findWalletByKeystore(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.findWalletByKeystore(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void importWalletFromPrivateKey(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.importWalletFromPrivateKey(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void findWalletByPrivateKey(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.findWalletByPrivateKey(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void exportPrivateKey(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.exportPrivateKey(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void exportMnemonic(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.exportMnemonic(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void verifyPassword(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.verifyPassword(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void exportKeystore(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.exportKeystore(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void removeWallet(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.removeWallet(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void calcExternalAddress(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.calcExternalAddress(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void personalSign (ReadableMap jsonRpcRequest, Promise promise) {
        implementation.personalSign(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void sign(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.sign(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void batchSign(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.batchSign(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void ecRecover(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.ecRecover(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void batchECRecover(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.batchECRecover(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void signTransaction(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.signTransaction(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void signMessage(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.signMessage(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void switchBTCWalletMode(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.switchBTCWalletMode(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void signAuthenticationMessage(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.signAuthenticationMessage(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void updateEOSWalletAccountName(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.updateEOSWalletAccountName(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void findEOSWalletByAccountName(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.findEOSWalletByAccountName(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void eosEcSign(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.eosEcSign(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void eosEcRecover(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.eosEcRecover(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void migrateEOSDerivingToMnemonicPath(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.migrateEOSDerivingToMnemonicPath(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void decryptData(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.decryptData(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void tryImportWalletFromUnknownKeystore(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.tryImportWalletFromUnknownKeystore(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void checkBiometricMode(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.checkBiometricMode(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void cacheDerivedKey(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.cacheDerivedKey(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void getDerivedKey(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.getDerivedKey(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void deleteDerivedKey(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.deleteDerivedKey(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void exportWalletMetadata(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.exportWalletMetadata(jsonRpcRequest, promise);
    }

    @ReactMethod
    public void getPublicKey(ReadableMap jsonRpcRequest, Promise promise) {
        implementation.getPublicKey(jsonRpcRequest, promise);
    }

    /**
     * Unlike the other entry points, this one takes no request map, so JavaScript calls it with
     * only the promise argument.
     */
    @ReactMethod
    public void getChannel(Promise promise) {
        implementation.getChannel(promise);
    }

    @Override
    public String getName() {
        // React Native registers the module under this name, and JavaScript looks it up by the
        // same string. Reading it from WalletModuleImpl.NAME keeps the module and its
        // implementation on one constant.
        return WalletModuleImpl.NAME;
    }
}
