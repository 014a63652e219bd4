/*
 * Exercises the profile screen UserInfo_Main and the edit screens its cards open. Each test issues
 * a token, runs AccessLoginFirstState so the token is taken up, loads the profile JSON through
 * ApiClient into AppConfig.session.userInfo, and only then starts UserInfo_Main. Child screens are
 * built from the intents their parent recorded, driven through their buttons, and their results
 * handed back to the profile screen; assertions read account records from AppHost's server.
 * Picture choices are simulated by writing small PNG files, either returned as a gallery Uri or
 * written to the path a capture intent names. setUp stops AsyncTasks from running, grants storage
 * permission and points FileProvider and public storage at this test's storage.
 */
package app.landenor.landenor_denki_club.club_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

import app.landenor.landenor_denki_club.ApiClient;
import app.landenor.landenor_denki_club.AccessLoginFirstState;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.AppHost;
import app.landenor.landenor_denki_club.ClubJobsTest;
import app.landenor.landenor_denki_club.R;
import app.landenor.libs.UserSession;

/** Jobs P1-P5: the profile screen, its cards and the screens they open, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Held so returnResult can deliver child results to the profile screen, and so tests can reach
     * the screen again after it reloads.
     */
    private ActivityController<UserInfo_Main> main;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppConfig.session = new UserSession();
        // The pictures come from the picture host: the profile picture is supplied as already
        // loaded, and the stored pictures' downloads are not run.
        AppConfig.session.profileBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Tasks sent to this no-op executor never run, which is how the stored pictures' downloads
        // are skipped; tearDown's reset restores the normal executor.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // Granted up front so picture sources start without a permission request; the bank-book
        // test denies and then grants it again to cover that path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // As on a phone, the camera folder lies in the shared storage the app's FileProvider
        // serves (Robolectric keeps them apart), and that provider's paths are of this test's storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider caches its path setup per authority in this static map. Clearing it makes
        // the provider rebuild its roots from the storage directories set for this test. A rename
        // of this private field in androidx would make setUp fail with NoSuchFieldException.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        AppHost.stop();
    }

    /** Logged in (the token stored as the login does), the profile loaded as the app does, the profile screen started. */
    private UserInfo_Main openProfile(String accountId) throws Exception {
        AppConfig.saveToken(RuntimeEnvironment.getApplication(), AppHost.server.tokens.issue(accountId));
        // The app comes through its first screen, which takes the stored token (and which the
        // cards' location lookups read).
        Robolectric.buildActivity(AccessLoginFirstState.class).setup();
        // Loaded before UserInfo_Main is built, so the screen's cards are filled from
        // session.userInfo on creation.
        loadProfile();
        main = Robolectric.buildActivity(UserInfo_Main.class).setup();
        return main.get();
    }

    private static void loadProfile() throws Exception {
        // Cleared so the wait below ends only on a fresh response; onError leaves it null, so a
        // failed request never ends the wait by success.
        AppConfig.session.userInfo = null;
        new ApiClient().requestData(new ApiClient.DataCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                AppConfig.session.userInfo = data;
            }

            @Override
            public void onError(String err) {
            }
        });
        AppHost.waitFor(() -> AppConfig.session.userInfo != null);
    }

    private static JsonObject account(String id) {
        return AppHost.server.find("accounts", "id", id);
    }

    /** The card at a position of the profile list (contact, address, certification, ID card, bank book, condition, logout). */
    private static View card(Activity screen, int position) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recyclerList);
        // Cards below the visible area have no view holder until the list scrolls to them, hence
        // the scroll and the wait before reading the holder.
        list.scrollToPosition(position);
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Starts the screen the app started from this one, as it started it. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call follows one screen.
        // The class check makes a wrong target fail here rather than inside setup.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Hands a finished screen's result back to the profile screen, as the system does. */
    private void returnResult(Activity child) {
        // The result code and data come from the child's shadow and are delivered against the
        // child's own intent, so the profile screen's onActivityResult sees the request code it
        // started with.
        assertTrue(child.isFinishing());
        shadowOf(main.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** A picture the gallery hands back: a file the test writes, as its Uri. */
    private static Intent galleryResult() throws Exception {
        // A 40 by 30 PNG; p5 later checks that width on the decoded profile picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return new Intent().setData(Uri.fromFile(file));
    }

    /** The camera's part: the photo written where the capture intent asks for it. */
    private static void takePhoto(Intent capture) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture Uri is a FileProvider Uri whose path starts with the "/external_files" root
        // name. Stripping that prefix maps it onto the external storage directory, so
        // "/external_files/a/b.png" becomes "<storage>/a/b.png", the file the screen later reads.
        File file = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external_files".length()));
        // The folder the Uri names may not exist yet in the test's storage.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    @Test
    public void p1CardsShowTheProfileAndOpenTheirScreens() throws Exception {
        UserInfo_Main screen = openProfile("1");
        // The header shows the name followed by the member code in parentheses.
        assertEquals("Somchai Jaidee (T0001)", text(screen.getWindow().getDecorView(), R.id.txtName));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgViewVerify).getVisibility());
        // Seven cards: contact, address, certification, ID card, bank book, condition and logout.
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recyclerList)).getAdapter().getItemCount());

        View contact = card(screen, 0);
        assertEquals("somchai@example.com", text(contact, R.id.txtMail));
        assertEquals("0812345678", text(contact, R.id.txtPhone));
        assertEquals("12 Sukhumvit Road\nKhlong Toei Bangkok 10110", text(card(screen, 1), R.id.txtAddress));
        assertEquals("LD-2019-0001", text(card(screen, 2), R.id.txtLandenor));
        assertEquals("ด้านหน้า: อนุมัติ ด้านหลัง: อยู่ระหว่างการตรวจสอบ", text(card(screen, 3), R.id.txtUserID));
        assertEquals("อนุมัติ", text(card(screen, 4), R.id.txtUserBook));

        card(screen, 1).findViewById(R.id.imgBtnEditMap).performClick();
        // Only the map editor is started for a result, so it is read with
        // getNextStartedActivityForResult; the other cards use plain starts.
        assertEquals(UserInfo_AddressMark_2.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        card(screen, 2).findViewById(R.id.imgBtnEditLandenor).performClick();
        assertEquals(UserInfo_Landenor_Cert.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        card(screen, 3).findViewById(R.id.imgBtnEditID).performClick();
        assertEquals(UserInfo_Card_ID.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        card(screen, 4).findViewById(R.id.imgBtnEditBook).performClick();
        assertEquals(UserInfo_Book_Bank.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A verified account may leave the profile.
        screen.findViewById(R.id.btnUserProfileExit).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void p2PhoneEditIsStoredAndShownWhenTheProfileReloads() throws Exception {
        UserInfo_Main screen = openProfile("1");
        card(screen, 0).findViewById(R.id.imgBtnEditPhone).performClick();
        UserInfo_Edit_Text edit = follow(screen, UserInfo_Edit_Text.class);
        EditText phone = edit.findViewById(R.id.editTxtArg_1);
        assertEquals("0812345678", phone.getText().toString());
        // The input is padded with spaces, and the stored value has none, so the screen trims
        // before sending.
        phone.setText(" 0899999999 ");
        edit.findViewById(R.id.btnConfirm).performClick();
        AppHost.waitFor(edit::isFinishing);
        assertEquals("0899999999", account("1").get("telephone").getAsString());

        returnResult(edit);
        // Waits for the session to hold the new value, which shows that the profile screen
        // reloaded the profile after the result.
        AppHost.waitFor(() -> AppConfig.session.getValue("telephone").equals("0899999999"));
        // Waits for the header to be filled again before the card is read.
        AppHost.waitFor(() -> text(main.get().getWindow().getDecorView(), R.id.txtName).endsWith("(T0001)"));
        assertEquals("0899999999", text(card(main.get(), 0), R.id.txtPhone));
    }

    @Test
    public void p2PasswordChangeSignsOutAndAMismatchSendsNothing() throws Exception {
        UserInfo_Main screen = openProfile("1");
        card(screen, 0).findViewById(R.id.imgBtnEditPass).performClick();
        UserInfo_Edit_Text edit = follow(screen, UserInfo_Edit_Text.class);
        ((EditText) edit.findViewById(R.id.editTxtArg_1)).setText("newpass1");
        ((EditText) edit.findViewById(R.id.editTxtArg_2)).setText("newpass2");
        edit.findViewById(R.id.btnConfirm).performClick();
        // Mismatched passwords raise an alert on the same screen, send nothing, and leave the
        // stored password as it was.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(refused);
        assertTrue(refused.isShowing());
        assertFalse(edit.isFinishing());
        assertEquals("secret123", account("1").get("password").getAsString());

        // The negative button closes the alert and leaves the form open for another try.
        refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ((EditText) edit.findViewById(R.id.editTxtArg_2)).setText("newpass1");
        edit.findViewById(R.id.btnConfirm).performClick();
        AppHost.waitFor(edit::isFinishing);
        assertEquals("newpass1", account("1").get("password").getAsString());

        // The changed password ends the login: the stored token goes and the profile closes.
        returnResult(edit);
        // The stored token is removed, which is how the profile screen ends the login.
        assertNull(AppConfig.getStoredToken(RuntimeEnvironment.getApplication()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unverifiedProfileCannotBeLeftAndARefusedUpdateKeepsTheForm() throws Exception {
        UserInfo_Main screen = openProfile("2");
        assertEquals(View.GONE, screen.findViewById(R.id.imgViewVerify).getVisibility());
        // For an account that is not verified, Back raises an alert instead of closing the screen.
        screen.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(screen.isFinishing());

        // A token the server no longer takes: the change is refused and the form stays open.
        card(screen, 1).findViewById(R.id.imgBtnEditAddr).performClick();
        UserInfo_Edit_Text edit = follow(screen, UserInfo_Edit_Text.class);
        assertEquals("99 Nimmanhaemin Road", ((EditText) edit.findViewById(R.id.editTxtArg_0)).getText().toString());
        ((EditText) edit.findViewById(R.id.editTxtArg_0)).setText("1 New Road");
        // A valid token with an extra character appended, which the server does not accept.
        AppConfig.session.token = AppHost.server.tokens.issue("2") + "x";
        edit.findViewById(R.id.btnConfirm).performClick();
        // A refused update gives no event to wait for, so the test waits one second and then
        // checks that the form is still open.
        long answered = System.currentTimeMillis() + 1000;
        AppHost.waitFor(() -> System.currentTimeMillis() > answered);
        assertFalse(edit.isFinishing());
        assertEquals("99 Nimmanhaemin Road", account("2").get("address").getAsString());
    }

    /**
     * The maps package is instrumented with ClubJobsTest.MapHost as shadow, so the map-ready
     * callbacks of screens are collected in MapHost.pending for the test to call.
     */
    @Test
    @Config(instrumentedPackages = "com.google.android.gms.maps", shadows = ClubJobsTest.MapHost.class)
    public void p3MarkedPointIsStoredAsTheHomeLocation() throws Exception {
        UserInfo_Main screen = openProfile("2");
        card(screen, 1).findViewById(R.id.imgBtnEditMap).performClick();
        UserInfo_AddressMark_2 map = follow(screen, UserInfo_AddressMark_2.class);
        // No location fix reaches the map here, so the marked point is the screen's start point.
        map.findViewById(R.id.btnConfirm).performClick();
        AppHost.waitFor(map::isFinishing);
        // These coordinates are UserInfo_AddressMark_2's start point, stored because no location
        // fix arrived.
        assertEquals("13.846409", account("2").get("latitude").getAsString());
        assertEquals("100.53295", account("2").get("longitude").getAsString());

        returnResult(map);
        // The profile reloads after the result, so the session shows the new latitude.
        AppHost.waitFor(() -> AppConfig.session.getValue("latitude").equals("13.846409"));

        // The map shown, with no location fix or permission: the point the user pans to is stored.
        ClubJobsTest.MapHost.pending.clear();
        card(screen, 1).findViewById(R.id.imgBtnEditMap).performClick();
        UserInfo_AddressMark_2 panned = follow(screen, UserInfo_AddressMark_2.class);
        // pending was cleared before this screen started, so index 0 is its callback; it gets a
        // map already moved to the chosen point.
        ClubJobsTest.MapHost.pending.get(0).onMapReady(ClubJobsTest.movedMap(18.7883, 98.9853));
        panned.findViewById(R.id.btnConfirm).performClick();
        AppHost.waitFor(panned::isFinishing);
        assertEquals("18.7883", account("2").get("latitude").getAsString());
        assertEquals("98.9853", account("2").get("longitude").getAsString());
    }

    @Test
    public void p4BankBookPhotoIsUploadedForCheckingAndLockedOnceApproved() throws Exception {
        UserInfo_Main screen = openProfile("2");
        card(screen, 4).findViewById(R.id.imgBtnEditBook).performClick();
        UserInfo_Book_Bank book = follow(screen, UserInfo_Book_Bank.class);
        book.findViewById(R.id.imgBtnSelectBook).performClick();
        book.findViewById(R.id.btnSelectCamera).performClick();
        takePhoto(shadowOf(book).getNextStartedActivity());
        // The camera result comes with null data, since the photo is read from the output file
        // that takePhoto wrote.
        book.onActivityResult(0, Activity.RESULT_OK, null);
        // Confirm stays disabled until the photo has been read in.
        AppHost.waitFor(() -> book.findViewById(R.id.btnConfirm).isEnabled());
        book.findViewById(R.id.btnConfirm).performClick();
        AppHost.waitFor(book::isFinishing);
        assertTrue(account("2").get("book_bank").getAsString().startsWith("book_bank_2_"));
        // After the upload, book_bank_validate is "1", the under-check status.
        assertEquals("1", account("2").get("book_bank_validate").getAsString());
    }

    @Test
    public void bankBookLockedOnceApprovedAndItsSourceStartsWhenStorageIsAllowedLater() throws Exception {
        UserInfo_Main screen = openProfile("1");
        card(screen, 4).findViewById(R.id.imgBtnEditBook).performClick();
        UserInfo_Book_Bank approved = follow(screen, UserInfo_Book_Bank.class);
        // Account 1's bank book is approved, so both the picture button and confirm are hidden.
        assertEquals(View.INVISIBLE, approved.findViewById(R.id.imgBtnSelectBook).getVisibility());
        assertEquals(View.INVISIBLE, approved.findViewById(R.id.btnConfirm).getVisibility());

        // The session value is overwritten and a new screen is built from it, with storage
        // permission now denied.
        AppConfig.session.userInfo.put("book_bank_validate", "1");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        UserInfo_Book_Bank book = Robolectric.buildActivity(UserInfo_Book_Bank.class).setup().get();
        book.findViewById(R.id.btnSelectCamera).performClick();
        // Without permission, choosing the camera asks for it with request code 123 instead of
        // starting the capture.
        assertEquals(123, shadowOf(book).getLastRequestedPermission().requestCode);
        // Clears earlier recorded starts, so the intent read below can only come from the grant
        // callback.
        shadowOf(book).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Stands in for the system delivering the user's grant; the screen then goes on to the
        // source that was chosen before.
        book.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(book).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    }

    @Test
    public void p5CertificationIdCardAndProfilePicture() throws Exception {
        UserInfo_Main screen = openProfile("1");
        card(screen, 2).findViewById(R.id.imgBtnEditLandenor).performClick();
        UserInfo_Landenor_Cert cert = follow(screen, UserInfo_Landenor_Cert.class);
        assertEquals("LD-2019-0001", text(cert.getWindow().getDecorView(), R.id.txtLandenorCert));
        assertEquals("2027-05-01", text(cert.getWindow().getDecorView(), R.id.txtExpiry));
        assertEquals(View.VISIBLE, cert.findViewById(R.id.imgIconVerifyTxt).getVisibility());

        // The approved front side takes no new picture; the back side (under check) does.
        card(screen, 3).findViewById(R.id.imgBtnEditID).performClick();
        UserInfo_Card_ID idCard = follow(screen, UserInfo_Card_ID.class);
        idCard.findViewById(R.id.imgViewIdFront).performClick();
        // The front side is approved, so tapping it does not show the source choice card.
        assertEquals(View.INVISIBLE, idCard.findViewById(R.id.cardSelect).getVisibility());
        idCard.findViewById(R.id.imgViewIdBack).performClick();
        assertEquals(View.VISIBLE, idCard.findViewById(R.id.cardSelect).getVisibility());
        idCard.findViewById(R.id.btnSelectAlbum).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(idCard).getNextStartedActivity().getAction());
        // The gallery result is delivered directly with request code 1.
        idCard.onActivityResult(1, Activity.RESULT_OK, galleryResult());
        idCard.findViewById(R.id.btnConfirm).performClick();
        AppHost.waitFor(idCard::isFinishing);
        assertTrue(account("1").get("id_card_back").getAsString().startsWith("id_card_back_1_"));
        // The front side was not replaced, so its stored field is still empty.
        assertEquals("", account("1").get("id_card_front").getAsString());

        // The picture icon opens the picture choice; the new picture is sent and kept for the profile.
        screen.findViewById(R.id.imgViewEdit).performClick();
        UserInfo_Edit_PictSelect picture = follow(screen, UserInfo_Edit_PictSelect.class);
        picture.findViewById(R.id.btnSelectAlbum).performClick();
        // Only removes the chooser intent; the picked file is delivered directly below.
        shadowOf(picture).getNextStartedActivity();
        picture.onActivityResult(1, Activity.RESULT_OK, galleryResult());
        picture.findViewById(R.id.btnConfirm).performClick();
        AppHost.waitFor(picture::isFinishing);
        assertTrue(account("1").get("profile_img").getAsString().startsWith("profile_img_1_"));
        // The kept profile picture is the 40-pixel-wide PNG that was picked, not the 4 by 4 bitmap
        // from setUp.
        assertEquals(40, AppConfig.session.profileBitmap.getWidth());
        returnResult(picture);
        AppHost.waitFor(() -> AppConfig.session.getValue("profile_img").startsWith("profile_img_1_"));
    }

    @Test
    public void idCardSendsBothChosenSides() throws Exception {
        UserInfo_Main screen = openProfile("2");
        card(screen, 3).findViewById(R.id.imgBtnEditID).performClick();
        UserInfo_Card_ID idCard = follow(screen, UserInfo_Card_ID.class);
        // For each side: tap the side, choose the album, then hand back a picked file.
        for (int side : new int[]{R.id.imgViewIdFront, R.id.imgViewIdBack}) {
            idCard.findViewById(side).performClick();
            idCard.findViewById(R.id.btnSelectAlbum).performClick();
            idCard.onActivityResult(1, Activity.RESULT_OK, galleryResult());
        }
        idCard.findViewById(R.id.btnConfirm).performClick();
        AppHost.waitFor(idCard::isFinishing);
        // Both sides were sent, and each is marked "1", under check.
        assertEquals("1", account("2").get("id_card_front_validate").getAsString());
        assertEquals("1", account("2").get("id_card_back_validate").getAsString());
    }
}
