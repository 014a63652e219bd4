/*
 * Negative-button handler for the result dialog: closing it restarts the fragment's camera preview
 * so that scanning resumes.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.content.DialogInterface;

class CloseClickListener implements DialogInterface.OnClickListener {
    final ResultDialogTask task;

    CloseClickListener(ResultDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.fragment.restartPreview();
    }
}
