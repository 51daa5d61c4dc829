// Stand-in for the wallet core library (org.elverex.tokencore, not served): the wallets, kept in
// memory, and the calls that make, find, export and remove them.
package org.elverex.tokencore.wallet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.MnemonicCode;
import org.elverex.tokencore.foundation.crypto.AES;
import org.elverex.tokencore.foundation.crypto.Crypto;
import org.elverex.tokencore.foundation.utils.NumericUtil;
import org.elverex.tokencore.wallet.keystore.EOSKeystore;
import org.elverex.tokencore.wallet.keystore.HDMnemonicKeystore;
import org.elverex.tokencore.wallet.keystore.Keystore;
import org.elverex.tokencore.wallet.keystore.MnemonicKeystore;
import org.elverex.tokencore.wallet.model.Metadata;
import org.elverex.tokencore.wallet.model.MnemonicAndPath;
import org.elverex.tokencore.wallet.model.TokenException;

public class WalletManager {
  private static final Map<String, Wallet> WALLETS = new LinkedHashMap<>();

  public static String generateMnemonic() {
    try {
      return String.join(" ", MnemonicCode.INSTANCE.toMnemonic(NumericUtil.generateRandomBytes(16)));
    } catch (Exception e) {
      throw new TokenException("generate_mnemonic_error");
    }
  }

  public static Wallet importWalletFromMnemonic(Metadata metadata, String mnemonic, String path, String password, boolean overwrite) {
    return importWalletFromMnemonic(metadata, "", mnemonic, path, null, password, overwrite);
  }

  public static Wallet importWalletFromMnemonic(Metadata metadata, String accountName, String mnemonic, String path,
      List<EOSKeystore.PermissionObject> permissions, String password, boolean overwrite) {
    metadata.setSource("MNEMONIC");
    return addWallet(mnemonicKeystore(metadata, accountName, mnemonic, path, permissions, password), overwrite);
  }

  public static Wallet importWalletFromPrivateKey(Metadata metadata, String privateKey, String password, boolean overwrite) {
    return importWalletFromPrivateKeys(metadata, "", Collections.singletonList(privateKey), null, password, overwrite);
  }

  public static Wallet importWalletFromPrivateKey(Metadata metadata, String accountName, String privateKey, String password, boolean overwrite) {
    return importWalletFromPrivateKeys(metadata, accountName, Collections.singletonList(privateKey), null, password, overwrite);
  }

  public static Wallet importWalletFromPrivateKeys(Metadata metadata, String accountName, List<String> privateKeys,
      List<EOSKeystore.PermissionObject> permissions, String password, boolean overwrite) {
    return addWallet(privateKeyKeystore(metadata, accountName, privateKeys, permissions, password), overwrite);
  }

  /** Imports an Ethereum V3 keystore, keeping its encryption. */
  public static Wallet importWalletFromKeystore(Metadata metadata, String keystore, String password, boolean overwrite) {
    Crypto crypto = readKeystoreCrypto(keystore);
    ECKey key = ECKey.fromPrivate(crypto.decrypt(password));
    metadata.setSource("KEYSTORE");
    return addWallet(new Keystore(metadata, ChainKeys.address(metadata, key), crypto), overwrite);
  }

  public static Wallet tryImportWalletFromUnknownKeystore(String keystore, String password) {
    Metadata metadata = new Metadata(ChainKeys.ETHEREUM, Metadata.MAINNET, "", "", Metadata.NONE, "KEYSTORE");
    return importWalletFromKeystore(metadata, keystore, password, false);
  }

  public static Wallet findWalletByMnemonic(String chainType, String network, String mnemonic, String path, String segWit) {
    return findSame(mnemonicKeystore(lookupMetadata(chainType, network, segWit), "", mnemonic, path, null, null));
  }

  public static Wallet findWalletByPrivateKey(String chainType, String network, String privateKey, String segWit) {
    return findSame(privateKeyKeystore(lookupMetadata(chainType, network, segWit), "",
        Collections.singletonList(privateKey), null, null));
  }

  public static Wallet findWalletByKeystore(String chainType, String keystore, String password) {
    ECKey key = ECKey.fromPrivate(readKeystoreCrypto(keystore).decrypt(password));
    Metadata metadata = lookupMetadata(chainType, Metadata.MAINNET, Metadata.NONE);
    return findWalletByAddress(chainType, ChainKeys.address(metadata, key));
  }

