/*
 * Drives MainTab's notification page under Robolectric. Each test stores a login token issued by
 * AppHost's server, runs AccessLoginFirstState, and builds MainTab from the intent that login
 * screen started. Helpers poll the fragment tree for the wanted page, lay out its RecyclerView so
 * cards exist, read unread counts from tab custom views, and read notification records straight
 * from the server to check what was stored. Screens that MainTab starts are never run by the
 * system: the tests build Dialog_Msg from the recorded intent themselves and feed results back
 * through receiveResult. AppHost and AppConfig.session are static and shared, so setUp starts them
 * fresh and tearDown destroys the activity before stopping AppHost.
 */
package app.landenor.landenor_denki_club.club_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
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

import app.landenor.landenor_denki_club.AccessLoginFirstState;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.AppHost;
import app.landenor.landenor_denki_club.R;
import app.landenor.libs.UserSession;

/** Jobs N1-N4: the notification tab of MainTab against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * Kept so tearDown can run the activity through pause, stop and destroy; it stays null when a
     * test fails before openNotifications builds the screen.
     */
    private ActivityController<MainTab> controller;
    private MainTab screen;

    /**
     * A new UserSession for every test, so notification lists and user data loaded by one test are
     * not seen by the next.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppConfig.session = new UserSession();
        // The profile picture comes from the picture host; the test supplies it as already loaded.
        AppConfig.session.profileBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }

    @After
    public void tearDown() {
        // Guards tests that fail before the screen exists, so tearDown still reaches AppHost.stop.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppHost.stop();
    }

    /** Logs in as the account (the stored token) and opens the notification page of MainTab. */
    private NotiFragment openNotifications(String accountId) throws Exception {
        // The token is saved where AppConfig reads it, so the login screen finds a stored login
        // and moves on to MainTab without asking for credentials.
        AppConfig.saveToken(RuntimeEnvironment.getApplication(), AppHost.server.tokens.issue(accountId));
        AccessLoginFirstState login = Robolectric.buildActivity(AccessLoginFirstState.class).setup().get();
        // getNextStartedActivity returns the intent the login screen started, so MainTab is built
        // with whatever extras the app put on it.
        controller = Robolectric.buildActivity(MainTab.class, shadowOf(login).getNextStartedActivity()).setup();
        screen = controller.get();
        // MainTab keeps its pager in a static field: wait until it is this screen's.
        AppHost.waitFor(() -> MainTab.viewPager == screen.findViewById(R.id.viewpager) && MainTab.viewPager.getAdapter() != null);
        // Selecting page 1 makes the pager create NotiFragment; page() then waits until that
        // fragment has a view.
        MainTab.viewPager.setCurrentItem(1);
        return page(NotiFragment.class);
    }

    /**
     * The one-element array lets the polling lambda hand the found fragment out, since a lambda
     * cannot assign a local variable.
     */
    private <T extends Fragment> T page(Class<T> type) throws InterruptedException {
        Object[] found = new Object[1];
        AppHost.waitFor(() -> (found[0] = find(screen.getSupportFragmentManager().getFragments(), type)) != null
                && ((Fragment) found[0]).getView() != null);
        return type.cast(found[0]);
    }

    /**
     * Depth-first search that returns the first match, looking at a fragment before its children.
     * Child managers are read only for fragments that have a host, because getChildFragmentManager
     * throws on a fragment that is not attached.
     */
    private static Object find(java.util.List<Fragment> fragments, Class<?> type) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
            Object inner = fragment.getHost() == null ? null : find(fragment.getChildFragmentManager().getFragments(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The list of a notification tab, laid out so its cards exist. */
    private RecyclerView list(Class<? extends Fragment> tab) throws InterruptedException {
        RecyclerView list = page(tab).getView().findViewById(R.id.rcycList);
        AppHost.waitFor(() -> list.getAdapter() != null);
        // A measure spec of 0 is UNSPECIFIED. The layout to 1000 by 3000 pixels makes the
        // RecyclerView bind view holders; before that, findViewHolderForAdapterPosition returns
        // null for every position.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private static View card(RecyclerView list, int position) {
        // Throws NullPointerException when the position has no bound holder, for example when the
        // list was not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String badge(TabLayout tabs, int position) {
        TextView count = tabs.getTabAt(position).getCustomView().findViewById(R.id.txtTabNoti);
        // A hidden badge reads as "", so tests assert "no unread" with an empty string.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** The stored status of the account's notification of the job, null when there is none. */
    private static String stored(String accountId, String jobId) {
        // Linear scan that returns the first record whose account_id and job_id both match.
        for (JsonElement item : AppHost.server.section("notifications")) {
            JsonObject noti = item.getAsJsonObject();
            if (noti.get("account_id").getAsString().equals(accountId) && noti.get("job_id").getAsString().equals(jobId)) {
                return noti.get("status").getAsString();
            }
        }
        return null;
    }

    /** Hands MainTab the result of the screen it started for request code 4. */
    private void returnAccept(Intent started) {
        // receiveResult matches the original intent, so MainTab's onActivityResult gets the
        // request code it used, RESULT_OK and result=ACCEPT.
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("result", "ACCEPT"));
    }

    /** Confirms a Dialog_Msg started by the page, as the user presses Done. */
    private Dialog_Msg confirm(Intent started) throws InterruptedException {
        // Cleared so getLatestAlertDialog afterwards can only return an alert raised by this
        // confirmation.
        ShadowAlertDialog.reset();
        Dialog_Msg dialog = Robolectric.buildActivity(Dialog_Msg.class, started).setup().get();
        dialog.findViewById(R.id.btnDone).performClick();
        // After Done there are two outcomes: the screen finishes when the server accepts, or an
        // alert is shown when it reports an error.
        AppHost.waitFor(() -> dialog.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return dialog;
    }

    @Test
    public void n1CategoryTabsShowUnreadBadgesAndListsPerType() throws Exception {
        NotiFragment noti = openNotifications("1");
        TabLayout mainTabs = screen.findViewById(R.id.tabs);
        // The main badge is the sum of the category badges: 1 + 1 + 2 = 4 unread for account 1.
        assertEquals("4", badge(mainTabs, 1));
        TabLayout tabs = noti.getView().findViewById(R.id.tabNoti);
        assertEquals("1", badge(tabs, 0));
        assertEquals("1", badge(tabs, 1));
        // Install counts its unread notices of types 5 and 6.
        assertEquals("2", badge(tabs, 2));

        // The first category holds two notices: card 0 is unread and card 1 is already read.
        RecyclerView cleaning = list(NotiFirstTabFragment.class);
        assertEquals(2, cleaning.getAdapter().getItemCount());
        assertEquals("Preecha Thongdee (1002)", ((TextView) card(cleaning, 0).findViewById(R.id.txtName)).getText().toString());
        assertEquals("21-01-2027 13:30:00", ((TextView) card(cleaning, 0).findViewById(R.id.txtDate)).getText().toString());
        assertEquals("Lat Yao Chatuchak Bangkok", ((TextView) card(cleaning, 0).findViewById(R.id.txtAddr2)).getText().toString());
        assertEquals(View.VISIBLE, card(cleaning, 0).findViewById(R.id.imgViewUnread).getVisibility());
        assertEquals(View.INVISIBLE, card(cleaning, 1).findViewById(R.id.imgViewUnread).getVisibility());

        // Tab index 2 is the install category, shown by NotiMultiTypeFragment.
        tabs.getTabAt(2).select();
        RecyclerView install = list(NotiMultiTypeFragment.class);
        assertEquals(2, install.getAdapter().getItemCount());
        assertEquals("Installation summary approved", ((TextView) card(install, 0).findViewById(R.id.txtAddr1)).getText().toString());
    }

    @Test
    public void n2TapMarksReadAndOpensTheJob() throws Exception {
        openNotifications("1");
        View card = card(list(NotiFirstTabFragment.class), 0);
        card.findViewById(R.id.cardNoti).performClick();
        Intent job = shadowOf(screen).getNextStartedActivity();
        assertEquals(JobRecInfo_Dialog2.class.getName(), job.getComponent().getClassName());
        assertEquals("1002", job.getStringExtra("JOB_ID"));
        // Marking as read is asynchronous: once the dot hides, the server record's status has
        // changed from "1" to "0".
        AppHost.waitFor(() -> card.findViewById(R.id.imgViewUnread).getVisibility() == View.INVISIBLE);
        assertEquals("0", stored("1", "1002"));

        // Back from the job: MainTab reloads, and the page shows what the server now holds.
        returnAccept(job);
        TabLayout mainTabs = screen.findViewById(R.id.tabs);
        // One notice was read, so the main badge drops from 4 to 3 after MainTab reloads.
        AppHost.waitFor(() -> badge(mainTabs, 1).equals("3"));
        TabLayout tabs = page(NotiFragment.class).getView().findViewById(R.id.tabNoti);
        assertEquals("", badge(tabs, 0));
    }

    @Test
    public void n3LongPressDeletesThroughTheConfirmDialog() throws Exception {
        openNotifications("1");
        // Card 1 is the read notice of job 1003. In the intent, JOB_TYPE carries that job id.
        card(list(NotiFirstTabFragment.class), 1).findViewById(R.id.cardNoti).performLongClick();
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals("1003", ask.getStringExtra("JOB_TYPE"));
        assertEquals("DELETE", ask.getStringExtra("DIALOG_TYPE"));
        Dialog_Msg dialog = confirm(ask);
        assertTrue(dialog.isFinishing());
        assertEquals("ACCEPT", shadowOf(dialog).getResultIntent().getStringExtra("result"));
        // The record is gone from the server before MainTab has been told anything.
        assertNull(stored("1", "1003"));

        // MainTab reloads the list and rebuilds its pages from it.
        returnAccept(ask);
        // The session's list is replaced when MainTab reloads, so a changed size shows that the
        // reload finished.
        AppHost.waitFor(() -> AppConfig.session.notiItems.size() == 4);
        // The first category dropped from two cards to one.
        assertEquals(1, list(NotiFirstTabFragment.class).getAdapter().getItemCount());
    }

    @Test
    public void n4MarkAllReadsTheSelectedCategory() throws Exception {
        NotiFragment noti = openNotifications("1");
        TabLayout tabs = noti.getView().findViewById(R.id.tabNoti);
        tabs.getTabAt(2).select();
        // For mark-all, JOB_TYPE carries the category ("3" for tab index 2), not a job id as it
        // does for delete.
        noti.getView().findViewById(R.id.txtMarkAll).performClick();
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals("3", ask.getStringExtra("JOB_TYPE"));
        assertEquals("READ", ask.getStringExtra("DIALOG_TYPE"));
        assertTrue(confirm(ask).isFinishing());
        assertEquals("0", stored("1", "1004"));
        assertEquals("0", stored("1", "1005"));
        // Other categories stay unread.
        assertEquals("1", stored("1", "1002"));

        returnAccept(ask);
        TabLayout mainTabs = screen.findViewById(R.id.tabs);
        // Both install notices were read, so the main badge drops from 4 to 2.
        AppHost.waitFor(() -> badge(mainTabs, 1).equals("2"));
        assertEquals("", badge(page(NotiFragment.class).getView().<TabLayout>findViewById(R.id.tabNoti), 2));
    }

    @Test
    public void anEmptyCategoryShowsTheEmptyView() throws Exception {
        // Account 2 has no notices in the first category, so its badge is hidden and the list is
        // empty.
        NotiFragment noti = openNotifications("2");
        assertEquals("", badge(noti.getView().findViewById(R.id.tabNoti), 0));
        RecyclerView cleaning = list(NotiFirstTabFragment.class);
        assertEquals(0, cleaning.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, page(NotiFirstTabFragment.class).getView().findViewById(R.id.layoutNotiEmpty).getVisibility());
    }

    @Test
    public void deletingAnUnknownNotificationShowsTheServerError() throws Exception {
        openNotifications("1");
        // Built by hand with job id 9999, which has no record, so the server refuses the delete.
        Intent ask = new Intent(screen, Dialog_Msg.class).putExtra("JOB_TYPE", "9999").putExtra("DIALOG_TYPE", "DELETE");
        Dialog_Msg dialog = confirm(ask);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("เกิดข้อผิดพลาด\nNotification not found.", shadowOf(error).getMessage().toString());
        // Its only button, "retry", closes the screen as if done.
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.waitFor(dialog::isFinishing);
        assertEquals("ACCEPT", shadowOf(dialog).getResultIntent().getStringExtra("result"));
        // The count of 6 shows that nothing was removed from the server's notifications.
        assertEquals(6, AppHost.server.section("notifications").size());
    }
}
