// Stand-in for the wallet core library (org.elverex.tokencore, not served): a private key and its
// public key, in the chain's text forms.
package org.elverex.tokencore.wallet.model;

public class KeyPair {
  private final String privateKey;
  private final String publicKey;

  public KeyPair(String privateKey, String publicKey) {
    this.privateKey = privateKey;
    this.publicKey = publicKey;
  }

  public String getPrivateKey() {
    return privateKey;
  }

  public String getPublicKey() {
    return publicKey;
  }
}
