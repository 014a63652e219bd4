package app.landenor.AirSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.landenor.landenor_denki_club.AccessLoginSuccess;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.AppHost;
import app.landenor.landenor_denki_club.ClubPager;
import stub.airunit.SimulatedUnit;
import stub.server.StubServer;

/** Jobs A1-A4: the air unit link (client sync, unit server, their start after login, the alarm). */
@RunWith(RobolectricTestRunner.class)
public class AirJobsTest {

    private static final String SERIAL = "LDN2019A00001";
    private static final String OTHER = "LDN2019A00009";

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private SimulatedUnit unit;
    private UnitAirServer airServer;
    private final int unitPort = AppConfig.airUnitPort;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        AppConfig.appState.email = "somchai@example.com";
        AppConfig.appState.token = server.tokens.issue("1");
        AppConfig.statusFrame = new AirStatusFrame();
        unit = new SimulatedUnit(SERIAL, 3);
        unit.frame[78] = 24;      // set temperature
        unit.frame[190] = 29;     // a status byte
    }

    @After
    public void tearDown() throws Exception {
        unit.close();
        if (airServer != null) {
            airServer.stopServer();
        }
        if (AccessLoginSuccess.airClient != null) {
            AccessLoginSuccess.airClient.stopSync();
            AccessLoginSuccess.airClient = null;
        }
        UnitAirClient.setAir(null);
        AppConfig.airUnitPort = unitPort;
        AppHost.stop();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** The services as Android hands them to a binding screen; the unit server on a free port. */
    private AccessLoginSuccess loginSuccess() throws Exception {
        UnitAirClient client = Robolectric.setupService(UnitAirClient.class);
        airServer = Robolectric.setupService(UnitAirServer.class);
        airServer.port = freePort();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UnitAirClient.class),
                new ComponentName(app, UnitAirClient.class), client.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UnitAirServer.class),
                new ComponentName(app, UnitAirServer.class), airServer.onBind(null));
        AccessLoginSuccess screen = Robolectric.buildActivity(AccessLoginSuccess.class).setup().get();
        AppHost.waitFor(() -> airServer.serverSocket != null && airServer.serverSocket.isBound());
        return screen;
    }

    private UnitAirServer unitServer() throws Exception {
        airServer = Robolectric.setupService(UnitAirServer.class);
        airServer.port = freePort();
        airServer.startServer();
        AppHost.waitFor(() -> airServer.serverSocket != null && airServer.serverSocket.isBound());
        return airServer;
    }

    /** Lets the client's timer run one sync period at a time until the condition holds (10 s). */
    private static void syncUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("sync did not happen within 10 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UnitAirClient.syncPeriod * 100L));
            Thread.sleep(50);
        }
    }

    /** Waits until the unit server's one session is free again. */
    private void sessionClosed() throws Exception {
        AppHost.waitFor(() -> airServer.sessions[0].state == 0);
    }

    private static byte[] stored(String serial, int packageId) {
        UnitAirServer.AirConInfo info = UnitAirServer.airConInfoBySerial.get(serial);
        return info == null ? null : info.slots[packageId].request.data;
    }

    private static byte[] reply(String serial, int packageId) {
        return UnitAirServer.airConInfoBySerial.get(serial).slots[packageId].reply.data;
    }

    private static byte[] exchange(int port, byte[] first, byte[] second) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            byte[] answer = SimulatedUnit.send(socket, first);
            if (answer != null && second != null) {
                socket.getOutputStream().write(second);
                SimulatedUnit.drain(socket.getInputStream());
            }
            return answer;
        }
    }

    // A3: after login the screen binds both services, gives the client a controller, opens ClubPager.
    @Test
    public void loginSuccessBindsBothServicesAndOpensHome() throws Exception {
        AccessLoginSuccess screen = loginSuccess();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ClubPager.class.getName(), next.getComponent().getClassName());
        assertNotNull(AccessLoginSuccess.airClient);
        assertNotNull(UnitAirClient.airInfo);
        assertEquals(airServer, AccessLoginSuccess.airServer);
        assertNotNull(unit.report(airServer.port));
    }

    // A1: the client's sync reads the unit over its socket and the unit's state reaches AppConfig.
    @Test
    public void clientSyncsTheUnitOverItsSocket() throws Exception {
        AppConfig.airUnitPort = unit.listen();
        loginSuccess();

        syncUntil(() -> AppConfig.statusFrame.bytes[30] == 29);
        assertArrayEquals(Arrays.copyOfRange(unit.frame, 160, 194), AppConfig.statusFrame.bytes);
        assertEquals(SERIAL, UnitAirClient.airInfo.response.serial);
        assertEquals(24, UnitAirClient.airInfo.settingsFrame.data[2]);
    }

    // A1: with resending set, the unit's frame goes to the cloud and its answer reaches AppConfig.
    @Test
    public void clientSyncsTheUnitThroughTheCloud() throws Exception {
        AppConfig.airUnitPort = unit.listen();
        loginSuccess();
        syncUntil(() -> SERIAL.equals(UnitAirClient.airInfo.response.serial));

        UnitAirClient.airInfo.forceResend = true;
        String outdoor = server.find("air_units", "air_serial", SERIAL).get("outdoor").getAsString();
        syncUntil(() -> AppConfig.statusFrame.bytes[27] == 0x20);
        StringBuilder hex = new StringBuilder();
        for (byte b : AppConfig.statusFrame.bytes) {
            hex.append(String.format("%02X", b));
        }
        assertEquals(outdoor, hex.toString());
        assertEquals(25, UnitAirClient.airInfo.settingsFrame.data[2]);
    }

    // A2: the unit server answers a unit's frame with a checked 64-byte reply and keeps its data.
    @Test
    public void unitServerAnswersAUnitFrame() throws Exception {
        byte[] answer = unit.report(unitServer().port);

        assertNotNull(answer);
        assertEquals(0xAA, answer[0] & 0xFF);
        assertEquals(0x55, answer[1] & 0xFF);
        assertEquals(64, answer[2]);
        assertEquals(3, answer[5]);
        assertEquals("REQ+", new String(answer, 12, 4, "US-ASCII"));
        assertEquals(24, answer[12 + 6]);                // set temperature, from the unit's state
        assertEquals(29, answer[12 + 12]);               // the status byte
        assertTrue(SimulatedUnit.crcOk(answer));
        int time = (answer[8] & 0xFF) | (answer[9] & 0xFF) << 8 | (answer[10] & 0xFF) << 16 | (answer[11] & 0xFF) << 24;
        assertTrue("timestamp " + time, Math.abs(time - (int) System.currentTimeMillis()) < 60000);
        assertArrayEquals(unit.sealed(), stored(SERIAL, 3));
    }

    // A2: a frame with a bad CRC or a short frame gets no answer and leaves nothing stored.
    @Test
    public void unitServerRefusesABadCrcAndAShortFrame() throws Exception {
        int port = unitServer().port;
        byte[] bad = unit.sealed();
        bad[194] ^= 0x01;
        assertNull(exchange(port, bad, unit.sealed()));
        sessionClosed();
        assertNull(exchange(port, Arrays.copyOf(unit.sealed(), 100), null));
        sessionClosed();
        assertNull(stored(SERIAL, 3));
    }

    // A2: the unit's second frame is checked on its own; its request and its reply are both kept,
    // and each serial keeps its own data.
    @Test
    public void unitServerKeepsEachUnitsLatestFrame() throws Exception {
        int port = unitServer().port;
        SimulatedUnit other = new SimulatedUnit(OTHER, 3);
        byte[] first = unit.sealed();
        unit.frame[190] = 30;                           // the unit's state moved on
        assertNotNull(exchange(port, first, unit.sealed()));
        AppHost.waitFor(() -> stored(SERIAL, 3) != null);
        assertArrayEquals(first, stored(SERIAL, 3));
        assertArrayEquals(unit.sealed(), reply(SERIAL, 3));

        sessionClosed();
        assertNotNull(other.report(port));
        sessionClosed();
        unit.frame[190] = 31;
        assertNotNull(unit.report(port));
        AppHost.waitFor(() -> stored(SERIAL, 3)[190] == 31);
        assertArrayEquals(other.sealed(), stored(OTHER, 3));
    }

    // A2: one session: a second unit is turned away while the first unit's session is open.
    @Test
    public void unitServerRefusesASecondUnitWhileASessionIsOpen() throws Exception {
        int port = unitServer().port;
        SimulatedUnit other = new SimulatedUnit(OTHER, 3);
        try (Socket first = new Socket(InetAddress.getLoopbackAddress(), port)) {
            assertNotNull(SimulatedUnit.send(first, unit.sealed()));
            assertNull(other.report(port));
            first.getOutputStream().write(unit.sealed());
            SimulatedUnit.drain(first.getInputStream());
        }
        AppHost.waitFor(() -> stored(SERIAL, 3) != null);
        assertArrayEquals(unit.sealed(), stored(SERIAL, 3));
        assertNull(stored(OTHER, 3));
        sessionClosed();
        assertNotNull(other.report(port));
    }

    // A4: the manifest declares the alarm receiver, and it takes its tick.
    @Test
    public void alarmReceiverTakesItsTick() throws Exception {
        assertNotNull(app.getPackageManager().getReceiverInfo(new ComponentName(app, AirSystemAlarm.class), 0));
        new AirSystemAlarm().onReceive(app, new Intent(app, AirSystemAlarm.class));

        assertTrue(ShadowLog.getLogsForTag("AirSystemAlarm").get(0).msg.startsWith("Tick"));
    }
}
