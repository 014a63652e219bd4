/*
 * Robolectric tests drive the technician's schedule screens against a StubServer started before
 * each test. Each test builds activities, waits for views that load in the background, clicks, and
 * then checks the server's job records, started intents, alarms and notifications. setUp puts the
 * static AppConfig.appState into a logged-in state for technician 1 with empty job lists, points
 * external storage at a class-wide temporary folder and grants the call and storage permissions;
 * tearDown stops the server. Tests change job data through setJob before building an activity,
 * because the screens read jobs when they load. The helpers find fragments, list rows and job
 * cards, open the report form, and play the camera and gallery by answering the app's
 * activity-for-result intents with JPEG files.
 */
package app.landenor.landenor_denki_club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import app.club.adapter.CardPagerAdapter;
import stub.server.StubServer;

/**
 * Jobs S1-S6: the schedule card and its reminders, the schedule lists with the info dialog, call and
 * report, the service report upload, the open-job cards with Accept, the job-offer dialog and the
 * reminder notification, against the stand-in server. Technician: account "1" of stubs/server/data.json.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    /**
     * One hour in milliseconds (3,600,000), used for appointment offsets and alarm times; for
     * example 24 * HOUR is 86,400,000.
     */
    private static final long HOUR = 3600000L;
    /**
     * Replaced in each setUp by the server AppHost.start returns; job and post read and write its
     * data.
     */
    private StubServer server;
    private Application app;
    /**
     * The shadow of the app's AlarmManager, read by the tests to see which reminders the app set.
     */
    private ShadowAlarmManager alarms;
    /**
     * A class rule, so one temporary folder serves as shared storage for every test in the class
     * and is removed after the last test.
     */
    @ClassRule
    public static TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Each test gets a server from AppHost.start, and tearDown stops it, so server data
        // changed by one test does not reach the next.
        server = AppHost.start();
        app = RuntimeEnvironment.getApplication();
        // The state the saved login (L5) leaves: the old API's token of the technician.
        AppConfig.appState.token = server.tokens.issue("1");
        AppConfig.appState.isLoggedIn = true;
        // appState is static and outlives each activity, so jobs left in these lists by an earlier
        // test are cleared first.
        AppConfig.appState.acceptedJobs.clear();
        AppConfig.appState.unacceptedJobs.clear();
        // Taken before any activity is built, so the tests see every alarm the schedule screens
        // set.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The shared storage as on a phone: the public folders (DCIM, Pictures) lie in it.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        // Both the root and the public directories point at the same folder, so the camera file in
        // takePhoto and the Pictures file in pickPhoto land under one root.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        // CALL_PHONE lets the Call button start its ACTION_CALL intent, and READ_EXTERNAL_STORAGE
        // lets the app read the picked gallery file.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Stops the server that setUp started, so the next test can start its own.
        AppHost.stop();
    }

    // ---- S1 the schedule card in the reward menu of ClubPager, and its reminder ----

    @Test
    public void scheduleCardShowsTheNextJobSetsItsReminderAndOpensTheSchedule() throws Exception {
        // setup() runs the activity through create, start and resume, so its views exist before
        // the test looks for them.
        ClubPager pager = Robolectric.buildActivity(ClubPager.class).setup().get();
        // The card's views exist only once this page of the static pager is shown, so the test
        // waits for the More button before reading it.
        ClubPager.pager.setCurrentItem(1);
        AppHost.waitFor(() -> pager.findViewById(R.id.btnScheduleMore) != null);

        // Job 101 (install, 2030-03-15 03:00 GMT) is the next one; its reminder is due a day before.
        assertEquals(format(gmt("2030-03-15 03:00:00")),
                ((TextView) pager.findViewById(R.id.txtScheduleDate)).getText().toString());
        // Only one alarm is set, so no other job on this technician's schedule gets a reminder in
        // the starting data.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The trigger is the appointment's epoch milliseconds minus 86,400,000, one day earlier.
        assertEquals(gmt("2030-03-15 03:00:00") - 24 * HOUR, alarms.getScheduledAlarms().get(0).triggerAtTime);

        pager.findViewById(R.id.btnScheduleMore).performClick();
        // The More button's intent is read back from the activity's queue of started activities.
        assertEquals(ScheduleTab.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- S2 the lists by job type; a row's info dialog, call and report ----

    @Test
    public void scheduleListsJobsByTypeAndInfoShowsTheUnitsOfTheJob() throws Exception {
        ScheduleTab tab = Robolectric.buildActivity(ScheduleTab.class).setup().get();
        // Each tab fragment has its own listSchedule ListView; list waits until the fragment
        // exists before it returns the list.
        ListView install = list(tab, ScheduleInstallFragment.class);
        ListView repair = list(tab, ScheduleRepairFragment.class);
        // The install list holds one job in the starting data.
        assertEquals(1, install.getAdapter().getCount());
        assertEquals("Anan", text(row(install, 0), R.id.txtName));
        assertEquals("Busaba", text(row(repair, 0), R.id.txtName));

        // Clicks a row built by the adapter, so the listener the adapter bound runs, even though
        // that row is not the one on screen.
        row(install, 0).findViewById(R.id.btnInfo).performClick();
        // The info dialog is added under the tag "dialog"; shown waits until the fragment manager
        // has it.
        Fragment info = shown(tab, "dialog");
        ViewPager units = info.getView().findViewById(R.id.pagerAirInfo);
        // The unit pager has one page per unit of the job: two here.
        assertEquals(2, units.getAdapter().getCount());
        // The unit pages are child fragments of the dialog, so the search goes through the
        // dialog's child fragment manager.
        AppHost.waitFor(() -> find(info.getChildFragmentManager(), ScheduleDialogFragment.class) != null);
        ScheduleDialogFragment first = find(info.getChildFragmentManager(), ScheduleDialogFragment.class);
        assertEquals("LDI3003150101", first.serial);
        // The serial is known at once, but the model text arrives later, so the test waits until
        // it is not empty.
        AppHost.waitFor(() -> !text(first.getView(), R.id.txtModel).isEmpty());
        assertEquals("Inverter 12000 BTU", text(first.getView(), R.id.txtModel));
        assertEquals("LD-12IV", text(first.getView(), R.id.txtModelNo));
        assertEquals("LDI3003150101", text(first.getView(), R.id.txtSerialNo));
    }

    /**
     * The two appointment times put the switch from Call to Report somewhere after 3 hours and by
     * 4 hours past the appointment.
     */
    @Test
    public void callBeforeTheReportWindowDialsTheJobsTelephoneAndReportAfterIt() throws Exception {
        // Job 102 began 3 h ago: still Call. Job 107 (repair, taken now by this technician) began 4 h ago: Report.
        setJob("102", "appointment_datetime", gmtText(System.currentTimeMillis() - 3 * HOUR));
        setJob("107", "appointment_datetime", gmtText(System.currentTimeMillis() - 4 * HOUR));
        // With tech_id "1", job 107 counts as this technician's and so appears on the repair list.
        setJob("107", "tech_id", "1");
        ScheduleTab tab = Robolectric.buildActivity(ScheduleTab.class).setup().get();
        ListView repair = list(tab, ScheduleRepairFragment.class);
        // Row 0 is job 102 and row 1 is job 107, as the name and button labels below confirm.
        View early = row(repair, 0);
        View late = row(repair, 1);
        assertEquals("Busaba", text(early, R.id.txtName));
        assertEquals(app.getString(R.string.jobs_call), text(early, R.id.txtBtnTel));
        assertEquals(app.getString(R.string.jobs_report), text(late, R.id.txtBtnTel));

        // The granted CALL_PHONE permission lets this click start ACTION_CALL directly with the
        // job's telephone number.
        early.findViewById(R.id.btnTel).performClick();
        Intent call = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0834567890", call.getDataString());

        late.findViewById(R.id.btnTel).performClick();
        // The Report button opens the report dialog under the same "dialog" tag that the info
        // dialog uses.
        assertTrue(shown(tab, "dialog") instanceof ScheduleReportDialogFragment);
    }

    // ---- S3 the service report form and its upload ----

    @Test
    public void serviceReportUploadsTheSheetAndPhotosAndTheJobIsDone() throws Exception {
        ScheduleTab tab = Robolectric.buildActivity(ScheduleTab.class).setup().get();
        // Opens job 102's report from the repair list; the dialog must open on page 1, the service
        // report form.
        ScheduleReportFragment form = openReport(tab, ScheduleRepairFragment.class, ScheduleReportFragment.class, 1);
        ((EditText) form.getView().findViewById(R.id.eTxt1_1)).setText("R32");
        // Marks the Yes option of one checklist item, so a radio answer travels in the sheet with
        // the text fields.
        form.getView().findViewById(R.id.rbtn3_1_Yes).performClick();
        ((EditText) form.getView().findViewById(R.id.editTextComment)).setText("Filter cleaned");
        // The indoor photo comes from the camera and the outdoor one from the gallery, so both
        // ways of adding a photo are used before submit.
        takePhoto(tab, form, R.id.btnCameraIn, R.id.imgViewIndoor);
        pickPhoto(tab, form, R.id.btnGalleryOut, R.id.imgViewOutdoor);

        form.getView().findViewById(R.id.btnSubmit).performClick();
        JsonObject job = job("102");
        // After the upload, the job's status code on the server becomes "4".
        assertEquals("4", job.get("status_code").getAsString());
        String sheet = job.get("check_sheet").getAsString();
        // The sheet is a JSON string, so the typed texts show up as "value" entries; the message
        // shows the sheet when the check fails.
        assertTrue(sheet, sheet.contains("\"value\":\"R32\"") && sheet.contains("\"value\":\"Filter cleaned\""));
        // The sheet also carries the form's item ids and version.
        assertTrue(sheet.contains("{\"id\":\"11\"") && sheet.contains("\"version\":\"1.1\""));
        // The schedule opens again on the reported job.
        Intent again = shadowOf(tab).getNextStartedActivity();
        assertEquals(ScheduleTab.class.getName(), again.getComponent().getClassName());
        assertEquals("102", again.getStringExtra("ACCEPT_JOB_ID"));
        // The old schedule finishes while a new one starts on the reported job.
        assertTrue(tab.isFinishing());
    }

    @Test
    public void installationReportWithAPhotoMissingIsNotSent() throws Exception {
        // Install job 101 took place 4 h ago: its report opens on the installation report tab.
        setJob("101", "appointment_datetime", gmtText(System.currentTimeMillis() - 4 * HOUR));
        ScheduleTab tab = Robolectric.buildActivity(ScheduleTab.class).setup().get();
        // Install job 101's report opens on page 0 of the dialog, the installation report.
        ReportInstallFragment form = openReport(tab, ScheduleInstallFragment.class, ReportInstallFragment.class, 0);
        // Only the indoor photo is added, so the submit below runs with a photo missing.
        takePhoto(tab, form, R.id.btnCameraIn, R.id.imgViewIndoor);

        form.getView().findViewById(R.id.btnSubmit).performClick();
        AppHost.waitFor(() -> true);
        // The status stays "3", so nothing reached the server.
        assertEquals("3", job("101").get("status_code").getAsString());
        // Nothing is started after the refused submit, and the report dialog stays open.
        assertNull(shadowOf(tab).getNextStartedActivity());
        assertTrue(ScheduleReportDialogFragment.currentDialog.isAdded());
    }

    // ---- S4 nearby and upcoming open jobs; Accept on a card ----

    @Test
    public void openJobsNearestFirstAndAcceptTakesTheJob() throws Exception {
        // The device location as ClubPager stores it (the tech's own area in Bangkok).
        app.getSharedPreferences("my_prefs", 0).edit()
                .putString("curr_lat", "13.7308").putString("curr_lon", "100.5690").commit();
        // The open-job pages read the location stored under "curr_lat" and "curr_lon" in
        // "my_prefs" when they load, so it is stored first.
        ScheduleTab tab = Robolectric.buildActivity(ScheduleTab.class).setup().get();
        List<JobCardFragment> nearby = cards(tab, ScheduleDistanceFragment.class);
        List<JobCardFragment> upcoming = cards(tab, ScheduleAppointmentFragment.class);
        // With the stored location, the nearby page holds two cards, and card 0 is the nearest,
        // job 105.
        assertEquals(2, nearby.size());
        // The upcoming page lists open jobs by appointment, so its first card shows that job's
        // units.
        assertEquals("Water leaking", text(nearby.get(0).getView(), R.id.txtSymptom));
        assertEquals("LDI3001200106,LDO3001200106", text(upcoming.get(0).getView(), R.id.txtAir));

        nearby.get(0).getView().findViewById(R.id.btnAccept).performClick();
        // Accept reports its result in an alert dialog whose content view is a TextView holding
        // the message.
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.jobs_accepted), ((TextView) shadowOf(done).getView()).getText().toString());
        // Accepting sets job 105's status code to "3" and its tech_id to this technician's, "1".
        assertEquals("3", job("105").get("status_code").getAsString());
        assertEquals("1", job("105").get("tech_id").getAsString());

        // Only after the dialog's negative button does the schedule start again with the accepted
        // job and its type.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(() -> true);
        Intent again = shadowOf(tab).getNextStartedActivity();
        assertEquals("105", again.getStringExtra("ACCEPT_JOB_ID"));
        // The job type travels as text in ACCEPT_JOB_TYPE, beside the id.
        assertEquals("2", again.getStringExtra("ACCEPT_JOB_TYPE"));
    }

    @Test
    public void openJobsShowWithoutAStoredLocationAndAJobTakenBySomeoneElseIsRefused() throws Exception {
        // No location was stored, and the nearby page still shows both open jobs.
        ScheduleTab tab = Robolectric.buildActivity(ScheduleTab.class).setup().get();
        List<JobCardFragment> nearby = cards(tab, ScheduleDistanceFragment.class);
        assertEquals(2, nearby.size());
        // Without a location the test does not rely on card order, so it picks job 105's card by
        // its symptom text.
        JobCardFragment card = text(nearby.get(0).getView(), R.id.txtSymptom).equals("Water leaking")
                ? nearby.get(0) : nearby.get(1);

        // Another technician takes job 105 first.
        assertTrue(post("tech/accept_job.php", "tech_token=" + server.tokens.issue("2") + "&job_id=105")
                .contains("SUCCESS"));
        // The click comes after technician 2 has taken the job on the server, so this accept finds
        // it gone.
        card.getView().findViewById(R.id.btnAccept).performClick();
        AlertDialog sorry = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.jobs_already_taken), ((TextView) shadowOf(sorry).getView()).getText().toString());
        // The negative button closes the refusal without starting the schedule, and the job stays
        // with technician 2.
        sorry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(() -> true);
        assertNull(shadowOf(tab).getNextStartedActivity());
        assertEquals("2", job("105").get("tech_id").getAsString());
    }

    // ---- S5 the job-offer dialog from a pending job ----

    @Test
    public void jobOfferDialogFromAPendingJobAcceptsAndOpensTheSchedule() throws Exception {
        // A push message offers job 106; then the launcher with the saved login (L5) opens ClubPager.
        PushTokenHost.offerJob("106");
        LoginJobsTest.saveLogin(app);
        // Launching the login entry activity with a saved login leads straight to ClubPager, whose
        // intent is then used to build it.
        Intent home = LoginJobsTest.next(LoginJobsTest.launch(AccessLoginFirstState.class));
        assertEquals(ClubPager.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(ClubPager.class, home).setup();
        // peekNextStartedActivity leaves the intent on the app's queue while waiting;
        // getNextStartedActivity then takes it off.
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent offer = shadowOf(app).getNextStartedActivity();
        // ClubPager turns the pending job into a start of the Notification_Dialog activity.
        assertEquals(Notification_Dialog.class.getName(), offer.getComponent().getClassName());

        Notification_Dialog dialog = Robolectric.buildActivity(Notification_Dialog.class, offer).setup().get();
        // The dialog's views sit in its window, so they are read from the window's decor view.
        assertEquals(app.getString(R.string.jobs_install), text(dialog.getWindow().getDecorView(), R.id.txtTitle));
        assertEquals("LDI3001200106,LDO3001200106", text(dialog.getWindow().getDecorView(), R.id.txtAir));
        dialog.findViewById(R.id.btnAccept).performClick();

        // Accept in the dialog takes job 106 on the server with status "3" and this technician as
        // tech_id.
        assertEquals("3", job("106").get("status_code").getAsString());
        assertEquals("1", job("106").get("tech_id").getAsString());
        Intent schedule = shadowOf(dialog).getNextStartedActivity();
        assertEquals(ScheduleTab.class.getName(), schedule.getComponent().getClassName());
        assertEquals("106", schedule.getStringExtra("ACCEPT_JOB_ID"));
        // The install job 106 travels with type "3", where the accepted job 105 in the open-jobs
        // test travelled with "2".
        assertEquals("3", schedule.getStringExtra("ACCEPT_JOB_TYPE"));
        assertTrue(dialog.isFinishing());

        // The schedule opens with the accepted job first in its list, marked new.
        ScheduleTab tab = Robolectric.buildActivity(ScheduleTab.class, schedule).setup().get();
        View first = row(list(tab, ScheduleInstallFragment.class), 0);
        assertEquals("Fah", text(first, R.id.txtName));
        // The accepted job is first in the install list, with its new tag visible.
        assertEquals(View.VISIBLE, first.findViewById(R.id.imgTagNew).getVisibility());
    }

    // ---- S6 the reminder notification and its follow-up alarm ----

    @Test
    public void reminderPostsTheNotificationAndSetsTheFollowUpAlarm() throws Exception {
        // Building the schedule sets job 101's reminder, the only alarm in the starting data, as
        // the schedule card test also shows.
        Robolectric.buildActivity(ScheduleTab.class).setup();
        ShadowAlarmManager.ScheduledAlarm before = alarms.getScheduledAlarms().get(0);
        // The notification id is the appointment time in whole seconds: milliseconds divided by
        // 1000, then cast to int.
        int id = (int) (gmt("2030-03-15 03:00:00") / 1000);

        // The system hands the due alarm's broadcast to the receiver the manifest names.
        Intent due = shadowOf(before.operation).getSavedIntent();
        alarms.fireAlarm(before);
        ((BroadcastReceiver) Class.forName(due.getComponent().getClassName()).newInstance()).onReceive(app, due);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
        assertNotNull(shown);
        String text = shadowOf(shown).getContentText().toString();
        // The content text names the job type and the appointment in the app's display format.
        assertTrue(text, text.contains(app.getString(R.string.jobs_install)) && text.contains(format(gmt("2030-03-15 03:00:00"))));
        Intent followUp = null;
        // The follow-up is told apart from other alarms by its ALARM_CLUB_NOTI extra equal to
        // "after".
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("after".equals(intent.getStringExtra("ALARM_CLUB_NOTI"))) {
                followUp = intent;
                // Due 27.5 hours from now, that is 99,000,000 ms (27 * 3,600,000 + 1,800,000),
                // within one minute either way.
                assertTrue(Math.abs(alarm.triggerAtTime - (System.currentTimeMillis() + 27 * HOUR + HOUR / 2)) < 60000);
            }
        }
        // If no alarm had the "after" extra, followUp would still be null here and the test would
        // fail with a NullPointerException.
        assertEquals(id, followUp.getIntExtra("ALARM_CLUB_ID", 0));
    }

    /**
     * Reminders depend on acceptance, timing more than one day ahead, and status; a reload must
     * drop the reminder of a cancelled job.
     */
    @Test
    public void remindersOnlyForAcceptedJobsMoreThanADayAheadAndCancelledWhenTheJobIs() throws Exception {
        // 102 is past and 107 (now this technician's) is 12 h ahead: no reminder; 104 is accepted for now.
        setJob("107", "tech_id", "1");
        // 12 hours ahead is less than one day, so the reminder time for job 107 would already be
        // past.
        setJob("107", "appointment_datetime", gmtText(System.currentTimeMillis() + 12 * HOUR));
        // Status "3" marks job 104 as accepted, so it now gets a reminder too.
        setJob("104", "status_code", "3");
        Robolectric.buildActivity(ScheduleTab.class).setup();
        List<Long> due = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            due.add(alarm.triggerAtTime);
        }
        // Exactly two reminders: job 101's and job 104's, each one day before its appointment.
        assertEquals(2, due.size());
        assertTrue(due.contains(gmt("2030-03-15 03:00:00") - 24 * HOUR));
        assertTrue(due.contains(gmt("2030-04-01 02:00:00") - 24 * HOUR));

        // The customer cancels job 104: the next load takes its reminder away.
        setJob("104", "status_code", "5");
        Robolectric.buildActivity(ScheduleTab.class).setup();
        // After the reload only job 101's reminder is left, so the app cancelled job 104's alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(gmt("2030-03-15 03:00:00") - 24 * HOUR, alarms.getScheduledAlarms().get(0).triggerAtTime);
    }

    // ---- helpers ----

    private static long gmt(String text) throws Exception {
        // Reads the time as GMT, so the epoch value does not depend on the machine's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(text).getTime();
    }

    /**
     * The inverse of gmt: the same "yyyy-MM-dd HH:mm:ss" form in GMT, the form in which setJob
     * writes appointment times.
     */
    private static String gmtText(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    /** The app's display form of a time. */
    private static String format(long time) {
        // Uses the default time zone and writes ":00" as literal seconds, so a time of 13:45:30
        // displays as 13:45:00; two spaces separate date and time.
        return new SimpleDateFormat("MMM dd, yyyy  HH:mm:00").format(new Date(time));
    }

    private JsonObject job(String id) {
        // Looks the job up by its "id" field in the server's "tech_jobs" records.
        return server.find("tech_jobs", "id", id);
    }

    private void setJob(String id, String field, String value) {
        // Gson's addProperty replaces a field of the same name; the tests rely on the server
        // serving the changed job from then on.
        job(id).addProperty(field, value);
    }

    /**
     * Posts the form as application/x-www-form-urlencoded in UTF-8 and returns the response body
     * as text.
     */
    private String post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection's getInputStream throws an IOException on an error status, so a
        // failing post fails the test.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first fragment of the type anywhere below the activity. */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T inner = find(fragment.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        // null when no fragment of the type exists anywhere below the manager.
        return null;
    }

    private static ListView list(FragmentActivity activity, Class<? extends Fragment> tab) throws Exception {
        // Waits until the tab's fragment has been added before reading its view.
        AppHost.waitFor(() -> find(activity.getSupportFragmentManager(), tab) != null);
        return find(activity.getSupportFragmentManager(), tab).getView().findViewById(R.id.listSchedule);
    }

    private static View row(ListView list, int position) {
        // Passing null as the convert view makes the adapter build a fresh row bound to that
        // position.
        return list.getAdapter().getView(position, null, list);
    }

    private static Fragment shown(FragmentActivity activity, String tag) throws Exception {
        // Waits until a fragment with the tag is added, then returns it.
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static List<JobCardFragment> cards(FragmentActivity activity, Class<? extends Fragment> page) throws Exception {
        AppHost.waitFor(() -> find(activity.getSupportFragmentManager(), page) != null);
        // Each open-jobs page holds its cards in a ViewPager with the id vPager.
        ViewPager pager = find(activity.getSupportFragmentManager(), page).getView().findViewById(R.id.vPager);
        // The adapter is set only after the page has loaded its jobs, so the test waits for it.
        AppHost.waitFor(() -> pager.getAdapter() != null);
        List<JobCardFragment> cards = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // The adapter is a CardPagerAdapter whose items are JobCardFragment instances.
            cards.add((JobCardFragment) ((CardPagerAdapter) pager.getAdapter()).getItem(i));
        }
        // Only the first card's view is awaited; on an empty pager cards.get(0) throws here.
        AppHost.waitFor(() -> cards.get(0).getView() != null);
        return cards;
    }

    /** The list's first row (its appointment past the report window) → Report → the dialog's tab of that type. */
    private static <T extends ScheduleReportFragment> T openReport(ScheduleTab tab, Class<? extends Fragment> list,
            Class<T> form, int page) throws Exception {
        row(list(tab, list), 0).findViewById(R.id.btnTel).performClick();
        DialogFragment dialog = (DialogFragment) shown(tab, "dialog");
        // The dialog must open on the given page: 0 for the install report, 1 for the service
        // report in these tests.
        assertEquals(page, ((ViewPager) dialog.getView().findViewById(R.id.viewpager)).getCurrentItem());
        AppHost.waitFor(() -> {
            for (Fragment fragment : dialog.getChildFragmentManager().getFragments()) {
                // getClass() == form matches the exact class, not a subclass such as
                // ReportInstallFragment, and only once the form's view exists.
                if (fragment.getClass() == form && fragment.getView() != null) {
                    return true;
                }
            }
            return false;
        });
        for (Fragment fragment : dialog.getChildFragmentManager().getFragments()) {
            if (fragment.getClass() == form) {
                return form.cast(fragment);
            }
        }
        // No form of that class was found after the wait.
        throw new AssertionError();
    }

    private static File jpeg(File file) throws Exception {
        // Creates any missing parent folders under the temporary storage before writing.
        file.getParentFile().mkdirs();
        // Writes a 64×48 RGB image as JPEG; the new image's pixels are all zero, so the picture is
        // black.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** The camera (a host) writes its shot to the file the app named, and returns OK. */
    private void takePhoto(Activity activity, ScheduleReportFragment form, int button, int image) throws Exception {
        form.getView().findViewById(button).performClick();
        // The camera intent is taken from the for-result queue; its EXTRA_OUTPUT holds the Uri the
        // app wants the photo saved to.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // Also takes the camera intent off the plain started-activity queue, so a later
        // getNextStartedActivity returns what the app starts after submit.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Drops the 15-character prefix "/external_files" from the Uri path, so a path
        // /external_files/P becomes the file P under the external storage root.
        jpeg(new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external_files".length())));
        // Delivers RESULT_OK with no data intent, as a camera does when it has written to
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Waits until the app has loaded the saved file into the form's image view.
        AppHost.waitFor(() -> ((ImageView) form.getView().findViewById(image)).getDrawable() != null);
    }

    /** The gallery (a host) hands back a picture of the device. */
    private void pickPhoto(Activity activity, ScheduleReportFragment form, int button, int image) throws Exception {
        form.getView().findViewById(button).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // Takes the chooser intent off the plain queue too, for the same reason as in takePhoto.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        File picture = jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "unit.jpg"));
        // Returns the picked picture as a file Uri in the result's data, the only way the app
        // learns which file was chosen.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppHost.waitFor(() -> ((ImageView) form.getView().findViewById(image)).getDrawable() != null);
    }
}
