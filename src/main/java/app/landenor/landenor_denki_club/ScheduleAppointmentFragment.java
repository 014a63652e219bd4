/*
 * Shows unaccepted jobs whose appointment time is still ahead, earliest first, as cards in a
 * ViewPager. onCreateView creates the TechJobService and calls loadData. On success, loadData
 * reads the shared AppConfig.appState.unacceptedJobs list, filters it into appointments through
 * loadUpcoming, sorts it, and installs a new CardPagerAdapter. onError does nothing, so a failed
 * load leaves the pager without an adapter. The map callback is empty.
 */
package app.landenor.landenor_denki_club;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import app.club.adapter.CardPagerAdapter;
import app.landenor.libs.AppState;

public class ScheduleAppointmentFragment extends Fragment implements OnMapReadyCallback {

    private ViewPager viewPager;
    private String tag = "Schedule_Appiontment";

    private TechJobService repository;
    private CardPagerAdapter appointmentAdapter;

    /**
     * Multiplies dp by the display density. For example, 3 dp at a density of 2.0 gives 6.0
     * pixels, which is the value passed to CardPagerAdapter.
     */
    public static float dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Reused on every load: loadUpcoming clears it before refilling it.
     */
    private ArrayList<AppState.ScheduleItem> appointments = new ArrayList<>();

    private void sortAppointments() {

        // Compares the raw strings. Zero-padded "yyyy-MM-dd HH:mm:ss" text sorts in time order, so
        // string order equals chronological order. A null appointmentDateTime would throw here.
        Collections.sort(appointments, new Comparator<AppState.ScheduleItem>() {
            public int compare(AppState.ScheduleItem o1, AppState.ScheduleItem o2) {
                return o1.appointmentDateTime.compareTo(o2.appointmentDateTime);
            }
        });
    }

    private void loadUpcoming() {
        appointments.clear();
        for (int i = 0; i < AppConfig.appState.unacceptedJobs.size(); i++) {

            // Each stored time is parsed as GMT and compared with the current moment. An entry
            // that cannot be parsed is skipped through continue.
            SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d1 = null;
            Date d2 = null;

            try {

                sdfInput.setTimeZone((TimeZone.getTimeZone("GMT")));
                d1 = sdfInput.parse(AppConfig.appState.unacceptedJobs.get(i).appointmentDateTime);
                d2 = new Date();

            } catch (ParseException e) {
                e.printStackTrace();
                continue;
            }

            // compareTo > 0 keeps only times strictly after now. A job due at this exact moment or
            // earlier is left out.
            if (d1.compareTo(d2) > 0) {
                appointments.add(AppConfig.appState.unacceptedJobs.get(i));
            }
        }

    }

    private void loadData() {

        repository.loadUnacceptedJobs(new TechJobService.JobListListener() {

            @Override
            public void onSuccess() {

                Log.i(tag, "onSuccess()");

                loadUpcoming();
                sortAppointments();

                // Runs inside the service callback, so the fragment must still be attached for
                // getChildFragmentManager() and getActivity() to work.
                appointmentAdapter = new CardPagerAdapter(getChildFragmentManager(), dpToPx(3, getActivity()), appointments);
                viewPager.setAdapter(appointmentAdapter);
                // Keeps one card on each side of the visible one alive.
                viewPager.setOffscreenPageLimit(1);

            }

            @Override
            public void onError(String error) {

            }
        });
    }


    public ScheduleAppointmentFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.schedule_distance, container, false);

        repository = new TechJobService();

        viewPager = (ViewPager) view.findViewById(R.id.vPager);

        loadData();

        return view;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

    }

}
