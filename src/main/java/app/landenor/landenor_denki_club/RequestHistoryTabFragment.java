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
 * Two tabs, distance then appointment, with each tab selection moving the pager to tab.g().
 */
public class RequestHistoryTabFragment extends Fragment {

    private TwoPageAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;


    // Tab Select Listener
    TabLayout.d_2 tabListener = new TabLayout.d_2() {

        @Override
        public void c(TabLayout.g_2 tab) {

            viewPager.setCurrentItem(tab.g());
        }

        @Override
        public void b(TabLayout.g_2 tab) {

        }

        @Override
        public void a(TabLayout.g_2 tab) {

        }
    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_tab_requesthis, container, false);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // The layout's viewpager must be a CustomViewPager, or this cast throws.
        viewPager = (CustomViewPager) view.findViewById(R.id.viewpager);



        tabLayout.e(tabLayout.z().s(getLifecycleActivity().getString(R.string.jobs_distance)));
        tabLayout.e(tabLayout.z().s(getLifecycleActivity().getString(R.string.jobs_appointment)));

        pagerAdapter = new TwoPageAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.c(new TabLayout.h_2(tabLayout));
        tabLayout.d(tabListener);


        return view;
    }
}
