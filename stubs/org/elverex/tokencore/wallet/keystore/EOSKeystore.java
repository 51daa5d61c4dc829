// Stand-in for the wallet core library (org.elverex.tokencore, not served): an EOS wallet; its
// secret is a mnemonic (mnemonic path set) or its private keys, and its address the account name.
package org.elverex.tokencore.wallet.keystore;

import java.util.List;

import org.elverex.tokencore.foundation.crypto.Crypto;
import org.elverex.tokencore.wallet.model.Metadata;

public class EOSKeystore extends MnemonicKeystore {
  private List<String> publicKeys;
  private final List<PermissionObject> permissions;

  public EOSKeystore(Metadata metadata, String accountName, Crypto crypto, String mnemonicPath,
      List<String> publicKeys, List<PermissionObject> permissions) {
    super(metadata, accountName, crypto, mnemonicPath);
    this.publicKeys = publicKeys;
    this.permissions = permissions;
  }

  public List<String> getPublicKeys() {
    return publicKeys;
  }

  public void setPublicKeys(List<String> publicKeys) {
    this.publicKeys = publicKeys;
  }

  public List<PermissionObject> getPermissions() {
    return permissions;
  }

  public static class PermissionObject {
    private String permission;
    private String publicKey;
    private String parent;

    public void setPermission(String permission) {
      this.permission = permission;
    }

    public void setPublicKey(String publicKey) {
      this.publicKey = publicKey;
    }

    public void setParent(String parent) {
      this.parent = parent;
    }
  }
}
