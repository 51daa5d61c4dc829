/*
 * Checks that Robolectric starts the app's own MainApplication and that JsBridge finds exactly two
 * native modules, in a set order. It also checks that generateMnemonic returns a valid twelve-word
 * BIP39 phrase that differs between two calls.
 */
package org.elverex.imtoken.newarchitecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;

import java.util.Arrays;
import java.util.Map;

import org.bitcoinj.crypto.MnemonicCode;
import org.elverex.imtoken.MainApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void appStartsAndItsHostGivesTheModules() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
    // modules() fills a LinkedHashMap, so this order-sensitive comparison checks package order
    // too.
    assertEquals(Arrays.asList("WalletAPI", "HelpScoutModule"), Arrays.asList(JsBridge.modules().keySet().toArray()));
  }

  @Test
  public void generateMnemonicGivesNewTwelveWordMnemonics() throws Exception {
    NativeModule wallet = JsBridge.modules().get("WalletAPI");
    String first = JsBridge.call(wallet, "generateMnemonic", new JavaOnlyMap());
    String second = JsBridge.call(wallet, "generateMnemonic", new JavaOnlyMap());
    assertEquals(12, first.split(" ").length);
    // check throws when a word is unknown or the checksum does not match.
    MnemonicCode.INSTANCE.check(Arrays.asList(first.split(" ")));
    assertNotEquals(first, second);
  }
}
