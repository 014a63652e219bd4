/*
 * Tests the home screen MainTab against the server data AppHost keeps. logIn stores a
 * server-issued token, lets AccessLoginFirstState forward to MainTab and returns that intent;
 * startMainTab builds MainTab from it and keeps the controller so tearDown can pause, stop and
 * destroy it before AppHost stops. home, inner, row and count reach into the job-list fragment,
 * its child fragments and their RecyclerViews, and count and upcoming return -1 while a list is
 * not there yet, so waitFor conditions can poll them. Results from other screens are fed back by
 * hand with receiveResult, and the summary chart is read through JobListFragment's static lists.
 */
package app.landenor.landenor_denki_club.club_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.landenor.landenor_denki_club.AccessLoginFirstState;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.AppHost;
import app.landenor.landenor_denki_club.R;
import app.landenor.libs.UserSession;
import stub.server.Tokens;

@RunWith(RobolectricTestRunner.class)
public class MainTabJobsTest {

    /**
     * Set only by startMainTab; a test that destroys the screen itself sets it to null so tearDown
     * does not destroy it a second time.
     */
    private ActivityController<MainTab> controller;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // A fresh UserSession per test, since the screens keep fields such as recommendJobs,
        // customers and userInfo in it.
        AppConfig.session = new UserSession();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppHost.stop();
    }

    /**
     * A stored login (the token as the login stores it): the launcher's login screen opens MainTab
     * by itself. Returns the intent it started.
     */
    static Intent logIn(String accountId) {
        // The token comes from the server's own issuer, so the server accepts it; the expired case
        // uses a separate Tokens instance instead.
        AppConfig.saveToken(RuntimeEnvironment.getApplication(), AppHost.server.tokens.issue(accountId));
        AccessLoginFirstState login = Robolectric.buildActivity(AccessLoginFirstState.class).setup().get();
        // With a stored token the login screen starts MainTab by itself, so its next started
        // activity is the intent to build from.
        return shadowOf(login).getNextStartedActivity();
    }

    private MainTab startMainTab(String accountId) throws Exception {
        controller = Robolectric.buildActivity(MainTab.class, logIn(accountId)).setup();
        MainTab screen = controller.get();
        // tabJobList exists only once the job-list fragment is in place, so this wait comes before
        // the lookups that follow.
        AppHost.waitFor(() -> screen.findViewById(R.id.tabJobList) != null);
        return screen;
    }

    private static <T extends View> T find(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static JobListFragment home(MainTab screen) {
        // Returns the first JobListFragment among MainTab's fragments, or null before one is
        // added.
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            if (page instanceof JobListFragment) {
                return (JobListFragment) page;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T inner(MainTab screen, Class<T> type) {
        // Searches the job-list fragment's child fragments; home() must have found one, or this
        // throws NullPointerException.
        for (Fragment page : home(screen).getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return (T) page;
            }
        }
        return null;
    }

    /** The row views of a list, laid out as on a screen. */
    static View row(RecyclerView list, int position) {
        // Measures and lays out the list at 1080 by 4000 pixels so the RecyclerView binds its
        // rows; without a layout findViewHolderForAdapterPosition gives null and itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int count(RecyclerView list) {
        // -1 marks a list or adapter that is not there yet, as opposed to an empty one, which
        // gives 0.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private static int upcoming(MainTab screen) {
        JobUpcomingTabFragment page = inner(screen, JobUpcomingTabFragment.class);
        return page == null ? -1 : count(page.recyclerView);
    }

    @Test
    public void acceptedRecommendedJobMovesToUpcomingAfterTheDetailCloses() throws Exception {
        MainTab screen = startMainTab("1");
        RecyclerView strip = find(screen, R.id.rcycRecommend);
        // The server data gives account 1 two recommended jobs and three upcoming ones.
        AppHost.waitFor(() -> count(strip) == 2 && upcoming(screen) == 3);
        // The unread badge on the notification tab counts the unread notifications.
        TextView badge = ((TabLayout) find(screen, R.id.tabs)).getTabAt(1).getCustomView().findViewById(R.id.txtTabNoti);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("4", badge.getText().toString());
        TextView name = find(screen, R.id.txtName);
        AppHost.waitFor(() -> name.getText().toString().equals("Somchai Jaidee (T0001)"));
        assertEquals(View.VISIBLE, find(screen, R.id.imgViewVerify).getVisibility());
        assertEquals("4.5 (12 " + screen.getString(R.string.home_tab_ratings) + ")", ((TextView) find(screen, R.id.txtRate)).getText().toString());
        assertEquals(View.INVISIBLE, find(screen, R.id.layoutRecommendEmpty).getVisibility());
        // An upcoming row counts down to its appointment.
        View next = row(inner(screen, JobUpcomingTabFragment.class).recyclerView, 0);
        // Advances the main looper by 200 ms so the countdown text gets written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(((TextView) next.findViewById(R.id.txtTimeCount)).getText().toString().endsWith(screen.getString(R.string.home_tab_days)));
        // The header opens the profile.
        find(screen, R.id.imgViewBGProfile).performClick();
        assertEquals(UserInfo_Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A recommended card opens the job detail in the accept mode "1".
        row(strip, 0).findViewById(R.id.scrollJoblist).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals("1001", detail.getStringExtra("JOB_ID"));
        assertEquals("1", detail.getStringExtra("JOB_TYPE"));
        JobRecInfo_Dialog2 dialog = Robolectric.buildActivity(JobRecInfo_Dialog2.class, detail).setup().get();
        AppHost.waitFor(() -> dialog.findViewById(R.id.btnAccept).isEnabled());
        dialog.findViewById(R.id.btnAccept).performClick();
        AppHost.waitFor(dialog::isFinishing);

        // The finished dialog's result is handed to MainTab by hand, with the detail intent as the
        // request; the job then moves from the strip to upcoming, 2 to 1 and 3 to 4.
        shadowOf(screen).receiveResult(detail, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        AppHost.waitFor(() -> count(find(screen, R.id.rcycRecommend)) == 1 && upcoming(screen) == 4);
    }

    @Test
    public void historyRowOpensTheJobInItsStatus() throws Exception {
        MainTab screen = startMainTab("1");
        TabLayout tabs = find(screen, R.id.tabJobList);
        // The second tab is the history list; its only row, job 1006, opens with JOB_TYPE 10.
        tabs.getTabAt(1).select();
        AppHost.waitFor(() -> inner(screen, JobHistoryTabFragment.class) != null
                && count(inner(screen, JobHistoryTabFragment.class).recyclerView) == 1);
        View row = row(inner(screen, JobHistoryTabFragment.class).recyclerView, 0);
        assertEquals("Job-1006", ((TextView) row.findViewById(R.id.txtJobID)).getText().toString());
        row.findViewById(R.id.cardJoblist).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals("1006", detail.getStringExtra("JOB_ID"));
        assertEquals("10", detail.getStringExtra("JOB_TYPE"));
    }

    @Test
    public void seeAllShowsTheRecommendedGrid() throws Exception {
        MainTab screen = startMainTab("1");
        AppHost.waitFor(() -> count(find(screen, R.id.rcycRecommend)) == 2);
        find(screen, R.id.txtSeeAll).performClick();
        Intent seeAll = shadowOf(screen).getNextStartedActivity();
        assertEquals(Tab_JobList_Recommend_SeeAll.class.getName(), seeAll.getComponent().getClassName());
        Tab_JobList_Recommend_SeeAll grid = Robolectric.buildActivity(Tab_JobList_Recommend_SeeAll.class, seeAll).setup().get();
        RecyclerView cards = grid.findViewById(R.id.recyclerGrid);
        assertEquals(2, count(cards));
        assertEquals("Preecha Thongdee", ((TextView) row(cards, 1).findViewById(R.id.txtName)).getText().toString());
        grid.findViewById(R.id.imgBtnMap).performClick();
        assertEquals(Tab_JobList_Recommend_SeeAll_Map_2.class.getName(),
                shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the summary chart's paid slice: its last quarter, top left. */
    private static void tapPaidSlice(MainTab screen) {
        View pie = find(screen, R.id.piechart);
        pie.layout(0, 0, 1000, 1000);
        // A down and then an up 10 ms later at the same point form a tap; (300, 300) lies up and
        // left of the centre (500, 500) of the 1000 by 1000 layout.
        pie.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        pie.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 300, 300, 0));
    }

    @Test
    public void summaryChartLegendAndPaidSliceToBill() throws Exception {
        MainTab screen = startMainTab("1");
        TabLayout tabs = find(screen, R.id.tabJobList);
        tabs.getTabAt(2).select();
        // summaryList and the item lists are static fields of JobListFragment and are read
        // directly.
        AppHost.waitFor(() -> count(JobListFragment.summaryList) == 4);
        // Accepted, completed, active and paid: one job each, with their fees.
        assertEquals("1,200", JobListFragment.summaryItems.get(0).getValue());
        assertEquals("900", JobListFragment.summaryItems.get(3).getValue());
        // Back from another screen: the summary is loaded again, with the same totals.
        JobListFragment.summaryItems.clear();
        controller.pause().resume();
        tabs.getTabAt(2).select();
        AppHost.waitFor(() -> JobListFragment.summaryItems.size() == 4);
        assertEquals("1", JobListFragment.historyItems.get(0).getValue());
        assertEquals("1,200", JobListFragment.summaryItems.get(0).getValue());
        // The paid slice (the last quarter, top left) lists its job; the row opens the bill.
        tapPaidSlice(screen);
        // After the tap the static lists describe the slice's job: its id in upcomingItems and its
        // invoice number in historyItems.
        assertEquals("1006", JobListFragment.upcomingItems.get(0).getValue());
        assertEquals("INV-2026-1006", JobListFragment.historyItems.get(0).getValue());
        row(JobListFragment.summaryList, 0).findViewById(R.id.layoutSummary).performClick();
        Intent bill = shadowOf(screen).getNextStartedActivity();
        assertEquals(JobRecInfo_Dialog_Bill.class.getName(), bill.getComponent().getClassName());
        assertEquals("1006", bill.getStringExtra("JOB_ID"));

        // Paid, but its invoice is not issued yet: the row shows no invoice number.
        AppHost.server.section("invoices").remove(0);
        controller.pause().resume();
        tabs.getTabAt(2).select();
        AppHost.waitFor(() -> JobListFragment.summaryItems.size() == 4 && AppConfig.session.customers.isEmpty());
        tapPaidSlice(screen);
        assertEquals("1006", JobListFragment.upcomingItems.get(0).getValue());
        // With no invoice the row's invoice value is an empty string.
        assertEquals("", JobListFragment.historyItems.get(0).getValue());
    }

    @Test
    public void answersThatComeAfterTheHomeScreenClosedChangeNothing() throws Exception {
        // Closed before the notifications come; then before the profile and the summary come.
        Robolectric.buildActivity(MainTab.class, logIn("1")).setup().pause().stop().destroy();
        Thread.sleep(1000);
        AppHost.waitFor(() -> true);
        MainTab screen = startMainTab("1");
        // userInfo is cleared so that the resume loads the profile again; the screen is then
        // destroyed before that answer and the summary answer return.
        AppConfig.session.userInfo = null;
        controller.pause().resume();
        ((TabLayout) find(screen, R.id.tabJobList)).getTabAt(2).select();
        controller.pause().stop().destroy();
        // Nulled so that tearDown does not destroy the screen again.
        controller = null;
        Thread.sleep(1000);
        // The test passes as long as nothing throws while the late answers are handled.
        AppHost.waitFor(() -> true);
    }

    @Test
    public void olderAppIsPromptedAndAnExpiredLoginCloses() throws Exception {
        // Raising the version in the server's first app_versions record makes the app show its
        // update prompt.
        AppHost.server.section("app_versions").get(0).getAsJsonObject().addProperty("version", "1.2.0");
        MainTab screen = startMainTab("1");
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version", ((TextView) shadowOf(prompt).getCustomTitleView()).getText().toString());
        // The negative button closes the prompt and leaves MainTab open.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(screen.isFinishing());

        // A login the server no longer knows: the profile check answers "Token Time Expire.".
        AppConfig.saveToken(RuntimeEnvironment.getApplication(), new Tokens().issue("1"));
        AccessLoginFirstState login = Robolectric.buildActivity(AccessLoginFirstState.class).setup().get();
        MainTab expired = Robolectric.buildActivity(MainTab.class, shadowOf(login).getNextStartedActivity()).setup().get();
        AppHost.waitFor(expired::isFinishing);
        // Closing on an expired login also removes the stored token.
        assertNull(AppConfig.getStoredToken(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void noUpcomingJobShowsTheEmptyViewAndAnUnverifiedTechnicianIsSentToHisProfile() throws Exception {
        // Job 1007 belongs to another technician than account 1; with status 5 set before account
        // 2 logs in, there is no upcoming row.
        JobDetailJobsTest.job("1007").addProperty("status_code", "5");
        MainTab screen = startMainTab("2");
        AppHost.waitFor(() -> upcoming(screen) == 0);
        assertEquals(View.VISIBLE, inner(screen, JobUpcomingTabFragment.class).emptyLayout.getVisibility());
        AppHost.waitFor(() -> {
            // peek rather than get, so polling does not consume the started intent.
            Intent next = shadowOf(screen).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(UserInfo_Main.class.getName());
        });
    }
}
