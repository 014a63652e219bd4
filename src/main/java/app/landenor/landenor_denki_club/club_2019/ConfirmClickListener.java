/*
 * Positive-button handler for the result dialog: it opens the warranty screen with the indoor and
 * outdoor serials that its task carries.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ResultDialogTask task;

    ConfirmClickListener(ResultDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.fragment.openWarrantyInfo(task.indoorSerial, task.outdoorSerial);
    }
}
