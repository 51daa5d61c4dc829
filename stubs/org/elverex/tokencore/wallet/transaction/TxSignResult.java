// Stand-in for the wallet core library (org.elverex.tokencore, not served): a signed transaction
// and its hashes; for EOS, the signatures of one transaction.
package org.elverex.tokencore.wallet.transaction;

import java.util.Collections;
import java.util.List;

public class TxSignResult {
  private final String signature;
  private final String txHash;
  private final String wtxID;
  private final List<String> signatures;

  public TxSignResult(String signature, String txHash, String wtxID) {
    this.signature = signature;
    this.txHash = txHash;
    this.wtxID = wtxID;
    this.signatures = Collections.singletonList(signature);
  }

  public TxSignResult(List<String> signatures, String txHash) {
    this.signature = signatures.isEmpty() ? null : signatures.get(0);
    this.txHash = txHash;
    this.wtxID = null;
    this.signatures = signatures;
  }

  public String getSignature() {
    return signature;
  }

  public String getTxHash() {
    return txHash;
  }

  public String getWtxID() {
    return wtxID;
  }

  public List<String> getSignatures() {
    return signatures;
  }
}
