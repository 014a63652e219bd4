/*
 * Builds the request history screen from schedule_tab_requesthis, with a TwoPageAdapter on the
 * child fragment manager behind the pager. Tabs and pager stay in step in both directions:
 * TabLayoutOnPageChangeListener selects the matching tab after a swipe, and tabListener turns a
 * tab tap into a page change. Positions are shared directly, so the two tabs must keep the same
 * order as the adapter's pages.
 */
package app.landenor.landenor_denki_club;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.landenor.ui_lib.CustomViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Two tabs, distance then appointment, with each tab selection moving the pager to tab.getPosition().
 */
public class RequestHistoryTabFragment extends Fragment {

    private TwoPageAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;


    // Tab Select Listener
    TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_tab_requesthis, container, false);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // The view with id viewpager must really be a CustomViewPager, or the cast throws. It is
        // kept through the ViewPager type.
        viewPager = (CustomViewPager) view.findViewById(R.id.viewpager);



        // Tab order here decides which page each tab opens, since position 0 maps to page 0 and
        // position 1 to page 1.
        tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.jobs_distance)));
        tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.jobs_appointment)));

        // The child fragment manager is used because the pages are nested fragments owned by this
        // one.
        pagerAdapter = new TwoPageAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(tabListener);


        return view;
    }
}
