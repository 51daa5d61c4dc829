// Stand-in for the wallet core library (org.elverex.tokencore, not served): Ethereum signed
// messages (r, s, v in hex) and the recovery of their signer's address, through web3j.
package org.elverex.tokencore.wallet.transaction;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.elverex.tokencore.foundation.utils.NumericUtil;
import org.elverex.tokencore.wallet.model.TokenException;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;

public class EthereumSign {

  /** Signs hex data ("0x…") as bytes, any other data as UTF-8 text. */
  public static String personalSign(String data, byte[] prvKeyBytes) {
    return data.startsWith("0x") && NumericUtil.isValidHex(data) ? signHex(data, prvKeyBytes) : signStr(data, prvKeyBytes);
  }

  public static String signHex(String data, byte[] prvKeyBytes) {
    return sign(NumericUtil.hexToBytes(data), prvKeyBytes);
  }

  public static String signStr(String data, byte[] prvKeyBytes) {
    return sign(data.getBytes(StandardCharsets.UTF_8), prvKeyBytes);
  }

  public static String recoverAddressFromHex(String data, String signature) {
    return recover(NumericUtil.hexToBytes(data), signature);
  }

  public static String recoverAddressFromStr(String data, String signature) {
    return recover(data.getBytes(StandardCharsets.UTF_8), signature);
  }

  private static String sign(byte[] message, byte[] prvKeyBytes) {
    Sign.SignatureData signature = Sign.signPrefixedMessage(message, ECKeyPair.create(prvKeyBytes));
    byte[] r = signature.getR();
    byte[] s = signature.getS();
    byte[] v = signature.getV();
    return NumericUtil.bytesToHex(r) + NumericUtil.bytesToHex(s) + NumericUtil.bytesToHex(v);
  }

  private static String recover(byte[] message, String signature) {
    byte[] bytes = NumericUtil.hexToBytes(signature);
    if (bytes.length != 65) {
      throw new TokenException("invalid_signature");
    }
    byte v = bytes[64] < 27 ? (byte) (bytes[64] + 27) : bytes[64];
    Sign.SignatureData data = new Sign.SignatureData(v, Arrays.copyOfRange(bytes, 0, 32), Arrays.copyOfRange(bytes, 32, 64));
    try {
      return NumericUtil.prependHexPrefix(Keys.getAddress(Sign.signedPrefixedMessageToKey(message, data)));
    } catch (Exception e) {
      throw new TokenException("invalid_signature");
    }
  }
}
