/*
 * Shows a fingerprint prompt as a DialogFragment and reports a user cancel back to the
 * authentication callback set on it. BiometricProtectedData creates it on the UI thread, registers
 * itself through setBiometricCallback, and calls recognitionFailedFeedback after a failed scan.
 * Both the Cancel button and onCancel go through cancelAuth, which dismisses the dialog and sends
 * HELP_USER_CANCEL so the waiting operation ends with a cancel error.
 */
package org.elverex.imtoken.nativemodule.walletapi;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import org.elverex.imtoken.nativemodule.R;

public class BiometricDialogV23 extends DialogFragment {


    private ImageView mImgFingerprint;
    private TextView mTvFailed;
    private TextView mTvSubtitle;

    private FingerprintManagerCompat.AuthenticationCallback biometricCallback;

    /**
     * Must be set before the user can cancel, because cancelAuth calls this callback directly.
     */
    public void setBiometricCallback(FingerprintManagerCompat.AuthenticationCallback biometricCallback) {
        this.biometricCallback = biometricCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View customView = layoutInflater.inflate(R.layout.dialog_fingerprint, null);
        TextView tvCancel = customView.findViewById(R.id.btn_cancel);
        mTvFailed = customView.findViewById(R.id.tv_failed);
        mImgFingerprint = customView.findViewById(R.id.img_fingerprint);
        mTvSubtitle = customView.findViewById(R.id.tv_subtitle);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelAuth();
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(customView)
                .setCancelable(false)
                .create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_bottom_sheet);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelAuth();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            // Adds the fragment with commitAllowingStateLoss instead of the base show(), so a call
            // after the activity has saved its state does not throw; an IllegalStateException from
            // the transaction is swallowed and the dialog is simply not shown.
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // ignore
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            // Sets the width to three quarters of the screen, e.g. (int)(1080 * .75) = 810 px on a
            // 1080 px wide display, with the height wrapping the content; this runs in onResume
            // because the dialog window exists only after onCreateDialog.
            dialog.getWindow().setLayout((int) (width * .75), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void recognitionFailedFeedback() {
        // Shakes the icon sideways: the 200 ms run plays three times (once plus two repeats), then
        // the failure text appears and the subtitle asks the user to try again.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mImgFingerprint, "translationX", 0f, 20f, 0f, -20f, 0f);
        objectAnimator.setRepeatCount(2);
        objectAnimator.setDuration(200);
        objectAnimator.start();
        mTvFailed.setVisibility(View.VISIBLE);
        mTvSubtitle.setText(R.string.fingerprint_try_again);
    }

    private void cancelAuth() {
        dismiss();
        biometricCallback.onAuthenticationHelp(BiometricProtectedData.HELP_USER_CANCEL, BiometricProtectedData.BIOMETRICS_CANCEL);
    }
}