  public static synchronized Wallet findWalletByAddress(String chainType, String address) {
    for (Wallet wallet : WALLETS.values()) {
      if (wallet.getMetadata().getChainType().equals(chainType) && wallet.getAddress().equals(address)) {
        return wallet;
      }
    }
    return null;
  }

  public static synchronized Wallet mustFindWalletById(String id) {
    Wallet wallet = WALLETS.get(id);
    if (wallet == null) {
      throw new TokenException("wallet_not_found");
    }
    return wallet;
  }

  public static String exportPrivateKey(String id, String password) {
    return NumericUtil.bytesToHex(mustFindWalletById(id).decryptMainKey(password));
  }

  /** A Bitcoin wallet's key in WIF; for an HD wallet the one at derivedPath ("0/0" when absent). */
  public static String exportPrivateKeyByAddress(String id, String password, String derivedPath, String address) {
    Wallet wallet = mustFindWalletById(id);
    ECKey key = wallet.getKeystore() instanceof HDMnemonicKeystore
        ? ChainKeys.deriveChild(wallet.decryptAccountKey(password), derivedPath == null ? "0/0" : derivedPath)
        : wallet.decryptKeys(password).get(0);
    return key.getPrivateKeyAsWiF(ChainKeys.params(wallet.getMetadata().getNetwork()));
  }

  public static MnemonicAndPath exportMnemonic(String id, String password) {
    Wallet wallet = mustFindWalletById(id);
    String mnemonic = wallet.decryptMnemonic(password);
    if (mnemonic == null) {
      throw new TokenException("not_mnemonic_wallet");
    }
    return new MnemonicAndPath(mnemonic, ((MnemonicKeystore) wallet.getKeystore()).getMnemonicPath());
  }

  /** An Ethereum wallet's key as a V3 keystore encrypted under the same password. */
  public static String exportKeystore(String id, String password) {
    Wallet wallet = mustFindWalletById(id);
    if (!ChainKeys.ETHEREUM.equals(wallet.getMetadata().getChainType())) {
      throw new TokenException("unsupported_chain");
    }
    ObjectNode json = new ObjectMapper().createObjectNode();
    json.put("version", 3);
    json.put("id", UUID.randomUUID().toString());
    json.put("address", NumericUtil.cleanHexPrefix(wallet.getAddress()).toLowerCase());
    json.set("crypto", Crypto.createCrypto(password, wallet.decryptMainKey(password)).toJson());
    return json.toString();
  }

  public static synchronized void removeWallet(String id, String password) {
    if (!mustFindWalletById(id).getKeystore().verifyPassword(password)) {
      throw new TokenException("password_incorrect");
    }
    WALLETS.remove(id);
  }

  public static byte[] getDerivedKey(String id, String password) {
    return mustFindWalletById(id).getKeystore().getCrypto().getDerivedKey(password);
  }

  public static Wallet switchBTCWalletMode(String id, String password, String segWit) {
    Wallet wallet = mustFindWalletById(id);
    Metadata metadata = wallet.getMetadata();
    if (!ChainKeys.BITCOIN.equals(metadata.getChainType())) {
      throw new TokenException("unsupported_chain");
    }
    Keystore keystore = wallet.getKeystore();
    boolean hd = keystore instanceof HDMnemonicKeystore;
    // One decryption, before anything changes: it also checks the password.
    String mnemonic = hd ? wallet.decryptMnemonic(password) : null;
    ECKey key = hd ? null : wallet.decryptKeys(password).get(0);
    metadata.setSegWit(segWit.toUpperCase());
    if (hd) {
      HDMnemonicKeystore hdKeystore = (HDMnemonicKeystore) keystore;
      // Only the purpose changes (44' legacy, 49' nested SegWit); coin type and account stay.
      String path = hdKeystore.getMnemonicPath();
      hdKeystore.setMnemonicPath((metadata.isSegWit() ? "m/49'" : "m/44'") + path.substring(path.indexOf('/', 2)));
      hdKeystore.setAccountKey(accountKey(mnemonic, hdKeystore.getMnemonicPath()));
      keystore.setAddress(wallet.newReceiveAddress(0));
    } else {
      keystore.setAddress(ChainKeys.address(metadata, key));
    }
    return wallet;
  }

  public static Wallet setAccountName(String id, String accountName, String password) {
    Wallet wallet = mustFindWalletById(id);
    if (!(wallet.getKeystore() instanceof EOSKeystore)) {
      throw new TokenException("unsupported_chain");
    }
    wallet.getKeystore().setAddress(accountName);
    return wallet;
  }

