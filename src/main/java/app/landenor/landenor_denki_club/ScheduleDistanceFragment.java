/*
 * Shows upcoming unaccepted jobs as cards in a ViewPager, nearest first. onCreateView reads the
 * stored location from preferences and calls loadSchedule, which fetches jobs through
 * TechJobService. On success, loadUpcoming keeps the jobs whose appointment lies after the current
 * time, sortByDistance orders them from the stored location, and a new CardPagerAdapter is set on
 * the pager. The pager, adapter and job list are static fields, so every instance shares them and
 * each successful load rebuilds them.
 */
package app.landenor.landenor_denki_club;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.club.adapter.CardPagerAdapter;
import app.landenor.libs.AppState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class ScheduleDistanceFragment extends Fragment {

    String currentLat, currentLon;
    private SharedPreferences prefs;
    private String logTag = "Schedule_Distance";

    private static CardPagerAdapter pagerAdapter;
    private static ViewPager pager;

    private static ArrayList<AppState.ScheduleItem> scheduleItems =
            new ArrayList<AppState.ScheduleItem>();

    private TechJobService scheduleModel;

    /**
     * Multiplies by screen density. For example, 3 dp at density 2.0 gives 6.0 px.
     */
    public static float dpToPx(int dp, Context context) {
        float px = (float)dp * context.getResources().getDisplayMetrics().density;
        return px;
    }

    /**
     * Sorts ascending by straight-line distance from the stored location. Coordinates are
     * re-parsed on every comparison. Any non-numeric string
     * makes parseDouble throw NumberFormatException.
     */
    private void sortByDistance() {
        Collections.sort(scheduleItems, new Comparator<AppState.ScheduleItem>() {

            @Override
            public int compare(AppState.ScheduleItem o1, AppState.ScheduleItem o2) {

                Location locationA = new Location("Current Location");
                locationA.setLatitude(Double.parseDouble(currentLat));
                locationA.setLongitude(Double.parseDouble(currentLon));

                Location locationB = new Location("Destination Location");
                locationB.setLatitude(Double.parseDouble(o1.latitude));
                locationB.setLongitude(Double.parseDouble(o1.longitude));

                Location locationC = new Location("Destination Location");
                locationC.setLatitude(Double.parseDouble(o2.latitude));
                locationC.setLongitude(Double.parseDouble(o2.longitude));

                // Equal distances return 0, and Collections.sort is stable, so such jobs keep the
                // order loadUpcoming gave them.
                int result = Double.compare(locationA.distanceTo(locationB), locationA.distanceTo(locationC));

                return result;
            }
        });
    }

    private void loadUpcoming() {
        scheduleItems.clear();

        // Reads the shared app state. loadSchedule calls this only after the fetch succeeds, so
        // unacceptedJobs holds fresh results here.
        for (int i = 0; i < AppConfig.appState.unacceptedJobs.size(); i++) {
            String current = AppConfig.appState.unacceptedJobs.get(i).appointmentDateTime;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Appointment strings are taken as GMT in the form "yyyy-MM-dd HH:mm:ss". A string
            // that fails to parse is printed and skipped by the continue.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            Date dateA = null;
            Date dateB = null;

            try {
                dateA = sdf.parse(current);
                dateB = new Date();

            } catch (ParseException e) {
                e.printStackTrace();
                continue;
            }

            // The comparison is strict, so an appointment at exactly the current instant is left
            // out.
            if (dateA.compareTo(dateB) > 0) {
                scheduleItems.add(AppConfig.appState.unacceptedJobs.get(i));
            }
        }
    }

    private void loadSchedule() {

        scheduleModel.loadUnacceptedJobs(new TechJobService.JobListListener() {

            @Override
            public void onSuccess() {
                Log.i(logTag, "onSuccess()");
                loadUpcoming();
                sortByDistance();

                // Each success builds a new adapter from the rebuilt list. An offscreen limit of 1
                // keeps one card on each side of the current card alive.
                pagerAdapter = new CardPagerAdapter(getChildFragmentManager(), dpToPx(3, getActivity()), scheduleItems);
                pager.setAdapter(pagerAdapter);
                pager.setOffscreenPageLimit(1);
            }

            // On failure the pager keeps whatever adapter it already had, or none.
            @Override
            public void onError(String message) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.schedule_distance, container, false);
        scheduleModel = new TechJobService();

        pager = (ViewPager) rootView.findViewById(R.id.vPager);

        prefs = getActivity().getSharedPreferences("my_prefs", 0);
        // A default of "0" still parses as a number, so with no stored location the distances are
        // measured from 0,0.
        currentLat = prefs.getString("curr_lat", "0");
        currentLon = prefs.getString("curr_lon", "0");

        Log.i(logTag, "SharedPreferences curr_lat =  " + currentLat + " || " + currentLon);

        loadSchedule();

        return rootView;
    }
}
