/*
 * Drives a fingerprint prompt on API 23 and later, showing progress through an icon and a status
 * text and reporting the result to a FingerprintCallback. startAuthentication checks for hardware
 * and enrolled fingerprints, then registers this object with the manager together with a fresh
 * CancellationSignal; the manager then calls the onAuthentication methods. Help and failed
 * attempts show an error for 1600 ms before resetRunnable restores the hint, while an error also
 * calls onError after 1600 ms and success calls onSuccess after 600 ms. stopAuthentication sets
 * cancelled so the error reported for that cancellation is not shown.
 */
package com.service.common.security;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import app.share.ShareHelper;

import com.service.common.ColorIds;
import com.service.common.DrawableRes;
import com.service.common.ResourceIds;

@TargetApi(23)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    private final FingerprintManager fingerprintManager;
    private final ImageView icon;
    private final TextView statusText;
    private CancellationSignal cancellationSignal;
    private final FingerprintCallback callback;
    /**
     * Set only by stopAuthentication and cleared on each start; while true, onAuthenticationError
     * shows nothing and does not call onError.
     */
    private boolean cancelled;

    // Restores the idle hint, color and icon after an error message was shown.
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            statusText.setTextColor(statusText.getResources().getColor(ColorIds.fingerprint_hint, null));
            statusText.setText(ResourceIds.fingerprint_hint);
            icon.setImageResource(DrawableRes.fingerprint_icon);
        }
    };

    public FingerprintHelper(FingerprintManager fingerprintManager, ImageView icon, TextView statusText, FingerprintCallback callback) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.statusText = statusText;
        this.callback = callback;
    }

    private void showError(CharSequence error) {
        icon.setImageResource(DrawableRes.fingerprint_error_icon);
        statusText.setText(error);
        statusText.setTextColor(statusText.getResources().getColor(ColorIds.fingerprint_error, null));
        // Removing the pending reset before posting restarts the 1600 ms timer, so repeated
        // messages stay shown until 1600 ms after the last one.
        statusText.removeCallbacks(resetRunnable);
        statusText.postDelayed(resetRunnable, 1600);
    }

    public boolean isFingerprintAvailable() {
        try {
            // Any exception from the manager is logged and counts as unavailable.
            return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        } catch (Exception e) {
            ShareHelper.logException(e);
            return false;
        }
    }

    public void startAuthentication() {
        startAuthentication(null);
    }

    public void startAuthentication(FingerprintManager.CryptoObject cryptoObject) {
        // Without hardware or an enrolled fingerprint this returns quietly, and the caller gets
        // neither onSuccess nor onError.
        if (!this.isFingerprintAvailable()) return;

        // A new signal is needed for each run, since stopAuthentication cancels and drops the
        // previous one.
        cancellationSignal = new CancellationSignal();
        cancelled = false;
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        icon.setImageResource(DrawableRes.fingerprint_icon);
    }

    public void stopAuthentication() {
        // The null check makes a second stop, or a stop before any start, do nothing.
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        if (!cancelled) {
            showError(errString);
            // onError waits the same 1600 ms as the error display so the user can read the message
            // first.
            icon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onError();
                }
            }, 1600);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // Joins the failure message and its hint on two lines.
        StringBuilder x = new StringBuilder();
        x.append(icon.getResources().getText(ResourceIds.fingerprint_failed_message));
        x.append("\n");
        x.append(icon.getResources().getText(ResourceIds.fingerprint_failed_hint));
        statusText.setText(x.toString());
        showError(x.toString());
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Drops a pending reset so the idle hint cannot overwrite the success state.
        statusText.removeCallbacks(resetRunnable);
        icon.setImageResource(DrawableRes.fingerprint_success_icon);
        statusText.setTextColor(statusText.getResources().getColor(ColorIds.fingerprint_success, null));
        statusText.setText(ResourceIds.fingerprint_success);
        statusText.setText(ResourceIds.fingerprint_success);
        // The 600 ms delay keeps the success icon and text visible before control passes to the
        // caller.
        icon.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        }, 600);
    }

    /**
     * Receives the final outcome, always on a delayed post from the icon view.
     */
    public interface FingerprintCallback {
        void onSuccess();

        void onError();
    }
}
