// Stand-in for the wallet core library (org.elverex.tokencore, not served): a secret encrypted
// under a password, in the "crypto" layout of an Ethereum V3 keystore (scrypt or pbkdf2,
// aes-128-ctr, keccak MAC).
package org.elverex.tokencore.foundation.crypto;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.generators.SCrypt;
import org.bouncycastle.crypto.params.KeyParameter;
import org.elverex.tokencore.foundation.utils.CachedDerivedKey;
import org.elverex.tokencore.foundation.utils.NumericUtil;
import org.elverex.tokencore.wallet.model.TokenException;
import org.web3j.crypto.Hash;

public class Crypto {
  private static final String CIPHER = "aes-128-ctr";
  private static final int SCRYPT_N = 4096;
  private static final int SCRYPT_R = 8;
  private static final int SCRYPT_P = 1;

  private final String kdf;
  private final byte[] salt;
  private final int n, r, p, c;
  private final byte[] iv;
  private final byte[] cipherText;
  private final byte[] mac;
  private CachedDerivedKey cachedDerivedKey;

  private Crypto(String kdf, byte[] salt, int n, int r, int p, int c, byte[] iv, byte[] cipherText, byte[] mac) {
    this.kdf = kdf;
    this.salt = salt;
    this.n = n;
    this.r = r;
    this.p = p;
    this.c = c;
    this.iv = iv;
    this.cipherText = cipherText;
    this.mac = mac;
  }

  public static Crypto createCrypto(String password, byte[] secret) {
    byte[] salt = NumericUtil.generateRandomBytes(32);
    byte[] iv = NumericUtil.generateRandomBytes(16);
    byte[] derivedKey = SCrypt.generate(password.getBytes(StandardCharsets.UTF_8), salt, SCRYPT_N, SCRYPT_R, SCRYPT_P, 32);
    byte[] cipherText = ctr(derivedKey, iv, secret);
    return new Crypto("scrypt", salt, SCRYPT_N, SCRYPT_R, SCRYPT_P, 0, iv, cipherText, mac(derivedKey, cipherText));
  }

  /** Reads the "crypto" object of a V3 keystore. */
  public static Crypto fromJson(JsonNode json) {
    if (!CIPHER.equals(json.path("cipher").asText())) {
      throw new TokenException("unsupported_cipher");
    }
    JsonNode params = json.path("kdfparams");
    String kdf = json.path("kdf").asText();
    if (!kdf.equals("scrypt") && !kdf.equals("pbkdf2")) {
      throw new TokenException("unsupported_kdf");
    }
    return new Crypto(kdf, NumericUtil.hexToBytes(params.path("salt").asText()),
        params.path("n").asInt(), params.path("r").asInt(), params.path("p").asInt(), params.path("c").asInt(),
        NumericUtil.hexToBytes(json.path("cipherparams").path("iv").asText()),
        NumericUtil.hexToBytes(json.path("ciphertext").asText()),
        NumericUtil.hexToBytes(json.path("mac").asText()));
  }

  public ObjectNode toJson() {
    ObjectMapper mapper = new ObjectMapper();
    ObjectNode json = mapper.createObjectNode();
    json.put("cipher", CIPHER);
    json.put("ciphertext", NumericUtil.bytesToHex(cipherText));
    json.putObject("cipherparams").put("iv", NumericUtil.bytesToHex(iv));
    json.put("kdf", kdf);
    ObjectNode params = json.putObject("kdfparams").put("dklen", 32).put("salt", NumericUtil.bytesToHex(salt));
    if (kdf.equals("scrypt")) {
      params.put("n", n).put("r", r).put("p", p);
    } else {
      params.put("c", c).put("prf", "hmac-sha256");
    }
    json.put("mac", NumericUtil.bytesToHex(mac));
    return json;
  }

  public byte[] decrypt(String password) {
    byte[] derivedKey = getDerivedKey(password);
    return ctr(derivedKey, iv, cipherText);
  }

  public boolean verifyPassword(String password) {
    return verifyDerivedKey(deriveKey(password));
  }

  public byte[] getDerivedKey(String password) {
    byte[] derivedKey = deriveKey(password);
    if (!verifyDerivedKey(derivedKey)) {
      throw new TokenException("password_incorrect");
    }
    return derivedKey;
  }

  public boolean verifyDerivedKey(byte[] derivedKey) {
    return derivedKey.length == 32 && MessageDigest.isEqual(mac, mac(derivedKey, cipherText));
  }

  public void setCachedDerivedKey(CachedDerivedKey cachedDerivedKey) {
    this.cachedDerivedKey = cachedDerivedKey;
  }

  public void clearCachedDerivedKey() {
    this.cachedDerivedKey = null;
  }

  private byte[] deriveKey(String password) {
    CachedDerivedKey cached = cachedDerivedKey;
    if (cached != null && cached.isSamePassword(password)) {
      return cached.getDerivedKey();
    }
    byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
    if (kdf.equals("scrypt")) {
      return SCrypt.generate(passwordBytes, salt, n, r, p, 32);
    }
    PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
    generator.init(passwordBytes, salt, c);
    return ((KeyParameter) generator.generateDerivedParameters(256)).getKey();
  }

  private static byte[] mac(byte[] derivedKey, byte[] cipherText) {
    byte[] input = Arrays.copyOfRange(derivedKey, 16, 32 + cipherText.length);
    System.arraycopy(cipherText, 0, input, 16, cipherText.length);
    return Hash.sha3(input);
  }

  private static byte[] ctr(byte[] derivedKey, byte[] iv, byte[] data) {
    try {
      return AES.crypt("AES/CTR/NoPadding", Cipher.ENCRYPT_MODE, data, Arrays.copyOf(derivedKey, 16), iv);
    } catch (Exception e) {
      throw new TokenException("crypto_error");
    }
  }
}
