/*
 * Encrypts or decrypts a byte array under an AES key in the Android Keystore that requires
 * fingerprint authentication, and stores the ciphertext and IV as hex in private SharedPreferences
 * under a key chosen by the caller. encryptData and decryptData set the direction, then
 * doFinalSync builds the cipher, starts FingerprintManagerCompat.authenticate, shows
 * BiometricDialogV23 and blocks the calling thread on a latch. This object is itself the
 * authentication callback: callbacks on the main thread either finish the cipher or record an
 * error in biometricError and release the latch, after which the blocked thread rethrows any error
 * as a TokenException. The keystore alias and the preference file are the same for every instance.
 */
package org.elverex.imtoken.nativemodule.walletapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.common.base.Strings;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

import org.elverex.tokencore.foundation.utils.NumericUtil;
import org.elverex.tokencore.wallet.model.TokenException;

public class BiometricProtectedData extends FingerprintManagerCompat.AuthenticationCallback {

    private static final String BIOMETRIC_PROTECTED_DATA = "biometric_protected_data";
    private static final String ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEYSTORE_ALIAS = "biometric_protected_data";
    private static final String SP_NAME = "biometric_protected_data";
    public static final String BIOMETRICS_NOT_SUPPORT = "biometrics_not_support";

    /**
     * These strings are thrown as TokenException messages or assigned to biometricError, so
     * callers tell failures apart by the message text.
     */
    public static final String KEYSTORE_KEY_ERROR = "keystore_key_error";
    public static final String KEYSTORE_ERROR = "keystore_error";
    public static final String BIOMETRICS_CANCEL = "biometrics_cancel";
    public static final String BIOMETRICS_PASSWORD = "biometrics_password";
    public static final String BIOMETRICS_TIMEOUT = "biometrics_timeout";
    public static final String BIOMETRICS_LOCKOUT = "biometrics_lockout";
    public static final String BIOMETRICS_LOCKOUT_PERMANENT = "biometrics_lockout_permanent";
    public static final String BIOMETRICS_AUTH_FAILED = "biometrics_auth_failed";

    /**
     * Help ids below zero, which onAuthenticationHelp maps to cancel and password errors;
     * BiometricDialogV23 sends HELP_USER_CANCEL when the user cancels.
     */
    public static final int HELP_USER_CANCEL = -1;
    public static final int HELP_USER_PASSWORD = -2;

    private BiometricDialogV23 biometricDialogV23;
    private KeyStore mKeyStore;
    private CancellationSignal mCancellationSignal;
    /**
     * Holds the plaintext input when encrypting, and is replaced by the decrypted bytes when a
     * decrypt succeeds; decryptData returns it.
     */
    private byte[] mData;
    private ReactApplicationContext mContext;
    /**
     * Read by onAuthenticationSucceeded to choose between encrypting mData and decrypting the
     * stored ciphertext.
     */
    private boolean isEncrypt;
    private String mDataKey;
    /**
     * A new one-count latch for each operation; whichever callback ends the operation releases it.
     */
    private CountDownLatch mLatch;
    private Handler mUiHandler;
    /**
     * Null or empty means success; it is written by callbacks on the main thread and read by the
     * waiting thread only after the latch opens, and that countDown/await pair makes the write
     * visible to the reader.
     */
    private String biometricError = null;

