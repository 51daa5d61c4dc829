// Stand-in for the wallet core library (org.elverex.tokencore, not served): the identity made from
// one mnemonic, its wallets, and the keys it encrypts and signs with.
package org.elverex.tokencore.wallet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.bitcoinj.core.Base58;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.HDUtils;
import org.elverex.tokencore.foundation.crypto.AES;
import org.elverex.tokencore.foundation.crypto.Crypto;
import org.elverex.tokencore.foundation.utils.NumericUtil;
import org.elverex.tokencore.wallet.model.Metadata;
import org.elverex.tokencore.wallet.model.TokenException;
import org.elverex.tokencore.wallet.transaction.EthereumSign;

public class Identity {
  private static Identity currentIdentity;

  private final String identifier;
  private final String ipfsId;
  private final Metadata metadata;
  private final Crypto crypto;
  private final byte[] encKey;
  private final byte[] macKey;
  private final List<String> walletIds = new ArrayList<>();

  private Identity(String mnemonic, Metadata metadata, String password) {
    DeterministicKey masterKey = HDKeyDerivation.createMasterPrivateKey(ChainKeys.seed(mnemonic));
    byte[] privateKey = masterKey.getPrivKeyBytes();
    this.identifier = "im" + Base58.encode(Utils.sha256hash160(masterKey.getPubKey()));
    this.ipfsId = Base58.encode(ChainKeys.concat(new byte[] {0x12, 0x20},
        Sha256Hash.hash(ChainKeys.concat(masterKey.getPubKey(), "ipfs".getBytes()))));
    this.encKey = Arrays.copyOf(Sha256Hash.hash(ChainKeys.concat(privateKey, "encKey".getBytes())), 16);
    this.macKey = Sha256Hash.hash(ChainKeys.concat(privateKey, "macKey".getBytes()));
    this.metadata = metadata;
    this.crypto = Crypto.createCrypto(password, mnemonic.trim().getBytes(StandardCharsets.UTF_8));
  }

  public static Identity createIdentity(String name, String password, String passwordHint, String network, String segWit) {
    return recoverIdentity(WalletManager.generateMnemonic(), name, password, passwordHint, network, segWit);
  }

  /** Makes the identity of the mnemonic, with default Ethereum and Bitcoin wallets, and makes it current. */
  public static Identity recoverIdentity(String mnemonic, String name, String password, String passwordHint,
      String network, String segWit) {
    Identity identity = new Identity(mnemonic, new Metadata(null, network, name, passwordHint, segWit, "MNEMONIC"), password);
    identity.deriveWallets(Arrays.asList(ChainKeys.ETHEREUM, ChainKeys.BITCOIN), password);
    currentIdentity = identity;
    return identity;
  }

  public static Identity getCurrentIdentity() {
    if (currentIdentity == null) {
      throw new TokenException("identity_not_exist");
    }
    return currentIdentity;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getIpfsId() {
    return ipfsId;
  }

  public List<Wallet> getWallets() {
    return WalletManager.findWalletsByIds(walletIds);
  }

  public String exportIdentity(String password) {
    return new String(crypto.decrypt(password), StandardCharsets.UTF_8);
  }

  public void deleteIdentity(String password) {
    crypto.getDerivedKey(password);
    WalletManager.removeWallets(walletIds);
    if (currentIdentity == this) {
      currentIdentity = null;
    }
  }

  public List<Wallet> deriveWallets(List<String> chainTypes, String password) {
    String mnemonic = exportIdentity(password);
    List<Wallet> wallets = new ArrayList<>();
    for (String chainType : chainTypes) {
      Metadata walletMetadata = new Metadata(chainType, metadata.getNetwork(), chainType, metadata.getPasswordHint(),
          metadata.getSegWit(), "MNEMONIC");
      Wallet wallet = WalletManager.importWalletFromMnemonic(walletMetadata, mnemonic, null, password, true);
      walletIds.add(wallet.getId());
      wallets.add(wallet);
    }
    return wallets;
  }

  /** AES-128-CBC under a key from the mnemonic; hex of IV, cipher text and HMAC-SHA512 over both. */
  public String encryptDataToIPFS(String content) {
    try {
      byte[] iv = NumericUtil.generateRandomBytes(16);
      byte[] encrypted = ChainKeys.concat(iv, AES.encryptByCBC(content.getBytes(StandardCharsets.UTF_8), encKey, iv));
      return NumericUtil.bytesToHex(ChainKeys.concat(encrypted, HDUtils.hmacSha512(macKey, encrypted)));
    } catch (Exception e) {
      throw new TokenException("encrypt_data_error");
    }
  }

  public String decryptDataFromIPFS(String encrypted) {
    byte[] data = NumericUtil.hexToBytes(encrypted);
    if (data.length < 16 + 64) {
      throw new TokenException("invalid_encrypted_data");
    }
    byte[] body = Arrays.copyOf(data, data.length - 64);
    if (!MessageDigest.isEqual(Arrays.copyOfRange(data, data.length - 64, data.length), HDUtils.hmacSha512(macKey, body))) {
      throw new TokenException("invalid_encrypted_data");
    }
    try {
      byte[] plain = AES.crypt("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, Arrays.copyOfRange(body, 16, body.length),
          encKey, Arrays.copyOf(body, 16));
      return new String(plain, StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new TokenException("invalid_encrypted_data");
    }
  }

  /** Signs "accessTime.identifier.deviceToken" as an Ethereum signed message with the key at m/44'/60'/0'/0/0. */
  public String signAuthenticationMessage(int accessTime, String deviceToken, String password) {
    String message = accessTime + "." + identifier + "." + deviceToken;
    byte[] key = ChainKeys.derive(exportIdentity(password), "m/44'/60'/0'/0/0").getPrivKeyBytes();
    return EthereumSign.signStr(message, key);
  }
}
