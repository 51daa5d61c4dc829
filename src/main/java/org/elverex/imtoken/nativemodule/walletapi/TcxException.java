/*
 * Unchecked exception with a message and an optional cause, usable without a throws declaration.
 */
package org.elverex.imtoken.nativemodule.walletapi;

public class TcxException extends RuntimeException {
    public TcxException(String message) {
        super(message);
    }

    public TcxException(String s, Exception e) {
        super(s, e);
    }
}