    /**
     * Fails with BIOMETRICS_NOT_SUPPORT when there is no sensor, no enrolled fingerprint, or the
     * AndroidKeyStore cannot be loaded; load(null) is how that provider is initialized.
     */
    public BiometricProtectedData(ReactApplicationContext context, String dataKey) {
        mContext = context;
        mDataKey = dataKey;
        mUiHandler = new Handler(mContext.getMainLooper());


        FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
        if (!fingerprintManagerCompat.isHardwareDetected() || !fingerprintManagerCompat.hasEnrolledFingerprints()) {
            throw new TokenException(BIOMETRICS_NOT_SUPPORT);
        }
        try {
            mKeyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER);
            mKeyStore.load(null);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            throw new TokenException(BIOMETRICS_NOT_SUPPORT);
        }
    }

    public void encryptData(byte[] input) {
        isEncrypt = true;
        // mData must be set before doFinalSync, because the success callback encrypts whatever it
        // holds at that point.
        mData = input;
        doFinalSync();
    }

    public byte[] decryptData() {
        isEncrypt = false;
        doFinalSync();
        return mData;
    }

    private void doFinalSync() {
        // The cipher is built before the thread check, and a fresh latch and cleared error are set
        // before authenticate, so callbacks from this run report into clean state.
        Cipher cipher = createCipher(isEncrypt);
        checkThread();
        mLatch = new CountDownLatch(1);
        biometricError = null;
        authenticate(cipher);
        try {
            // Waits up to five minutes; on timeout throwTimeout cancels the sensor and throws
            // BIOMETRICS_TIMEOUT while the finally block still posts the dialog dismissal. An
            // interrupt ends the wait silently and falls through to the error check.
            if (!mLatch.await(5, TimeUnit.MINUTES)) {
                throwTimeout();
            }
        } catch (InterruptedException ignored) {
        } finally {
            dismissDialog();
        }
        // An empty biometricError, which error id 0 sets, passes this check just like null does.
        if (!Strings.isNullOrEmpty(biometricError)) {
            throw new TokenException(biometricError);
        }
    }


    private void throwTimeout() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
        }
        throw new TokenException(BIOMETRICS_TIMEOUT);
    }

    private void checkThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new TokenException("Executing in main thread is forbidden");
        }
    }

    /**
     * For example, a dataKey of "pw" stores its values under "pw_iv" and "pw_data"; apply() writes
     * the file asynchronously.
     */
    private void persistEncrypted(byte[] iv, byte[] encryptedData) {
        SharedPreferences sp = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(mDataKey + "_iv", NumericUtil.bytesToHex(iv));
        edit.putString(mDataKey + "_data", NumericUtil.bytesToHex(encryptedData));
        edit.apply();
    }

    public void deleteEncrypted() {
        SharedPreferences sp = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(mDataKey + "_iv");
        edit.remove(mDataKey + "_data");
        edit.apply();
    }

    private byte[] readIv() {
        String ivHex = readFromSp(mDataKey + "_iv");
        return NumericUtil.hexToBytes(ivHex);
    }

    private byte[] readEncrypted() {
        String dataHex = readFromSp(mDataKey + "_data");
        return NumericUtil.hexToBytes(dataHex);
    }

    /**
     * A missing entry means nothing was encrypted under this dataKey or the file was cleared; it
     * is reported as KEYSTORE_KEY_ERROR.
     */
    private String readFromSp(String key) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (!sharedPreferences.contains(key)) {
            throw new TokenException(KEYSTORE_KEY_ERROR);
        }

        return sharedPreferences.getString(key, "");
    }

    /**
     * Clears every entry in the file, not only this dataKey's, because all entries were encrypted
     * with the single keystore key that is deleted alongside.
     */
    private void cleanSp() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }

    /**
     * On first use, generates an AES/CBC/PKCS7 key that requires user authentication, so the
     * cipher works only after a successful fingerprint through the CryptoObject. A key outside
     * secure hardware is refused unless the model name looks like an emulator. Decrypt mode uses
     * the stored IV, while encrypt mode lets the provider choose a new IV, which is later read
     * back with getIV().
     */
    private Cipher createCipher(boolean encrypt) {
        try {
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            if (!mKeyStore.containsAlias(KEYSTORE_ALIAS)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE_PROVIDER);
                KeyGenParameterSpec keyGenParameterSpec =
                        new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                .setUserAuthenticationRequired(true).build();
                keyGenerator.init(keyGenParameterSpec);
                keyGenerator.generateKey();
            }
            SecretKey secretKey = (SecretKey) mKeyStore.getKey(KEYSTORE_ALIAS, null);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), ANDROID_KEYSTORE_PROVIDER);
            KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
            if (keyInfo.isInsideSecureHardware() || isInEmulator()) {
                if (encrypt) {
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(readIv()));
                }
            } else {
                throw new TokenException(BIOMETRICS_NOT_SUPPORT);
            }
            return cipher;
        } catch (UnrecoverableKeyException | InvalidKeySpecException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | KeyStoreException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            cleanExistsKey();
            throw new TokenException(KEYSTORE_KEY_ERROR);
        }
    }

    /**
     * If the keystore delete fails, the error becomes KEYSTORE_ERROR with the keystore's message
     * appended.
     */
    private void cleanExistsKey() {
        try {
            cleanSp();
            mKeyStore.deleteEntry(KEYSTORE_ALIAS);
        } catch (KeyStoreException e) {
            throw new TokenException(KEYSTORE_ERROR + " Clean Key Failed: " + e.getLocalizedMessage());
        }
    }

    /**
     * Posted to the main looper because fragments must be shown on the UI thread; the dialog is
     * attached to the current activity's fragment manager.
     */
    private void displayBiometricDialog() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                biometricDialogV23 = new BiometricDialogV23();
                biometricDialogV23.setBiometricCallback(BiometricProtectedData.this);
                biometricDialogV23.show(mContext.getCurrentActivity().getFragmentManager(), "FP");
            }
        });
    }

    /**
     * Can be posted twice, once from the success path and once from the finally in doFinalSync;
     * the second run finds the field null and does nothing.
     */
    private void dismissDialog() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (biometricDialogV23 != null) {
                    biometricDialogV23.dismissAllowingStateLoss();
                    biometricDialogV23 = null;
                }
            }
        });
    }

    private void recognitionFailed() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (biometricDialogV23 != null) {
                    biometricDialogV23.recognitionFailedFeedback();
                }
            }
        });
    }

    /**
     * Plain substring checks on Build.MODEL; a match allows keys that are not in secure hardware.
     */
    private boolean isInEmulator() {
        return Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK");
    }

    /**
     * Checks only the sensor and the enrolled fingerprints, not the keystore, and returns "none"
     * or "fingerprint".
     */
    public static String checkBiometricMode(Context context) {
        FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
        if (!fingerprintManagerCompat.isHardwareDetected() || !fingerprintManagerCompat.hasEnrolledFingerprints()) {
            return "none";
        }
        return "fingerprint";
    }

    /**
     * Callbacks are delivered on a main-looper handler; the signal is kept so the timeout and help
     * paths can stop the sensor.
     */
    private void authenticate(Cipher cipher) {
        mCancellationSignal = new CancellationSignal();
        Handler handler = new Handler(mContext.getMainLooper());
        FingerprintManagerCompat.CryptoObject cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
        FingerprintManagerCompat
                .from(mContext)
                .authenticate(
                        cryptoObject, 0,
                        mCancellationSignal,
                        this,
                        handler);
        displayBiometricDialog();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        // Uses the cipher that comes back in the result, which is the one the fingerprint
        // unlocked. A padding or block-size failure wipes the key and all data, and the latch is
        // released in finally so the waiting thread wakes even then.
        Cipher cipher = result.getCryptoObject().getCipher();
        try {
            if (isEncrypt) {
                byte[] encrypted = cipher.doFinal(mData);
                persistEncrypted(cipher.getIV(), encrypted);
            } else {
                mData = cipher.doFinal(readEncrypted());
            }
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            cleanExistsKey();
            biometricError = KEYSTORE_KEY_ERROR;
        } finally {
            mLatch.countDown();
        }
        dismissDialog();
    }

    @Override
    public void onAuthenticationFailed() {
        // A failed scan only triggers the shake feedback; the sensor keeps listening and the latch
        // stays closed.
        super.onAuthenticationFailed();
        recognitionFailed();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        super.onAuthenticationHelp(helpMsgId, helpString);
        // Only the two negative ids end the operation; the listed numeric ids and every other code
        // return early and leave the scan running.
        switch (helpMsgId) {
            case HELP_USER_PASSWORD:
                biometricError = BIOMETRICS_PASSWORD;
                break;
            case HELP_USER_CANCEL:
                biometricError = BIOMETRICS_CANCEL;
                break;
            case 1022:
            case 1021:
            case 1023:
            default:
                return;
        }
        // Stops the sensor before releasing the waiting thread, so the scan does not keep
        // listening after a cancel or password choice.
        mCancellationSignal.cancel();
        mLatch.countDown();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        super.onAuthenticationError(errMsgId, errString);
        // Platform cancel and user cancel both map to BIOMETRICS_CANCEL, the two lockouts get
        // their own codes, and any other id passes the platform's message text through; every
        // branch releases the latch.
        switch (errMsgId) {
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                biometricError = BIOMETRICS_CANCEL;
                break;
            case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
                biometricError = BIOMETRICS_CANCEL;
                break;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                biometricError = BIOMETRICS_LOCKOUT;
                break;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                biometricError = BIOMETRICS_LOCKOUT_PERMANENT;
                break;
            case 0:
                biometricError = "";
                break;
            default:
                biometricError = errString.toString();
        }
        mLatch.countDown();
    }
}
