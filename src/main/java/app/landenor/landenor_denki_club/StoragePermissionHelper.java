/*
 * Checks and, if needed, requests read access to external storage at run time. The check returns
 * true at once below Android M or when the permission is already granted. Otherwise it starts a
 * request, either directly or after a rationale dialog, and returns false. The user's answer
 * arrives later through the activity's permission result callback with request code 123, not
 * through this return value.
 */
package app.landenor.landenor_denki_club;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class StoragePermissionHelper {
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean checkStoragePermission(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                final Activity context_activity = (Activity)context;
                // The context was cast to Activity just above, so this branch only works with an
                // Activity context. The rationale check is true when the user has declined the
                // permission before without blocking further requests.
                if (ActivityCompat.shouldShowRequestPermissionRationale(context_activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user; the permission is requested
                    // once the user confirms the dialog.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    // Cancelling the dialog dismisses it without any request being made. The
                    // method has already returned false by then.
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("External storage permission is necessary");
                    alertBuilder.setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                                public void onClick(DialogInterface dialog, int which) {
                                    // The grant or denial is delivered to the activity's
                                    // onRequestPermissionsResult with request code 123, so the
                                    // caller has to handle that code to know the outcome.
                                    ActivityCompat.requestPermissions(context_activity,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            123);
                                }
                            });

                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(context_activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            123);
                }
                // False means only that the permission is not granted yet, so the caller has to
                // retry once the request result has come back.
                return false;
            } else {
                // Permission already granted
                return true;
            }
        } else {
            // Runtime permissions are not needed below Android M
            return true;
        }
    }
}
