package app.landenor.landenor_denki_club;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the push messages. A message that offers a job leaves it as the pending job that
 * ClubPager and MainTab read at start: its "job_id" under "job_id", and 1 under "noti" (the
 * notification check key), in "my_prefs".
 */
public class PushMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String jobId = message.getData().get("job_id");
        if (jobId == null) {
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();
        editor.putString("job_id", jobId);
        editor.putInt("noti", 1);
        editor.commit();
    }
}
