/*
 * Shows the non-cancelable dialog for a "202" serial-check response; QrCodeFragment posts this
 * task to the UI thread. The heading comes from a string resource and the body is the given text.
 * The positive button opens the warranty screen with both serials through ConfirmClickListener,
 * and the negative button resumes scanning through CloseClickListener.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import app.landenor.landenor_denki_club.R;

final class ResultDialogTask implements Runnable {
    final QrCodeFragment fragment;
    /**
     * Shown as the body text of the dialog, while the heading is a fixed resource string.
     */
    final String title;
    /**
     * Either serial may be empty or null when the response did not provide it, and both are passed
     * on unchanged.
     */
    final String indoorSerial;
    final String outdoorSerial;

    ResultDialogTask(QrCodeFragment fragment, String title, String indoorSerial, String outdoorSerial) {
        this.fragment = fragment;
        this.title = title;
        this.indoorSerial = indoorSerial;
        this.outdoorSerial = outdoorSerial;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        TextView titleText = new TextView(fragment.getActivity());
        TextView messageText = new TextView(fragment.getActivity());

        titleText.setText(fragment.getActivity().getString(R.string.qr_tab_result));
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextSize(20);
        titleText.setPadding(20, 20, 20, 20);
        builder.setCustomTitle(titleText);

        messageText.setText(title);
        messageText.setGravity(Gravity.CENTER);
        messageText.setTextSize(16);
        messageText.setPadding(20, 20, 20, 20);
        builder.setView(messageText);

        builder.setPositiveButton("ดูข้อมูล", new ConfirmClickListener(this));
        builder.setNegativeButton("ยกเลิก", new CloseClickListener(this));

        builder.setCancelable(false);

        builder.create();
        builder.show();

    }
}
