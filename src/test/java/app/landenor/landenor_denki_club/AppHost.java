package app.landenor.landenor_denki_club;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * The host's part for tests and the start: what the phone does for the app at process start and
 * Robolectric does not (Android runs the manifest's FirebaseInitProvider before any screen), and the
 * stand-in server on a free port of 127.0.0.1, with the app's base address setting pointed at it.
 * Nothing here talks to any other address.
 */
public final class AppHost {

    public static StubServer server;

    private AppHost() {
    }

    public static StubServer start() throws Exception {
        // Facebook's SDK (a sign-in host) fetches its settings from Facebook's servers in the
        // background: here it runs no background work, so nothing leaves this machine.
        FacebookSdk.setExecutor(task -> { });
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
        server = new StubServer();
        server.start(0);
        AppConfig.setServer(server.baseUrl());
        return server;
    }

    public static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds (the app answers on its own threads); fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            Thread.sleep(20);
        }
    }
}
