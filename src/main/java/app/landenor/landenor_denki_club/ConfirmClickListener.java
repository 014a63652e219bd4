/*
 * Confirm button of the scan-result dialog: it redeems a single code, moves a first pair code on
 * to the second scan, or submits a finished pair.
 */
package app.landenor.landenor_denki_club;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ScanResultRunnable runnable;

    ConfirmClickListener(ScanResultRunnable parent) {
        this.runnable = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (runnable.fragment.scanStep == 0) {
            if (runnable.prefix < 18) {
                runnable.fragment.sendScanCode(runnable.fullCode);
            } else {
                runnable.fragment.scanStep++;
                runnable.fragment.startPreview();
                runnable.fragment.updateUi();
            }
        } else {
            // The card code goes first: secondCode "AAA" with firstCode "BBB" sends "AAA|BBB".
            runnable.fragment.submitCode(runnable.fragment.secondCode + "|" + runnable.fragment.firstCode);
        }
    }
}