  public static String eosEcSign(String id, String data, boolean isHex, String password, String publicKey) {
    List<ECKey> keys = mustFindWalletById(id).decryptKeys(password);
    for (ECKey key : keys) {
      if (publicKey == null || ChainKeys.eosPublicKey(key).equals(publicKey)) {
        return ChainKeys.eosSign(Sha256Hash.hash(dataBytes(data, isHex)), key);
      }
    }
    throw new TokenException("eos_public_key_not_found");
  }

  public static String eosEcRecover(String data, boolean isHex, String signature) {
    return ChainKeys.eosRecover(Sha256Hash.hash(dataBytes(data, isHex)), signature);
  }

  /** Derives an EOS wallet's key from its mnemonic at the given path (the standard one when empty). */
  public static Wallet migrateEOSDerivingToMnemonicPath(String id, String password, String path) {
    Wallet wallet = mustFindWalletById(id);
    String mnemonic = wallet.getKeystore() instanceof EOSKeystore ? wallet.decryptMnemonic(password) : null;
    if (mnemonic == null) {
      throw new TokenException("not_mnemonic_wallet");
    }
    EOSKeystore keystore = (EOSKeystore) wallet.getKeystore();
    keystore.setMnemonicPath(Strings.isNullOrEmpty(path) ? ChainKeys.defaultPath(wallet.getMetadata()) : path);
    keystore.setPublicKeys(Collections.singletonList(
        ChainKeys.eosPublicKey(ChainKeys.derive(mnemonic, keystore.getMnemonicPath()))));
    return wallet;
  }

  public static String getPublicKey(String id, String chainType, String address, String password) {
    return encodePublicKey(mustFindWalletById(id).decryptKeys(password).get(0), chainType);
  }

  public static String mnemonicToPublic(String mnemonic, String path, String encodeTo) {
    return encodePublicKey(ChainKeys.derive(mnemonic, path), encodeTo);
  }

  public static String privateKeyToPublic(String privateKey, String privateKeyType, String encodeTo) {
    ECKey key = "WIF".equalsIgnoreCase(privateKeyType)
        ? ChainKeys.fromWif(privateKey) : ECKey.fromPrivate(NumericUtil.hexToBytes(privateKey));
    return encodePublicKey(key, encodeTo);
  }

  /** Decrypts with the first 16 bytes of passwordHash as the key and salt as the IV. */
  public static byte[] decryptData(String cipherHex, String cipher, String padding, byte[] passwordHash, String salt) {
    String transformation;
    if ("aes-128-ctr".equalsIgnoreCase(cipher)) {
      transformation = "AES/CTR/NoPadding";
    } else if ("aes-128-cbc".equalsIgnoreCase(cipher)) {
      transformation = "AES/CBC/" + ("pkcs7padding".equalsIgnoreCase(padding) ? "PKCS5Padding" : "NoPadding");
    } else {
      throw new TokenException("unsupported_cipher");
    }
    try {
      return AES.crypt(transformation, Cipher.DECRYPT_MODE, NumericUtil.hexToBytes(cipherHex),
          Arrays.copyOf(passwordHash, 16), NumericUtil.hexToBytes(salt));
    } catch (Exception e) {
      throw new TokenException("password_incorrect");
    }
  }

  static synchronized List<Wallet> findWalletsByIds(List<String> ids) {
    List<Wallet> wallets = new ArrayList<>();
    for (String id : ids) {
      if (WALLETS.containsKey(id)) {
        wallets.add(WALLETS.get(id));
      }
    }
    return wallets;
  }

  static synchronized void removeWallets(List<String> ids) {
    WALLETS.keySet().removeAll(ids);
  }

  private static synchronized Wallet addWallet(Keystore keystore, boolean overwrite) {
    Wallet existing = findSame(keystore);
    if (existing != null) {
      if (!overwrite) {
        throw new TokenException("address_already_exist");
      }
      WALLETS.remove(existing.getId());
    }
    Wallet wallet = new Wallet(keystore);
    WALLETS.put(wallet.getId(), wallet);
    return wallet;
  }

