// Stand-in for the wallet core library (org.elverex.tokencore, not served): a wallet's stored
// part: its id, address, metadata and the secret (a private key) encrypted under its password.
package org.elverex.tokencore.wallet.keystore;

import java.util.UUID;

import org.elverex.tokencore.foundation.crypto.Crypto;
import org.elverex.tokencore.wallet.model.Metadata;

public class Keystore {
  private final String id = UUID.randomUUID().toString();
  private String address;
  private final Metadata metadata;
  private final Crypto crypto;
  // Whether a private-key wallet's key takes the compressed public key (as its WIF says).
  private boolean compressed = true;

  public Keystore(Metadata metadata, String address, Crypto crypto) {
    this.metadata = metadata;
    this.address = address;
    this.crypto = crypto;
  }

  public String getId() {
    return id;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public Metadata getMetadata() {
    return metadata;
  }

  public Crypto getCrypto() {
    return crypto;
  }

  public boolean isCompressed() {
    return compressed;
  }

  public void setCompressed(boolean compressed) {
    this.compressed = compressed;
  }

  public boolean verifyPassword(String password) {
    return crypto.verifyPassword(password);
  }
}
