// Stand-in for the wallet core library (org.elverex.tokencore, not served): checks an Ethereum
// address, and its EIP-55 checksum where it has mixed case.
package org.elverex.tokencore.wallet.validators;

import org.elverex.tokencore.wallet.model.TokenException;
import org.web3j.crypto.Keys;

public class ETHAddressValidator {
  private final String address;

  public ETHAddressValidator(String address) {
    this.address = address;
  }

  public void validate() {
    if (!address.matches("^0x[0-9a-fA-F]{40}$")) {
      throw new TokenException("address_invalid");
    }
    String hex = address.substring(2);
    boolean mixedCase = !hex.equals(hex.toLowerCase()) && !hex.equals(hex.toUpperCase());
    if (mixedCase && !Keys.toChecksumAddress(address).equals(address)) {
      throw new TokenException("address_checksum_invalid");
    }
  }
}
