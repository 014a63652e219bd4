package app.landenor.landenor_denki_club;

import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;

/**
 * What the phone does for the app at process start and Robolectric does not: Android runs the
 * manifest's FirebaseInitProvider before any screen; here the host calls it.
 */
public final class AppHost {

    private AppHost() {
    }

    public static void start() {
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
    }
}
