/*
 * Connects JavaScript wallet calls to the token-core wallet library. Each method reads its
 * arguments from a ReadableMap and does its work inside TokenNativeModuleHelper.asyncCall with the
 * caller's Promise. It returns a map, an array, a string or null built from the library's result.
 * Identity methods fetch the current Identity and check that its identifier matches the one passed
 * in, while wallet methods look wallets up by id through WalletManager. Signing methods first run
 * their arguments through transformToPasswordFreeMap, which can put a cached derived key on the
 * wallet's keystore and swap the password for a random one-off value. Derived keys can also be
 * stored per wallet id under biometric protection and read back for that path.
 */
package org.elverex.imtoken.nativemodule.walletapi;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UnexpectedNativeTypeException;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.meituan.android.walle.WalleChannelReader;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bitcoinj.core.Sha256Hash;
import org.elverex.imtoken.nativemodule.TokenNativeModuleHelper;
import org.elverex.tokencore.foundation.utils.CachedDerivedKey;
import org.elverex.tokencore.foundation.utils.NumericUtil;
import org.elverex.tokencore.wallet.Identity;
import org.elverex.tokencore.wallet.Wallet;
import org.elverex.tokencore.wallet.WalletManager;
import org.elverex.tokencore.wallet.keystore.EOSKeystore;
import org.elverex.tokencore.wallet.keystore.HDMnemonicKeystore;
import org.elverex.tokencore.wallet.model.KeyPair;
import org.elverex.tokencore.wallet.model.Metadata;
import org.elverex.tokencore.wallet.model.MnemonicAndPath;
import org.elverex.tokencore.wallet.model.TokenException;
import org.elverex.tokencore.wallet.transaction.BitcoinTransaction;
import org.elverex.tokencore.wallet.transaction.CosmosTransaction;
import org.elverex.tokencore.wallet.transaction.EOSTransaction;
import org.elverex.tokencore.wallet.transaction.EthereumSign;
import org.elverex.tokencore.wallet.transaction.EthereumTransaction;
import org.elverex.tokencore.wallet.transaction.OmniTransaction;
import org.elverex.tokencore.wallet.transaction.TxSignResult;
import org.elverex.tokencore.wallet.validators.ETHAddressValidator;
import org.elverex.tokencore.wallet.validators.MetadataValidator;

public class WalletModuleImpl {

  public static final String NAME = "WalletAPI";

  /**
   * The only field. It is needed by the biometric storage calls and the channel lookup; everything
   * else is reached through static WalletManager and Identity calls.
   */
  private final ReactApplicationContext reactApplicationContext;

  public WalletModuleImpl(ReactApplicationContext reactApplicationContext) {
    this.reactApplicationContext = reactApplicationContext;
  }

  void generateMnemonic(Promise promise) {
    // Takes no arguments; whatever WalletManager.generateMnemonic returns becomes the promise's
    // result.
    TokenNativeModuleHelper.asyncCall(WalletManager::generateMnemonic, promise);
  }

  void createIdentity(ReadableMap parameter, Promise promise) {
    // Network and segWit are upper-cased before they reach Identity.createIdentity, so the
    // caller's casing does not matter for those two values.
    TokenNativeModuleHelper.asyncCall(() -> {
      Identity identity = Identity.createIdentity(
          parameter.getString("name"),
          parameter.getString("password"),
          parameter.getString("passwordHint"),
          parameter.getString("network").toUpperCase(),
          parameter.getString("segWit").toUpperCase()
      );
      // The identity's wallets are serialized one by one with createBuilder, in the order
      // getWallets yields them. The array is attached with putArray after the scalar fields have
      // been built.
      WritableArray walletMapArray = TokenNativeModuleHelper.sArgumentMapper.createArray();
      for (Wallet wallet: identity.getWallets()) {
        walletMapArray.pushMap(TokenNativeModuleHelper.createBuilder(wallet).toMap());
      }
      WritableMap result = new WritableMapBuilder()
          .put("identifier", identity.getIdentifier())
          .put("ipfsId", identity.getIpfsId()).toMap();
      result.putArray("wallets", walletMapArray);
      return result;
    }, promise);
  }

  void recoverIdentity(ReadableMap parameter, Promise promise) {
    // Works like createIdentity but rebuilds the identity from an existing mnemonic. The mnemonic
    // is echoed back in the result next to the identifier and ipfsId.
    TokenNativeModuleHelper.asyncCall(() -> {
      String name = parameter.getString("name");
      String mnemonic = parameter.getString("mnemonic");
      Identity identity = Identity.recoverIdentity(
          mnemonic,
          name,
          parameter.getString("password"),
          parameter.getString("passwordHint"),
          parameter.getString("network").toUpperCase(),
          parameter.getString("segWit").toUpperCase()
      );
      WritableArray walletMapArray = TokenNativeModuleHelper.sArgumentMapper.createArray();
      for (Wallet wallet: identity.getWallets()) {
        walletMapArray.pushMap(TokenNativeModuleHelper.createBuilder(wallet).toMap());
      }
      WritableMap result = new WritableMapBuilder()
          .put("identifier", identity.getIdentifier())
          .put("mnemonic", mnemonic)
          .put("ipfsId", identity.getIpfsId()).toMap();
      result.putArray("wallets", walletMapArray);
      return result;
    }, promise);
  }

