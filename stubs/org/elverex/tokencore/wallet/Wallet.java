// Stand-in for the wallet core library (org.elverex.tokencore, not served): a wallet and the keys
// that its password opens.
package org.elverex.tokencore.wallet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.crypto.DeterministicKey;
import org.elverex.tokencore.wallet.keystore.EOSKeystore;
import org.elverex.tokencore.wallet.keystore.HDMnemonicKeystore;
import org.elverex.tokencore.wallet.keystore.Keystore;
import org.elverex.tokencore.wallet.keystore.MnemonicKeystore;
import org.elverex.tokencore.wallet.model.KeyPair;
import org.elverex.tokencore.wallet.model.Metadata;
import org.elverex.tokencore.wallet.model.TokenException;

public class Wallet {
  private final Keystore keystore;

  public Wallet(Keystore keystore) {
    this.keystore = keystore;
  }

  public String getId() {
    return keystore.getId();
  }

  public String getAddress() {
    return keystore.getAddress();
  }

  public Metadata getMetadata() {
    return keystore.getMetadata();
  }

  public Keystore getKeystore() {
    return keystore;
  }

  public boolean verifyDerivedKey(byte[] derivedKey) {
    return keystore.getCrypto().verifyDerivedKey(derivedKey);
  }

  /** The mnemonic, where the wallet has one; null for a private-key wallet. */
  public String decryptMnemonic(String password) {
    byte[] secret = keystore.getCrypto().decrypt(password);
    boolean hasMnemonic = keystore instanceof MnemonicKeystore && ((MnemonicKeystore) keystore).getMnemonicPath() != null;
    return hasMnemonic ? new String(secret, StandardCharsets.UTF_8) : null;
  }

  /** The wallet's keys: one, or for EOS each of its keys. */
  public List<ECKey> decryptKeys(String password) {
    byte[] secret = keystore.getCrypto().decrypt(password);
    List<ECKey> keys = new ArrayList<>();
    if (keystore instanceof HDMnemonicKeystore) {
      keys.add(ChainKeys.derive(new String(secret, StandardCharsets.UTF_8), mnemonicPath() + "/0/0"));
    } else if (keystore instanceof MnemonicKeystore && mnemonicPath() != null) {
      keys.add(ChainKeys.derive(new String(secret, StandardCharsets.UTF_8), mnemonicPath()));
    } else {
      for (int i = 0; i < secret.length; i += 32) {
        keys.add(ECKey.fromPrivate(Arrays.copyOfRange(secret, i, i + 32), keystore.isCompressed()));
      }
    }
    return keys;
  }

  public byte[] decryptMainKey(String password) {
    return decryptKeys(password).get(0).getPrivKeyBytes();
  }

  /** A Bitcoin HD wallet's private account key; its keys lie at paths relative to it, such as "0/3". */
  public DeterministicKey decryptAccountKey(String password) {
    return ChainKeys.derive(decryptMnemonic(password), mnemonicPath());
  }

  public List<KeyPair> exportPrivateKeys(String password) {
    List<KeyPair> keyPairs = new ArrayList<>();
    for (ECKey key : decryptKeys(password)) {
      keyPairs.add(new KeyPair(ChainKeys.eosWif(key), ChainKeys.eosPublicKey(key)));
    }
    return keyPairs;
  }

  public String newReceiveAddress(int index) {
    return hdAddress(0, index);
  }

  public String hdAddress(int change, int index) {
    if (!(keystore instanceof HDMnemonicKeystore)) {
      throw new TokenException("not_hd_wallet");
    }
    ECKey key = ChainKeys.deriveChild(((HDMnemonicKeystore) keystore).getAccountKey(), change + "/" + index);
    return ChainKeys.address(getMetadata(), key);
  }

  public List<String> getEOSPublicKeys() {
    return keystore instanceof EOSKeystore ? ((EOSKeystore) keystore).getPublicKeys() : new ArrayList<>();
  }

  private String mnemonicPath() {
    return ((MnemonicKeystore) keystore).getMnemonicPath();
  }
}
