/*
 * Checks WalletAPI's identity, mnemonic, private-key, keystore, Bitcoin HD, EOS and decryption
 * calls through JsBridge, building each request from alternating keys and values. Expected keys
 * and addresses come from web3j's BIP32 derivation of the standard all-abandon mnemonic, from
 * bitcoinj, or from known vectors. Failing calls are checked by their error code. Imports pass
 * overwrite true or use a fresh random key, so an address that is already stored does not end the
 * call with address_already_exist.
 */
package org.elverex.imtoken.nativemodule.walletapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bitcoinj.core.DumpedPrivateKey;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.params.MainNetParams;
import org.elverex.imtoken.newarchitecture.JsBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.util.encoders.Hex;
import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.crypto.MnemonicUtils;

/** WalletAPI's identity, key and wallet calls, checked against BIP39/BIP44 vectors and web3j's own derivation. */
@RunWith(RobolectricTestRunner.class)
public class WalletKeysTest {
  /**
   * BiometricTest imports its wallet with this same password.
   */
  static final String PASSWORD = "Insecure Pa55w0rd";
  static final String ABANDON = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
  /**
   * A WIF private key and the EOS public key it maps to; privateKeyToPublicKey is checked against
   * this pair.
   */
  static final String EOS_WIF = "5KQwrPbwdL6PhXujxW37FSSQZ1JiwsST4cqQzDeyXtP79zkvFD3";
  static final String EOS_PUBLIC = "EOS6MRyAjQq8ud7hVNYcfnVPJqcVpscN5So8BhtHuGYqET5GDW5CV";
  /**
   * OR-ing this bit into a path index hardens it, so 44 | H is the 44' in m/44'.
   */
  static final int H = Bip32ECKeyPair.HARDENED_BIT;

  NativeModule api;

  @Before
  public void setUp() {
    api = JsBridge.modules().get("WalletAPI");
  }

  <T> T call(String method, Object... request) throws Exception {
    // Arguments alternate key, value, key, value, and the unchecked result type is whatever the
    // call resolves with.
    return JsBridge.call(api, method, JavaOnlyMap.of(request));
  }

  String error(String method, Object... request) throws Exception {
    // Returns the rejection's error code for a call that is expected to fail.
    return JsBridge.error(api, method, JavaOnlyMap.of(request));
  }

  /** web3j's own BIP32 derivation from the mnemonic. */
  static Bip32ECKeyPair web3jKey(String mnemonic, int... path) {
    // The seed uses an empty passphrase, as the BIP39 vectors do.
    return Bip32ECKeyPair.deriveKeyPair(Bip32ECKeyPair.generateKeyPair(MnemonicUtils.generateSeed(mnemonic, "")), path);
  }

  ReadableMap importMnemonic(String chainType, String path, String segWit, boolean overwrite) throws Exception {
    return call("importWalletFromMnemonic", "mnemonic", ABANDON, "path", path, "password", PASSWORD, "chainType", chainType,
        "network", "MAINNET", "segWit", segWit, "name", "w", "overwrite", overwrite);
  }

  @Test
  public void identityIsCreatedExportedDerivedAndRemoved() throws Exception {
    ReadableMap identity = call("createIdentity", "name", "me", "password", PASSWORD, "passwordHint", "", "network", "mainnet", "segWit", "none");
    String id = identity.getString("identifier");
    ReadableArray wallets = identity.getArray("wallets");
    // A new identity holds an Ethereum wallet first and a Bitcoin wallet second.
    assertEquals("ETHEREUM", wallets.getMap(0).getMap("metadata").getString("chainType"));
    assertEquals("BITCOIN", wallets.getMap(1).getMap("metadata").getString("chainType"));
    String mnemonic = this.<ReadableMap>call("exportIdentity", "identifier", id, "password", PASSWORD).getString("mnemonic");
    // Path m/44'/60'/0'/0/0 gives the first external Ethereum address of account 0.
    assertEquals(web3jAddress(web3jKey(mnemonic, 44 | H, 60 | H, H, 0, 0)), wallets.getMap(0).getString("address"));
    assertEquals("invalid_identity", error("exportIdentity", "identifier", "im-other", "password", PASSWORD));
    assertEquals("password_incorrect", error("exportIdentity", "identifier", id, "password", "wrong"));

    ReadableArray derived = call("deriveWalletsFromIdentity", "identifier", id, "password", PASSWORD, "chainTypes", JavaOnlyArray.of("EOS", "COSMOS"));
    // Results follow the requested chain order, so index 1 is the Cosmos wallet.
    assertTrue(derived.getMap(1).getString("address").startsWith("cosmos1"));

    String encrypted = this.<ReadableMap>call("encryptDataToIpfs", "identifier", id, "content", "backup").getString("encrypted");
    assertEquals("backup", this.<ReadableMap>call("decryptDataFromIpfs", "identifier", id, "encrypted", encrypted).getString("content"));
    // Flips the hex digit at index 40 ('0' becomes '1', any other digit becomes '0'), so the text
    // always differs and decryption must reject it.
    String changed = encrypted.substring(0, 40) + (encrypted.charAt(40) == '0' ? '1' : '0') + encrypted.substring(41);
    assertEquals("invalid_encrypted_data", error("decryptDataFromIpfs", "identifier", id, "encrypted", changed));

    call("removeIdentity", "identifier", id, "password", PASSWORD);
    assertEquals("identity_not_exist", error("exportIdentity", "identifier", id, "password", PASSWORD));
    // Removing the identity also removes the wallets derived from it.
    assertEquals("wallet_not_found", error("verifyPassword", "id", derived.getMap(0).getString("id"), "password", PASSWORD));
  }

