// Stand-in for the wallet core library (org.elverex.tokencore, not served): a Bitcoin HD wallet;
// its mnemonic path is the account path, and its account public key gives new addresses.
package org.elverex.tokencore.wallet.keystore;

import org.bitcoinj.crypto.DeterministicKey;
import org.elverex.tokencore.foundation.crypto.Crypto;
import org.elverex.tokencore.wallet.model.Metadata;

public class HDMnemonicKeystore extends MnemonicKeystore {
  private DeterministicKey accountKey;

  public HDMnemonicKeystore(Metadata metadata, Crypto crypto, String mnemonicPath, DeterministicKey accountKey) {
    super(metadata, "", crypto, mnemonicPath);
    this.accountKey = accountKey;
  }

  public DeterministicKey getAccountKey() {
    return accountKey;
  }

  public void setAccountKey(DeterministicKey accountKey) {
    this.accountKey = accountKey;
  }
}
