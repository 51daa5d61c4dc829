// Stand-in for the wallet core library (org.elverex.tokencore, not served): a Cosmos sign
// document, signed with secp256k1 over its SHA-256 (r and s, base64).
package org.elverex.tokencore.wallet.transaction;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Utils;
import org.elverex.tokencore.wallet.Wallet;

public class CosmosTransaction {
  private final String data;

  public CosmosTransaction(String data) {
    this.data = data;
  }

  public TxSignResult signTransaction(String chainId, String password, Wallet wallet) {
    ECKey key = ECKey.fromPrivate(wallet.decryptMainKey(password));
    ECKey.ECDSASignature signature = key.sign(Sha256Hash.of(data.getBytes(StandardCharsets.UTF_8)));
    byte[] rs = new byte[64];
    System.arraycopy(Utils.bigIntegerToBytes(signature.r, 32), 0, rs, 0, 32);
    System.arraycopy(Utils.bigIntegerToBytes(signature.s, 32), 0, rs, 32, 32);
    return new TxSignResult(Base64.getEncoder().encodeToString(rs), "", null);
  }
}
