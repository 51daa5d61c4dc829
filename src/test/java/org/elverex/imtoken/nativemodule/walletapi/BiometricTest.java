/*
 * Exercises WalletAPI's fingerprint-guarded derived-key cache under Robolectric. setUp turns on
 * the fingerprint feature with one enrolled finger, makes sure a provider named AndroidKeyStore
 * exists, resumes a real activity and imports one Ethereum wallet. Each test then starts a call,
 * idles the main looper until the "FP" dialog shows, and settles it through the shadow
 * FingerprintManager.
 */
package org.elverex.imtoken.nativemodule.walletapi;

import static org.elverex.imtoken.nativemodule.walletapi.WalletKeysTest.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;

import java.security.Security;

import org.elverex.imtoken.nativemodule.R;
import org.elverex.imtoken.newarchitecture.JsBridge;
import org.elverex.imtoken.robolectric.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

/** The fingerprint-protected cache of a wallet's derived key, with the device's parts played by stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
  NativeModule api;
  Activity activity;
  ShadowFingerprintManager finger;
  String id;

  @Before
  public void setUp() throws Exception {
    // The provider list is process-wide and setUp runs before every test, so the provider is added
    // only when absent.
    if (Security.getProvider("AndroidKeyStore") == null) {
      Security.addProvider(new AndroidKeyStoreProvider());
    }
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    finger = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    finger.setIsHardwareDetected(true);
    finger.setDefaultFingerprints(1);
    api = JsBridge.modules().get("WalletAPI");
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Makes this activity the context's resumed host; fingerprintDialog later looks for the dialog
    // on its fragment manager.
    JsBridge.context.onHostResume(activity);
    // Passing overwrite true lets every setUp import the same key again without an
    // address_already_exist error.
    id = JsBridge.<ReadableMap>call(api, "importWalletFromPrivateKey", JavaOnlyMap.of("privateKey", WalletSignTest.ETH_KEY,
        "password", PASSWORD, "chainType", "ETHEREUM", "overwrite", true)).getString("id");
  }

  /** Runs the main looper until the fingerprint dialog shows. */
  Dialog fingerprintDialog() {
    // The loop exits only once the dialog is showing, so if it never appears the test spins
    // forever.
    while (true) {
      // Each pass runs pending main-thread work, such as committing the fragment and showing its
      // dialog.
      shadowOf(Looper.getMainLooper()).idle();
      BiometricDialogV23 fragment = (BiometricDialogV23) activity.getFragmentManager().findFragmentByTag("FP");
      if (fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing()) {
        assertNotNull(((ImageView) fragment.getDialog().findViewById(R.id.img_fingerprint)).getDrawable());
        return fragment.getDialog();
      }
    }
  }

  @Test
  public void checkBiometricModeFollowsTheSensor() throws Exception {
    assertEquals("fingerprint", JsBridge.call(api, "checkBiometricMode", new JavaOnlyMap()));
    // With zero enrolled fingerprints the mode drops to none, even though the hardware is still
    // detected.
    finger.setDefaultFingerprints(0);
    assertEquals("none", JsBridge.call(api, "checkBiometricMode", new JavaOnlyMap()));
  }

  @Test
  public void cachedDerivedKeySignsInPlaceOfThePassword() throws Exception {
    // start returns a pending promise that settles only after the fingerprint step ends.
    JsBridge.JsPromise cached = JsBridge.start(api, "cacheDerivedKey", JavaOnlyMap.of("id", id, "password", PASSWORD));
    fingerprintDialog();
    finger.authenticationSucceeds();
    assertEquals(true, ((ReadableMap) cached.await().value).getBoolean("enableDerivedKey"));

    JsBridge.JsPromise read = JsBridge.start(api, "getDerivedKey", JavaOnlyMap.of("id", id));
    Dialog dialog = fingerprintDialog();
    // A failed match keeps the dialog open with the failure marker and the try-again subtitle; a
    // help message then goes through the callback the shadow kept, and the second attempt
    // succeeds.
    finger.authenticationFails();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_failed).getVisibility());
    assertEquals(activity.getString(R.string.fingerprint_try_again), ((TextView) dialog.findViewById(R.id.tv_subtitle)).getText().toString());
    ((FingerprintManager.AuthenticationCallback) ReflectionHelpers.getField(finger, "pendingCallback")).onAuthenticationHelp(1, "partial");
    finger.authenticationSucceeds();
    String derivedKey = ((ReadableMap) read.await().value).getString("derivedKey");

    String withPassword = JsBridge.call(api, "personalSign", JavaOnlyMap.of("id", id, "password", PASSWORD, "data", "hi"));
    // The key read back through the fingerprint signs "hi" exactly as the password does.
    assertEquals(withPassword, JsBridge.call(api, "personalSign", JavaOnlyMap.of("id", id, "derivedKey", derivedKey, "data", "hi")));

    JsBridge.call(api, "deleteDerivedKey", JavaOnlyMap.of("id", id));
    // After deletion, reading the key fails with keystore_key_error.
    assertEquals("keystore_key_error", JsBridge.error(api, "getDerivedKey", JavaOnlyMap.of("id", id)));
  }

  @Test
  public void cancelButtonEndsTheCall() throws Exception {
    JsBridge.JsPromise cached = JsBridge.start(api, "cacheDerivedKey", JavaOnlyMap.of("id", id, "password", PASSWORD));
    // Pressing cancel settles the pending call with the biometrics_cancel error code.
    fingerprintDialog().findViewById(R.id.btn_cancel).performClick();
    assertEquals("biometrics_cancel", cached.await().error);
  }
}