  @Test
  public void recoveredIdentityHasTheVectorsAddresses() throws Exception {
    ReadableMap legacy = call("recoverIdentity", "mnemonic", ABANDON, "name", "me", "password", PASSWORD, "passwordHint", "", "network", "MAINNET", "segWit", "NONE");
    ReadableMap segWit = call("recoverIdentity", "mnemonic", ABANDON, "name", "me", "password", PASSWORD, "passwordHint", "", "network", "MAINNET", "segWit", "P2WPKH");
    // The identifier and ipfsId depend only on the mnemonic, not on the SegWit mode.
    assertEquals(legacy.getString("identifier"), segWit.getString("identifier"));
    assertEquals(legacy.getString("ipfsId"), segWit.getString("ipfsId"));
    assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", legacy.getArray("wallets").getMap(0).getString("address"));
    assertEquals("1LqBGSKuX5yYUonjxT5qGfpUsXKYYWeabA", legacy.getArray("wallets").getMap(1).getString("address"));
    // With P2WPKH the same mnemonic yields a different Bitcoin address.
    assertEquals("37VucYSaXLCAsxYyAPfbSi9eh4iEcbShgf", segWit.getArray("wallets").getMap(1).getString("address"));
    // Replacing the last word breaks the BIP39 checksum, so the phrase is rejected.
    assertEquals("mnemonic_invalid", error("recoverIdentity", "mnemonic", ABANDON.replace("about", "abandon"), "name", "me",
        "password", PASSWORD, "passwordHint", "", "network", "MAINNET", "segWit", "NONE"));
  }

  @Test
  public void publicKeysFromMnemonicAndPrivateKey() throws Exception {
    // getEncoded(true) gives the 33-byte compressed point that the HEX output is compared with.
    byte[] expected = web3jKey(ABANDON, 44 | H, 60 | H, H, 0, 0).getPublicKeyPoint().getEncoded(true);
    assertEquals(Hex.toHexString(expected), call("mnemonicToPublicKey", "mnemonic", ABANDON, "path", "m/44'/60'/0'/0/0", "encodeTo", "HEX"));
    assertEquals(EOS_PUBLIC, call("privateKeyToPublicKey", "privateKey", EOS_WIF, "privateKeyType", "WIF", "encodeTo", "EOS"));
  }

  @Test
  public void ethereumMnemonicWalletIsImportedFoundExportedAndRemoved() throws Exception {
    importMnemonic("ETHEREUM", "m/44'/60'/0'/0/0", "NONE", true);
    // With overwrite false, an address that is already stored is refused.
    assertEquals("address_already_exist", error("importWalletFromMnemonic", "mnemonic", ABANDON, "path", "m/44'/60'/0'/0/0",
        "password", PASSWORD, "chainType", "ETHEREUM", "overwrite", false));
    // With overwrite true the stored wallet is replaced, and the call yields the id used below.
    String id = importMnemonic("ETHEREUM", "m/44'/60'/0'/0/0", "NONE", true).getString("id");
    ReadableMap found = call("findWalletByMnemonic", "chainType", "ETHEREUM", "network", "MAINNET", "mnemonic", ABANDON, "path", "m/44'/60'/0'/0/0");
    assertEquals(id, found.getString("id"));
    assertEquals("m/44'/60'/0'/0/0", this.<ReadableMap>call("exportMnemonic", "id", id, "password", PASSWORD).getString("path"));
    String privateKey = this.<ReadableMap>call("exportPrivateKey", "id", id, "password", PASSWORD).getString("privateKey");
    // The exported key is hex, so it is parsed in base 16 to compare with web3j's integer.
    assertEquals(web3jKey(ABANDON, 44 | H, 60 | H, H, 0, 0).getPrivateKey(), new java.math.BigInteger(privateKey, 16));
    // Metadata export refuses this wallet with a plain message rather than an error code.
    assertEquals("Only allow debug BTC HD wallet", error("exportWalletMetadata", "id", id));
    assertEquals("password_incorrect", error("verifyPassword", "id", id, "password", "wrong"));
    // A wrong password stops removal just as it stops verification.
    assertEquals("password_incorrect", error("removeWallet", "id", id, "password", "wrong"));
    call("removeWallet", "id", id, "password", PASSWORD);
    // Once its wallet is gone, the private key lookup resolves to null.
    assertNull(call("findWalletByPrivateKey", "chainType", "ETHEREUM", "network", "MAINNET", "privateKey", privateKey, "segWit", "NONE"));
  }

