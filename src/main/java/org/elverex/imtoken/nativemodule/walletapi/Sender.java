/*
 * JNA callback that native code calls to send an APDU and get back a string.
 */
package org.elverex.imtoken.nativemodule.walletapi;

import com.sun.jna.Callback;

public interface Sender extends Callback {
    String sendApdu(String path, int timeout);
}
