// Stand-in for the wallet core library (org.elverex.tokencore, not served): its error, whose
// message is the error code that JavaScript sees.
package org.elverex.tokencore.wallet.model;

public class TokenException extends RuntimeException {
  public TokenException(String message) {
    super(message);
  }
}
