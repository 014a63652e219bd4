/*
 * Runs the club home's screens end to end under Robolectric against the StubServer that
 * AppHost.start launches fresh for each test. Tests seed the server's JSON sections first, then
 * read the same live objects afterwards to see what the app stored. Each test signs an account in
 * by filling AppConfig.appState directly, builds a screen, and then plays every outside party
 * itself: the user through views and dialog buttons, the camera through preview frames, the map
 * through MapHost and movedMap, and the location service through
 * AccessLoginFirstState.lastLocation. The app answers on its own threads and then on the main
 * looper, so every step that waits on a server round trip goes through AppHost.waitFor or settle.
 */
package app.landenor.landenor_denki_club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.login.FacebookSignInHost;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.landenor.libs.AppState;
import stub.server.StubServer;

/**
 * The club home (jobs C1-C9) against the stand-in server. Hosts supplied here: the camera's
 * preview frames (a QR code drawn with ZXing), the push token (PushTokenHost), the device location,
 * the map (MapHost). (robolectric.properties instruments the scan page, whose
 * System.loadLibrary("iconv"), the native half of zbar replaced here by ZXing, is then left out.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.google.firebase.iid.FirebaseInstanceId", "com.google.android.gms.maps"},
        shadows = {PushTokenHost.class, ClubJobsTest.MapHost.class})
public class ClubJobsTest {

    /** The map host: keeps the screens' requests for a map, to answer them with a supplied map. */
    @Implements(SupportMapFragment.class)
    public static class MapHost {
        /**
         * Static, so it is shared by every map fragment in a test; setUp clears it, and the newest
         * request is always the last element.
         */
        public static final List<OnMapReadyCallback> pending = new ArrayList<>();

        /**
         * Replaces the library's map loading. The callback is only stored, and the test later
         * calls onMapReady itself with the map it builds.
         */
        @Implementation
        public void getMapAsync(OnMapReadyCallback callback) {
            pending.add(callback);
        }
    }

    /**
     * A map whose camera the user moves: it hands the app's camera listeners (change, and idle
     * with the camera there) the new position.
     */
    public static GoogleMap movedMap(double latitude, double longitude) {
        // The single position every query and listener sees: target at the given point, zoom 16,
        // no tilt, no bearing. It never changes, so the screen can only ever read this one centre.
        CameraPosition position = new CameraPosition(new LatLng(latitude, longitude), 16, 0, 0);
        // A shown map sets up the camera updates, as on a phone.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) java.lang.reflect.Proxy.newProxyInstance(
                ICameraUpdateFactoryDelegate.class.getClassLoader(), new Class<?>[]{ICameraUpdateFactoryDelegate.class},
                (proxy, method, args) -> ObjectWrapper.wrap(method.getName())));
        // The map's delegate is a dynamic proxy that reacts to just three method names. Every
        // other call gets false where a boolean is expected and null otherwise, so the app's other
        // map calls do nothing.
        return new GoogleMap((IGoogleMapDelegate) java.lang.reflect.Proxy.newProxyInstance(
                IGoogleMapDelegate.class.getClassLoader(), new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    // Lets the screen that reads the map's centre (the mark-home button in the
                    // address test) get exactly the latitude and longitude passed in.
                    if (method.getName().equals("getCameraPosition")) {
                        return position;
                    }
                    if (method.getName().equals("setOnCameraChangeListener")) {
                        // The listener is fired as soon as it is set. onCameraChange is looked up
                        // by name on the argument's runtime class, so the proxy needs no
                        // compile-time link to the library's internal listener types.
                        args[0].getClass().getMethod("onCameraChange", CameraPosition.class).invoke(args[0], position);
                    }
                    if (method.getName().equals("setOnCameraIdleListener")) {
                        // Also fired at once. Together with the change above, the app sees the
                        // camera move and then come to rest, the same order as after a user's
                        // drag.
                        args[0].getClass().getMethod("onCameraIdle").invoke(args[0]);
                    }
                    // A null returned for a boolean method would fail to unbox, so boolean calls
                    // get false instead.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
    }

    // Replaced in every setUp. Its sections hold live JsonObjects: edits made by a test before a
    // screen loads are what the app is served, and the app's writes show up on the same objects.
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test keeps seeded edits (min_version, extra records) from leaking
        // into the next test.
        server = AppHost.start();
        // The token the PushTokenHost shadow hands out. One test sets it to null to cover a device
        // that has no token yet.
        PushTokenHost.token = "push-token-1";
        // The list is static, so callbacks left by an earlier test's screens are dropped here.
        MapHost.pending.clear();
        // Granted up front so camera, location and album open with no runtime prompt. The
        // picture-source test revokes storage itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The launcher screen, as the app starts (its location helper serves the later requests).
        Robolectric.buildActivity(AccessLoginFirstState.class).setup();
        // Reset after the launcher is built, so each test starts with no device fix. C3 and C8 set
        // one only where they need it.
        AccessLoginFirstState.lastLocation = null;
        // A static flag outlives a single test, so it is put back to false before each one.
        RewardMenuFragment.pointsVisible = false;
        // One shared storage, as on the phone (the camera's DCIM lies below it).
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
    }

    @After
    public void tearDown() {
        // Only the server is stopped. Static app state is rebuilt by signIn and setUp instead.
        AppHost.stop();
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** The state the form API's login (L5) leaves for the account. */
    private JsonObject signIn(String id) {
        // find returns the server's live record. That is why later asserts on this object (score,
        // online_status, telephone) see what the app changed through requests.
        JsonObject account = server.find("accounts", "id", id);
        // A fresh AppState, so flags such as isLoggedOut or picture0 from an earlier test never
        // carry over.
        AppConfig.appState = new AppState();
        // Issued by the server for this id, so the app's requests are accepted as this account. C9
        // later overwrites it to force a refusal.
        AppConfig.appState.token = server.tokens.issue(id);
        AppConfig.appState.email = account.get("email").getAsString();
        // get returns null for an absent field and getAsString would then throw, so every seeded
        // account has to carry all of these fields.
        AppConfig.appState.fbId = account.get("fb_id").getAsString();
        AppConfig.appState.firstName = account.get("name").getAsString();
        AppConfig.appState.lastName = account.get("lastname").getAsString();
        AppConfig.appState.tel = account.get("telephone").getAsString();
        AppConfig.appState.idCard = account.get("id_card").getAsString();
        AppConfig.appState.cusValid = account.get("cus_valid").getAsString();
        AppConfig.appState.cusScore = account.get("score").getAsString();
        AppConfig.appState.dealerFlag = account.get("dealer").getAsString();
        AppConfig.appState.dealScore = account.get("deal_score").getAsString();
        AppConfig.appState.isLoggedIn = true;
        return account;
    }

    private ClubPager openPager(String id) {
        signIn(id);
        // setup drives create, start and resume, so the pager's pages are attached and its first
        // requests are already sent when this returns.
        return Robolectric.buildActivity(ClubPager.class).setup().get();
    }

    private static <T extends Fragment> T page(ClubPager pager, Class<T> type) {
        // Searches only the fragments the pager currently holds, so it works only after setup. The
        // first instance of the type wins.
        for (Fragment fragment : pager.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // Fails the test outright instead of returning null, so a missing page is reported right
        // where it is looked up.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static Camera camera(Object scanPage) throws Exception {
        // getDeclaredField does not search superclasses. The field must be declared on the exact
        // class passed in, which here is the scan fragment or the ScanQRCode activity.
        Field field = scanPage.getClass().getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(scanPage);
    }

    /** The camera host shows the code to the scan page: one preview frame holding it as a QR code. */
    private static void showCode(Object scanPage, String code) throws Exception {
        Camera camera = camera(scanPage);
        // The frame is built at the camera's own preview size, so its length matches what the
        // page's decoder reads.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // ZXing scales the QR code to fill the whole preview, one matrix cell per pixel.
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.width, size.height);
        // The length of a YUV 4:2:0 frame: a luminance plane of width × height, plus half that
        // again for chroma. For example, 640×480 gives 307200 + 153600 = 460800 bytes. The chroma
        // stays zero; only luminance carries the code.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // A dark module becomes luminance 0 and a light one 255. (byte) 255 is -1 as a
                // Java byte but reads as 255 unsigned.
                frame[y * size.width + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Hands the frame to the preview callback the page registered, then idles so the
        // confirmation dialog posted after decoding is shown before the caller inspects it.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Lets the app's requests and their answers run. */
    private static void settle() throws InterruptedException {
        // Five rounds of idling plus 200 ms sleeps, about one second in all, let background HTTP
        // answers arrive and their main-thread work run. It is used where a test checks that
        // nothing appeared, something waitFor cannot wait for.
        for (int i = 0; i < 5; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        // One last idle runs whatever was posted during the final sleep.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dialog (its handler runs on the main looper). */
    private static void press(AlertDialog dialog, int button) {
        // The click only starts the handler. Idling runs it, and anything it posts, before the
        // test goes on.
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The app's latest dialog (progress and Play services' notice of its absence here are passed over). */
    private static AlertDialog dialog() {
        // Robolectric keeps dismissed dialogs in this list. That is why callers check isShowing,
        // and why a dismissed dialog can still come back as the latest one.
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            // ProgressDialog is a subclass of AlertDialog, so it has to be excluded by name. The
            // Play services notice is recognised only by its message text.
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof android.app.ProgressDialog)
                    && !String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage()).contains("Google Play services")) {
                return (AlertDialog) shown.get(i);
            }
        }
        // null when the app has shown no qualifying dialog. Callers that poll therefore guard with
        // dialog() != null.
        return null;
    }

    /** The body of the app's dialog ("" for another one, as Play services' own notice). */
    private static String text(AlertDialog dialog) {
        // The app puts its message in a custom TextView. Any other dialog gives "", so an equals
        // check fails and waitFor keeps polling instead of crashing.
        return shadowOf(dialog).getView() instanceof TextView
                ? ((TextView) shadowOf(dialog).getView()).getText().toString() : "";
    }

    private static String title(AlertDialog dialog) {
        // Same rule for the title: only a custom TextView title counts, and anything else reads as
        // "".
        return shadowOf(dialog).getCustomTitleView() instanceof TextView
                ? ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString() : "";
    }

    private static String string(int id) {
        // Resolves against the app's resources in the test's default locale, so expected texts
        // follow the same strings the app shows.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The screen the activity opened, started with the intent it sent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // A one-element array lets the lambda hand back the intent it polled, because a lambda can
        // capture only effectively final locals.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity consumes the intent, so each started screen is seen once, in
        // start order.
        AppHost.waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        // The new screen is built with the exact intent that was sent, so extras the sender put in
        // reach it as they would on a phone.
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    private static Intent nextOfApp() throws Exception {
        Intent[] intent = new Intent[1];
        // Polls the application, not a screen. This is for screens started from the application
        // context, such as the pending job's notice.
        AppHost.waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    private static RecyclerView.ViewHolder card(ClubPager pager, int position) {
        // Returns null for a position the list has not bound. cards() lays the list out first so
        // that every card is bound.
        return cards(pager).findViewHolderForAdapterPosition(position);
    }

    private static RecyclerView cards(ClubPager pager) {
        RecyclerView list = page(pager, RewardMenuFragment.class).getView().findViewById(R.id.recyclerList);
        // A RecyclerView has no size in a test until it is measured and laid out. The 8000-pixel
        // height makes room for every card at once, so no holder is recycled or left unbound.
        list.measure(0, 0);
        list.layout(0, 0, 480, 8000);
        return list;
    }

    // ---- C1 the pager ----------------------------------------------------------------------------

    @Test
    public void pagerGoesOnlineShowsPendingJobAndKeepsTheLocation() throws Exception {
        JsonObject account = signIn("1");
        // commit writes synchronously, so the pending job id is already stored when the pager
        // reads it during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", 0).edit().putString("job_id", "105").commit();
        ClubPager pager = Robolectric.buildActivity(ClubPager.class).setup().get();
        // The server marks the account online only once the pager's request arrives, so the test
        // waits for the field before reading it.
        AppHost.waitFor(() -> account.has("online_status"));
        assertEquals("1", account.get("online_status").getAsString());

        // The pending job's notice opens with the job the server describes.
        Intent notice = nextOfApp();
        assertEquals(Notification_Dialog.class.getName(), notice.getComponent().getClassName());
        // Started from the application (not a screen), which Android allows only in a new task.
        assertTrue((notice.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // QR page first; the option button turns to the reward menu, its main button back.
        assertEquals(0, ClubPager.pager.getCurrentItem());
        // The option and main buttons change the shared static pager's page, checked through
        // ClubPager.pager.
        page(pager, ClubScanQrCodeFragment.class).getView().findViewById(R.id.imBtnOption).performClick();
        assertEquals(1, ClubPager.pager.getCurrentItem());
        page(pager, RewardMenuFragment.class).getView().findViewById(R.id.imBtnMain).performClick();
        assertEquals(0, ClubPager.pager.getCurrentItem());

        // The location host reports a fix: it is kept for the schedule screens.
        Location fix = new Location("fused");
        fix.setLatitude(13.75);
        fix.setLongitude(100.5);
        // Called directly as the location service would call it. The fix is stored as text, so
        // 13.75 reads back as "13.75".
        pager.onLocationChanged(fix);
        assertEquals("13.75", RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", 0).getString("curr_lat", ""));
    }

    // ---- C2 redeem a single code -----------------------------------------------------------------

    @Test
    public void scannedCodeIsRedeemedOnceAndShowsInThePointHistory() throws Exception {
        JsonObject account = signIn("1");
        ActivityController<ClubPager> controller = Robolectric.buildActivity(ClubPager.class).setup();
        ClubPager pager = controller.get();
        ClubScanQrCodeFragment scanPage = page(pager, ClubScanQrCodeFragment.class);

        // A fifteen-character code. The confirmation shows only its first thirteen characters, so
        // "16ABS1234567801" appears as "16ABS12345678".
        showCode(scanPage, "16ABS1234567801");
        assertEquals("16ABS12345678", text(dialog()));
        // Confirming sends the redeem request. The receive screen opens only after the server
        // accepts the code.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        Club_RewardReceive receive = next(pager, Club_RewardReceive.class);
        assertEquals("50", ((TextView) receive.findViewById(R.id.txtRewardReceive)).getText().toString());
        assertEquals("LD-AC12", ((TextView) receive.findViewById(R.id.txtModel)).getText().toString());
        // The server's score after the redeem: the model's 50 points added to what the account
        // already held.
        assertEquals("170", account.get("score").getAsString());

        // Advances the main looper's clock by three seconds so the receive screen's delayed move
        // to the history can fire.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Club_RewardPoint history = next(receive, Club_RewardPoint.class);
        ListView list = history.findViewById(R.id.listViewHistory);
        // Two seeded records plus the one just redeemed.
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("170", AppConfig.appState.cusScore);
        // Item 0 is the newest record, the code redeemed above.
        assertEquals("16ABS1234567801", ((AppState.AirHistoryRecord) list.getAdapter().getItem(0)).serial);

        // Back on the scan page, the same code a second time: refused, "scanned already".
        controller.pause().stop().restart().start().resume();
        showCode(scanPage, "16ABS1234567801");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The server refuses the repeat. The test waits for the already-scanned message, and the
        // score stays where it was.
        AppHost.waitFor(() -> text(dialog()).equals(string(R.string.main_qr_already_scanned)));
        assertEquals("170", account.get("score").getAsString());
    }

    // The older scan screen: after a pause it still scans a next code.
    @Test
    public void olderScanScreenScansAgainAfterAPause() throws Exception {
        ActivityController<ScanQRCode> controller = Robolectric.buildActivity(ScanQRCode.class).setup();
        ScanQRCode scan = controller.get();
        // The screen's surface is ready, so its preview hands the frames to the screen.
        camera(scan).setPreviewCallback(scan.previewCallback);
        showCode(scan, "16ABS1234567801");
        assertEquals("16ABS1234567801", scan.resultText.getText().toString());

        // After a pause and resume, the scan button clears the old result. A second, different
        // code must still decode, which shows frames reach the screen again.
        controller.pause().resume();
        scan.scanButton.performClick();
        assertEquals("", scan.resultText.getText().toString());
        showCode(scan, "16ABS1234567802");
        assertEquals("16ABS1234567802", scan.resultText.getText().toString());
    }

    // ---- C3 indoor unit + card: e-warranty -------------------------------------------------------

    @Test
    public void indoorAndCardPairActivatesTheEWarranty() throws Exception {
        signIn("1");
        ClubPager pager = Robolectric.buildActivity(ClubPager.class).setup().get();
        ClubScanQrCodeFragment scanPage = page(pager, ClubScanQrCodeFragment.class);
        // A bare Location, at 0,0, is enough to have a fix present for the pair's request.
        AccessLoginFirstState.lastLocation = new Location("fused");

        // An indoor-unit code. Its dialog shows the thirteen-character prefix plus a newline, the
        // form used while the pair waits for its card.
        showCode(scanPage, "20WXF1000000101");
        assertTrue(text(dialog()).startsWith("20WXF10000001\n"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Step 1 means the page holds the indoor code and expects the card next.
        assertEquals(1, scanPage.scanStep);

        showCode(scanPage, "20WXC1000000101");
        // Both prefixes, one per line, are confirmed together as one pair.
        assertEquals("20WXF10000001\n20WXC10000001", text(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        AppHost.waitFor(() -> "E-warranty".equals(title(dialog())));
        // The server stamps activated_at only when it accepts the pair. An empty value means not
        // activated.
        assertFalse(server.find("ac_codes", "serial", "20WXF1000000101").get("activated_at").getAsString().isEmpty());
    }

    @Test
    public void pairRulesWrongPositionAndCardOfAnotherUnit() throws Exception {
        signIn("1");
        ClubPager pager = Robolectric.buildActivity(ClubPager.class).setup().get();
        ClubScanQrCodeFragment scanPage = page(pager, ClubScanQrCodeFragment.class);

        // Fifteen characters that don't start with two digits: the wiring prompt, as for a wrong length.
        showCode(scanPage, "ABCDE1234567890");
        assertEquals(string(R.string.main_scan_wiring), text(dialog()));
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);

        // The same indoor code again, to reach the step where the card is expected.
        showCode(scanPage, "20WXF1000000101");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // A single (short-prefix) code while the pair waits for its card: wrong position, indoor kept.
        showCode(scanPage, "16ABS1234567802");
        assertEquals(string(R.string.main_wrong_position), title(dialog()));
        // The wrong-position refusal keeps the indoor prefix, so the user can still scan the right
        // card.
        assertEquals("20WXF10000001", scanPage.firstCode);
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);

        // The card of another unit: the server refuses the pair; the page starts over, nothing activated.
        showCode(scanPage, "20WXC1000000202");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // After the server refuses, the page resets both the step and the held code. The test
        // waits, because the refusal arrives asynchronously.
        AppHost.waitFor(() -> scanPage.scanStep == 0 && scanPage.firstCode.isEmpty());
        assertEquals("", server.find("ac_codes", "serial", "20WXF1000000101").get("activated_at").getAsString());
    }

    // ---- C4 version gate and push token ----------------------------------------------------------

    @Test
    public void outdatedVersionIsSentToTheStoreOncePerDayAndPushTokenIsRegistered() throws Exception {
        JsonObject account = signIn("1");
        // Raises the lowest accepted version above the app's own, so the version check has to ask
        // for an update.
        server.section("club_settings").get(0).getAsJsonObject().addProperty("min_version", "99.0");
        ClubPager pager = Robolectric.buildActivity(ClubPager.class).setup().get();
        AppHost.waitFor(() -> dialog() != null && dialog().isShowing());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming opens the store page for this app's package through a market: URI.
        assertEquals("market://details?id=" + pager.getPackageName(),
                shadowOf(pager).getNextStartedActivity().getData().toString());
        // The check stores only the day of the month. A check on the 14th saves 14, and later
        // pagers that same day find 14 and skip the check.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                pager.getSharedPreferences("CHECK_DATE", 0).getInt("SP_DATE", -1));
        // The push token is registered during the same pager start, along with the version check.
        AppHost.waitFor(() -> account.has("device_token"));
        assertEquals("push-token-1", account.get("device_token").getAsString());

        // Checked once a day: the next pager of the day asks nothing.
        dialog().dismiss();
        Robolectric.buildActivity(ClubPager.class).setup();
        // settle rather than waitFor, because the test expects no new dialog and waitFor cannot
        // wait for an absence.
        settle();
        // The latest dialog is still the dismissed one, so it not showing means no new update
        // dialog was opened.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void currentVersionPassesAndNoPushTokenYetIsNoCrash() throws Exception {
        JsonObject account = signIn("1");
        // The app's own version (the manifest's) meets the lowest one served.
        server.section("club_settings").get(0).getAsJsonObject().addProperty("min_version", "1.0.0");
        // A device with no push token yet: the pager must start without it and register nothing.
        PushTokenHost.token = null;
        Robolectric.buildActivity(ClubPager.class).setup();
        // online_status proves the pager reached the server. settle then lets its remaining
        // answers, including the version check, come in.
        AppHost.waitFor(() -> account.has("online_status"));
        settle();
        assertNull(dialog());
        // With a null token, no device_token field is written at all.
        assertFalse(account.has("device_token"));
    }

    // ---- C5 reward cards and screens -------------------------------------------------------------

    @Test
    public void dealerGetsDealerCardsAndScreens() throws Exception {
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        for (com.google.gson.JsonElement sale : server.section("dealer_records")) {
            JsonObject record = sale.getAsJsonObject();
            // substring(4) keeps everything after the four-digit year. Each sale is moved into the
            // current year with its month and day unchanged, so current-year totals count it.
            record.addProperty("datetime", year + record.get("datetime").getAsString().substring(4));
        }
        ClubPager pager = openPager("2");
        RecyclerView cards = cards(pager);
        // A dealer gets eight cards. The ordinary account in the history test gets four.
        assertEquals(8, cards.getAdapter().getItemCount());
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // Calendar months count from 0, so month / 3 gives the quarter index 0–3. For example,
        // month 7 gives 7 / 3 = 2 and expects "200", the seeded third-quarter total.
        String quarter = new String[]{"100", "0", "200", "0"}[month / 3];
        // These holders expose their total views as static fields, so the test reads them directly
        // once the server's answer has filled them.
        AppHost.waitFor(() -> quarter.equals(QuarterPointViewHolder.quarterTotalPoint.getText().toString()));
        AppHost.waitFor(() -> "300".equals(TravelPointViewHolder.travelTotalPoint.getText().toString()));
        // The first half covers months 0–5, giving 100; the second half gives 200.
        AppHost.waitFor(() -> (month < 6 ? "100" : "200").equals(HalfPointViewHolder.totalPointView.getText().toString()));

        // Dealer points: the dealer's sales, newest first, and the dealer total.
        DealerPointViewHolder dealer = (DealerPointViewHolder) card(pager, 1);
        dealer.moreButton.performClick();
        Club_RewardDealerPoint dealerScreen = next(pager, Club_RewardDealerPoint.class);
        ListView dealerList = dealerScreen.findViewById(R.id.listViewDealerHistory);
        // The dealer's two seeded sales.
        AppHost.waitFor(() -> dealerList.getAdapter() != null && dealerList.getAdapter().getCount() == 2);
        assertEquals("Ploy Dee", ((AppState.AirRecord) dealerList.getAdapter().getItem(0)).name);

        // Quarter and half-year screens: the points of each quarter, of each half.
        ((QuarterPointViewHolder) card(pager, 2)).moreButton.performClick();
        Club_RewardQuarterPoint quarters = next(pager, Club_RewardQuarterPoint.class);
        // The quarter screen loads its totals from the server, so the test waits for the third
        // quarter's 200.
        AppHost.waitFor(() -> "200".equals(((TextView) quarters.findViewById(R.id.txtPointQuarter3)).getText().toString()));
        ((HalfPointViewHolder) card(pager, 3)).moreButton.performClick();
        Club_RewardHalfPoint halves = next(pager, Club_RewardHalfPoint.class);
        assertEquals("100", ((TextView) halves.findViewById(R.id.txtPointHalf1)).getText().toString());
        assertEquals("200", ((TextView) halves.findViewById(R.id.txtPointHalf2)).getText().toString());

        // Travel: points toward the trip, then the target web page.
        ((TravelPointViewHolder) card(pager, 4)).moreButton.performClick();
        Club_RewardTravelPoint travel = next(pager, Club_RewardTravelPoint.class);
        AppHost.waitFor(() -> "300".equals(((TextView) travel.findViewById(R.id.txtTravelTotalPoint)).getText().toString()));
        travel.findViewById(R.id.btnGoTravelRewardList).performClick();
        Club_RewardTargetScore target = next(travel, Club_RewardTargetScore.class);
        // Advances the clock a second so the target screen's load has run before the last URL is
        // read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(server.baseUrl() + "club/page/travel.html",
                shadowOf((android.webkit.WebView) target.findViewById(R.id.webViewRewardScore)).getLastLoadedUrl());
    }

    @Test
    public void pointHistoryPagesToTheLastPageAndOpensTheRewardList() throws Exception {
        JsonArray records = server.section("point_records");
        // Twenty-five copies of the first record are added, each with its own serial and date, on
        // top of the section's two records. That makes 27, enough for one full page of 20 and a
        // remainder.
        for (int i = 0; i < 25; i++) {
            JsonObject record = records.get(0).getAsJsonObject().deepCopy();
            // %02d pads the index, so i = 0 gives "16ABS0000000100" and i = 24 gives
            // "16ABS0000000124".
            record.addProperty("air_serial", String.format("16ABS00000001%02d", i));
            record.addProperty("datetime", String.format("2025-01-%02d 10:00:00", i + 1));
            records.add(record);
        }
        ClubPager pager = openPager("1");
        RecyclerView cards = cards(pager);
        assertEquals(4, cards.getAdapter().getItemCount());
        ((PointViewHolder) card(pager, 0)).moreButton.performClick();
        Club_RewardPoint history = next(pager, Club_RewardPoint.class);
        ListView list = history.findViewById(R.id.listViewHistory);
        // The first page holds 20 records.
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);

        // The end of the list asks for the next page; the last page ends the paging.
        for (int turn = 0; turn < 3; turn++) {
            // Each turn selects the last row and lays the list out, so the list sees its end and
            // asks for the next page. Three turns go past the last page.
            list.setSelection(list.getAdapter().getCount() - 1);
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(300);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // 20 on the first page plus the 7 left: 25 added plus 2 seeded. A further turn must not
        // add any more.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 27);
        // The list runs newest first. The copy dated the first day, i = 0, is therefore last, at
        // index 26.
        assertEquals("16ABS0000000100", ((AppState.AirHistoryRecord) list.getAdapter().getItem(26)).serial);

        // The test waits for the button to be enabled before clicking it.
        AppHost.waitFor(() -> history.findViewById(R.id.btnGoRewardList).isEnabled());
        history.findViewById(R.id.btnGoRewardList).performClick();
        Club_RewardScore rewards = next(history, Club_RewardScore.class);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(server.baseUrl() + "club/page/reward_list.html",
                shadowOf((android.webkit.WebView) rewards.findViewById(R.id.webViewRewardScore)).getLastLoadedUrl());
    }

    // ---- C6 error codes --------------------------------------------------------------------------

    @Test
    public void errorCardListsCodesAndOpensTheirPages() throws Exception {
        ClubPager pager = openPager("1");
        // For the ordinary account the error card sits at position 3.
        ErrorViewHolder errors = (ErrorViewHolder) card(pager, 3);
        AppHost.waitFor(() -> errors.errorGridView.getAdapter() != null && errors.errorGridView.getAdapter().getCount() == 3);
        errors.goGetCodeButton.performClick();
        // The get-code button opens the server's page in another app through a VIEW intent's data.
        assertEquals(server.baseUrl() + "club/page/get_code.html", shadowOf(pager).getNextStartedActivity().getDataString());

        errors.errorMoreButton.performClick();
        Club_ErrorCode list = next(pager, Club_ErrorCode.class);
        se.emilsjolander.stickylistheaders.StickyListHeadersListView codes = list.findViewById(R.id.listError);
        assertEquals("E1 = Room sensor open", codes.getAdapter().getItem(0));
        assertEquals("P1 = Low refrigerant", codes.getAdapter().getItem(2));
        // Clicks the wrapped list's row at position 1, the second code. Its page is e5.html.
        codes.getWrappedList().performItemClick(null, 1, 1);
        assertEquals(server.baseUrl() + "club/page/e5.html", shadowOf(list).getNextStartedActivity().getDataString());
    }

    // ---- C7 profile ------------------------------------------------------------------------------

    @Test
    public void profileScreenSwitchesOnlineStatusEditsRowsAndSignsOut() throws Exception {
        JsonObject account = signIn("1");
        ActivityController<ClubPager> controller = Robolectric.buildActivity(ClubPager.class).setup();
        ClubPager pager = controller.get();
        // The first call lays the list out, which binds the profile card and fills its static name
        // view before the assert.
        card(pager, 1);
        assertEquals("Somchai Jaidee", ProfileViewHolder.nameView.getText().toString());
        ((ProfileViewHolder) card(pager, 1)).moreButton.performClick();
        Club_UserInfo info = next(pager, Club_UserInfo.class);
        assertEquals("Somchai Jaidee", ((TextView) info.findViewById(R.id.txtUserName)).getText().toString());

        ((android.widget.Switch) info.findViewById(R.id.switchBtn)).setChecked(true);
        // Each switch change sends the status to the server, so the test waits for "1" and then
        // for "0".
        AppHost.waitFor(() -> account.has("online_status") && account.get("online_status").getAsString().equals("1"));
        ((android.widget.Switch) info.findViewById(R.id.switchBtn)).setChecked(false);
        AppHost.waitFor(() -> account.has("online_status") && account.get("online_status").getAsString().equals("0"));

        // The profile rows, from the server; the telephone row is edited and stored.
        info.findViewById(R.id.btnConfirm).performClick();
        Club_UserConfirm_WithUpload rows = next(info, Club_UserConfirm_WithUpload.class);
        RecyclerView list = rows.findViewById(R.id.recyclerList);
        AppHost.waitFor(() -> list.getAdapter() != null);
        list.measure(0, 0);
        list.layout(0, 0, 480, 8000);
        // Position 4 is the telephone row.
        ClubItemViewHolder phone = (ClubItemViewHolder) list.findViewHolderForAdapterPosition(4);
        assertEquals("0812345678", phone.detailView.getText().toString());
        phone.addLayout.performClick();
        // The row opens its editor for a result, so the intent is taken from the
        // started-for-result record.
        Intent edit = shadowOf(rows).getNextStartedActivityForResult().intent;
        Club_UserConfirm_Text_Edit editor = Robolectric.buildActivity(Club_UserConfirm_Text_Edit.class, edit).setup().get();
        assertEquals("0812345678", ((TextView) editor.findViewById(R.id.editTxtInput)).getText().toString());
        ((TextView) editor.findViewById(R.id.editTxtInput)).setText("0899999999");
        editor.findViewById(R.id.btnConfirm).performClick();
        AppHost.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The edit went through the server, not only into the form: the live account holds the new
        // number.
        assertEquals("0899999999", account.get("telephone").getAsString());

        // Sign-out: offline, the session is closed, the pager closes when it comes back.
        account.addProperty("online_status", "1");
        info.findViewById(R.id.btnSignout).performClick();
        assertTrue(info.isFinishing());
        assertTrue(AppConfig.appState.isLoggedOut);
        // online_status was set to "1" just before, so finding "0" here proves the sign-out itself
        // sent the offline status.
        AppHost.waitFor(() -> account.get("online_status").getAsString().equals("0"));
        // Only when the pager comes back after stop does it see the sign-out and finish.
        controller.pause().stop().restart();
        assertTrue(pager.isFinishing());
    }

    @Test
    public void documentPictureAndHomeMarkAreUploaded() throws Exception {
        // The live account record, the same object signIn reads. It shows the picture and location
        // the app uploads.
        JsonObject account = server.find("accounts", "id", "1");
        signIn("1");
        Club_UserConfirm_WithUpload rows = Robolectric.buildActivity(Club_UserConfirm_WithUpload.class).setup().get();
        RecyclerView list = rows.findViewById(R.id.recyclerList);
        AppHost.waitFor(() -> list.getAdapter() != null);
        list.measure(0, 0);
        list.layout(0, 0, 480, 8000);

        // Copy of the ID card: picture select -> camera (the host takes the photo) -> upload.
        ((ClubItemViewHolder) list.findViewHolderForAdapterPosition(5)).addLayout.performClick();
        Club_UserConfirm_PictSelect select = Robolectric.buildActivity(Club_UserConfirm_PictSelect.class,
                shadowOf(rows).getNextStartedActivityForResult().intent).setup().get();
        select.findViewById(R.id.btnSelectCamera).performClick();
        Intent toEdit = shadowOf(select).getNextStartedActivityForResult().intent;
        Club_UserConfirm_Pict_Edit editor = Robolectric.buildActivity(Club_UserConfirm_Pict_Edit.class, toEdit).setup().get();
        // The editor asks a camera app for the photo. Nothing runs that intent, so the test writes
        // the file itself.
        Intent capture = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The editor keeps the photo's path in a private field. The test reads it to write the
        // JPEG exactly where the editor will look.
        Field file = Club_UserConfirm_Pict_Edit.class.getDeclaredField("cameraFile");
        file.setAccessible(true);
        java.io.File photo = (java.io.File) file.get(editor);
        // The parent folder may not exist in the test's file system, and FileOutputStream would
        // fail without it.
        photo.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers the camera's success to the editor, which then uploads the file it finds at
        // cameraFile.
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
        AppHost.waitFor(editor::isFinishing);
        assertEquals("UPLOAD_SUCCESS", shadowOf(editor).getResultIntent().getStringExtra("result"));
        // The server stores the uploaded picture under its upload path, and the app copies that
        // same address into its state.
        assertTrue(account.get("pic0").getAsString().startsWith(server.baseUrl() + "img/club/upload/club/1_0_"));
        assertEquals(account.get("pic0").getAsString(), AppConfig.appState.picture0);

        // Address: address select -> map -> mark home: the map's centre is stored with the address.
        ((ClubItemViewHolder) list.findViewHolderForAdapterPosition(8)).addLayout.performClick();
        Club_UserConfirm_AddressSelect address = Robolectric.buildActivity(Club_UserConfirm_AddressSelect.class,
                shadowOf(rows).getNextStartedActivityForResult().intent).setup().get();
        address.findViewById(R.id.btnToMap).performClick();
        Club_UserConfirm_AddressMark mark = Robolectric.buildActivity(Club_UserConfirm_AddressMark.class,
                shadowOf(address).getNextStartedActivityForResult().intent).setup().get();
        // The newest pending callback belongs to the mark screen. Its map reports the moved
        // centre, which the mark-home button reads back.
        MapHost.pending.get(MapHost.pending.size() - 1).onMapReady(movedMap(13.7001, 100.5002));
        mark.findViewById(R.id.btnMarkHome).performClick();
        AppHost.waitFor(mark::isFinishing);
        assertEquals("LOCATION_SUCCESS", shadowOf(mark).getResultIntent().getStringExtra("result"));
        // Latitude and longitude come from the map's camera position. The address comes from the
        // address step.
        assertEquals("13.7001", account.get("latitude").getAsString());
        assertEquals("100.5002", account.get("longitude").getAsString());
        assertEquals("12 Sukhumvit Road", account.get("address").getAsString());
    }

    @Test
    public void pictureSourceChosenBeforeTheStoragePermissionOpensOnceGranted() throws Exception {
        signIn("1");
        // Storage is revoked after setUp granted it, so picking the album has to ask for the
        // permission first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Club_UserConfirm_PictSelect.class)
                .putExtra("EXTRA_PICT_SELECT_POS", 6);
        Club_UserConfirm_PictSelect select = Robolectric.buildActivity(Club_UserConfirm_PictSelect.class, intent).setup().get();
        select.findViewById(R.id.btnSelectAlbum).performClick();
        // Not yet allowed: the permission is asked for (request 123) instead of opening the album.
        assertEquals(123, shadowOf(select).getNextStartedActivityForResult().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric does not answer the request itself, so the test grants the permission and
        // then calls the result callback by hand.
        select.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent edit = shadowOf(select).getNextStartedActivityForResult().intent;
        // The editor is opened with mode 1 and the row position 6 passed through from the select
        // screen's extra.
        assertEquals(1, edit.getIntExtra("EXTRA_PICT_EDIT", -1));
        assertEquals(6, edit.getIntExtra("EXTRA_PICT_EDIT_POS", -1));
    }

    // ---- C8 first-time confirmation --------------------------------------------------------------

    @Test
    public void firstConfirmationValidatesTheProfileAndOpensThePager() throws Exception {
        JsonObject account = signIn("2");
        AppConfig.appState.name = "Malee S.";
        ActivityController<Club_UserFirstConfirm> controller = Robolectric.buildActivity(Club_UserFirstConfirm.class).setup();
        Club_UserFirstConfirm form = controller.get();
        // The form is filled in advance from AppConfig.appState.name.
        assertEquals("Malee S.", ((TextView) form.findViewById(R.id.editTxtName)).getText().toString());

        // Without the device location the server can't confirm.
        form.findViewById(R.id.btnConfirm).performClick();
        AppHost.waitFor(() -> dialog() != null && dialog().isShowing());
        // Without a fix the server refuses: cus_valid stays "0" and the app shows a dialog.
        assertEquals("0", account.get("cus_valid").getAsString());
        dialog().dismiss();

        Location fix = new Location("fused");
        fix.setLatitude(18.79);
        fix.setLongitude(98.97);
        AccessLoginFirstState.lastLocation = fix;
        ((TextView) form.findViewById(R.id.editTxtName)).setText("Malee");
        form.findViewById(R.id.btnConfirm).performClick();
        // Once the server confirms, the success splash opens.
        Club_UserInfo_Success splash = next(form, Club_UserInfo_Success.class);
        assertEquals("1", account.get("cus_valid").getAsString());
        // The server clears first_confirm, and the app copies cus_valid into its own state.
        assertEquals("0", account.get("first_confirm").getAsString());
        assertEquals("1", AppConfig.appState.cusValid);
        // The splash shows the server's first and last name, not the name typed into the form.
        assertEquals("Malee Srisuk", ((TextView) splash.findViewById(R.id.txtUserName)).getText().toString());
        // Three seconds of main-looper time let the splash close itself.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());

        // Back on the form, it moves on to the club home.
        controller.pause().stop().restart();
        // Only when the form comes back does it start the club home.
        assertEquals(ClubPager.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- C9 forced logout ------------------------------------------------------------------------

    @Test
    public void tokenInvalidLogsOutFromTheRewardScreenAndTheScanPage() throws Exception {
        ClubPager pager = openPager("1");
        ClubScanQrCodeFragment scanPage = page(pager, ClubScanQrCodeFragment.class);
        // A token the server did not issue for this account, so the next request of any screen is
        // refused.
        AppConfig.appState.token = "a-token-of-another-login";
        // Signed in with Facebook, as the login screen leaves it.
        new SessionPrefs(RuntimeEnvironment.getApplication()).setLoggedIn(true);
        // Sets a Facebook session so the forced logout can be shown to clear it (checked below).
        AccessToken.setCurrentAccessToken(FacebookSignInHost.session("fb-token-somchai", "10000"));

        Club_RewardPoint history = Robolectric.buildActivity(Club_RewardPoint.class).setup().get();
        // The reward screen's own request gets the refusal. The test waits for the title the app
        // gives that refusal.
        AppHost.waitFor(() -> dialog() != null && "มีการเข้าสู่ระบบซ้ำซ้อน".equals(title(dialog())));
        // Leaving through the dialog closes the screen and clears both login flags and the
        // Facebook token.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(history.isFinishing());
        assertTrue(AppConfig.appState.isLoggedOut);
        assertFalse(AppConfig.appState.isLoggedIn);
        assertNull(AccessToken.getCurrentAccessToken());

        showCode(scanPage, "16ABS1234567802");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The scan page meets the same refusal and shows the auto-logout message.
        AppHost.waitFor(() -> string(R.string.main_logout_auto).equals(text(dialog())));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(pager.isFinishing());
        // used_by stays empty: the refused token redeemed nothing.
        assertEquals("", server.find("ac_codes", "serial", "16ABS1234567802").get("used_by").getAsString());
    }
}
