// Stand-in for the wallet core library (org.elverex.tokencore, not served): EOS transactions,
// each signed over sha256(chainId || serialized transaction || 32 zero bytes) with the named keys.
package org.elverex.tokencore.wallet.transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.elverex.tokencore.foundation.utils.NumericUtil;
import org.elverex.tokencore.wallet.ChainKeys;
import org.elverex.tokencore.wallet.Wallet;
import org.elverex.tokencore.wallet.model.TokenException;

public class EOSTransaction {
  private final List<ToSignObj> toSignObjs;

  public EOSTransaction(List<ToSignObj> toSignObjs) {
    this.toSignObjs = toSignObjs;
  }

  public List<TxSignResult> signTransactions(String chainId, String password, Wallet wallet) {
    Map<String, ECKey> keys = new HashMap<>();
    for (ECKey key : wallet.decryptKeys(password)) {
      keys.put(ChainKeys.eosPublicKey(key), key);
    }
    List<TxSignResult> results = new ArrayList<>();
    for (ToSignObj toSignObj : toSignObjs) {
      byte[] transaction = NumericUtil.hexToBytes(toSignObj.txHex);
      byte[] digest = Sha256Hash.hash(ChainKeys.concat(NumericUtil.hexToBytes(chainId), ChainKeys.concat(transaction, new byte[32])));
      List<String> signatures = new ArrayList<>();
      for (String publicKey : toSignObj.publicKeys) {
        ECKey key = keys.get(publicKey);
        if (key == null) {
          throw new TokenException("eos_public_key_not_found");
        }
        signatures.add(ChainKeys.eosSign(digest, key));
      }
      results.add(new TxSignResult(signatures, NumericUtil.bytesToHex(Sha256Hash.hash(transaction))));
    }
    return results;
  }

  public static class ToSignObj {
    private String txHex;
    private List<String> publicKeys;

    public void setTxHex(String txHex) {
      this.txHex = txHex;
    }

    public void setPublicKeys(List<String> publicKeys) {
      this.publicKeys = publicKeys;
    }
  }
}
