/*
 * Shows three job-type tabs (install, repair, cleaning) over a ViewPager backed by
 * ThreePageAdapter. Each tab has a custom view whose icon and text switch between an active and an
 * inactive style. onCreateView picks the starting page from ScheduleTab.acceptJobType, attaches
 * the listeners, gives each tab its custom view, and then selects the tab that matches the page.
 * Selection state passes through selectedState: each listener sets it and then calls
 * updateTabStyle, which reads it to choose the style. The last selected position is written to the
 * "my_prefs_posotion" preferences.
 */
package app.landenor.landenor_denki_club;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class ScheduleTabFragment extends Fragment {


    private ThreePageAdapter pagerAdapter;
    private ViewPager viewPager;

    private TabLayout tabLayout;

    /**
     * Filled in onCreateView before any tab view is built. createTabView and updateTabStyle both
     * index it by tab position.
     */
    private String[] tabTitles = null;

    private View selectedTabView;
    private ImageView tabIconView;
    private TextView tabTextView;

    private TextView selectedTabText;
    private ImageView selectedTabIcon;
    private ImageView tagNewIcon;

    /**
     * This array and inactiveIcons are indexed by tab position: 0 install, 1 repair, 2 clean.
     * Their order and length have to match tabTitles and the tabs added in onCreateView.
     */
    private int[] activeIcons = {
            R.drawable.ic_install,
            R.drawable.ic_repair,
            R.drawable.ic_clean,
    };

    private int[] inactiveIcons = {
            R.drawable.ic_pre_install,
            R.drawable.ic_pre_repair,
            R.drawable.ic_pre_clean
    };

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * 0 draws a tab inactive and 1 draws it active. It is set just before each updateTabStyle
     * call, and any other value leaves the tab unchanged.
     */
    private int selectedState = 0;

    // Tab Select Listener
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {

        // Moves the pager, draws the tab active and stores tab.getPosition() under "tab_pos". commit writes
        // synchronously.
        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            viewPager.setCurrentItem(tab.getPosition());

            selectedState = 1;
            updateTabStyle(tab);

            // prefs and prefsEditor are assigned here. The listener added in onTabReselected() writes through
            // prefsEditor.
            prefs = getActivity().getSharedPreferences("my_prefs_posotion", 0);
            prefsEditor = prefs.edit();
            prefsEditor.putInt("tab_pos", tab.getPosition());
            prefsEditor.commit();
            Log.i("SharedPreferences ", "tab_pos  : " + tab.getPosition());

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // An unselected tab gets the inactive icon and text color.
            selectedState = 0;
            updateTabStyle(tab);
        }

        // Acts only when tab.getPosition() is 0. Each call registers one more listener, which writes
        // "tab_pos_first".
        @Override
        public void onTabReselected(TabLayout.Tab tab) {

            if (tab.getPosition() == 0) {
                selectedState = 1;
                updateTabStyle(tab);

                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        selectedState = 1;
                        updateTabStyle(tab);
                        // prefsEditor is assigned only in onTabSelected of the main listener, so
                        // that method must have run before this listener fires.
                        prefsEditor.putInt("tab_pos_first", tab.getPosition());
                        prefsEditor.commit();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
            }


        }
    };

    /**
     * Only position 0 is built active, with black text. Other tabs get the inactive icon and the
     * layout's default text color. Each call overwrites tabTextView, tabIconView and tagNewIcon
     * with the views of the tab just built.
     */
    public View createTabView(TabLayout tabLayout, int position) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, tabLayout, false);

        tabTextView = (TextView) view.findViewById(R.id.txtTab);
        tabIconView = (ImageView) view.findViewById(R.id.iconTab);
        tagNewIcon = (ImageView) view.findViewById(R.id.iconTagNew);

        if (position == 0) {
            Log.e("TAB", "TAB POSITION: " + position);
            tabIconView.setImageResource(activeIcons[position]);

            tabTextView.setText(tabTitles[position]);
            tabTextView.setTextColor(Color.parseColor("#000000"));
        } else {
            tabIconView.setImageResource(inactiveIcons[position]);
            tabTextView.setText(tabTitles[position]);
        }

        return view;
    }

    /**
     * Looks the tab up again by position and restyles its custom view from selectedState. The tab
     * must already have a custom view.
     */
    private void updateTabStyle(TabLayout.Tab tab) {

        // Expects the view from getCustomView() to hold txtTab and iconTab, as the custom_tab layout does.
        TabLayout.Tab tabAtPosition = tabLayout.getTabAt(tab.getPosition());
        selectedTabView = tabAtPosition.getCustomView();
        selectedTabText = (TextView) selectedTabView.findViewById(R.id.txtTab);
        selectedTabIcon = (ImageView) selectedTabView.findViewById(R.id.iconTab);
        tagNewIcon = (ImageView) selectedTabView.findViewById(R.id.iconTagNew);

        if (selectedState == 0) {

            selectedTabText.setText(tabTitles[tabAtPosition.getPosition()]);
            // The inactive style sets the grey text color and the pre-state icon. The title is
            // reset from tabTitles as well.
            selectedTabText.setTextColor(Color.parseColor("#B8BABC"));
            selectedTabIcon.setImageResource(inactiveIcons[tabAtPosition.getPosition()]);

        } else if (selectedState == 1) {

            selectedTabText.setText(tabTitles[tabAtPosition.getPosition()]);

            selectedTabIcon.setImageResource(activeIcons[tabAtPosition.getPosition()]);
            selectedTabText.setTextColor(Color.parseColor("#000000"));

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_tab_joblist, container, false);
        // These titles follow the same order as the tabs added below and the two icon arrays.
        tabTitles = new String[]{getActivity().getString(R.string.jobs_install),
                getActivity().getString(R.string.jobs_repair),
                getActivity().getString(R.string.jobs_clearing)};


        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);

        tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.jobs_install)));
        tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.jobs_repair)));
        tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.jobs_clearing)));

        // The adapter is given the tab count, which is 3 here.
        pagerAdapter = new ThreePageAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);


        // Maps a type code to a page. Null or "" goes to 0 (install), "1" to 2 (cleaning), and "2"
        // to 1 (repair). Any other code, "3" included, falls back to 0. This matches
        // JobCardFragment, where "1" is clean, "2" repair and "3" install.
        if (ScheduleTab.acceptJobType == null || ScheduleTab.acceptJobType.equals("")) {
            viewPager.setCurrentItem(0);

        } else if (ScheduleTab.acceptJobType.equals("1")) {
            viewPager.setCurrentItem(2);

        } else if (ScheduleTab.acceptJobType.equals("2")) {
            viewPager.setCurrentItem(1);

        } else {
            viewPager.setCurrentItem(0);

        }

        // Attached after setCurrentItem, so neither listener saw the starting page move. The check
        // below brings the tab row into line.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // Custom views have to be in place before the select() below, because updateTabStyle reads
        // getCustomView().
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(createTabView(tabLayout, i));
        }

        // The first addTab left tab 0 selected. When the starting page is different, select()
        // fires tabSelectedListener, which draws that tab active, draws tab 0 inactive and stores
        // tab_pos. When the page is 0, createTabView has already drawn tab 0 active.
        int currentPage = viewPager.getCurrentItem();
        if (currentPage != tabLayout.getSelectedTabPosition()) {
            tabLayout.getTabAt(currentPage).select();
        }

        return view;
    }
}
