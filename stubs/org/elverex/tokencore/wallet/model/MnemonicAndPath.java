// Stand-in for the wallet core library (org.elverex.tokencore, not served): a mnemonic and the
// derivation path a wallet uses.
package org.elverex.tokencore.wallet.model;

public class MnemonicAndPath {
  private final String mnemonic;
  private final String path;

  public MnemonicAndPath(String mnemonic, String path) {
    this.mnemonic = mnemonic;
    this.path = path;
  }

  public String getMnemonic() {
    return mnemonic;
  }

  public String getPath() {
    return path;
  }
}
