// Stand-in for the wallet core library (org.elverex.tokencore, not served): AES through the JCA.
package org.elverex.tokencore.foundation.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

  public static byte[] encryptByCBC(byte[] data, byte[] key, byte[] iv) throws Exception {
    return crypt("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, data, key, iv);
  }

  public static byte[] crypt(String transformation, int mode, byte[] data, byte[] key, byte[] iv) throws Exception {
    Cipher cipher = Cipher.getInstance(transformation);
    cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return cipher.doFinal(data);
  }
}
