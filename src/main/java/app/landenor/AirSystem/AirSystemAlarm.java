/*
 * Broadcast receiver whose only action on each broadcast is to log a tick line with the current
 * time in milliseconds.
 */
package app.landenor.AirSystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AirSystemAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("AirSystemAlarm", "Tick: " + System.currentTimeMillis());
    }
}
