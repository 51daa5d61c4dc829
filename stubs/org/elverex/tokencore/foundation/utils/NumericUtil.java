// Stand-in for the wallet core library (org.elverex.tokencore, not served): hex and random helpers.
package org.elverex.tokencore.foundation.utils;

import java.security.SecureRandom;

import org.spongycastle.util.encoders.Hex;

public class NumericUtil {
  private static final SecureRandom RANDOM = new SecureRandom();

  public static byte[] generateRandomBytes(int size) {
    byte[] bytes = new byte[size];
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  public static boolean isValidHex(String value) {
    return value != null && value.matches("^(0x)?[0-9a-fA-F]+$");
  }

  public static String cleanHexPrefix(String value) {
    return value.startsWith("0x") ? value.substring(2) : value;
  }

  public static String prependHexPrefix(String value) {
    return value.startsWith("0x") ? value : "0x" + value;
  }

  public static byte[] hexToBytes(String hex) {
    String clean = cleanHexPrefix(hex);
    return Hex.decode(clean.length() % 2 == 0 ? clean : "0" + clean);
  }

  public static String bytesToHex(byte[] bytes) {
    return Hex.toHexString(bytes);
  }
}
