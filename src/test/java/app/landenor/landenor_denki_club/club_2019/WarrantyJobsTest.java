/*
 * Drives the warranty, error-code and More pages of MainTab through Robolectric against the server
 * that AppHost runs for each test. Each test logs in with a stored token, builds MainTab from the
 * intent the login screen starts, and moves its pager to the page under test. Scanner tests take
 * the camera from QrCodeFragment by reflection and feed it NV21 frames that encode a QR code.
 * Dialogs are answered through ShadowAlertDialog, and the activities the app starts are read back
 * from the application shadow. The warranty-info and error-detail screens are also built directly
 * from hand-made intents.
 */
package app.landenor.landenor_denki_club.club_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import app.landenor.landenor_denki_club.AccessLoginFirstState;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.AppHost;
import app.landenor.landenor_denki_club.R;
import app.landenor.libs.UserSession;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Jobs W1-W5: MainTab's warranty scan, error-code and More pages against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WarrantyJobsTest {

    /**
     * Kept so that tearDown can shut down whichever MainTab a test opened; tests that close it
     * themselves set it back to null.
     */
    private ActivityController<MainTab> controller;
    private MainTab screen;
    /**
     * The intent the login screen started for MainTab, which openPage uses to build the screen.
     */
    private Intent mainTab;

    @Before
    public void setUp() throws Exception {
        // AppHost.start runs before the token is issued, because the token comes from
        // AppHost.server.
        AppHost.start();
        AppConfig.session = new UserSession();
        // The profile picture comes from the picture host; the test supplies it as already loaded.
        AppConfig.session.profileBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Logged in (the stored token): the login screen takes the session and starts MainTab.
        AppConfig.saveToken(RuntimeEnvironment.getApplication(), AppHost.server.tokens.issue("1"));
        // setup() runs the login screen through to resume, and during that it sees the saved token
        // and starts MainTab instead of showing the login form.
        AccessLoginFirstState login = Robolectric.buildActivity(AccessLoginFirstState.class).setup().get();
        mainTab = shadowOf(login).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        // Null when the test never opened a page or already destroyed the screen itself, as
        // leavingTheScannerReleasesTheCamera does.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppHost.stop();
    }

    /** Opens MainTab at the page. */
    private <T extends Fragment> T openPage(int index, Class<T> type) throws Exception {
        // Page indices used here are 2 for the scanner, 3 for error codes and 4 for More.
        controller = Robolectric.buildActivity(MainTab.class, mainTab).setup();
        screen = controller.get();
        // MainTab keeps its pager in a static field: wait until it is this screen's.
        AppHost.waitFor(() -> MainTab.viewPager == screen.findViewById(R.id.viewpager) && MainTab.viewPager.getAdapter() != null);
        // The fragment is only searched for after the page is current, because a fragment on a
        // page that is off screen may exist without being resumed.
        MainTab.viewPager.setCurrentItem(index);
        // A one-element array, because the lambda can't assign to a local variable.
        Object[] found = new Object[1];
        AppHost.waitFor(() -> {
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.isResumed()) {
                    found[0] = fragment;
                }
            }
            return found[0] != null;
        });
        // Dialogs shown while the page opened are dropped, so that getLatestAlertDialog later
        // returns only what the test itself triggers.
        ShadowAlertDialog.reset();
        return type.cast(found[0]);
    }

    /** The device's camera the scanner opened. */
    private static Camera camera(QrCodeFragment scanner) throws Exception {
        // The scanner does not expose its camera, so the private field is read by reflection; a
        // renamed field makes getDeclaredField throw NoSuchFieldException.
        Field field = QrCodeFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(scanner);
    }

    /** The camera hands the scanner a preview frame (NV21) that shows the code as a QR code. */
    private static void showCode(Camera camera, String code) throws Exception {
        // The frame must match the preview size the scanner set, or the decoder would read the
        // bytes with the wrong stride.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.width, size.height);
        // An NV21 frame holds width*height luma bytes followed by half as many interleaved chroma
        // bytes; for 640x480 that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A value of 128 makes the chroma neutral (grey). The luma part is overwritten below.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules get luma 16 and light ones get 235, the black and white levels of
                // video-range luma, so the decoder sees a high-contrast code.
                frame[y * size.width + x] = matrix.get(x, y) ? (byte) 16 : (byte) 235;
            }
        }
        // The frame is delivered to the preview callback the scanner registered, just as a real
        // preview frame would be.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static String dialogText(AlertDialog dialog) {
        // The test assumes the dialog's content view is a single TextView holding its message; any
        // other view type makes this cast throw.
        return ((TextView) shadowOf(dialog).getView()).getText().toString();
    }

    /** Presses a button of the newest dialog; returns the dialog's text. */
    private static String press(int button) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = dialogText(dialog);
        // The reset comes before the click, so any dialog the click opens becomes the only latest
        // dialog that later checks can see.
        ShadowAlertDialog.reset();
        dialog.getButton(button).performClick();
        AppHost.waitFor(() -> true);
        return text;
    }

    /** Scans a code and confirms it in the app's dialog. */
    private static void scanAndConfirm(Camera camera, String code) throws Exception {
        showCode(camera, code);
        // The app asks the user to confirm each scanned serial, and its message is the serial with
        // a fixed prefix.
        assertEquals("Serial Number " + code, press(DialogInterface.BUTTON_POSITIVE));
    }

    private Intent nextStarted() {
        // This reads from the application shadow, so it sees activities started from any context,
        // including the fragments' host. Each call consumes one intent and returns null once none
        // are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void w1ScanIndoorAndOutdoorOpensTheWarranty() throws Exception {
        QrCodeFragment scanner = openPage(2, QrCodeFragment.class);
        Camera camera = camera(scanner);
        // The preview starts after the page is resumed, so a frame sent earlier could go unseen.
        AppHost.waitFor(() -> shadowOf(camera).isPreviewing());
        TextView indoor = scanner.getView().findViewById(R.id.txtIndoorSerial);

        scanAndConfirm(camera, "0619F00000001");
        // After the indoor serial is confirmed it appears on the page, and scanning goes on for
        // the outdoor unit.
        AppHost.waitFor(() -> indoor.getText().toString().equals("0619F00000001"));
        assertTrue(shadowOf(camera).isPreviewing());
        scanAndConfirm(camera, "0619C00000001");

        Intent[] info = new Intent[1];
        AppHost.waitFor(() -> (info[0] = nextStarted()) != null);
        assertEquals(Tab_QRCode_Ewarranty_Info.class.getName(), info[0].getComponent().getClassName());
        assertEquals("0619F00000001", info[0].getStringExtra("WARRANTY_INDOOR"));
        assertEquals("0619C00000001", info[0].getStringExtra("WARRANTY_OUTDOOR"));
        // Once the info screen opens, the indoor field is cleared for the next scan.
        assertEquals("", indoor.getText().toString());
    }

    @Test
    public void w1ARegisteredUnitOffersItsRegisteredPair() throws Exception {
        QrCodeFragment scanner = openPage(2, QrCodeFragment.class);
        Camera camera = camera(scanner);
        AppHost.waitFor(() -> shadowOf(camera).isPreviewing());
        scanAndConfirm(camera, "0719C00000002");
        // The server's answer arrives later, so the test waits for its dialog.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("This unit is already registered.", press(DialogInterface.BUTTON_POSITIVE));
        // Accepting the dialog opens the info screen with the pair the server has on record. The
        // indoor serial was never scanned; it comes from that record.
        Intent info = nextStarted();
        assertEquals("0719F00000002", info.getStringExtra("WARRANTY_INDOOR"));
        assertEquals("0719C00000002", info.getStringExtra("WARRANTY_OUTDOOR"));
    }

    @Test
    public void w1CodesThatAreNoKnownSerialAreRefused() throws Exception {
        QrCodeFragment scanner = openPage(2, QrCodeFragment.class);
        Camera camera = camera(scanner);
        AppHost.waitFor(() -> shadowOf(camera).isPreviewing());

        // A code of another length is the wrong label: only Cancel, which scans again.
        showCode(camera, "LD-FI12");
        AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.main_scan_wiring), dialogText(wrong));
        // Preview stops while the dialog is shown, so no new frame can open a second dialog.
        assertFalse(shadowOf(camera).isPreviewing());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(camera).isPreviewing());

        // Thirteen characters that the server does not know (letters first): its message; scanning
        // resumes only when the message is closed.
        scanAndConfirm(camera, "AB19F00000009");
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(shadowOf(camera).isPreviewing());
        assertEquals("Serial number not found.", press(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void leavingTheScannerReleasesTheCamera() throws Exception {
        // The scanner is fetched only to get its camera; no frame is sent.
        Camera camera = camera(openPage(2, QrCodeFragment.class));
        controller.pause().stop().destroy();
        // Cleared so that tearDown does not drive the destroyed controller again.
        controller = null;
        assertTrue(shadowOf(camera).isReleased());
    }

    private Tab_QRCode_Enter_Serial enterSerials(String indoor, String outdoor) throws InterruptedException {
        // Each call builds a new form, so earlier entries and dialogs carry nothing over except
        // through the reset below.
        Tab_QRCode_Enter_Serial form = Robolectric.buildActivity(Tab_QRCode_Enter_Serial.class).setup().get();
        ((EditText) form.findViewById(R.id.eTxtIndoor)).setText(indoor);
        ((EditText) form.findViewById(R.id.eTxtOutdoor)).setText(outdoor);
        ShadowAlertDialog.reset();
        form.findViewById(R.id.btnDone).performClick();
        // The form reports the result in one of two ways: it finishes when the serials are
        // accepted, or it shows a dialog when they are refused.
        AppHost.waitFor(() -> form.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return form;
    }

    @Test
    public void w2ManualEntryOpensTheWarranty() throws Exception {
        QrCodeFragment scanner = openPage(2, QrCodeFragment.class);
        // The right-hand option switches from scanning to typing the serials, and that starts the
        // entry form.
        scanner.getView().findViewById(R.id.radioRight).performClick();
        assertEquals(Tab_QRCode_Enter_Serial.class.getName(), nextStarted().getComponent().getClassName());

        Tab_QRCode_Enter_Serial form = enterSerials("0619F00000001", "0619C00000001");
        // On success the form finishes and starts the info screen, which takes both serials as
        // extras.
        assertTrue(form.isFinishing());
        Intent info = nextStarted();
        assertEquals(Tab_QRCode_Ewarranty_Info.class.getName(), info.getComponent().getClassName());
        assertEquals("0619C00000001", info.getStringExtra("WARRANTY_OUTDOOR"));
    }

    @Test
    public void w2SerialsOfTheWrongLengthMissingOrUnknownAreRefused() throws Exception {
        enterSerials("0619F0000", "");
        // A 9-character indoor serial fails the length check before any server lookup is made.
        assertEquals("ป้อน Serial indoor", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        // A split-type indoor unit (F) needs its outdoor unit.
        enterSerials("0619F00000001", "");
        assertEquals("ป้อน Serial outdoor", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        // An outdoor serial of the wrong length gets the same prompt as a missing one.
        enterSerials("0619F00000001", "0619C0000");
        assertEquals("ป้อน Serial outdoor", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        enterSerials("0000W99999999", "");
        assertEquals("Indoor serial not found.", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        // The pair must be the registered one.
        enterSerials("0719F00000002", "0619C00000001");
        assertEquals("The outdoor unit is not the pair of this indoor unit.", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        // None of the refused entries started an activity.
        assertNull(nextStarted());
    }

    private Tab_QRCode_Ewarranty_Info warrantyInfo(String indoor, String outdoor) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tab_QRCode_Ewarranty_Info.class)
                .putExtra("WARRANTY_INDOOR", indoor).putExtra("WARRANTY_OUTDOOR", outdoor);
        Tab_QRCode_Ewarranty_Info info = Robolectric.buildActivity(Tab_QRCode_Ewarranty_Info.class, intent).setup().get();
        TextView model = info.findViewById(R.id.txtModel);
        // The model field shows "-" until the server's data is filled in, so a changed value means
        // loading has finished.
        AppHost.waitFor(() -> !model.getText().toString().equals("-"));
        return info;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void w3WarrantyInfoShowsTheEWarrantyOfARegisteredPair() throws Exception {
        Tab_QRCode_Ewarranty_Info info = warrantyInfo("0719F00000002", "0719C00000002");
        assertEquals("LD-FI18", text(info, R.id.txtModel));
        assertEquals("0719C00000002", text(info, R.id.txtOutdoorSerial));
        assertEquals("2026-08-15", text(info, R.id.txtDateActPart));
        assertEquals("2028-08-14", text(info, R.id.txtDateExpPart));
        assertEquals("2033-08-13", text(info, R.id.txtDateExpComp));
        // Loading the screen also stores the warranty in the shared session.
        assertEquals("0719F00000002", AppConfig.session.warranty.indoorProduct.serial);
    }

    @Test
    public void w3UnregisteredUnitsKeepTheStandardWarranty() throws Exception {
        Tab_QRCode_Ewarranty_Info pair = warrantyInfo("0619F00000001", "0619C00000001");
        // For an unregistered pair, the standard parts and compressor terms are worked out from
        // the unit's own dates.
        assertEquals("2027-06-10", text(pair, R.id.txtDateExpPart));
        assertEquals("2031-06-09", text(pair, R.id.txtDateExpComp));
        // An air purifier has one product warranty and no compressor.
        Tab_QRCode_Ewarranty_Info purifier = warrantyInfo("0820P00000003", null);
        assertEquals("2027-08-20", text(purifier, R.id.txtDateExpPart));
        assertEquals("-", text(purifier, R.id.txtDateActComp));
        assertEquals("-", text(purifier, R.id.txtOutdoorSerial));
    }

    @Test
    public void w4ErrorCodesUnderStickyHeadersOpenTheirDetailWithVideo() throws Exception {
        ErrorCodeFragment codes = openPage(3, ErrorCodeFragment.class);
        StickyListHeadersListView list = codes.getView().findViewById(R.id.listError);
        // The adapter is set only after the codes arrive from the server.
        AppHost.waitFor(() -> list.getAdapter() != null);
        StickyListHeadersAdapter adapter = list.getAdapter();
        assertEquals(4, adapter.getCount());
        assertEquals("E5 = Outdoor fan locked", adapter.getItem(2));
        // Header ids group the rows by section. Here rows 1, 2 and 3 each start a new section, 0,
        // 1 and 2.
        assertEquals(0L, adapter.getHeaderId(1));
        assertEquals(1L, adapter.getHeaderId(2));
        assertEquals(2L, adapter.getHeaderId(3));

        // The click goes to the wrapped ListView, because StickyListHeadersListView forwards item
        // clicks from it; position 2 is the E5 row checked above.
        list.getWrappedList().performItemClick(null, 2, 2);
        Intent open = nextStarted();
        assertEquals("E5", open.getStringExtra("ERROR_CODE"));
        Tab_ErrorCode_Detail detail = Robolectric.buildActivity(Tab_ErrorCode_Detail.class, open).setup().get();
        // The header gains the code once the server's detail has arrived.
        AppHost.waitFor(() -> text(detail, R.id.txtErrorCode).equals("Error code E5"));
        assertEquals("Outdoor fan locked", text(detail, R.id.txtTitle));
        assertEquals("Check the outdoor fan motor.", text(detail, R.id.txtDetail));
        WebView video = detail.findViewById(R.id.videoView);
        // The WebView loads an embed URL built from the video id, with autoplay and small quality
        // as query parameters.
        assertEquals("http://www.youtube.com/embed/e5OutFanLk?autoplay=1&vq=small", shadowOf(video).getLastLoadedUrl());
    }

    @Test
    public void w4AnUnknownCodeShowsNoDetail() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), Tab_ErrorCode_Detail.class).putExtra("ERROR_CODE", "Z9");
        Tab_ErrorCode_Detail detail = Robolectric.buildActivity(Tab_ErrorCode_Detail.class, open).setup().get();
        // For a code the server does not know, the header stays without a code and the title keeps
        // its "-" placeholder.
        AppHost.waitFor(() -> text(detail, R.id.txtErrorCode).equals("Error code"));
        assertEquals("-", text(detail, R.id.txtTitle));
    }

    @Test
    public void w5MoreTabOpensLinksCallAndMail() throws Exception {
        MoreFragment more = openPage(4, MoreFragment.class);
        more.getView().findViewById(R.id.imgBtnPromotion).performClick();
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://www.company.example/index.php?route=information/promotion"), link.getData());

        // Without the Facebook app its page opens on the web.
        more.getView().findViewById(R.id.imgBtnFacebook).performClick();
        assertEquals(Uri.parse("https://www.facebook.com/examplecompany"), nextStarted().getData());

        more.getView().findViewById(R.id.imgBtnCall).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:020000000"), call.getData());

        more.getView().findViewById(R.id.imgBtnEmail).performClick();
        // The mail is wrapped in a chooser, so the SEND intent is read from EXTRA_INTENT.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
