package app.landenor.landenor_denki_club;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.landenor.AirSystem.UnitAirClient;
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
        // On the phone Retrofit answers on the main thread (it picks its Android platform by the VM
        // name); under the JVM's name it would answer on OkHttp's threads, where the app's views and
        // dialogs can't be touched. It picks once, when its Platform class starts.
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform");
        System.setProperty("java.vm.name", vmName);
        // The app loads pictures from fixed hosts of its maker (URL.openStream): every address but
        // this machine's goes to a closed local port instead, so nothing leaves this machine.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost() == null ? "" : uri.getHost();
                return host.equals("127.0.0.1") || host.equals("localhost") ? Collections.singletonList(Proxy.NO_PROXY)
                        : Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException error) {
            }
        });
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
        // Android runs the app's own service when the login screen binds it; Robolectric hands a
        // bound connection no service unless told which one.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UnitAirClient.class),
                new ComponentName(app, UnitAirClient.class), Robolectric.setupService(UnitAirClient.class).onBind(null));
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