  @Test
  public void keystoreExportsAndImportsAgain() throws Exception {
    // A fresh random key, so overwrite false cannot meet an existing address.
    String privateKey = Hex.toHexString(new ECKey().getPrivKeyBytes());
    ReadableMap wallet = call("importWalletFromPrivateKey", "privateKey", privateKey, "password", PASSWORD, "chainType", "ETHEREUM", "overwrite", false);
    assertEquals("PRIVATE", wallet.getMap("metadata").getString("source"));
    String keystore = this.<ReadableMap>call("exportKeystore", "id", wallet.getString("id"), "password", PASSWORD).getString("json");
    assertEquals(wallet.getString("id"), this.<ReadableMap>call("findWalletByKeystore", "keystore", keystore, "password", PASSWORD, "chainType", "ETHEREUM").getString("id"));
    // Without this removal, the overwrite-false import below would meet the stored address.
    call("removeWallet", "id", wallet.getString("id"), "password", PASSWORD);
    assertEquals("password_incorrect", error("importWalletFromKeystore", "keystore", keystore, "password", "wrong", "chainType", "ETHEREUM", "overwrite", false));
    ReadableMap imported = call("importWalletFromKeystore", "keystore", keystore, "password", PASSWORD, "chainType", "ETHEREUM", "overwrite", false);
    assertEquals(wallet.getString("address"), imported.getString("address"));
    call("removeWallet", "id", imported.getString("id"), "password", PASSWORD);
    // The imported copy was removed again, so the unknown-keystore import does not collide with
    // it.
    assertEquals(wallet.getString("address"), this.<ReadableMap>call("tryImportWalletFromUnknownKeystore", "keystore", keystore, "password", PASSWORD).getString("address"));
  }

  @Test
  public void bitcoinHdWalletAddressesKeysAndModes() throws Exception {
    // The path names only the account, m/44'/0'/3'; addresses are derived beneath it by relative
    // paths.
    ReadableMap wallet = importMnemonic("BITCOIN", "m/44'/0'/3'", "NONE", true);
    String id = wallet.getString("id");
    ReadableMap external = call("calcExternalAddress", "id", id, "externalIdx", 1);
    // externalIdx 1 means the relative path 0/1, that is m/44'/0'/3'/0/1, whose legacy address
    // web3j and bitcoinj recompute here.
    ECKey key = ECKey.fromPrivate(web3jKey(ABANDON, 44 | H, H, 3 | H, 0, 1).getPrivateKey());
    assertEquals(LegacyAddress.fromKey(MainNetParams.get(), key).toString(), external.getString("address"));
    assertEquals("0/1", external.getString("derivedPath"));
    String wif = this.<ReadableMap>call("exportPrivateKey", "id", id, "password", PASSWORD, "derivedPath", "0/1").getString("privateKey");
    // The WIF export for derivedPath 0/1 must decode to that same key.
    assertEquals(key.getPrivKey(), DumpedPrivateKey.fromBase58(MainNetParams.get(), wif).getKey().getPrivKey());

    call("switchBTCWalletMode", "id", id, "password", PASSWORD, "segWit", "P2WPKH");
    // Switching to P2WPKH moves the account from purpose 44' to purpose 49'.
    assertEquals("m/49'/0'/3'", this.<ReadableMap>call("exportWalletMetadata", "id", id).getString("path"));
    // Switching back to NONE brings back the wallet's first address.
    assertEquals(wallet.getString("address"), this.<ReadableMap>call("switchBTCWalletMode", "id", id, "password", PASSWORD, "segWit", "NONE").getString("address"));
  }