  private static synchronized Wallet findSame(Keystore keystore) {
    for (Wallet wallet : WALLETS.values()) {
      if (!wallet.getMetadata().getChainType().equals(keystore.getMetadata().getChainType())) {
        continue;
      }
      boolean same = keystore instanceof EOSKeystore
          ? wallet.getEOSPublicKeys().equals(((EOSKeystore) keystore).getPublicKeys())
          : wallet.getAddress().equals(keystore.getAddress());
      if (same) {
        return wallet;
      }
    }
    return null;
  }

  /** Builds a mnemonic wallet's keystore; without a password, only its address and keys (to look it up). */
  private static Keystore mnemonicKeystore(Metadata metadata, String accountName, String mnemonic, String path,
      List<EOSKeystore.PermissionObject> permissions, String password) {
    String mnemonicPath = Strings.isNullOrEmpty(path) ? ChainKeys.defaultPath(metadata) : path;
    Crypto crypto = password == null ? null : Crypto.createCrypto(password, mnemonic.trim().getBytes(StandardCharsets.UTF_8));
    switch (metadata.getChainType()) {
      case ChainKeys.BITCOIN:
        HDMnemonicKeystore keystore = new HDMnemonicKeystore(metadata, crypto, mnemonicPath, accountKey(mnemonic, mnemonicPath));
        keystore.setAddress(ChainKeys.address(metadata, ChainKeys.deriveChild(keystore.getAccountKey(), "0/0")));
        return keystore;
      case ChainKeys.EOS:
        return new EOSKeystore(metadata, accountName, crypto, mnemonicPath,
            Collections.singletonList(ChainKeys.eosPublicKey(ChainKeys.derive(mnemonic, mnemonicPath))), permissions);
      default:
        return new MnemonicKeystore(metadata, ChainKeys.address(metadata, ChainKeys.derive(mnemonic, mnemonicPath)), crypto, mnemonicPath);
    }
  }

  /** Private keys are hex for Ethereum and Cosmos, WIF for Bitcoin and EOS. */
  private static Keystore privateKeyKeystore(Metadata metadata, String accountName, List<String> privateKeys,
      List<EOSKeystore.PermissionObject> permissions, String password) {
    String chainType = metadata.getChainType();
    boolean hex = ChainKeys.ETHEREUM.equals(chainType) || ChainKeys.COSMOS.equals(chainType);
    ByteArrayOutputStream secret = new ByteArrayOutputStream();
    List<String> publicKeys = new ArrayList<>();
    ECKey key = null;
    try {
      for (String privateKey : privateKeys) {
        key = hex ? ECKey.fromPrivate(NumericUtil.hexToBytes(privateKey)) : ChainKeys.fromWif(privateKey);
        secret.write(key.getPrivKeyBytes(), 0, 32);
        publicKeys.add(ChainKeys.eosPublicKey(key));
      }
    } catch (IllegalArgumentException e) {
      throw new TokenException("privatekey_invalid");
    }
    Crypto crypto = password == null ? null : Crypto.createCrypto(password, secret.toByteArray());
    if (ChainKeys.EOS.equals(chainType)) {
      return new EOSKeystore(metadata, accountName, crypto, null, publicKeys, permissions);
    }
    Keystore keystore = new Keystore(metadata, ChainKeys.address(metadata, key), crypto);
    keystore.setCompressed(key.isCompressed());
    return keystore;
  }

  private static DeterministicKey accountKey(String mnemonic, String path) {
    return ChainKeys.derive(mnemonic, path).dropPrivateBytes().dropParent();
  }

  private static Crypto readKeystoreCrypto(String keystore) {
    JsonNode json;
    try {
      json = new ObjectMapper().readTree(keystore);
    } catch (Exception e) {
      throw new TokenException("invalid_keystore");
    }
    return Crypto.fromJson(json.has("crypto") ? json.get("crypto") : json.path("Crypto"));
  }

  private static Metadata lookupMetadata(String chainType, String network, String segWit) {
    return new Metadata(chainType, Strings.isNullOrEmpty(network) ? Metadata.MAINNET : network.toUpperCase(), "", "",
        Strings.isNullOrEmpty(segWit) ? Metadata.NONE : segWit.toUpperCase(), null);
  }

  private static String encodePublicKey(ECKey key, String encodeTo) {
    return "EOS".equalsIgnoreCase(encodeTo) ? ChainKeys.eosPublicKey(key) : NumericUtil.bytesToHex(key.getPubKeyPoint().getEncoded(true));
  }

  static byte[] dataBytes(String data, boolean isHex) {
    return isHex ? NumericUtil.hexToBytes(data) : data.getBytes(StandardCharsets.UTF_8);
  }
}
