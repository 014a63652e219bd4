/*
 * Drives the work screens of a job through Robolectric against the AppHost server, then checks
 * what that server stored. Each test builds its activities from explicit intents and passes
 * results between them by hand with receiveResult, because Robolectric does not return them
 * itself. Rows of the RecyclerViews are reached by laying each list out at a fixed large size.
 * Signatures are drawn with synthetic touch events. Photos are made by writing a bitmap to the
 * file the screen asked the camera to fill. The stored job is read back through
 * JobDetailJobsTest.job, and uploaded bytes through AppHost.server.uploads.
 */
package app.landenor.landenor_denki_club.club_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.AppHost;
import app.landenor.landenor_denki_club.R;
import app.landenor.libs.UserSession;

/** The work on a job: the multi-service summary and its signature, the customer review and its signature. */
@RunWith(RobolectricTestRunner.class)
public class WorkJobsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppConfig.session = new UserSession();
        // The login is done through the helper in MainTabJobsTest with the user id "1", after the
        // fresh session above is in place.
        MainTabJobsTest.logIn("1");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * As on a phone, the public picture folders lie in this test's shared external storage; the
     * file provider forgets the folders of earlier tests.
     */
    private static void sharedStorage() throws Exception {
        // The external storage root becomes the parent of the public DCIM folder, so that public
        // pictures and the file provider's external paths resolve under the same tree.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // FileProvider keeps a static cache of path strategies by authority, so after the storage
        // root moves that cache is cleared by reflection; otherwise the roots from an earlier test
        // would still be used.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The row views of a list, laid out as on a screen. */
    private static View row(RecyclerView list, int position) {
        // Measuring with an exact 20000-pixel height lets every row be laid out, because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out. The list
        // is measured again on each call, so rows that were added or expanded are seen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A depth-first search that returns the first Button with exactly this text, or null when
     * there is none; the text check ignores case nowhere, so the labels must match exactly.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The customer signs with one stroke and the technician confirms. */
    private static void signAndConfirm(Tab_JobList_Summary_Signature signature) {
        // The test assumes the pad is the first child of the content view and the drawing view is
        // its second child; a change in layout order makes these lookups fail.
        View pad = ((ViewGroup) signature.findViewById(android.R.id.content)).getChildAt(0);
        View padView = ((ViewGroup) pad).getChildAt(1);
        // One stroke, as a down at (10,10), a move to (60,40) and an up at (90,80), gives the pad
        // a signature that is not empty.
        padView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        padView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        padView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 80, 0));
        button(pad, "Confirm").performClick();
    }

    /** The add-photo button of a photo row, a name, then Next. */
    private static void addPhotoRow(View photoRow, String name) {
        photoRow.findViewById(R.id.addPhotoButton).performClick();
        ((EditText) photoRow.findViewById(R.id.addPhotoEditText)).setText(name);
        photoRow.findViewById(R.id.addPhotoNextButton).performClick();
    }

    private static Tab_JobList_Summary_Multi_service openSummary() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tab_JobList_Summary_Multi_service.class)
                .putExtra("JOB_ID", "1004").putExtra("JOB_STATUS", "8");
        Tab_JobList_Summary_Multi_service summary = start(Tab_JobList_Summary_Multi_service.class, intent);
        RecyclerView groups = summary.findViewById(R.id.recycList);
        AppHost.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getItemCount() == 3);
        return summary;
    }

    @Test
    public void multiServiceSummaryIsFilledSignedAndSent() throws Exception {
        Tab_JobList_Summary_Multi_service summary = openSummary();
        RecyclerView groups = summary.findViewById(R.id.recycList);
        View group = row(groups, 1);
        // Tapping the card expands the group, and its inner list of items appears.
        group.findViewById(R.id.cardSummary).performClick();
        RecyclerView rows = group.findViewById(R.id.recycAirList);
        ((EditText) row(rows, 0).findViewById(R.id.editTxtValue)).setText("220");
        // An added photo row: a name, then Next.
        addPhotoRow(row(rows, 2), "Outdoor unit");
        // Adding a photo row grew the inner list to four rows.
        assertEquals(4, rows.getAdapter().getItemCount());

        // The Confirm button sits in the last group and starts the signature screen for the job.
        row(groups, 2).findViewById(R.id.btnConfirm).performClick();
        Intent signIntent = shadowOf(summary).getNextStartedActivity();
        assertEquals("1004", signIntent.getStringExtra("EXTRA_JOB_ID"));
        Tab_JobList_Summary_Signature signature = start(Tab_JobList_Summary_Signature.class, signIntent);
        signAndConfirm(signature);
        AppHost.waitFor(signature::isFinishing);

        JsonObject job = JobDetailJobsTest.job("1004");
        // Once the signature is sent, the job's status code on the server becomes 13 and the
        // signature picture is stored first among its pictures.
        assertEquals("13", job.get("status_code").getAsString());
        assertEquals("1004/signature", job.getAsJsonArray("pictures").get(0).getAsJsonObject().get("path").getAsString());
        String sent = job.get("summary").toString();
        // The serialised summary is passed as the failure message so that the sent JSON shows up
        // if the assertion fails.
        assertTrue(sent, sent.contains("\"value\":\"220\"") && sent.contains("Outdoor unit"));

        // The signature's answer closes the summary with SUMMARY_SUCCESS for the detail dialog.
        shadowOf(summary).receiveResult(signIntent, Activity.RESULT_OK, shadowOf(signature).getResultIntent());
        assertTrue(summary.isFinishing());
        assertEquals("SUMMARY_SUCCESS", shadowOf(summary).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void refusedSummaryKeepsTheSignatureOpenWithTheServersMessage() throws Exception {
        Tab_JobList_Summary_Multi_service summary = openSummary();
        row(summary.findViewById(R.id.recycList), 2).findViewById(R.id.btnConfirm).performClick();
        Tab_JobList_Summary_Signature signature = start(Tab_JobList_Summary_Signature.class,
                shadowOf(summary).getNextStartedActivity());
        // Before signing, the server's copy of the job is moved to status 5, in which the server
        // refuses the summary.
        JobDetailJobsTest.job("1004").addProperty("status_code", "5");
        signAndConfirm(signature);
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The summary can't be sent now.", ShadowToast.getTextOfLatestToast());
        assertFalse(signature.isFinishing());
        // The refused summary was not stored on the server.
        assertFalse(JobDetailJobsTest.job("1004").has("summary"));
    }

    @Test
    public void customerReviewIsAnsweredSignedAndSent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tab_JobList_Summary_Review.class)
                .putExtra("JOB_ID", "1005").putExtra("JOB_STATUS", "0");
        Tab_JobList_Summary_Review review = start(Tab_JobList_Summary_Review.class, intent);
        RecyclerView questions = review.findViewById(R.id.recycList);
        // The review of job 1005 loads four rows, and the last one holds the Confirm button.
        AppHost.waitFor(() -> questions.getAdapter() != null && questions.getAdapter().getItemCount() == 4);
        View confirm = row(questions, 3).findViewById(R.id.btnConfirm);
        row(questions, 1).findViewById(R.id.rbtn3_5).performClick();
        // Answering one question does not enable Confirm; both answers are needed.
        assertFalse(confirm.isEnabled());
        row(questions, 2).findViewById(R.id.rbtn2_Yes).performClick();
        assertTrue(confirm.isEnabled());
        confirm.performClick();

        Intent signIntent = shadowOf(review).getNextStartedActivity();
        assertEquals(Tab_JobList_Summary_Signature_Review.class.getName(), signIntent.getComponent().getClassName());
        // The review's signature screen is a Tab_JobList_Summary_Signature_Review, and the cast to
        // its base type lets signAndConfirm drive it.
        Tab_JobList_Summary_Signature signature = start(Tab_JobList_Summary_Signature_Review.class, signIntent);
        signAndConfirm(signature);
        AppHost.waitFor(signature::isFinishing);

        JsonObject job = JobDetailJobsTest.job("1005");
        assertEquals("1", job.get("review").getAsString());
        // The two answers reach the server as a map from question id to the chosen value.
        assertEquals("{\"1\":\"5\",\"10\":\"1\"}", job.get("answers").toString());
        shadowOf(review).receiveResult(signIntent, Activity.RESULT_OK, shadowOf(signature).getResultIntent());
        assertEquals("SUMMARY_SUCCESS", shadowOf(review).getResultIntent().getStringExtra("result"));
    }

    /** A photo row's Yes, then the camera (a host) stores its photo where the screen asked, and Confirm uploads it. */
    private static Tab_JobList_Summary_PictSelect takePhoto(Activity summary, View photoRow) throws Exception {
        photoRow.findViewById(R.id.rbtn2_Yes).performClick();
        Tab_JobList_Summary_PictSelect picture = start(Tab_JobList_Summary_PictSelect.class,
                shadowOf(summary).getNextStartedActivity());
        // The picture screen starts the camera capture by itself on launch.
        Intent camera = shadowOf(picture).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written as DCIM/Camera/<last path segment of the URI the screen handed to
        // the camera>, because the test is taking the place of the camera app.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera/" + output.getLastPathSegment());
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An empty result intent is passed, so the screen has to read the photo from the file it
        // asked for rather than from the returned data.
        shadowOf(picture).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // Confirm stays disabled until the screen has loaded the photo.
        AppHost.waitFor(() -> picture.findViewById(R.id.btnConfirm).isEnabled());
        picture.findViewById(R.id.btnConfirm).performClick();
        AppHost.waitFor(picture::isFinishing);
        return picture;
    }

    @Test
    public void photoOfASummaryRowIsTakenAndUploaded() throws Exception {
        // Storage permissions are granted first, so the picture screen goes straight to the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sharedStorage();
        Tab_JobList_Summary_Multi_service summary = openSummary();
        View group = row(summary.findViewById(R.id.recycList), 1);
        group.findViewById(R.id.cardSummary).performClick();
        RecyclerView rows = group.findViewById(R.id.recycAirList);
        View sitePhoto = row(rows, 2);
        // The last photo row (order 2 of rows counted from 0) offers to add another.
        assertEquals(View.VISIBLE, sitePhoto.findViewById(R.id.addPhotoButton).getVisibility());
        Tab_JobList_Summary_PictSelect picture = takePhoto(summary, sitePhoto);

        assertEquals("SUCCESS", shadowOf(picture).getResultIntent().getStringExtra("result"));
        JsonObject uploaded = JobDetailJobsTest.job("1004").getAsJsonArray("pictures").get(0).getAsJsonObject();
        // The upload is keyed by job and row order: install/1004/2 with part "before", and a file
        // name of the job id and order.
        assertEquals("install/1004/2", uploaded.get("path").getAsString());
        assertEquals("before", uploaded.get("part").getAsString());
        assertEquals("1004_2.png", Tab_JobList_Summary_Multi_service.headerTitles[2]);
        // The uploaded bytes are kept so the test can later check that adding another row leaves
        // this upload alone.
        byte[] first = AppHost.server.uploads.get("before/1004_2.png");

        // An added photo row takes the next order, offers the button in its turn, and its photo lands under its order.
        addPhotoRow(sitePhoto, "Outdoor unit");
        // The added row takes order 3, and the add button moves to it as the last photo row.
        View added = row(rows, 3);
        assertEquals(View.VISIBLE, added.findViewById(R.id.addPhotoButton).getVisibility());
        takePhoto(summary, added);
        assertEquals("install/1004/3", JobDetailJobsTest.job("1004").getAsJsonArray("pictures").get(1)
                .getAsJsonObject().get("path").getAsString());
        assertTrue(AppHost.server.uploads.containsKey("before/1004_3.png"));
        // An identity check, which shows that the first upload was not replaced when the second
        // photo was sent.
        assertTrue(first == AppHost.server.uploads.get("before/1004_2.png"));
    }

    @Test
    public void cameraAskedForAgainOpensOnceStorageIsAllowed() throws Exception {
        sharedStorage();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tab_JobList_Summary_PictSelect.class)
                .putExtra("EXTRA_PICT_SELECT_TYPE", 1).putExtra("EXTRA_PICT_SELECT_TITLE", "Site photo")
                .putExtra("EXTRA_PICT_SELECT_UNIT", "before_image").putExtra("EXTRA_PICT_SELECT_JOB", "1004")
                .putExtra("EXTRA_PICT_SELECT_ORDER", "3");
        Tab_JobList_Summary_PictSelect picture = start(Tab_JobList_Summary_PictSelect.class, intent);
        // This discards the capture intent the screen starts at launch, so the next read sees only
        // what the button starts.
        shadowOf(picture).getNextStartedActivity();
        picture.findViewById(R.id.btnSelectCamera).performClick();
        // Storage not allowed yet: the system asks first.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(picture).getNextStartedActivity().getAction());
        // The request code is 123, the one this test assumes the screen uses for the storage
        // permission; granting it opens the camera that was asked for earlier.
        picture.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(picture).getNextStartedActivity().getAction());
    }
}
