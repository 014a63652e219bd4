/*
 * Tests the job detail dialogs against the server records AppHost keeps. Each test logs in as
 * account 1 and opens JobRecInfo_Dialog2 with JOB_ID and JOB_TYPE extras. It waits for btnAccept
 * to become enabled as the sign that the job loaded, then clicks it and checks the started intent,
 * the dialog's result or the server record. openDetail, job and message are package-level helpers
 * that CheckInJobsTest and MainTabJobsTest reuse; they need AppHost started and a login done by
 * the caller.
 */
package app.landenor.landenor_denki_club.club_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.AppHost;
import app.landenor.landenor_denki_club.R;
import app.landenor.libs.UserSession;

@RunWith(RobolectricTestRunner.class)
public class JobDetailJobsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppConfig.session = new UserSession();
        MainTabJobsTest.logIn("1");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    static JsonObject job(String id) {
        // Returns the live server record, so tests can read what a click changed and can edit a
        // job before opening it.
        return AppHost.server.find("jobs", "job_id", id);
    }

    /** The detail dialog as a list row opens it: JOB_ID and JOB_TYPE (the row's status). */
    static JobRecInfo_Dialog2 openDetail(String jobId, String jobType) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobRecInfo_Dialog2.class)
                .putExtra("JOB_ID", jobId).putExtra("JOB_TYPE", jobType);
        JobRecInfo_Dialog2 dialog = Robolectric.buildActivity(JobRecInfo_Dialog2.class, intent).setup().get();
        // An enabled btnAccept is the readiness signal; a job that never loads keeps this
        // condition false.
        AppHost.waitFor(() -> dialog.findViewById(R.id.btnAccept).isEnabled());
        return dialog;
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptTakesTheOpenJobAndShowsItsTimeline() throws Exception {
        JobRecInfo_Dialog2 dialog = openDetail("1001", "1");
        assertEquals("Anong Wongsa", text(dialog, R.id.txtUserName));
        assertEquals("Job ID: 1001", text(dialog, R.id.txtJobID));
        assertEquals("Accept", text(dialog, R.id.txtBtnTel));
        // The status line is filled only after loading, so the test waits for it rather than
        // reading it at once.
        AppHost.waitFor(() -> dialog.findViewById(R.id.txtStatus1) != null
                && text(dialog, R.id.txtStatus1).startsWith("01 Dec 2026"));
        assertEquals("45 Rama IV Road\nKhlong Tan Khlong Toei Bangkok", text(dialog, R.id.txtAddress));
        // Kept so the recreated page can be compared against it.
        String appointment = text(dialog, R.id.txtAppointment);

        // Turned sideways: the system rebuilds both pages, and they show the same job.
        ActivityController<JobRecInfo_Dialog2> turned = Robolectric.buildActivity(JobRecInfo_Dialog2.class, dialog.getIntent()).setup();
        AppHost.waitFor(() -> turned.get().findViewById(R.id.btnAccept).isEnabled());
        turned.recreate();
        AppHost.waitFor(() -> turned.get().findViewById(R.id.txtStatus1) != null
                && text(turned.get(), R.id.txtStatus1).startsWith("01 Dec 2026")
                && text(turned.get(), R.id.txtAppointment).equals(appointment));

        dialog.findViewById(R.id.btnAccept).performClick();
        // Accept on an open job with JOB_TYPE 1 finishes the dialog with result ACCEPT; the server
        // then holds status 3 and tech 1.
        AppHost.waitFor(dialog::isFinishing);
        assertEquals("ACCEPT", shadowOf(dialog).getResultIntent().getStringExtra("result"));
        assertEquals("3", job("1001").get("status_code").getAsString());
        assertEquals("1", job("1001").get("tech_id").getAsString());
    }

    @Test
    public void acceptActsByJobType() throws Exception {
        JobRecInfo_Dialog2 accepted = openDetail("1003", "3");
        accepted.findViewById(R.id.btnAccept).performClick();
        // With JOB_TYPE 3 the same button starts a dial intent to the customer's number instead.
        Intent call = shadowOf(accepted).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0823456789", call.getDataString());
        // The older detail dialog dials too, with no call permission granted.
        Intent older = new Intent(RuntimeEnvironment.getApplication(), JobRecInfo_Dialog.class)
                .putExtra("JOB_ID", "1003").putExtra("JOB_TYPE", "1");
        JobRecInfo_Dialog olderDialog = Robolectric.buildActivity(JobRecInfo_Dialog.class, older).setup().get();
        AppHost.waitFor(() -> olderDialog.findViewById(R.id.btnAccept).isEnabled());
        olderDialog.findViewById(R.id.btnAccept).performClick();
        assertEquals("tel:0823456789", shadowOf(olderDialog).getNextStartedActivity().getDataString());

        // JOB_TYPE 10 opens the bill, 8 opens the multi-service summary with JOB_STATUS 8, and 4
        // opens the review form, or closes the dialog with status 9 once review is set.
        JobRecInfo_Dialog2 paid = openDetail("1006", "10");
        paid.findViewById(R.id.btnAccept).performClick();
        Intent bill = shadowOf(paid).getNextStartedActivity();
        assertEquals(JobRecInfo_Dialog_Bill.class.getName(), bill.getComponent().getClassName());
        assertEquals("1006", bill.getStringExtra("JOB_ID"));

        JobRecInfo_Dialog2 atWork = openDetail("1004", "8");
        atWork.findViewById(R.id.btnAccept).performClick();
        Intent summary = shadowOf(atWork).getNextStartedActivity();
        assertEquals(Tab_JobList_Summary_Multi_service.class.getName(), summary.getComponent().getClassName());
        assertEquals("8", summary.getStringExtra("JOB_STATUS"));

        // Completed without a review: the review form; once reviewed: handed over.
        JobRecInfo_Dialog2 completed = openDetail("1005", "4");
        completed.findViewById(R.id.btnAccept).performClick();
        assertEquals(Tab_JobList_Summary_Review.class.getName(),
                shadowOf(completed).getNextStartedActivity().getComponent().getClassName());
        // The review flag is set on the server record before reopening, which changes the outcome.
        job("1005").addProperty("review", "1");
        JobRecInfo_Dialog2 reviewed = openDetail("1005", "4");
        reviewed.findViewById(R.id.btnAccept).performClick();
        AppHost.waitFor(reviewed::isFinishing);
        assertEquals("9", job("1005").get("status_code").getAsString());
    }

    static String message() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when there is no alert or no message, so contains() can be
        // called before any alert exists.
        return alert == null || shadowOf(alert).getMessage() == null ? "" : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void acceptOfATakenJobShowsTheServersRefusal() throws Exception {
        // Job 1003 is already accepted, so opening it in accept mode 1 makes the server refuse;
        // its status stays 3.
        JobRecInfo_Dialog2 dialog = openDetail("1003", "1");
        dialog.findViewById(R.id.btnAccept).performClick();
        AppHost.waitFor(() -> message().contains("already been taken"));
        assertEquals("3", job("1003").get("status_code").getAsString());

        // Another technician's job is not shown at all: Accept stays off.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobRecInfo_Dialog2.class)
                .putExtra("JOB_ID", "1007").putExtra("JOB_TYPE", "3");
        JobRecInfo_Dialog2 other = Robolectric.buildActivity(JobRecInfo_Dialog2.class, intent).setup().get();
        // There is no condition to wait for here, so the test sleeps to give the load time before
        // checking that Accept is still off.
        Thread.sleep(500);
        AppHost.waitFor(() -> true);
        assertTrue(!other.findViewById(R.id.btnAccept).isEnabled());
    }

    @Test
    public void billShowsTheInvoiceOfThePaidJob() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobRecInfo_Dialog_Bill.class)
                .putExtra("JOB_ID", "1006").putExtra("JOB_TYPE", "10");
        JobRecInfo_Dialog_Bill bill = Robolectric.buildActivity(JobRecInfo_Dialog_Bill.class, intent).setup().get();
        // The invoice number is the readiness signal for the bill's fields.
        AppHost.waitFor(() -> text(bill, R.id.txtDocValue).equals("INV-2026-1006"));
        assertEquals("1006", text(bill, R.id.txtJobValue));
        assertEquals("transfer", text(bill, R.id.txtTypeValue));
        assertEquals("900 บาท", text(bill, R.id.txtTotalValue));
        // The slip as the server serves it.
        ImageView slip = bill.findViewById(R.id.imgViewBill);
        AppHost.waitFor(() -> slip.getDrawable() instanceof BitmapDrawable);
        // The width is compared with the served slip image, so the drawable must be the decoded
        // server image.
        assertEquals(48, ((BitmapDrawable) slip.getDrawable()).getBitmap().getWidth());
    }
}
