/*
 * Encrypts an extended public key string with AES-CBC under the fixed key and IV kept in this
 * class, and returns the result as Base64.
 */
package org.elverex.imtoken.nativemodule.walletapi;

import com.google.common.io.BaseEncoding;

import org.elverex.tokencore.foundation.crypto.AES;
import org.elverex.tokencore.wallet.model.TokenException;
import org.spongycastle.util.encoders.Hex;

public class Util {
    public static String XPubCommonIv = "9C0C30889CBCC5E01AB5B2BB88715799";
    public static String XPubCommonKey128 = "B888D25EC8C12BD5043777B1AC49F872";

    /**
     * Any exception, including one from a null xpub, is replaced by encrypt_xpub_error, and the
     * cause is dropped.
     */
    public static String encXPub(String xpub) {
        try {
            byte[] key = Hex.decode(XPubCommonKey128);
            byte[] result = AES.encryptByCBC(xpub.getBytes(), key, Hex.decode(XPubCommonIv));
            return BaseEncoding.base64().encode(result);
        } catch (Exception e) {
            throw new TokenException("encrypt_xpub_error");
        }
    }
}
