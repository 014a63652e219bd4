package app.landenor.landenor_denki_club;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for tests (Google's push service, which Robolectric lacks): the push token the
 * phone's Play services would have issued to this device (used with @Config(shadows = ..)), and the
 * push messages it hands the app's PushMessageService.
 */
@Implements(FirebaseInstanceId.class)
public class PushTokenHost {

    public static final String TOKEN = "push-token-of-this-device";

    /** null while the device has no token yet (a fresh install). */
    public static String token = TOKEN;

    @Implementation
    public String getToken() {
        return token;
    }

    /**
     * The app's server offers a job: the push service finds the app's service by its intent filter
     * and hands it the message, with its data.
     */
    public static void offerJob(String jobId) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        Robolectric.setupService(Class.forName(name).asSubclass(FirebaseMessagingService.class))
                .onMessageReceived(new RemoteMessage.Builder("technicians@push.example").addData("job_id", jobId).build());
    }
}
