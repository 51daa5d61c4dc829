// Stand-in for the wallet core library (org.elverex.tokencore, not served): a keystore whose
// secret is a BIP39 mnemonic, and the path that its key is derived at.
package org.elverex.tokencore.wallet.keystore;

import org.elverex.tokencore.foundation.crypto.Crypto;
import org.elverex.tokencore.wallet.model.Metadata;

public class MnemonicKeystore extends Keystore {
  private String mnemonicPath;

  public MnemonicKeystore(Metadata metadata, String address, Crypto crypto, String mnemonicPath) {
    super(metadata, address, crypto);
    this.mnemonicPath = mnemonicPath;
  }

  public String getMnemonicPath() {
    return mnemonicPath;
  }

  public void setMnemonicPath(String mnemonicPath) {
    this.mnemonicPath = mnemonicPath;
  }
}
