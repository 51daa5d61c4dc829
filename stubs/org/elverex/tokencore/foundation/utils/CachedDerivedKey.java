// Stand-in for the wallet core library (org.elverex.tokencore, not served): a derived key that a
// one-off password stands for.
package org.elverex.tokencore.foundation.utils;

public class CachedDerivedKey {
  private final String password;
  private final byte[] derivedKey;

  public CachedDerivedKey(String password, byte[] derivedKey) {
    this.password = password;
    this.derivedKey = derivedKey;
  }

  public boolean isSamePassword(String password) {
    return this.password.equals(password);
  }

  public byte[] getDerivedKey() {
    return derivedKey;
  }
}
