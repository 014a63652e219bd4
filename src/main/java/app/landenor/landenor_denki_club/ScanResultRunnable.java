/*
 * Builds the non-cancelable dialog that shows a scanned code for the user to confirm or cancel. It
 * reads the fragment's scan state when it runs and hands itself to both button listeners, which
 * reach the fragment and this scan's data through it.
 */
package app.landenor.landenor_denki_club;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

class ScanResultRunnable implements Runnable {
    /**
     * Fixed when the dialog is queued: fullCode is what a single-code redemption sends, while
     * baseCode is what gets shown.
     */
    final ClubScanQrCodeFragment fragment; final String fullCode;
    final String baseCode;
    final int type;
    final int prefix;

    ScanResultRunnable(ClubScanQrCodeFragment parent, int prefix, String acCode, int type, String fullCode) {
        fragment = parent;
        this.prefix = prefix;
        this.baseCode = acCode;
        this.type = type;
        this.fullCode = fullCode;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        TextView txtTitle = new TextView(fragment.getActivity());
        txtTitle.setText(fragment.getString(R.string.main_scanning_result));
        txtTitle.setTypeface(null, Typeface.BOLD);
        txtTitle.setGravity(Gravity.CENTER);
        txtTitle.setTextSize(22);
        txtTitle.setPadding(20, 20, 20, 20);
        builder.setCustomTitle(txtTitle);
        TextView showText = new TextView(fragment.getActivity());

        String msg = "";
        // scanStep is read when the dialog runs, so it gives the step at display time.
        if (fragment.scanStep == 0) {
            if (prefix < 18) {
                msg = baseCode;
            } else {
                String msg2 = "";
                // Types 1 and 2 match the fragment's indoor and card values, and the hint names
                // the label to scan next; any other type adds no hint.
                if (type == 1) {
                    msg2 = new String("\n" + fragment.getString(R.string.main_next_scan_indoor));
                } else if (type == 2) {
                    msg2 = new String("\n" + fragment.getString(R.string.main_next_scan_card));
                }
                msg = baseCode + msg2;
            }
        }
        else {
            // In step 1 both stored codes show, firstCode above secondCode, just before
            // submission.
            msg = fragment.firstCode + "\n" + fragment.secondCode;
        }

        showText.setText(msg);

        showText.setGravity(Gravity.CENTER);
        showText.setTextSize(16);
        showText.setPadding(20, 20, 20, 20);
        builder.setView(showText);
        // These two buttons are the only way to close the dialog, since it cannot be cancelled.
        builder.setNegativeButton(fragment.getString(R.string.text_cancel), new CancelClickListener(ScanResultRunnable.this));
        builder.setPositiveButton(fragment.getString(R.string.confirm_txt_confirm), new ConfirmClickListener(ScanResultRunnable.this));
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        builder.show();
    }
}
