package app.landenor.landenor_denki_club;

import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for tests (Google's push service, which Robolectric lacks): the push token the
 * phone's Play services would have issued to this device. Used with @Config(shadows = ..).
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
}
