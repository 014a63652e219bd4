/*
 * Shows three job tabs, for cleaning, repair and install, above a pager of NotiPagerAdapter pages
 * that changes only through the tabs. Each tab has a custom view holding an icon, a title and a
 * count badge. Badge counts come from AppConfig.session.notiItems: setupTabs counts the cached
 * list, or, when it is null, starts loadJobHistory and patches the badges once the list arrives.
 * tabListener and updateTab share the tabState flag, which updateTab reads to choose between the
 * selected and unselected look of the tab it restyles. The mark-all button sends the selected tab
 * as a job type to the Dialog_Msg activity.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;
import app.landenor.ui_lib.CustomViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class NotiFragment extends Fragment {

    private String logTag = "Tab_Noti_Fragment";
    private TextView markAllButton;
    private Context appContext;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private NotiPagerAdapter pagerAdapter;

    /**
     * Scratch references that updateTab and createTabView reassign each time they run. They point
     * at whichever tab view was handled last.
     */
    private View tabView;
    private ImageView tabIconView;
    private TextView tabTitleView;
    private TextView selectedTitleView;
    private ImageView selectedIconView;
    private TextView countView;
    /**
     * Per-tab badge counts filled by setupTabs and read by createTabView. Tab 0 uses cleanCount,
     * tab 1 repairCount and tab 2 installCount.
     */
    private int cleanCount = 0;
    private int repairCount = 0;
    private int installCount = 0;

    /**
     * Filled in initViews from string resources, in the same order as the tabs, and indexed by tab
     * position.
     */
    private String[] tabTitles = null;
    /**
     * Both icon arrays hold the same three drawables, so a tab's selected and unselected looks
     * differ only in title colour.
     */
    private int[] selectedIcons = {
            R.drawable.ic_club19_clean,
            R.drawable.ic_club19_repair,
            R.drawable.ic_club19_install,
    };
    private int[] unselectedIcons = {
            R.drawable.ic_club19_clean,
            R.drawable.ic_club19_repair,
            R.drawable.ic_club19_install,
    };
    // 0 draws a tab in its unselected look, 1 in its selected look
    private int tabState = 0;

    /**
     * On select, the pager moves to the tab's position before the tab is restyled. On unselect,
     * the tab is restyled with tabState 0.
     */
    TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Reselecting the first tab restyles it as selected and registers one more listener
            // that applies the selected look on each later selection. Each such reselection adds
            // another listener.
            if (tab.getPosition() == 0) {
                tabState = 1;
                updateTab(tab);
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
                        updateTab(tab);
                    }
                });
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            tabState = 0;
            updateTab(tab);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            viewPager.setCurrentItem(tab.getPosition());
            tabState = 1;
            updateTab(tab);
        }
    };

    /**
     * Looks the tab up again by position and restyles its custom view from tabState. A value of 0
     * gives the unselected icon and colour, 1 gives the selected ones, and any other value leaves
     * the view untouched. It needs the custom views that setupTabs installs, because it reads
     * child views from getCustomView.
     */
    private void updateTab(TabLayout.Tab tab) {
        tab = tabLayout.getTabAt(tab.getPosition());
        tabView = tab.getCustomView();
        selectedTitleView = tabView.findViewById(R.id.txtTab);
        selectedIconView = tabView.findViewById(R.id.iconTab);
        countView = tabView.findViewById(R.id.txtTabNoti);

        if (tabState == 0) {
            selectedTitleView.setText(tabTitles[tab.getPosition()]);
            selectedTitleView.setTextColor(Color.parseColor("#B8BABC"));
            selectedIconView.setImageResource(unselectedIcons[tab.getPosition()]);
        } else if (tabState == 1) {
            selectedTitleView.setText(tabTitles[tab.getPosition()]);
            selectedIconView.setImageResource(selectedIcons[tab.getPosition()]);
            selectedTitleView.setTextColor(Color.parseColor("#FF4D4D4D"));
        }
    }

    /**
     * Runs after initViews has added the tabs. It counts entries whose status is "1" by jobType:
     * "1" adds to clean, "2" to repair, and "5" or "6" to install. For example, items (jobType,
     * status) of (1,1), (1,0), (5,1), (6,1) and (2,1) give clean 1, repair 1 and install 2.
     */
    private void setupTabs() {
        if (AppConfig.session.notiItems != null) {
            cleanCount = 0;
            repairCount = 0;
            installCount = 0;
            for (int i = 0; i < AppConfig.session.notiItems.size(); i++) {
                if (AppConfig.session.notiItems.get(i).jobType.equals("1") && AppConfig.session.notiItems.get(i).status.equals("1")) {
                    cleanCount = cleanCount + 1;
                }

                if (AppConfig.session.notiItems.get(i).jobType.equals("2") && AppConfig.session.notiItems.get(i).status.equals("1")) {
                    repairCount = repairCount + 1;
                }

                if ((AppConfig.session.notiItems.get(i).jobType.equals("5") || AppConfig.session.notiItems.get(i).jobType.equals("6")) && AppConfig.session.notiItems.get(i).status.equals("1")) {
                    installCount = installCount + 1;
                }
            }
        } else {
            // An empty list is stored before the request, so a later call made before the response
            // counts that list as zero instead of starting a second request.
            ApiClient api = new ApiClient();
            AppConfig.session.notiItems = new ArrayList<>();
            api.loadJobHistory(new ApiClient.JobHistoryCallback() {
                @Override
                public void onSuccess(List<app.landenor.libs.NotiItem> list) {
                    // Counted again here because the tab views were built with the counts as they
                    // stood when the request was issued.
                    AppConfig.session.notiItems.addAll(list);

                    cleanCount = 0;
                    repairCount = 0;
                    installCount = 0;
                    for (int i = 0; i < AppConfig.session.notiItems.size(); i++) {
                        if (AppConfig.session.notiItems.get(i).jobType.equals("1") && AppConfig.session.notiItems.get(i).status.equals("1")) {
                            cleanCount = cleanCount + 1;
                        }

                        if (AppConfig.session.notiItems.get(i).jobType.equals("2") && AppConfig.session.notiItems.get(i).status.equals("1")) {
                            repairCount = repairCount + 1;
                        }

                        if ((AppConfig.session.notiItems.get(i).jobType.equals("5") || AppConfig.session.notiItems.get(i).jobType.equals("6")) &&
                                AppConfig.session.notiItems.get(i).status.equals("1")) {
                            installCount = installCount + 1;
                        }
                    }

                    // Updates the badges in place. Tab 0 shows cleanCount, tab 1 repairCount and
                    // any other tab installCount, and a zero count hides the badge.
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        View customView = tabLayout.getTabAt(i).getCustomView();
                        if (customView == null) {
                            continue;
                        }
                        TextView badge = customView.findViewById(R.id.txtTabNoti);
                        int count = i == 0 ? cleanCount : (i == 1 ? repairCount : installCount);
                        badge.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
                        badge.setText("" + count);
                    }
                }

                @Override
                public void onFailure(String error) {
                    // Resetting to null makes the next setupTabs call start a fresh request
                    // instead of counting an empty list.
                    AppConfig.session.notiItems = null;
                }
            });
        }

        // Runs right after the request is issued, without waiting for it. On a cache miss every
        // badge therefore starts hidden, and the callback fills it in.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(createTabView(tabLayout, i));
        }

        // The child fragment manager is used because the pages live inside this fragment. The
        // page-change listener keeps the selected tab in step with the pager.
        pagerAdapter = new NotiPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    /**
     * Launched from the host activity with request code 4, so the result is delivered to the
     * activity rather than to this fragment.
     */
    private void startDialog(String title, String subtitle, String jobType, String dialogType) {
        Intent intent = new Intent(appContext, Dialog_Msg.class);
        intent.putExtra("TITLE_MSG", title);
        intent.putExtra("SUBTITLE_MSG", subtitle);
        intent.putExtra("JOB_TYPE", jobType);
        intent.putExtra("DIALOG_TYPE", dialogType);
        getActivity().startActivityForResult(intent, 4);
    }

    private void initViews(View view) {
        markAllButton = view.findViewById(R.id.txtMarkAll);
        // Built before the tabs, because createTabView and updateTab index into it.
        tabTitles = new String[]{
                getActivity().getString(R.string.home_tab_cleaning),
                getActivity().getString(R.string.home_tab_repair),
                getActivity().getString(R.string.home_tab_install),
        };

        tabLayout = view.findViewById(R.id.tabNoti);
        tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.home_tab_cleaning)));
        tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.home_tab_repair)));
        tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.home_tab_install)));
        // Added after the three tabs, so the automatic selection of the first added tab does not
        // reach this listener. Tab 0's selected look comes from createTabView instead.
        tabLayout.addOnTabSelectedListener(tabListener);

        // The cast requires the layout's pager to be a CustomViewPager.
        viewPager = (CustomViewPager) view.findViewById(R.id.pagerNoti);
        // Swiping between pages is disabled; pages change only through the tabs
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the pager never sees a swipe.
                return true;
            }
        });

        markAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String notiMsg = getActivity().getString(R.string.noti_tab_mark_read);
                // The job type is the selected position plus one, so the three tabs send "1", "2"
                // and "3".
                startDialog(notiMsg, null, "" + (tabLayout.getSelectedTabPosition() + 1), "READ");
            }
        });
    }

    /**
     * Inflates one tab view and fills its badge, icon and title for the given position. The badge
     * shows its count only when the count is above zero; otherwise it is INVISIBLE, so its space
     * stays. Position 0 gets the dark title colour that updateTab uses for a selected tab,
     * matching the first tab being selected at start. A position outside 0 to 2 gets the layout as
     * inflated.
     */
    public View createTabView(TabLayout tabLayout, int position) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.club19_custom_tab_noti, tabLayout, false);
        tabTitleView = view.findViewById(R.id.txtTab);
        tabIconView = view.findViewById(R.id.iconTab);
        countView = view.findViewById(R.id.txtTabNoti);
        if (position == 0) {
            if (cleanCount > 0) {
                countView.setVisibility(View.VISIBLE);
                countView.setText("" + cleanCount);
            } else {
                countView.setVisibility(View.INVISIBLE);
            }
            tabIconView.setImageResource(selectedIcons[0]);
            tabTitleView.setText(tabTitles[0]);
            tabTitleView.setTextColor(Color.parseColor("#FF4D4D4D"));
        } else if (position == 1) {
            if (repairCount > 0) {
                countView.setVisibility(View.VISIBLE);
                countView.setText("" + repairCount);
            } else {
                countView.setVisibility(View.INVISIBLE);
            }
            tabIconView.setImageResource(unselectedIcons[position]);
            tabTitleView.setText(tabTitles[position]);
        } else if (position == 2) {
            if (installCount > 0) {
                countView.setVisibility(View.VISIBLE);
                countView.setText("" + installCount);
            } else {
                countView.setVisibility(View.INVISIBLE);
            }
            tabIconView.setImageResource(unselectedIcons[position]);
            tabTitleView.setText(tabTitles[position]);
        }
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without the translucent-status flag and with system bar backgrounds enabled,
        // setStatusBarColor can take effect. The light flag requests dark status icons.
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= 21) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.club19_main_status_bar));
        }

        View view = inflater.inflate(R.layout.club19_tab_noti, container, false);
        appContext = getActivity().getApplicationContext();
        // initViews must run first, because setupTabs needs the tab layout, pager and titles it
        // creates.
        initViews(view);
        setupTabs();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The lifecycle callbacks from here on log their name under logTag at error level. Only
        // onDestroyView does more.
        Log.e(logTag, "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter before the view goes away. The next onCreateView builds a new one
        // through setupTabs.
        viewPager.setAdapter(null);
        Log.e(logTag, "onDestroyView");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(logTag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(logTag, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(logTag, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(logTag, "onStop");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e(logTag, "onViewCreated");
    }
}