  @Test
  public void eosWalletsKeysAccountNamesAndPaths() throws Exception {
    // Ties the owner permission to the public key of the imported key.
    JavaOnlyArray permissions = JavaOnlyArray.of(JavaOnlyMap.of("permission", "owner", "publicKey", EOS_PUBLIC));
    ReadableMap wallet = call("importWalletFromPrivateKey", "privateKeys", JavaOnlyArray.of(EOS_WIF), "permissions", permissions,
        "accountName", "alice", "password", PASSWORD, "chainType", "EOS", "overwrite", true);
    String id = wallet.getString("id");
    assertEquals(id, this.<ReadableMap>call("findEOSWalletByAccountName", "accountName", "alice").getString("id"));
    // Renaming keeps the wallet id, and a lookup by the new name finds it.
    call("updateEOSWalletAccountName", "id", id, "accountName", "bob");
    assertEquals(id, this.<ReadableMap>call("findEOSWalletByAccountName", "accountName", "bob").getString("id"));
    // For EOS, the export resolves an array of privateKey/publicKey maps rather than a single map.
    ReadableMap pair = this.<ReadableArray>call("exportPrivateKey", "id", id, "password", PASSWORD).getMap(0);
    assertEquals(EOS_WIF, pair.getString("privateKey"));
    assertEquals(EOS_PUBLIC, pair.getString("publicKey"));

    String mnemonicId = this.<ReadableMap>call("importWalletFromMnemonic", "mnemonic", ABANDON, "path", "m/44'/194'/0'/0/0",
        "permissions", new JavaOnlyArray(), "password", PASSWORD, "chainType", "EOS", "overwrite", true).getString("id");
    // The stored public key must match a fresh derivation at m/44'/194'/0'/0/0.
    String before = call("getPublicKey", "id", mnemonicId, "password", PASSWORD, "chainType", "EOS", "address", "");
    assertEquals(before, this.<String>call("mnemonicToPublicKey", "mnemonic", ABANDON, "path", "m/44'/194'/0'/0/0", "encodeTo", "EOS"));
    // Migration moves the wallet to index 1, and its public key then matches that path's
    // derivation.
    call("migrateEOSDerivingToMnemonicPath", "id", mnemonicId, "password", PASSWORD, "path", "m/44'/194'/0'/0/1");
    assertEquals(this.<String>call("mnemonicToPublicKey", "mnemonic", ABANDON, "path", "m/44'/194'/0'/0/1", "encodeTo", "EOS"),
        this.<String>call("getPublicKey", "id", mnemonicId, "password", PASSWORD, "chainType", "EOS", "address", ""));
  }

  @Test
  public void decryptDataChecksThePassword() throws Exception {
    byte[] plain = "secret data".getBytes(StandardCharsets.UTF_8);
    // The key is the first 16 bytes of the password's SHA-256, and the IV is the 16-byte salt
    // decoded from hex.
    byte[] key = Arrays.copyOf(Sha256Hash.hash(PASSWORD.getBytes(StandardCharsets.UTF_8)), 16);
    String salt = "e65cc9bdc3ad15a9f6e0931b24fbf3cf";
    Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Hex.decode(salt)));
    // cipherText is hex(AES-CTR ciphertext) followed by hex(SHA-256 of the plaintext): 22 + 64 hex
    // digits for these 11 bytes. decryptData resolves the plaintext as hex.
    String cipherText = Hex.toHexString(cipher.doFinal(plain)) + Hex.toHexString(Sha256Hash.hash(plain));
    assertEquals(Hex.toHexString(plain), call("decryptData", "cipherText", cipherText, "password", PASSWORD));
    // A wrong password derives a different key, and the call answers password_incorrect.
    assertEquals("password_incorrect", error("decryptData", "cipherText", cipherText, "password", "wrong"));
  }

  @Test
  public void encXPubEncryptsWithAesCbc() throws Exception {
    // encXPub returns Base64 of an AES-CBC/PKCS5 ciphertext under Util's shared key and IV, so
    // decrypting with those gives the input back.
    byte[] encrypted = Base64.getDecoder().decode(Util.encXPub("xpub-data"));
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Hex.decode(Util.XPubCommonKey128), "AES"), new IvParameterSpec(Hex.decode(Util.XPubCommonIv)));
    assertEquals("xpub-data", new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
  }

  static String web3jAddress(Bip32ECKeyPair key) {
    // Returns the mixed-case checksummed address, the form the wallet addresses are compared in.
    return org.web3j.crypto.Keys.toChecksumAddress(org.web3j.crypto.Keys.getAddress(key));
  }
}
