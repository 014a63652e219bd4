/*
 * Hosts the club's main screen: a five-tab bar with custom tab views over a view pager whose pages
 * change only when a tab is tapped. On creation it requests user info. It then counts unread
 * notifications, from the shared session list or from a history request, and only afterwards
 * builds the tabs, the pager and the notification badge. After that it may open a job dialog whose
 * id was saved in preferences. Results from child screens refetch the notification list, refresh
 * the badge, drop the cached per-tab session data and replace the pager adapter. Most state lives
 * in the shared AppConfig.session, which is wiped when this activity is destroyed.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.landenor.libs.SavedStateFragment;
import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;
import app.landenor.ui_lib.CustomViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainTab extends FragmentActivity {
    // View
    private TabLayout tabLayout;
    private FrameLayout contentFrame;
    private SharedPreferences prefs;
    public static ViewPager viewPager;

    private int notiCount;
    private String jobId;
    private View tabView;
    private ImageView selectedIconView;

    /**
     * Static so the static openJobInfo can launch screens from this instance; it is set in
     * onCreate, so openJobInfo must not be called before that.
     */
    private static FragmentActivity currentActivity;
    private TextView tabTitleView;
    private TextView selectedTitleView;
    private ImageView tabIconView;
    private SizedNotiPagerAdapter pagerAdapter;

    /**
     * Number of notification items whose status is "1"; it is recomputed on each load and shown on
     * the badge of tab 1 only when above zero.
     */
    private int unreadCount = 0;

    private String logTag = "MainTab";
    private double defaultLatitude = 13.846409;
    private double defaultLongitude = 100.53295;

    /**
     * Stays null until setupTabs fills it; createTabView and applyTabState index it by tab
     * position, so no tab view may be built before that.
     */
    private String[] tabTitles = null;

    private static Context appContext;

    /**
     * Both icon arrays are indexed by tab position and must keep the order of the five tabs added
     * in setupTabs.
     */
    private int[] activeTabIcons = {R.drawable.ic_tab_job, R.drawable.ic_tab_noti, R.drawable.ic_tab_qrcode, R.drawable.ic_tab_table,  R.drawable.ic_tab_more};
    private int[] inactiveTabIcons = {R.drawable.ic_tab_job_inact, R.drawable.ic_tab_noti_inact, R.drawable.ic_tab_qrcode_inact, R.drawable.ic_tab_table_inact, R.drawable.ic_tab_more_inact};

    /**
     * Styling flag read by applyTabState: 0 draws a tab inactive, 1 draws it active, and any other
     * value leaves the tab as it is.
     */
    private int tabState = 0;

    /**
     * One badge view per tab position, filled as tab views are created or restyled; only slot 1 is
     * ever shown or hidden by the notification count.
     */
    private TextView badgeViews[] = new TextView[5];

    private app.landenor.landenor_denki_club.ApiClient apiClient;


    /**
     * Drops the per-tab caches, the notification list, the cached result and the user info from
     * the shared session; since onDestroy calls this, the success callbacks check isDestroyed
     * before touching notiItems.
     */
    private void clearSharedData() {
        AppConfig.session.homeTabData = null;
        AppConfig.session.notiTabData = null;
        AppConfig.session.warrantyTabData = null;
        AppConfig.session.errorCodeTabData = null;
        AppConfig.session.moreTabData = null;
        AppConfig.session.notiItems = null;
        AppConfig.session.cachedResult = null;
        AppConfig.session.userInfo = null;
    }


    /**
     * Keeps tab styling and the pager in step with the tab bar: selecting a tab moves the pager
     * and draws the tab active, and unselecting draws it inactive.
     */
    TabLayout.OnTabSelectedListener tabSelectionListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Reselecting the first tab redraws it active and registers one more listener that
            // draws whichever tab is selected next as active; each such reselection adds another
            // listener.
            if (tab.getPosition() == 0) {
                tabState = 1;
                applyTabState(tab);
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        tabState = 1;
                        applyTabState(tab);
                    }
                });
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            tabState = 0;
            applyTabState(tab);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The pager is moved first; the page-change listener added in setupTabs then keeps the
            // tab bar in sync when pages change elsewhere, such as through setCurrentItem in
            // reloadNotifications.
            viewPager.setCurrentItem(tab.getPosition());
            tabState = 1;
            applyTabState(tab);
        }
    };

    /**
     * Fetches the tab's custom view fresh and restyles it from tabState. For example, leaving tab
     * 3 with tabState 0 sets its title to tabTitles[3] in #B8BABC with icon ic_tab_table_inact;
     * selecting it with tabState 1 uses ic_tab_table and #3DBED3.
     */
    private void applyTabState(TabLayout.Tab tab) {
        TabLayout.Tab tab2 = tabLayout.getTabAt(tab.getPosition());
        tabView = tab2.getCustomView();
        selectedTitleView = tabView.findViewById(R.id.txtTab);
        selectedIconView = tabView.findViewById(R.id.iconTab);

        // Re-caches the badge view for this position, so badgeViews keeps pointing at the view
        // currently attached to the tab.
        badgeViews[tab2.getPosition()] = tabView.findViewById(R.id.txtTabNoti);

        selectedTitleView.setSelected(true);

        if (tabState == 0) {
            selectedTitleView.setText(tabTitles[tab2.getPosition()]);
            selectedTitleView.setTextColor(Color.parseColor("#B8BABC"));
            selectedIconView.setImageResource(inactiveTabIcons[tab2.getPosition()]);
        } else if (tabState == 1) {
            selectedTitleView.setText(tabTitles[tab2.getPosition()]);
            selectedIconView.setImageResource(activeTabIcons[tab2.getPosition()]);
            selectedTitleView.setTextColor(Color.parseColor("#3DBED3"));
        }
    }


   /**
    * Counts unread items, then builds the tabs. It uses the session's notification list when one
    * is present and otherwise fetches it, so setupTabs runs only once the count is known. For
    * example, statuses "1", "0", "1" give unreadCount 2. On a failed fetch the list is set back to
    * null and the tabs are built with the count as it stands, which is 0 on a fresh activity.
    */
   private void loadNotifications() {
        if (AppConfig.session.notiItems != null) {
            unreadCount = 0;
            for (int i = 0; i < AppConfig.session.notiItems.size(); i++) {
                if (AppConfig.session.notiItems.get(i).status.equals("1")) {
                    this.unreadCount++;
                }
            }
            setupTabs();
        } else {
            ApiClient apiClient = new ApiClient();
            // The empty list is put in the session before the request, and the callback appends to
            // it.
            AppConfig.session.notiItems = new ArrayList<>();
            apiClient.loadJobHistory(new ApiClient.JobHistoryCallback() {
                @Override
                public void onSuccess(List<app.landenor.libs.NotiItem> items) {
                    // A screen closed meanwhile has dropped the shared list (clearSharedData).
                    if (isDestroyed()) {
                        return;
                    }
                    AppConfig.session.notiItems.addAll(items);
                    unreadCount = 0;
                    for (int i = 0; i < AppConfig.session.notiItems.size(); i++) {
                        if (AppConfig.session.notiItems.get(i).status.equals("1")) {
                            unreadCount++;
                        }
                    }
                    setupTabs();
                }

                @Override
                public void onFailure(String error) {
                    AppConfig.session.notiItems = null;
                    setupTabs();
                }
            });
        }
    }

    int pendingTabIndex = 0;

    /**
     * Refetches the notifications after a child screen reports a change, rebuilds the pager, then
     * shows tabIndex. The index is kept in pendingTabIndex because the selection happens only in
     * the asynchronous callback. Both outcomes clear the same cached tab data and rebuild; they
     * differ only in whether the badge gets a new count.
     */
    private void reloadNotifications(int tabIndex) {
        pendingTabIndex = tabIndex;
        ApiClient apiClient = new ApiClient();
        AppConfig.session.notiItems = new ArrayList<>();

        apiClient.loadJobHistory(new ApiClient.JobHistoryCallback() {
            @Override
            public void onSuccess(List<app.landenor.libs.NotiItem> items) {
                if (isDestroyed()) {
                    return;
                }
                AppConfig.session.notiItems.addAll(items);
                unreadCount = 0;
                for (int i = 0; i < AppConfig.session.notiItems.size(); i++) {
                    if (AppConfig.session.notiItems.get(i).status.equals("1")) {
                        unreadCount++;
                    }
                }
                Log.e(logTag, "getNotiWithAPI  = " + unreadCount);
                // Example: a reply with two status "1" items shows "2" on the tab 1 badge; with
                // none, the badge is made INVISIBLE and keeps its layout space.
                if (unreadCount > 0) {
                    badgeViews[1].setVisibility(View.VISIBLE);
                    badgeViews[1].setText("" + unreadCount);
                } else {
                    badgeViews[1].setVisibility(View.INVISIBLE);
                }

                // Clear shared data
                AppConfig.session.recommendJobs = AppConfig.session.upcomingJobs = AppConfig.session.historyJobs = null;
                AppConfig.session.notiTabData = null;
                AppConfig.session.warrantyTabData = null;
                AppConfig.session.errorCodeTabData = null;
                AppConfig.session.moreTabData = null;

                // A new adapter is built each time, so the pages are created again after the
                // session fields above have been cleared.
                setupViewPager();
                viewPager.setCurrentItem(pendingTabIndex);
                tabState = 1;
            }

            @Override
            public void onFailure(String error) {
                // On failure the count is not recomputed, so the badge is simply hidden, whatever
                // it showed before.
                badgeViews[1].setVisibility(View.INVISIBLE);

                // Clear shared data
                AppConfig.session.recommendJobs = AppConfig.session.upcomingJobs = AppConfig.session.historyJobs = null;
                AppConfig.session.notiTabData = null;
                AppConfig.session.warrantyTabData = null;
                AppConfig.session.errorCodeTabData = null;
                AppConfig.session.moreTabData = null;

                setupViewPager();
                viewPager.setCurrentItem(pendingTabIndex);
                tabState = 1;
            }
        });
    }


    /**
     * Requests the user's data and stores the JSON in the session. An error message of exactly
     * "Token Time Expire." clears the stored token and closes the screen; any other error is only
     * logged.
     */
    private void setupApiClient() {
        apiClient = new app.landenor.landenor_denki_club.ApiClient();
        apiClient.requestData(new app.landenor.landenor_denki_club.ApiClient.DataCallback(){
            @Override
            public void onSuccess(JSONObject data) {
                Log.i(logTag, "onSuccess  = " + data);
                AppConfig.session.userInfo  = data;
            }

            @Override
            public void onError(String error) {
                Log.i(logTag, "onFailed  = " + error);
                if (error != null && error.equals("Token Time Expire.")) {
                    AppConfig.saveToken(getApplicationContext(), null);
                    finish();
                }
            }
        });
    }

    /**
     * Static entry point that opens the job details dialog for a job id with job type "1", through
     * the activity last created. Its result comes back to onActivityResult under request code 4,
     * which refetches notifications and shows tab 1.
     */
    public static void openJobInfo(String JOB_ID) {
        Intent intent = new Intent(appContext, JobRecInfo_Dialog2.class);
        intent.putExtra("JOB_ID", JOB_ID);
        intent.putExtra("JOB_TYPE", "1");
        // Request code 4: NOTI_REQUEST_CODE
        currentActivity.startActivityForResult(intent, 4);
    }

    /**
     * Sends app name, platform and version to the status service, with a null version name sent as
     * "1.0.0". Only an error with status "202" has an effect, which is to show the update dialog;
     * success and other codes do nothing.
     */
    private void checkForUpdate(String versionName) {
        Map<String, String> params = new HashMap<>();
        params.put("app", "club");
        params.put("device", "android");
        params.put("version", versionName != null ? versionName : "1.0.0");

        apiClient = new app.landenor.landenor_denki_club.ApiClient();
        apiClient.fetchStatus(params, new app.landenor.landenor_denki_club.ApiClient.StatusCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String statusCode, String title, String message) {
                if (statusCode.equals("202")) {
                    // Posted through runOnUiThread so the dialog is built on the main thread,
                    // whichever thread delivers the callback.
                    runOnUiThread(() -> showUpdateDialog(title, message));
                }
            }
        });
    }

    /**
     * Builds a dialog with a centred bold title and a centred message; "Update" opens the store
     * page for this package and "Later" just closes it.
     */
    private void showUpdateDialog(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        TextView titleView = new TextView(this);
        TextView messageView = new TextView(this);

        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(20);
        titleView.setPadding(20, 20, 20, 20);

        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(16);
        messageView.setPadding(20, 20, 20, 20);

        titleView.setText(title);
        messageView.setText(message);

        alertDialogBuilder.setCustomTitle(titleView);
        alertDialogBuilder.setView(messageView);

        alertDialogBuilder.setPositiveButton("Update", (dialog, i) -> {
            final String appPackageName = getPackageName();
            // The market scheme needs an installed store app; if none handles it,
            // ActivityNotFoundException falls back to the web page for the same package id.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        });

        alertDialogBuilder.setNegativeButton("Later", (dialog, i) -> {
        });

        // Back presses and outside taps cannot dismiss it, so the user has to pick one of the two
        // buttons.
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }


    /**
     * Returns this package's version name, or null when the package manager cannot find the
     * package; checkForUpdate then substitutes a default.
     */
    private String getAppVersionName() {
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Builds the five tabs with custom views, hooks them to the pager, then opens any job saved in
     * preferences. tabTitles must be filled before the custom views are created. The tabs must
     * also exist before setupViewPager, whose adapter is sized by getTabCount.
     */
    private void setupTabs() {
        tabTitles = new String[]{
                getString(R.string.menu_tab_home),
                getString(R.string.menu_tab_Notification),
                getString(R.string.menu_tab_ewarranty),
                getString(R.string.menu_tab_error_code),
                getString(R.string.menu_tab_more),
        };

        contentFrame = (FrameLayout) findViewById(R.id.simpleFrameLayout);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_tab_home));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_tab_Notification));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_tab_ewarranty));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_tab_error_code));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_tab_more));

        // Custom views replace the plain text tabs; each view takes its title and icon from
        // tabTitles and the icon arrays by position.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(createTabView(tabLayout, i));
        }

        // The listener is added after the tabs, so the automatic selection of the first tab during
        // addTab never reaches onTabSelected before the pager is set up; createTabView styles tab
        // 0 as active instead.
        tabLayout.addOnTabSelectedListener(tabSelectionListener);
        onTabsReady();

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        setupViewPager();

        // Set onPageChange od ViewPager
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Swiping is disabled; pages change only through the tabs
        viewPager.setOnTouchListener((v, event) -> true);

        // Preferences "noti" and "job_id" are read here. A non-empty job id opens the job dialog
        // straight away, which needs currentActivity and appContext to be set already by onCreate.
        prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        notiCount = prefs.getInt("noti", 0);

        jobId = prefs.getString("job_id", null);
        Log.i(logTag, "noti job_id: = " + jobId);

        if (jobId != null && !jobId.equals("")) {
            openJobInfo(jobId);
            Log.i("LOG_TAG ", "noti value: " + jobId);
        }
    }

    private void onTabsReady() {
    }

    /**
     * Replaces the pager adapter with a new one sized to the tab count; runOnUiThread makes the
     * swap happen on the main thread when it is called from the network callbacks in
     * reloadNotifications.
     */
    private void setupViewPager() {
        Log.e(logTag, "privSetViewPager");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pagerAdapter =
                        new SizedNotiPagerAdapter(getSupportFragmentManager(), 1, tabLayout.getTabCount());
                viewPager.setAdapter(pagerAdapter);
            }
        });
    }

    /**
     * Inflates one tab view and styles it for its position: tab 0 starts active in #3DBED3, tab 1
     * shows the unread badge, and the rest start inactive. tabTitleView and tabIconView are
     * overwritten on each call, so afterwards they hold the last tab's views.
     */
    public View createTabView(TabLayout tabLayout, final int position) {
        View tab = LayoutInflater.from(this).inflate(R.layout.club19_custom_tab, tabLayout, false);
        tabTitleView = tab.findViewById(R.id.txtTab);
        tabIconView = tab.findViewById(R.id.iconTab);

        // Caches the badge so reloadNotifications can later update tab 1's count without looking
        // up the view again.
        badgeViews[position] = tab.findViewById(R.id.txtTabNoti);

        tabTitleView.setSelected(true);

        if (position == 0) {
            Log.e("TAB", "TAB POSITION: " + position);
            tabIconView.setImageResource(activeTabIcons[0]);
            tabTitleView.setText(tabTitles[0]);
            tabTitleView.setTextColor(Color.parseColor("#3DBED3"));
        } else {
            if (position == 1) {
                if (unreadCount > 0) {
                    badgeViews[position].setVisibility(View.VISIBLE);
                    badgeViews[position].setText("" + unreadCount);
                } else {
                    badgeViews[position].setVisibility(View.INVISIBLE);
                }
                tabIconView.setImageResource(inactiveTabIcons[position]);

                tabTitleView.setText(tabTitles[position]);

            } else {
                tabIconView.setImageResource(inactiveTabIcons[position]);
                tabTitleView.setText(tabTitles[position]);
            }
        }

        return tab;
    }

    /**
     * Handles results from child screens. An "ACCEPT" result under request codes 1 or 2 refetches
     * notifications and returns to tab 0, and any OK result under code 4 refetches and shows tab
     * 1. Other codes, non-OK results and other result strings change nothing.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (requestCode == 1) {
            Log.e(logTag, "onActivityResult  = " + "JOBINFO_REQUEST_CODE");
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                switch (result) {
                    case "ACCEPT": {
                        // Clear shared data
                        AppConfig.session.notiItems = null;
                        // tabState is reset here and set back to 1 by the reload's callback once
                        // the pager has been rebuilt.
                        tabState = 0;
                        reloadNotifications(0);
                        break;
                    }
                }

            }
        } else if (requestCode == 2) {
            Log.e(logTag, "onActivityResult  = " + "SEEALL_REQUEST_CODE");
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                switch (result) {
                    case "ACCEPT": {
                        // Clear shared data
                        AppConfig.session.notiItems = null;
                        tabState = 0;
                        reloadNotifications(0);
                        break;
                    }
                    case "IGNORE": {
                        break;
                    }
                }

            }
        } else if (requestCode == 4) {
            Log.e(logTag, "onActivityResult  = " + "NOTI_REQUEST_CODE");
            if (resultCode == RESULT_OK) {
                data.getStringExtra("result");
                AppConfig.session.notiItems = null;
                tabState = 0;
                reloadNotifications(1);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The real bundle is replaced by the state kept in SavedStateFragment, because
        // onSaveInstanceState hands the system an empty bundle; the kept state can be null when
        // nothing was saved.
        savedInstanceState = SavedStateFragment.getOrCreate(getFragmentManager()).takeSavedState();
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setContentView(R.layout.club19_main_tab);
        // The static references are set before loadNotifications, because with a cached
        // notification list setupTabs runs synchronously and may call openJobInfo.
        currentActivity = this;
        appContext = getApplicationContext();
        AppConfig.initialize(this);
        setupApiClient();
        loadNotifications();
        // Version check
        String appVersion = getAppVersionName();
        checkForUpdate(appVersion);
    }

    @Override
    protected void onRestoreInstanceState(Bundle lastInstanceState) {
        // super runs only when SavedStateFragment holds a state; otherwise the emptied system
        // bundle is ignored.
        if (SavedStateFragment.getOrCreate(getFragmentManager()).takeSavedState() != null) {
            lastInstanceState = SavedStateFragment.getOrCreate(getFragmentManager()).takeSavedState();
            super.onRestoreInstanceState(lastInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super must run first so the bundle holds the view and fragment state before it is cloned
        // into SavedStateFragment and cleared.
        super.onSaveInstanceState(outState);
        // Keep the state outside the bundle and hand the system an empty one
        Bundle outState2 = (Bundle) outState.clone();
        SavedStateFragment.getOrCreate(getFragmentManager()).saveState(outState2);
        outState.clear();
    }

    @Override
    protected void onDestroy() {
        // Dropping the session data here makes the next start of this screen fetch the
        // notification list again instead of reusing it.
        super.onDestroy();
        clearSharedData();
    }
    @Override
    protected void onRestart() {
        // The stored token is checked on every return to this screen; a null or empty token, such
        // as after the expiry handling in setupApiClient saves null, closes the screen.
        super.onRestart();
        String token = AppConfig.getStoredToken(getApplicationContext());
        if (token == null || token.equals("")){
            finish();
        }
    }
}