  void exportIdentity(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String identifier = parameter.getString("identifier");
      String password = parameter.getString("password");
      Identity identity = Identity.getCurrentIdentity();
      // checkState throws IllegalStateException with message "invalid_identity" when the
      // identifier differs from the current identity's, so the password is only tried against the
      // identity the caller named.
      Preconditions.checkState(identity.getIdentifier().equals(identifier), "invalid_identity");
      String mnemonic = identity.exportIdentity(password);
      return new WritableMapBuilder()
          .put("identifier", identifier)
          .put("mnemonic", mnemonic).toMap();
    }, promise);
  }

  void removeIdentity(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String identifier = parameter.getString("identifier");
      String password = parameter.getString("password");
      Identity identity = Identity.getCurrentIdentity();
      Preconditions.checkState(identity.getIdentifier().equals(identifier), "invalid_identity");
      // The password goes to deleteIdentity. The identifier is returned only after that call
      // finishes without throwing.
      identity.deleteIdentity(password);
      return new WritableMapBuilder().put("identifier", identifier).toMap();
    }, promise);
  }

  void deriveWalletsFromIdentity(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String identifier = parameter.getString("identifier");
      String password = parameter.getString("password");
      ReadableArray chainTypeDataArray = parameter.getArray("chainTypes");
      // Copies the JS array into a Java list in the same order. An empty array gives an empty
      // list, which is still passed to deriveWallets.
      List<String> chainTypes = new ArrayList<>(chainTypeDataArray.size());
      for (int i = 0; i < chainTypeDataArray.size(); i++) {
        chainTypes.add(chainTypeDataArray.getString(i));
      }
      Identity identity = Identity.getCurrentIdentity();
      Preconditions.checkState(identity.getIdentifier().equals(identifier), "invalid_identity");
      List<Wallet> wallets = identity.deriveWallets(chainTypes, password);
      WritableArray walletMapArray = TokenNativeModuleHelper.sArgumentMapper.createArray();
      // Result entries follow the order of the list that deriveWallets returns.
      for (int i = 0; i < wallets.size(); i++) {
        walletMapArray.pushMap(TokenNativeModuleHelper.createBuilder(wallets.get(i)).toMap());
      }
      return walletMapArray;
    }, promise);
  }

  void encryptDataToIpfs(ReadableMap parameter, Promise promise) {
    // Encrypts with the current identity after the same identifier check used elsewhere. The
    // result pairs the ciphertext with the identifier.
    TokenNativeModuleHelper.asyncCall(() -> {
      String content = parameter.getString("content");
      String identifier = parameter.getString("identifier");
      Identity identity = Identity.getCurrentIdentity();
      Preconditions.checkState(identity.getIdentifier().equals(identifier), "invalid_identity");
      String encrypted = identity.encryptDataToIPFS(content);
      return new WritableMapBuilder()
          .put("encrypted", encrypted)
          .put("identifier", identifier)
          .toMap();
    }, promise);
  }

  void decryptDataFromIpfs(ReadableMap parameter, Promise promise) {
    // Mirror of encryptDataToIpfs: same identifier check, with the decrypted text returned under
    // "content".
    TokenNativeModuleHelper.asyncCall(() -> {
      String encrypted = parameter.getString("encrypted");
      String identifier = parameter.getString("identifier");
      Identity identity = Identity.getCurrentIdentity();
      Preconditions.checkState(identity.getIdentifier().equals(identifier), "invalid_identity");
      String content = identity.decryptDataFromIPFS(encrypted);
      return new WritableMapBuilder()
          .put("content", content)
          .put("identifier", identifier)
          .toMap();
    }, promise);
  }

  void mnemonicToPublicKey(ReadableMap parameter, Promise promise) {
    // Thin pass-through. encodeTo is handed unchanged to mnemonicToPublic, which decides the
    // output encoding.
    TokenNativeModuleHelper.asyncCall(() -> {
      String mnemonic = parameter.getString("mnemonic");
      String path = parameter.getString("path");
      String encodeTo = parameter.getString("encodeTo");
      return WalletManager.mnemonicToPublic( mnemonic, path, encodeTo);
    }, promise);
  }

  void privateKeyToPublicKey(ReadableMap parameter, Promise promise) {
    // Thin pass-through to privateKeyToPublic with the key, its declared type and the wanted
    // encoding.
    TokenNativeModuleHelper.asyncCall(() -> {
      String privateKey = parameter.getString("privateKey");
      String privateKeyType = parameter.getString("privateKeyType");
      String encodeTo = parameter.getString("encodeTo");
      return WalletManager.privateKeyToPublic( privateKey,privateKeyType, encodeTo);
    }, promise);
  }

  void importWalletFromMnemonic(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String password = parameter.getString("password");
      String mnemonic = parameter.getString("mnemonic");
      String path = parameter.getString("path");
      boolean overwrite = parameter.getBoolean("overwrite");
      // MetadataValidator reads the whole parameter map and validate() builds the Metadata, so
      // chain and network fields come from the same map as the mnemonic.
      MetadataValidator validator = new MetadataValidator(parameter.toHashMap());
      Metadata metadata = validator.validate();
      List<EOSKeystore.PermissionObject> permissions = readPermissions(parameter);
      // A non-null permissions list selects the overload that also takes an account name and
      // permissions. readPermissions returns null only when the "permissions" key is absent, so an
      // empty array still takes this branch. A missing accountName becomes an empty string.
      if (permissions != null ) {
        String accountName = parameter.hasKey("accountName") ?  parameter.getString("accountName") : "";
        Wallet wallet = WalletManager.importWalletFromMnemonic(
            metadata,
            accountName,
            mnemonic,
            path,
            permissions,
            password,
            overwrite
        );
        return TokenNativeModuleHelper.createBuilder(wallet).toMap();
      } else {
        Wallet wallet = WalletManager.importWalletFromMnemonic(metadata,mnemonic, path, password, overwrite);
        return TokenNativeModuleHelper.createBuilder(wallet).toMap();
      }
    }, promise);
  }

  void findWalletByMnemonic(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String mnemonic = parameter.getString("mnemonic");
      String path = parameter.getString("path");
      String network = parameter.getString("network");
      // segWit is optional here and defaults to an empty string. findWalletByPrivateKey, by
      // contrast, reads it without a presence check.
      String segWit = parameter.hasKey("segWit") ? parameter.getString("segWit") : "";
      Wallet wallet = WalletManager.findWalletByMnemonic(parameter.getString("chainType"), network, mnemonic, path, segWit);
      // With no matching wallet, the lambda returns null instead of a wallet map.
      if (wallet != null) {
        return TokenNativeModuleHelper.createBuilder(wallet).toMap();
      }
      return null;
    }, promise);
  }

  void importWalletFromKeystore(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String keystore = parameter.getString("keystore");
      String password = parameter.getString("password");
      boolean overwrite = parameter.getBoolean("overwrite");
      // Same metadata path as the mnemonic import. The keystore JSON and password go straight to
      // WalletManager along with the overwrite flag.
      MetadataValidator validator = new MetadataValidator(parameter.toHashMap());
      Metadata metadata = validator.validate();
      Wallet wallet = WalletManager.importWalletFromKeystore(metadata, keystore, password, overwrite);
      return TokenNativeModuleHelper.createBuilder(wallet).toMap();
    }, promise);
  }

  void findWalletByKeystore(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String keystore = parameter.getString("keystore");
      String password = parameter.getString("password");
      String chainType = parameter.getString("chainType");
      // Looks up an existing wallet for the given chain that matches the keystore once unlocked
      // with the password. A null result is returned as null.
      Wallet wallet = WalletManager.findWalletByKeystore(chainType, keystore, password);
      if (wallet != null) {
        return TokenNativeModuleHelper.createBuilder(wallet).toMap();
      }
      return null;
    }, promise);
  }

  void importWalletFromPrivateKey(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String password = parameter.getString("password");
      boolean overwrite = parameter.getBoolean("overwrite");
      // The "privateKeys" key chooses a multi-key import with permissions. Without it, a single
      // "privateKey" string is imported.
      if (parameter.hasKey("privateKeys")) {
        ArrayList<Object>  privateKeyArray = parameter.getArray("privateKeys").toArrayList();
        ArrayList<String> privateKeys = new ArrayList<>(privateKeyArray.size());
        // toArrayList yields ArrayList<Object>. The raw-type cast lets the loop treat it as
        // strings, and each element is cast as it is read, so a non-string element throws
        // ClassCastException here.
        for (String privateKey: (ArrayList<String>) (ArrayList) privateKeyArray) {
          privateKeys.add(privateKey);
        }
        List<EOSKeystore.PermissionObject> permissions = readPermissions(parameter);
        MetadataValidator validator = new MetadataValidator(parameter.toHashMap());
        Metadata metadata = validator.validate();
        // Set after validate(), so this branch always records the source as "WIF" whatever source
        // the map carried.
        metadata.setSource("WIF");
        String accountName = parameter.hasKey("accountName") ?  parameter.getString("accountName") : "";
        Wallet wallet = WalletManager.importWalletFromPrivateKeys(metadata, accountName, privateKeys, permissions, password, overwrite);
        return TokenNativeModuleHelper.createBuilder(wallet).toMap();
      } else {
        String privateKey = parameter.getString("privateKey");
        MetadataValidator validator = new MetadataValidator(parameter.toHashMap());
        Metadata metadata = validator.validate();
        // Exact, case-sensitive match. For example, chainType "ETHEREUM" gives source "PRIVATE",
        // while "BITCOIN" or "EOS" gives "WIF".
        metadata.setSource("ETHEREUM".equals(metadata.getChainType()) ? "PRIVATE" : "WIF");
        Wallet wallet;
        // The presence of accountName, not its value, picks the overload that also stores an
        // account name.
        if (parameter.hasKey("accountName")) {
          wallet = WalletManager.importWalletFromPrivateKey(
              metadata,
              parameter.getString("accountName"),
              privateKey,
              password,
              overwrite
          );
        } else {
          wallet = WalletManager.importWalletFromPrivateKey(metadata, privateKey, password, overwrite);
        }
        return TokenNativeModuleHelper.createBuilder(wallet).toMap();
      }
    }, promise);
  }

  void findWalletByPrivateKey(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String chainType = parameter.getString("chainType");
      String privateKey = parameter.getString("privateKey");
      String network = parameter.getString("network");
      String segWit = parameter.getString("segWit");
      // Unlike findWalletByMnemonic, segWit and network are both read without a presence check and
      // passed through as received.
      Wallet wallet = WalletManager.findWalletByPrivateKey(chainType, network, privateKey, segWit);
      if (wallet != null) {
        return TokenNativeModuleHelper.createBuilder(wallet).toMap();
      }
      return null;
    }, promise);
  }

  void exportPrivateKey(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String walletId = parameter.getString("id");
      String password = parameter.getString("password");
      Wallet wallet = WalletManager.mustFindWalletById(walletId);
      String privateKey;
      // The result shape depends on the chain. ETHEREUM and BITCOIN return a map with one
      // "privateKey"; EOS returns an array of key pairs. Any other chain type falls out of the
      // switch to the TokenException.
      switch (wallet.getMetadata().getChainType()) {
        case "ETHEREUM":
          privateKey = WalletManager.exportPrivateKey(walletId, password);
          return new WritableMapBuilder()
              .put("privateKey", privateKey)
              .toMap();
        case "BITCOIN":
          // address and derivedPath are optional and are passed as null when absent, leaving
          // exportPrivateKeyByAddress to decide which key to pick.
          String address = parameter.hasKey("address") ? parameter.getString("address") : null;
          String derivedPath = parameter.hasKey("derivedPath") ? parameter.getString("derivedPath") : null;
          privateKey = WalletManager.exportPrivateKeyByAddress(walletId, password, derivedPath, address);
          return new WritableMapBuilder()
              .put("privateKey", privateKey)
              .toMap();
        case "EOS":
          // Exports every key pair the EOS wallet holds. Each pair becomes a map with privateKey
          // and publicKey, in the order returned.
          List<KeyPair> keyPairs = wallet.exportPrivateKeys(password);
          WritableArray keyPairMapArray = TokenNativeModuleHelper.sArgumentMapper.createArray();
          for (KeyPair keyPair: keyPairs) {
            WritableMap keyPairMap = TokenNativeModuleHelper.sArgumentMapper.createMap();
            keyPairMap.putString("privateKey", keyPair.getPrivateKey());
            keyPairMap.putString("publicKey", keyPair.getPublicKey());
            keyPairMapArray.pushMap(keyPairMap);
          }
          return keyPairMapArray;
      }
      throw new TokenException("Not support the chain  of " + wallet.getMetadata().getChainType());
    }, promise);
  }

  void exportMnemonic(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String walletId = parameter.getString("id");
      String password = parameter.getString("password");
      // Returns both the mnemonic and its derivation path, so the wallet can be re-derived from
      // the same path.
      MnemonicAndPath mnemonicAndPath = WalletManager.exportMnemonic(walletId, password);
      return new WritableMapBuilder()
          .put("mnemonic", mnemonicAndPath.getMnemonic())
          .put("path", mnemonicAndPath.getPath())
          .toMap();
    }, promise);
  }

  void verifyPassword(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String walletId = parameter.getString("id");
      String password = parameter.getString("password");
      Wallet wallet = WalletManager.mustFindWalletById(walletId);
      // A false from verifyPassword becomes a TokenException with "password_incorrect". On success
      // only the id is echoed back.
      if (!wallet.getKeystore().verifyPassword(password)) {
        throw new TokenException("password_incorrect");
      }
      return new WritableMapBuilder()
          .put("id", walletId)
          .toMap();
    }, promise);
  }

  void exportKeystore(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String walletId = parameter.getString("id");
      String password = parameter.getString("password");
      // The exported keystore JSON string is placed under "json".
      return new WritableMapBuilder()
          .put("json", WalletManager.exportKeystore(walletId, password))
          .toMap();
    }, promise);
  }

  void removeWallet(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String walletId = parameter.getString("id");
      String password = parameter.getString("password");
      // The id is returned only if removeWallet completes without throwing.
      WalletManager.removeWallet(walletId, password);
      return new WritableMapBuilder()
          .put("id", walletId)
          .toMap();
    }, promise);
  }


  /**
   * Parses a numeric transaction field that may be hex or decimal. For example, "0x1a" is parsed
   * base 16 to 26 and "26" is parsed base 10 to 26. The prefix check is case-sensitive, so "0X1a"
   * goes to the decimal parse and throws NumberFormatException.
   */
  BigInteger parseBigInt (ReadableMap parameter, String key) {
    String bigIntString = parameter.getString(key);
    if (bigIntString != null && bigIntString.startsWith("0x")) {
      return new BigInteger(bigIntString.substring(2), 16);
    }
    return new BigInteger(bigIntString);
  }

  void calcExternalAddress(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      Wallet wallet = WalletManager.mustFindWalletById(parameter.getString("id"));
      // externalIdx is the receive-address index. It feeds both the address derivation and the
      // reported path.
      int external = parameter.getInt("externalIdx");

      String address = wallet.newReceiveAddress(external);
      WritableMap result = TokenNativeModuleHelper.sArgumentMapper.createMap();
      result.putString("address", address);
      result.putString("type", "EXTERNAL");
      // The path is relative to the account, external branch 0. For example, externalIdx 5 gives
      // "0/5" with type "EXTERNAL".
      result.putString("derivedPath", String.format("0/%d", external));
      return result;
    }, promise);
  }

  void personalSign(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      // The password is read from the transformed map, so it may be the one-off password paired
      // with a cached derived key rather than the user's own.
      ReadableMap transformed = transformToPasswordFreeMap(parameter);
      String walletId = transformed.getString("id");
      String data = transformed.getString("data");
      String password = transformed.getString("password");
      byte[] mainKey = WalletManager.mustFindWalletById(walletId).decryptMainKey(password);
      // The signature from EthereumSign is returned with a hex prefix added by prependHexPrefix.
      return NumericUtil.prependHexPrefix(EthereumSign.personalSign(data, mainKey));
    }, promise);
  }

  void sign(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      ReadableMap transformed = transformToPasswordFreeMap(parameter);
      String walletId = transformed.getString("id");
      String data = transformed.getString("data");
      String password = transformed.getString("password");
      byte[] mainKey =  WalletManager.mustFindWalletById(walletId).decryptMainKey(password);
      // isHex is read from the original parameter; the transformed copy carries the same merged
      // value. When isHex is missing it counts as false, so data is signed as a string.
      if (parameter.hasKey("isHex") && parameter.getBoolean("isHex")) {
        return NumericUtil.prependHexPrefix(EthereumSign.signHex(data, mainKey));
      } else {
        return NumericUtil.prependHexPrefix(EthereumSign.signStr(data, mainKey));
      }
    }, promise);
  }

  void batchSign(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      ReadableMap transformed = transformToPasswordFreeMap(parameter);
      String walletId = transformed.getString("id");
      String password = transformed.getString("password");
      ArrayList<Object> dataArray = transformed.getArray("data").toArrayList();
      WritableArray signResult = TokenNativeModuleHelper.sArgumentMapper.createArray();
      // The main key is decrypted once and reused for every item. This happens before the loop, so
      // even an empty data array still decrypts it.
      byte[] mainKey = WalletManager.mustFindWalletById(walletId).decryptMainKey(password);
      boolean isHex = parameter.hasKey("isHex") && parameter.getBoolean("isHex");
      for (Object data: dataArray) {
        // isHex applies to the whole batch. Each element must be a string, and results are pushed
        // in input order, each hex-prefixed.
        String result =  isHex ? EthereumSign.signHex((String)data, mainKey) :  EthereumSign.signStr((String)data, mainKey);
        signResult.pushString(NumericUtil.prependHexPrefix(result));
      }
      return signResult;
    }, promise);
  }

  void ecRecover(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String data = parameter.getString("data");
      String signature = parameter.getString("signature");
      // Recovers the signer address without any wallet or password. isHex chooses whether data is
      // read as hex or as a plain string.
      if (parameter.hasKey("isHex") && parameter.getBoolean("isHex")) {
        return EthereumSign.recoverAddressFromHex(data, signature);
      } else {
        return EthereumSign.recoverAddressFromStr(data, signature);
      }
    }, promise);
  }

  void batchECRecover(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      ReadableArray dataAndSignatures = parameter.getArray("dataAndSignatures");
      WritableArray addressArray = TokenNativeModuleHelper.sArgumentMapper.createArray();
      // One address is pushed per data and signature pair, in input order. The single top-level
      // isHex flag applies to every pair.
      for (int i = 0; i < dataAndSignatures.size(); ++i) {
        ReadableMap dataAndSignature = dataAndSignatures.getMap(i);
        String data = dataAndSignature.getString("data");
        String signature = dataAndSignature.getString("signature");
        if (parameter.hasKey("isHex") && parameter.getBoolean("isHex")) {
          addressArray.pushString(EthereumSign.recoverAddressFromHex(data, signature));
        } else {
          addressArray.pushString(EthereumSign.recoverAddressFromStr(data, signature));
        }
      }
      return addressArray;
    }, promise);
  }

  void signTransaction(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      // The transformed map carries the one-off password when a derivedKey was supplied, and the
      // chain helpers read the password from it.
      ReadableMap transformed = transformToPasswordFreeMap(parameter);
      String walletId = transformed.getString("id");
      Wallet wallet = WalletManager.mustFindWalletById(walletId);
      Object result;
      if ("ETHEREUM".equals(wallet.getMetadata().getChainType())) {
        result = signEthereumTransaction(transformed, wallet);
      } else if ("BITCOIN".equals(wallet.getMetadata().getChainType())) {
        result = signBitcoinTransaction(transformed, wallet);
      } else if ("EOS".equals(wallet.getMetadata().getChainType())) {
        result = signEOSTransaction(transformed, wallet);
      } else if ("COSMOS".equalsIgnoreCase(wallet.getMetadata().getChainType())) {
        result = signCosmosTransaction(transformed, wallet);
      } else {
        // transformToPasswordFreeMap may already have put a cached derived key on this keystore.
        // It is cleared here before the unsupported-chain error so it does not stay on the wallet.
        wallet.getKeystore().getCrypto().clearCachedDerivedKey();
        throw new TokenException("Unsupport ChainType ");
      }
      return result;
    }, promise);
  }

  void signMessage(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      transformToPasswordFreeMap(parameter);
      throw new TokenException("unsupported_chain");
    }, promise);
  }

  void switchBTCWalletMode(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String walletId = parameter.getString("id");
      String password = parameter.getString("password");
      String segWit = parameter.getString("segWit");
      // Re-derives the BTC wallet under the requested segWit mode with the password and returns
      // the updated wallet map.
      Wallet wallet = WalletManager.switchBTCWalletMode(walletId, password, segWit);
      return TokenNativeModuleHelper.createBuilder(wallet).toMap();
    }, promise);
  }

  void signAuthenticationMessage(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String identifier = parameter.getString("identifier");
      int accessTime = parameter.getInt("accessTime");
      String deviceToken = parameter.getString("deviceToken");
      String password = parameter.getString("password");

      Identity identity = Identity.getCurrentIdentity();
      // Same identity guard as the other identity calls, but it throws a TokenException instead of
      // IllegalStateException.
      if (!identity.getIdentifier().equals(identifier)) {
        throw new TokenException("invalid_identity");
      }
      // Signs using the access time, the device token and the password. The signature is returned
      // with a hex prefix.
      String signature = identity.signAuthenticationMessage(accessTime, deviceToken, password);
      return NumericUtil.prependHexPrefix(signature);
    }, promise);
  }

  void updateEOSWalletAccountName(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      // The password is optional and is passed as an empty string when absent.
      Wallet wallet = WalletManager.setAccountName(
          parameter.getString("id"),
          parameter.getString("accountName"),
          parameter.hasKey("password") ? parameter.getString("password") : ""
      );
      return TokenNativeModuleHelper.createBuilder(wallet).toMap();
    }, promise);
  }

  void findEOSWalletByAccountName(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      // The account name is used as the EOS wallet's address for the lookup.
      Wallet wallet = WalletManager.findWalletByAddress(
          "EOS",
          parameter.getString("accountName")
      );
      return TokenNativeModuleHelper.createBuilder(wallet).toMap();
    }, promise);
  }


  void eosEcSign(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      ReadableMap transformed = transformToPasswordFreeMap(parameter);
      String walletId = transformed.getString("id");
      String data = transformed.getString("data");
      String password = transformed.getString("password");
      // isHex is read without a presence check, unlike in sign and batchSign. publicKey is
      // optional and becomes null when absent.
      return WalletManager.eosEcSign(
          walletId,
          data,
          transformed.getBoolean("isHex"),
          password,
          transformed.hasKey("publicKey") ? transformed.getString("publicKey") : null);
    }, promise);
  }

  void eosEcRecover(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String data = parameter.getString("data");
      String signature = parameter.getString("signature");
      // Recovery needs no wallet; isHex is again required.
      return WalletManager.eosEcRecover(data, parameter.getBoolean("isHex"), signature);
    }, promise);
  }

  void migrateEOSDerivingToMnemonicPath(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      // The path is optional and becomes an empty string when absent; WalletManager receives it as
      // given.
      Wallet wallet = WalletManager.migrateEOSDerivingToMnemonicPath(
          parameter.getString("id"),
          parameter.getString("password"),
          parameter.hasKey("path") ? parameter.getString("path") : ""
      );
      return TokenNativeModuleHelper.createBuilder(wallet).toMap();
    }, promise);
  }

  void decryptData(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String cipherText = parameter.getString("cipherText");
      String password = parameter.getString("password");
      // Salt, cipher and padding each fall back to a fixed default when the caller omits them.
      String salt = parameter.hasKey("salt") ? parameter.getString("salt") : "e65cc9bdc3ad15a9f6e0931b24fbf3cf";
      String cipher = parameter.hasKey("cipher") ? parameter.getString("cipher") : "aes-128-ctr";
      String padding = parameter.hasKey("padding") ? parameter.getString("padding") : "nopadding";

      // The last 64 hex chars are the SHA-256 checksum of the plaintext
      String checksum = cipherText.substring(cipherText.length() - 64, cipherText.length());
      // Everything before the final 64 hex characters is the ciphertext. For example, a
      // 100-character input splits into 36 ciphertext characters and a 64-character checksum. An
      // input shorter than 64 characters makes substring throw StringIndexOutOfBoundsException.
      String cipherTextWithoutHash = cipherText.substring(0, cipherText.length() - 64);
      // The key material is the SHA-256 of the password's UTF-8 bytes, not the raw password.
      byte[] passwordHash = Sha256Hash.hash(password.getBytes(Charset.forName("UTF-8")));
      byte[] data = WalletManager.decryptData(cipherTextWithoutHash, cipher, padding, passwordHash, salt);
      byte[] dataHash = Sha256Hash.hash(data);
      // Decryption with a wrong password still returns bytes, so the check compares their SHA-256
      // against the embedded checksum, ignoring case. A mismatch is reported as
      // "password_incorrect". The plaintext is returned as hex.
      if (!NumericUtil.bytesToHex(dataHash).equalsIgnoreCase(checksum)) {
        throw new TokenException("password_incorrect");
      }
      return NumericUtil.bytesToHex(data);
    }, promise);
  }

  void tryImportWalletFromUnknownKeystore(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String keystore = parameter.getString("keystore");
      String password = parameter.getString("password");
      // The keystore's type is not given; WalletManager works out how to import it from the JSON
      // and password.
      Wallet wallet = WalletManager.tryImportWalletFromUnknownKeystore(keystore, password);
      return TokenNativeModuleHelper.createBuilder(wallet).toMap();
    }, promise);
  }

  void checkBiometricMode(ReadableMap parameter, Promise promise) {
    // Whatever BiometricProtectedData.checkBiometricMode reports for this context becomes the
    // result.
    TokenNativeModuleHelper.asyncCall(() -> BiometricProtectedData.checkBiometricMode(reactApplicationContext), promise);
  }

  void cacheDerivedKey(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String walletId = parameter.getString("id");
      String password = parameter.getString("password");
      // Called for its side effect: an unknown id fails here, before the costly key derivation
      // from the password.
      WalletManager.mustFindWalletById(walletId);
      byte[] derivedKey = WalletManager.getDerivedKey(walletId, password);
      // The derived key is stored encrypted under biometric protection, keyed by wallet id.
      // Getting it back later needs getDerivedKey.
      new BiometricProtectedData(reactApplicationContext, walletId).encryptData(derivedKey);
      WritableMap result = TokenNativeModuleHelper.sArgumentMapper.createMap();
      result.putString("id", walletId);
      result.putBoolean("enableDerivedKey", true);
      // The reported mode is always the literal "fingerprint", and enableDerivedKey is always
      // true.
      result.putString("mode", "fingerprint");
      return result;
    }, promise);
  }

  void getDerivedKey(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String walletId = parameter.getString("id");
      BiometricProtectedData protectedData = new BiometricProtectedData(reactApplicationContext, walletId);
      // Decrypts the key stored by cacheDerivedKey for this wallet id.
      byte[] derivedKeyBytes = protectedData.decryptData();
      WritableMap result = TokenNativeModuleHelper.sArgumentMapper.createMap();
      result.putString("id", walletId);
      result.putString("derivedKey", NumericUtil.bytesToHex(derivedKeyBytes));
      Wallet wallet = WalletManager.mustFindWalletById(walletId);
      // The result map is filled before this check but only returned if the wallet accepts the
      // key. A stale key from an older password is rejected with "invalid_cached_derived_key".
      if (!wallet.verifyDerivedKey(derivedKeyBytes)) {
        throw new TokenException("invalid_cached_derived_key");
      }
      return result;
    }, promise);
  }

  void deleteDerivedKey(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      String walletId = parameter.getString("id");
      BiometricProtectedData protectedData = new BiometricProtectedData(reactApplicationContext, walletId);
      // Deletes only the biometric-protected copy for this id; the wallet itself is untouched.
      protectedData.deleteEncrypted();
      WritableMap result = TokenNativeModuleHelper.sArgumentMapper.createMap();
      result.putString("id", walletId);
      return result;
    }, promise);
  }

  void exportWalletMetadata(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      Wallet wallet = WalletManager.mustFindWalletById(parameter.getString("id"));
      // Only HD mnemonic keystores can be inspected here; any other keystore type raises a
      // TokenException.
      if (!(wallet.getKeystore() instanceof HDMnemonicKeystore)) {
        throw new TokenException("Only allow debug BTC HD wallet");
      }
      HDMnemonicKeystore keystore = (HDMnemonicKeystore) wallet.getKeystore();
      WritableMap result = TokenNativeModuleHelper.sArgumentMapper.createMap();
      result.putString("path", keystore.getMnemonicPath());
      result.putString("network", keystore.getMetadata().getNetwork());
      return result;
    }, promise);
  }

  void getPublicKey(ReadableMap parameter, Promise promise) {
    TokenNativeModuleHelper.asyncCall(() -> {
      // Goes through transformToPasswordFreeMap, so a cached derivedKey can stand in for the
      // password.
      ReadableMap transformed = transformToPasswordFreeMap(parameter);
      String walletId = transformed.getString("id");
      String password = transformed.getString("password");
      String chainType = transformed.getString("chainType");
      String address = transformed.getString("address");
      return WalletManager.getPublicKey(walletId, chainType, address, password);
    }, promise);
  }

  void getChannel(Promise promise) {
    // Resolves with what WalleChannelReader.getChannel returns for this application context.
    TokenNativeModuleHelper.asyncCall(() -> WalleChannelReader.getChannel(reactApplicationContext), promise);
  }

  /**
   * Returns null, not an empty list, when "permissions" is absent, and callers use that null to
   * choose the path without permissions. Within each entry, parent is optional, while permission
   * and publicKey are read without a presence check.
   */
  List<EOSKeystore.PermissionObject> readPermissions(ReadableMap parameter) {
    List<EOSKeystore.PermissionObject> permissions = null;
    if (parameter.hasKey("permissions")) {
      ReadableArray permissionsArray = parameter.getArray("permissions");
      permissions = new ArrayList<>(permissionsArray.size());
      for (int i = 0; i < permissionsArray.size(); i++) {
        ReadableMap permissionMap = permissionsArray.getMap(i);
        EOSKeystore.PermissionObject permissionObject = new EOSKeystore.PermissionObject();
        if (permissionMap.hasKey("parent")) {
          permissionObject.setParent(permissionMap.getString("parent"));
        }
        permissionObject.setPermission(permissionMap.getString("permission"));
        permissionObject.setPublicKey(permissionMap.getString("publicKey"));
        permissions.add(permissionObject);
      }
    }
    return permissions;
  }

  private ReadableMap signEthereumTransaction(ReadableMap parameter, Wallet wallet) {
    String address  = parameter.getString("to");
    // An empty "to" skips address validation; any other value must pass ETHAddressValidator or the
    // signing stops here.
    if (!address.equals("")) {
      new ETHAddressValidator(address).validate();
    }

    // "type" may arrive as a number or as a hex string
    int txType = 0;
    if(parameter.hasKey("type")) {
      try {
        // getInt throws UnexpectedNativeTypeException when "type" arrives as a string. The
        // fallback accepts strings NumericUtil.isValidHex allows, for example "0x2" becomes "2"
        // and parses base 16 to 2. Any other string leaves txType at 0.
        txType = parameter.getInt("type");
      } catch (UnexpectedNativeTypeException e) {
        String typeString = parameter.getString("type");
        if (NumericUtil.isValidHex(typeString)) {
          typeString = NumericUtil.cleanHexPrefix(typeString);
          txType = Integer.parseInt(typeString, 16);
        }
      }

    }
    EthereumTransaction transaction;
    // Only type 2 uses the fee-market constructor with maxFeePerGas, maxPriorityFeePerGas and an
    // access list. Every other value, including 1, uses the gasPrice constructor.
    if (txType == 2) {
      parameter.getType("accessList");
      ReadableArray accessListData = parameter.getArray("accessList");
      List<Object[]> accessLists = new ArrayList<>();
      // Each access-list entry becomes an Object[] of {address, String[] storageKeys}, keeping the
      // order of both the entries and their keys.
      for(int index = 0; index < accessListData.size(); index++ ) {
        ReadableMap accessInfo = accessListData.getMap(index);
        String accessAddress = accessInfo.getString("address");
        ReadableArray storageKeys = accessInfo.getArray("storageKeys");
        String[] keys   = new String[storageKeys.size()];
        for (int i = 0; i < storageKeys.size() ; i++) {
          keys[i] = storageKeys.getString(i);
        }
        accessLists.add(new Object[] {accessAddress, keys});
      }
      // toArray gives an Object[] whose elements are the Object[] pairs built above, which is the
      // shape the constructor receives.
      Object[] result = accessLists.toArray();
      byte typeByte = (byte)0x02;
      transaction = new EthereumTransaction(
          parseBigInt(parameter, "nonce"),
          parseBigInt(parameter, "gasLimit"),
          parameter.getString("to"),
          parseBigInt(parameter,"value"),
          parameter.getString("data"),
          typeByte,
          parseBigInt(parameter, "maxFeePerGas"),
          parseBigInt(parameter, "maxPriorityFeePerGas"),
          result
      );
    } else {
      transaction = new EthereumTransaction(
          parseBigInt(parameter, "nonce"),
          parseBigInt(parameter, "gasPrice"),
          parseBigInt(parameter, "gasLimit"),
          parameter.getString("to"),
          parseBigInt(parameter,"value"),
          parameter.getString("data")
      );
    }
    // chainId is passed as a string. The password may be the one-off value that unlocks a cached
    // derived key.
    TxSignResult result = transaction.signTransaction(parameter.getString("chainId"), parameter.getString("password"), wallet);
    return new WritableMapBuilder()
        .put("sign", result.getSignature())
        .put("hash",  result.getTxHash()).toMap();
  }

  private Object signBitcoinTransaction(ReadableMap parameter, Wallet wallet) {
    ArrayList<BitcoinTransaction.UTXO> utxos = new ArrayList<>();
    // The value passed to BitcoinTransaction is one past internalUsed, for example internalUsed 3
    // gives 4.
    int used = parameter.getInt("internalUsed") + 1;
    ReadableArray utxosData = parameter.getArray("outputs");
    String segWit = parameter.getString("segWit");
    String to = parameter.getString("to");
    // Amount, fee and each UTXO amount arrive as decimal strings and are parsed with
    // Long.parseLong, so a non-numeric string throws NumberFormatException.
    long amount = Long.parseLong(parameter.getString("amount"));
    long fee = Long.parseLong(parameter.getString("fee"));
    ReadableMap extraData = parameter.hasKey("extra") ? parameter.getMap("extra") : null;
    String pwd = parameter.getString("password");
    String chainID = parameter.getString("chainId");
    // Each entry in "outputs" becomes one UTXO built from its hash, vout, amount, address,
    // scriptPubKey and derivedPath, in input order.
    for(int index = 0; index < utxosData.size(); index++ ) {
      ReadableMap data = utxosData.getMap(index);
      String txId = data.getString("txHash");
      int vOut = data.getInt("vout");
      long value = Long.parseLong(data.getString("amount"));
      BitcoinTransaction.UTXO utxo = new BitcoinTransaction.UTXO(
          txId,
          vOut,
          value,
          data.getString("address"),
          data.getString("scriptPubKey"),
          data.getString("derivedPath"));
      utxos.add(utxo);
    }

    // protocol defaults to "BITCOIN" and is upper-cased before the switch, so "omni" and "OMNI"
    // both match.
    String protocol = parameter.hasKey("protocol") ? parameter.getString("protocol") : "BITCOIN";
    TxSignResult result;
    protocol = protocol.toUpperCase();
    switch (protocol) {
      case "OMNI":
        // The OMNI path reads extraData without a null check, so "extra" is required here, along
        // with its propertyId and feeMode.
        int propertyId = extraData.getInt("propertyId");
        String feeMode = extraData.getString("feeMode").toUpperCase();
        switch (feeMode) {
          case "BTC":
            OmniTransaction omniTransaction = new OmniTransaction(to, amount, fee, propertyId, utxos);
            // A segWit of "P2WPKH", in any case, picks the SegWit signer; every other value,
            // including null, uses the plain signer.
            if ("P2WPKH".equalsIgnoreCase(segWit)) {
              result = omniTransaction.signSegWitTransaction(chainID, pwd, wallet);
            } else {
              result = omniTransaction.signTransaction(chainID, pwd, wallet);
            }
            return serializeSignResult(result);
          case "USDT":
            // In USDT fee mode the library returns several results. Elements 0 and 1 are
            // serialized, in that order, into the returned array.
            List<TxSignResult> results = OmniTransaction.signServerPayFeeOmniTx(
                to,
                amount,
                fee,
                propertyId,
                Long.parseLong(extraData.getString("usdtFee")),
                extraData.getString("serverPubKey"),
                utxos,
                pwd,
                wallet
            );
            WritableArray signArray = TokenNativeModuleHelper.sArgumentMapper.createArray();
            signArray.pushMap(serializeSignResult(results.get(0)));
            signArray.pushMap(serializeSignResult(results.get(1)));
            return signArray;
          default:
            throw new TokenException("Unsupport fee mode");
        }
      case "BITCOIN":
        // In the plain Bitcoin path "extra" is optional and is passed as a HashMap, or null when
        // absent.
        HashMap extraMap = extraData != null ? extraData.toHashMap(): null;
        BitcoinTransaction tx = new BitcoinTransaction(to, used, amount, fee, utxos, extraMap);
        if ("P2WPKH".equalsIgnoreCase(segWit)) {
          result = tx.signSegWitTransaction(chainID, pwd, wallet);
        } else {
          result = tx.signTransaction(chainID, pwd, wallet);
        }
        return serializeSignResult(result);
      default:
        throw new TokenException("Only support Bitcoin or omni network");
    }
  }

  /**
   * Shared by both Bitcoin paths. Unlike the Ethereum result, it also carries the witness
   * transaction id under "wtxID".
   */
  private WritableMap serializeSignResult(TxSignResult signResult) {
    return new WritableMapBuilder()
        .put("sign", signResult.getSignature())
        .put("hash", signResult.getTxHash())
        .put("wtxID", signResult.getWtxID()).toMap();
  }

  private ReadableArray signEOSTransaction(ReadableMap parameter, Wallet wallet) {
    // Parsing of the EOS sign objects and shaping of the results are both left to
    // TokenNativeModuleHelper.
    List<EOSTransaction.ToSignObj> toSignObjs = TokenNativeModuleHelper.readEOSToSignObjs(parameter);
    String password = parameter.getString("password");
    List<TxSignResult> signResults = new EOSTransaction(toSignObjs)
        .signTransactions( parameter.getString("chainId"), password, wallet);
    return TokenNativeModuleHelper.presentEOSSignResult(signResults);
  }

  private ReadableMap signCosmosTransaction(ReadableMap parameter, Wallet wallet) {
    String pwd = parameter.getString("password");
    String data = parameter.getString("data");
    // The chain id passed is an empty string, and the result's "hash" is always an empty string;
    // only the signature comes from the library.
    TxSignResult result = new CosmosTransaction(data).signTransaction("", pwd, wallet);
    return new WritableMapBuilder()
        .put("sign", result.getSignature())
        .put("hash", "").toMap();
  }

  // When a cached derived key is supplied, caches it on the wallet under a random one-off password
  private ReadableMap transformToPasswordFreeMap(ReadableMap originMap) {
    // The copy made with merge keeps the caller's map unchanged and passes every other key through
    // as-is.
    WritableMap transformed = TokenNativeModuleHelper.sArgumentMapper.createMap();
    transformed.merge(originMap);
    // An absent or empty derivedKey leaves the copy with the caller's own password.
    if (originMap.hasKey("derivedKey") && !Strings.isNullOrEmpty(originMap.getString("derivedKey"))) {
      String derivedKeyHex = originMap.getString("derivedKey");
      // 8 random bytes make a 16-character hex string that serves as the password for this call
      // only.
      String oneOffPassword = NumericUtil.bytesToHex(NumericUtil.generateRandomBytes(8));
      Wallet wallet = WalletManager.mustFindWalletById(originMap.getString("id"));
      byte[] derivedKeyBytes = NumericUtil.hexToBytes(derivedKeyHex);
      CachedDerivedKey cachedDerivedKey = new CachedDerivedKey(oneOffPassword, derivedKeyBytes);
      // The cached key is put on the wallet's keystore crypto paired with the one-off password.
      wallet.getKeystore().getCrypto().setCachedDerivedKey(cachedDerivedKey);
      // Replacing the password makes later decryptMainKey or signing calls use the one-off value
      // that matches the cached key.
      transformed.putString("password", oneOffPassword);
    }
    return transformed;
  }
}
