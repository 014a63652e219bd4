/*
 * Runs the club's five-tab main screen: a TabLayout linked to a ViewPager2 whose pages come from
 * TabPagerAdapter2, with custom tab views whose icon and colour switch between active and inactive
 * sets. Selecting a tab moves the pager and restyles tabs through updateTabView, while tabState
 * tells it which style to apply. On start it builds the tabs, checks the app version with the
 * server and may open a job dialog for a job id kept in shared preferences. Results from child
 * screens clear the session's notification list, reload it through loadNotifications, update the
 * badge on tab 1, rebuild the pager and jump to a chosen page.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.landenor.libs.SavedStateFragment;
import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.R;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainTab2 extends AppCompatActivity {

    private SharedPreferences prefs;
    private int prefNoti;
    private String prefJobId;

    /**
     * Static so that the static openJobDialog can start activities; set in onCreate, so
     * openJobDialog needs that to have run.
     */
    private static FragmentActivity activity;
    private static Context appContext;
    private String logTag = "MainTab";
    private double latitude = 13.846409;
    private double longitude = 100.532950;
    private String[] tabTitles = null;
    /**
     * Read by updateTabView: 0 applies the inactive style, 1 the active style; each caller sets it
     * just before the call.
     */
    private int tabState = 0;

    /**
     * Indexed by tab position, so the order must match tabTitles, tabIconsInactive and the five
     * pages.
     */
    private int[] tabIconsActive = {

            R.drawable.ic_tab_job,
            R.drawable.ic_tab_noti,

            R.drawable.ic_tab_qrcode,
            R.drawable.ic_tab_table,

            R.drawable.ic_tab_more
    };

    private int[] tabIconsInactive = {

            R.drawable.ic_tab_job_inact,
            R.drawable.ic_tab_noti_inact,

            R.drawable.ic_tab_qrcode_inact,
            R.drawable.ic_tab_table_inact,

            R.drawable.ic_tab_more_inact
    };

    /**
     * One badge view per tab position, filled by createTabView and refreshed by updateTabView;
     * only index 1, the notification tab, is ever shown or hidden.
     */
    private TextView[] tabBadges = new TextView[5];

    private TabLayout tabLayout;
    private FrameLayout frameLayout;
    public static ViewPager2 pager;
    private TabPagerAdapter2 pagerAdapter;
    private int notiCount = 0;
    private app.landenor.landenor_denki_club.ApiClient apiClient;
    private View selectedTabView;
    private TextView selectedTitleView, tabTitleView;
    private ImageView selectedIconView, tabIconView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bundle comes from the SavedStateFragment, not the parameter, because
        // onSaveInstanceState hands a clone to that fragment and then empties the bundle the
        // system keeps.
        super.onCreate(SavedStateFragment.getOrCreate(getFragmentManager()).takeSavedState());

        // The soft keyboard overlays the window instead of resizing it, so the tab bar does not
        // move when a page shows the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setContentView(R.layout.club19_main_tab_2);
        activity = this;
        appContext = getApplicationContext();

        app.landenor.landenor_denki_club.AppConfig.initialize(this);

        // setupTabs runs before the version check, so the tabs are in place before any update
        // dialog can appear over them.
        this.setupTabs();
        this.requestVersionCheck(getAppVersionName());
    }

    /**
     * Selecting a tab scrolls the pager and styles the new tab as active, and TabLayout also
     * reports the old tab as unselected, which restyles it as inactive.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Only reselecting the first tab does anything: it restyles that tab as active and
            // registers one more listener, which also styles each newly selected tab as active.
            if (tab.getPosition() == 0) {
                tabState = 1;
                updateTabView(tab);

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
                        updateTabView(tab);
                    }
                });
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            tabState = 0;
            updateTabView(tab);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            pager.setCurrentItem(tab.getPosition());
            tabState = 1;
            updateTabView(tab);
        }
    };

    private void updateTabView(TabLayout.Tab tab) {

        // The tab is looked up again by its position so that its current custom view is used, the
        // one the mediator set through createTabView.
        TabLayout.Tab gg = tabLayout.getTabAt(tab.getPosition());
        selectedTabView = gg.getCustomView();
        selectedTitleView = selectedTabView.findViewById(R.id.txtTab);
        selectedIconView = selectedTabView.findViewById(R.id.iconTab);
        // Refreshes the stored badge reference, so loadNotifications writes to the badge of the
        // view that is on screen now.
        tabBadges[gg.getPosition()] = selectedTabView.findViewById(R.id.txtTabNoti);

        selectedTitleView.setSelected(true);

        if (tabState == 0) {
            selectedTitleView.setText(tabTitles[gg.getPosition()]);
            selectedTitleView.setTextColor(Color.parseColor("#B8BABC"));
            selectedIconView.setImageResource(tabIconsInactive[gg.getPosition()]);
        } else if (tabState == 1) {
            selectedTitleView.setText(tabTitles[gg.getPosition()]);
            selectedIconView.setImageResource(tabIconsActive[gg.getPosition()]);
            selectedTitleView.setTextColor(Color.parseColor("#3DBED3"));
        }
    }

    private void setupExtras() {

    }

    /**
     * Called from onDestroy; it drops every cached tab payload and the notification list from the
     * shared session, so the next screen built from this session has to load them again.
     */
    private void clearCachedData() {
        UserSession us = app.landenor.landenor_denki_club.AppConfig.session;
        us.homeTabData = null;
        us.notiTabData = null;
        us.warrantyTabData = null;
        us.errorCodeTabData = null;
        us.moreTabData = null;
        us.notiItems = null;
        us.extraCache = null;
        us.detailCache = null;
    }

    /**
     * The page index is stored in pendingPage because it is only used in the async callback; both
     * callbacks rebuild the pager and then jump to that page. Example: a result with request code
     * 4 calls loadNotifications(1) and the screen lands on the notification tab.
     */
    private void loadNotifications(int tab) {

        pendingPage = tab;

        ApiClient client = new ApiClient();
        // A new empty list is set before the request, so onSuccess can add to it with addAll.
        app.landenor.landenor_denki_club.AppConfig.session.notiItems = new ArrayList<>();

        client.loadJobHistory(new ApiClient.JobHistoryCallback() {

            @Override
            public void onSuccess(List<app.landenor.libs.NotiItem> notifications) {

                app.landenor.landenor_denki_club.AppConfig.session.notiItems.addAll(notifications);

                notiCount = 0;

                // Counts the items whose status is "1"; for statuses "1", "0", "1" the badge shows
                // 2.
                for (int i = 0; i < app.landenor.landenor_denki_club.AppConfig.session.notiItems.size(); i++) {

                    if (app.landenor.landenor_denki_club.AppConfig.session.notiItems.get(i).status.equals("1"))
                        notiCount++;
                }

                Log.e(logTag, "getNotiWithAPI  = " + notiCount);

                // A count of zero hides the badge with INVISIBLE, which keeps its space in the tab
                // layout.
                if (notiCount > 0) {
                    tabBadges[1].setVisibility(View.VISIBLE);
                    tabBadges[1].setText(notiCount + "");
                }
                else tabBadges[1].setVisibility(View.INVISIBLE);

                // The fresh notification list is kept; only the tab caches are cleared
                UserSession us = app.landenor.landenor_denki_club.AppConfig.session;
                us.homeTabData = null;
                us.notiTabData = null;
                us.warrantyTabData = null;
                us.errorCodeTabData = null;
                us.moreTabData = null;
                // The adapter is rebuilt after the five tab caches are cleared, so each page loads
                // its data again.
                setupViewPager();

                pager.setCurrentItem(pendingPage);
                tabState = 1;
            }

            @Override
            public void onFailure(String message) {

                tabBadges[1].setVisibility(View.INVISIBLE);
                UserSession us = app.landenor.landenor_denki_club.AppConfig.session;
                us.homeTabData = null;
                us.notiTabData = null;
                us.warrantyTabData = null;
                us.errorCodeTabData = null;
                us.moreTabData = null;
                setupViewPager();

                pager.setCurrentItem(pendingPage);
                tabState = 1;
            }
        });
    }

    /**
     * Starts the job detail screen with JOB_TYPE "1" and request code 4, so its OK result is
     * handled by the last branch of onActivityResult.
     */
    public static void openJobDialog(String id) {

        Intent i = new Intent(appContext, JobRecInfo_Dialog2.class);

        i.putExtra("JOB_ID", id);
        i.putExtra("JOB_TYPE", "1");

        activity.startActivityForResult(i, 4);
    }

    private void requestVersionCheck(String currentAppVersion) {

        Map<String, String> params = new HashMap<>();

        params.put("app", "club");
        params.put("device", "android");
        // When the version name cannot be read, getAppVersionName returns null and "1.0.0" is sent
        // instead.
        params.put("version", currentAppVersion == null ? "1.0.0" : currentAppVersion);

        apiClient = new app.landenor.landenor_denki_club.ApiClient();

        apiClient.fetchStatus(params, new app.landenor.landenor_denki_club.ApiClient.StatusCallback() {

            @Override
            public void onError(final String code, final String title, final String message) {

                // Only error code "202" leads to the update prompt; any other code, and success,
                // shows nothing.
                if (code.equals("202")) {

                    // The dialog is built on the UI thread, since the callback's thread is not
                    // known here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateDialog(title, message);
                        }
                    });
                }
            }

            @Override
            public void onSuccess() {

            }
        });
    }

    private void showUpdateDialog(String title, String message) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        TextView t = new TextView(this);
        t.setTypeface(null, Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(20);
        t.setPadding(20, 20, 20, 20);
        t.setText(title);

        TextView m = new TextView(this);
        m.setGravity(Gravity.CENTER);
        m.setTextSize(16);
        m.setPadding(20, 20, 20, 20);
        m.setText(message);

        alertDialog.setCustomTitle(t);

        alertDialog.setView(m);
        alertDialog.setPositiveButton("Update",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        final String appPackageName = getPackageName();

                        // The store app is tried through the market: scheme first; if no app
                        // handles it, ActivityNotFoundException sends the user to the web store
                        // page for the same package.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id="
                                            + appPackageName)));
                        }
                    }
                });

        alertDialog.setNegativeButton("Later",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        // A dialog that cannot be cancelled can only be closed with Update or Later; Later only
        // closes it.
        alertDialog.setCancelable(false);

        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Returns null instead of throwing when the package cannot be found, and requestVersionCheck
     * falls back on that case.
     */
    private String getAppVersionName() {

        String versionName;

        try {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = null;
        }
        return versionName;
    }

    private void setupTabs() {

        // Must be filled before the mediator is attached, because createTabView reads these titles
        // for every position.
        tabTitles = new String[]{

                getString(R.string.menu_tab_home),
                getString(R.string.menu_tab_Notification),
                getString(R.string.menu_tab_ewarranty),
                getString(R.string.menu_tab_error_code),
                getString(R.string.menu_tab_more)
        };

        frameLayout = findViewById(R.id.simpleFrameLayout);

        tabLayout = findViewById(R.id.tabs);
        // These five tabs give setupViewPager a tab count of five for the adapter; when the
        // mediator is attached it rebuilds the tabs from the adapter with custom views.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_tab_home));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_tab_Notification));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_tab_ewarranty));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_tab_error_code));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_tab_more));
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        this.setupExtras();

        // The pager gets its adapter before TabLayoutMediator.attach, which throws if ViewPager2
        // has no adapter yet.
        pager = findViewById(R.id.viewpager2);
        this.setupViewPager();

        new TabLayoutMediator(tabLayout, pager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setCustomView(createTabView(tabLayout, position));
            }
        }).attach();

        // Consume all touches so the pages cannot be swiped
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        prefNoti = prefs.getInt("noti", 0);
        prefJobId = prefs.getString("job_id", null);
        Log.i(logTag, "noti job_id: = " + prefJobId);

        // A stored non-empty job id opens its job dialog right after the tabs are built; a null or
        // empty value does nothing.
        if (null != prefJobId && !prefJobId.equals("")) {

            openJobDialog(prefJobId);
            Log.i("LOG_TAG ", "noti value: " + prefJobId);
        }
    }

    /**
     * Every call creates a new adapter, so all pages are created again from the session data.
     */
    private void setupViewPager() {

        Log.e(logTag, "privSetViewPager");
        pagerAdapter = new TabPagerAdapter2(this, tabLayout.getTabCount());
        pager.setAdapter(pagerAdapter);
    }

    /**
     * Tab 0 starts in the active style, tab 1 shows the unread badge when notiCount is above zero,
     * and every other tab starts inactive.
     */
    public View createTabView(TabLayout tabLayout, final int position) {

        View view = LayoutInflater.from(this).inflate(R.layout.club19_custom_tab, tabLayout, false);
        tabTitleView = view.findViewById(R.id.txtTab);
        tabIconView = view.findViewById(R.id.iconTab);
        tabBadges[position] = view.findViewById(R.id.txtTabNoti);
        tabTitleView.setSelected(true);

        if (position == 0) {
            Log.e("TAB", "TAB POSITION: " + position);
            tabIconView.setImageResource(tabIconsActive[0]);
            tabTitleView.setText(tabTitles[0]);
            tabTitleView.setTextColor(Color.parseColor("#3DBED3"));

        } else if (position == 1) {

            if (notiCount > 0) {
                tabBadges[position].setVisibility(View.VISIBLE);
                tabBadges[position].setText(notiCount + "");
            }
            else tabBadges[position].setVisibility(View.INVISIBLE);

            tabIconView.setImageResource(tabIconsInactive[position]);
            tabTitleView.setText(tabTitles[position]);

        } else {
            tabIconView.setImageResource(tabIconsInactive[position]);
            tabTitleView.setText(tabTitles[position]);
        }

        return view;
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes 1 and 2 reload only when the result extra is "ACCEPT" and return to page
        // 0; code 4 reloads on any OK result and returns to page 1.
        if (requestCode == 1) {

            Log.e(logTag, "onActivityResult  = JOBINFO_REQUEST_CODE");

            if (resultCode == Activity.RESULT_OK) {

                String result = data.getStringExtra("result");

                if (result.equals("ACCEPT")) {

                    app.landenor.landenor_denki_club.AppConfig.session.notiItems = null;
                    // Set to 0 before the reload; both callbacks of loadNotifications set it back
                    // to 1.
                    tabState = 0;
                    loadNotifications(0);
                }
            }
        } else if (requestCode == 2) {

            Log.e(logTag, "onActivityResult  = SEEALL_REQUEST_CODE");

            if (resultCode == Activity.RESULT_OK) {

                String result = data.getStringExtra("result");

                if (result.equals("ACCEPT")) {

                    app.landenor.landenor_denki_club.AppConfig.session.notiItems = null;
                    tabState = 0;
                    loadNotifications(0);
                }
            }
        } else if (requestCode == 4) {

            Log.e(logTag, "onActivityResult  = NOTI_REQUEST_CODE");

            if (resultCode == Activity.RESULT_OK) {

                String result = data.getStringExtra("result");
                app.landenor.landenor_denki_club.AppConfig.session.notiItems = null;
                tabState = 0;
                loadNotifications(1);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // The restore only goes ahead when the fragment holds a state bundle; otherwise the
        // default restore is skipped.
        if (null != SavedStateFragment.getOrCreate(getFragmentManager()).takeSavedState())
            super.onRestoreInstanceState(SavedStateFragment.getOrCreate(getFragmentManager()).takeSavedState());
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // A clone is stored because the original bundle is cleared on the next line, so the system
        // saves an empty bundle.
        SavedStateFragment.getOrCreate(getFragmentManager()).saveState((Bundle) savedInstanceState.clone());
        savedInstanceState.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so the session caches are cleared each time the activity is
        // destroyed.
        clearCachedData();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The returned stored token decides whether the screen stays: when it is null or empty,
        // the activity finishes as soon as it returns to the foreground.
        String appLanguage = app.landenor.landenor_denki_club.AppConfig.getStoredToken(this.getApplicationContext());

        if (null == appLanguage || appLanguage.equals("")) {
            finish();
        }
    }

    /**
     * Holds the page target from loadNotifications until its async callback runs.
     */
    int pendingPage = 0;

}
