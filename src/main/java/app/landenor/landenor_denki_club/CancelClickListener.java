/*
 * Handles the cancel button of the scan-result dialog by dropping any collected codes and resuming
 * the camera preview so the user can scan again.
 */
package app.landenor.landenor_denki_club;

import android.content.DialogInterface;
import android.util.Log;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ScanResultRunnable runnable;

    CancelClickListener(ScanResultRunnable parent) {
        this.runnable = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // reset runs whenever scanStep is zero or more, even at step 0, because onQrCodeScanned
        // has already stored one code of a pair before this dialog opens.
        if (runnable.fragment.scanStep >= 0) {
            runnable.fragment.scanStep = 0;
            runnable.fragment.reset();
        }
        runnable.fragment.startPreview();
        runnable.fragment.updateUi();
        Log.d(runnable.fragment.TAG, "QR Code SCANER Cancel :" + runnable.fragment.scanStep);
    }
}
