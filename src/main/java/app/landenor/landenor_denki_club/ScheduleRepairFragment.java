/*
 * Shows the accepted jobs whose typeCode is "2" in a ListView through a ScheduleAdapter.
 * onCreateView clears the list and copies the matching jobs field by field into new ScheduleItem
 * objects. It then sorts them by appointmentDateTime, greatest first, and moves the job named by
 * ScheduleTab.acceptJobId to the top. The adapter is built only after that, together with
 * hasPinned to say whether a job was moved.
 */
package app.landenor.landenor_denki_club;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.landenor.libs.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScheduleRepairFragment extends Fragment {

    private SharedPreferences prefs;
    private ListView listView;
    /**
     * Becomes true once sortAndPinCurrent finds the accepted job. bindAdapter passes it on, so
     * bindAdapter must be called after the sort.
     */
    private boolean hasPinned = false;
    /**
     * A fragment field that outlives each view, so onCreateView empties it before refilling and
     * onDestroy empties it at the end.
     */
    private List<AppState.ScheduleItem> entries = new ArrayList<>();
    private String logTag = "Schedule_List_Repair";
    int tabPosition = 0;

    /**
     * The comparator swaps its arguments, which puts the greatest appointmentDateTime first. The
     * loop then removes the job whose id equals ScheduleTab.acceptJobId and reinserts it at index
     * 0. For example, sorted entries p, q, r with r matching become r, p, q.
     */
    private void sortAndPinCurrent() {
        Collections.sort(entries, new Comparator<AppState.ScheduleItem>() {
            @Override
            public int compare(AppState.ScheduleItem entry1, AppState.ScheduleItem entry2) {
                return entry2.appointmentDateTime.compareTo(entry1.appointmentDateTime);
            }
        });

        // 受付中の案件を先頭へ移動
        for (int i = 0; i < entries.size(); i++) {
            // With no accepted job id set, the order from the sort is kept unchanged.
            if (ScheduleTab.acceptJobId != null) {
                if (ScheduleTab.acceptJobId.equals(entries.get(i).id)) {
                    AppState.ScheduleItem item = entries.get(i);
                    entries.remove(i);
                    entries.add(0, item);
                    hasPinned = true;
                }
            }
        }
    }

    /**
     * Builds a new adapter from the current list and flag, so it must follow sortAndPinCurrent.
     */
    private void bindAdapter() {
        ScheduleAdapter adapter = new ScheduleAdapter(hasPinned, entries, getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {
        View localView = null;
        localView = paramLayoutInflater.inflate(R.layout.schedule_list, paramViewGroup, false);
        this.listView = (ListView)localView.findViewById(R.id.listSchedule);

        prefs = getActivity().getSharedPreferences("my_prefs_posotion", Context.MODE_PRIVATE);
        tabPosition = prefs.getInt("tab_pos", 1);
        Log.i(logTag, "Adapter Cur : " + tabPosition );

        // Clearing first stops a repeated onCreateView on this fragment from adding the same jobs
        // twice.
        entries.clear();
        for (int idx = 0; idx < AppConfig.appState.acceptedJobs.size(); idx++) {
            Log.i(logTag, "LIST SIZE  = " + AppConfig.appState.acceptedJobs.size());

            // Keeps only typeCode "2"; other codes are logged and skipped. A null typeCode would
            // throw here.
            if (AppConfig.appState.acceptedJobs.get(idx).typeCode.equals("2")) {
                // Each match becomes a new ScheduleItem filled from the listed fields of the
                // source job. Fields that are not copied keep their defaults.
                AppState.ScheduleItem cItem = AppConfig.appState.new ScheduleItem();
                cItem.id = AppConfig.appState.acceptedJobs.get(idx).id;
                cItem.techId = AppConfig.appState.acceptedJobs.get(idx).techId;
                cItem.customerId = AppConfig.appState.acceptedJobs.get(idx).customerId;
                cItem.appointmentDateTime = AppConfig.appState.acceptedJobs.get(idx).appointmentDateTime;
                cItem.telephone = AppConfig.appState.acceptedJobs.get(idx).telephone;
                cItem.symptom = AppConfig.appState.acceptedJobs.get(idx).symptom;
                cItem.latitude = AppConfig.appState.acceptedJobs.get(idx).latitude;
                cItem.longitude = AppConfig.appState.acceptedJobs.get(idx).longitude;
                cItem.radius = AppConfig.appState.acceptedJobs.get(idx).radius;
                cItem.statusCode = AppConfig.appState.acceptedJobs.get(idx).statusCode;
                cItem.typeCode = AppConfig.appState.acceptedJobs.get(idx).typeCode;
                cItem.checkSheet = AppConfig.appState.acceptedJobs.get(idx).checkSheet;
                cItem.rating = AppConfig.appState.acceptedJobs.get(idx).rating;
                cItem.customerMessage = AppConfig.appState.acceptedJobs.get(idx).customerMessage;
                cItem.picIn = AppConfig.appState.acceptedJobs.get(idx).picIn;
                cItem.picOut = AppConfig.appState.acceptedJobs.get(idx).picOut;
                cItem.createDateTime = AppConfig.appState.acceptedJobs.get(idx).createDateTime;
                cItem.updateDateTime = AppConfig.appState.acceptedJobs.get(idx).updateDateTime;
                cItem.customerEmail = AppConfig.appState.acceptedJobs.get(idx).customerEmail;
                cItem.customerName = AppConfig.appState.acceptedJobs.get(idx).customerName;
                cItem.customerLastName = AppConfig.appState.acceptedJobs.get(idx).customerLastName;
                cItem.facebookId = AppConfig.appState.acceptedJobs.get(idx).facebookId;
                cItem.customerTelephone = AppConfig.appState.acceptedJobs.get(idx).customerTelephone;
                cItem.customerLatitude = AppConfig.appState.acceptedJobs.get(idx).customerLatitude;
                cItem.customerLongitude = AppConfig.appState.acceptedJobs.get(idx).customerLongitude;
                cItem.customerDeviceToken = AppConfig.appState.acceptedJobs.get(idx).customerDeviceToken;
                cItem.serials = AppConfig.appState.acceptedJobs.get(idx).serials;
                entries.add(cItem);
            } else {
                Log.i(logTag, "TYPE 2 = " + AppConfig.appState.acceptedJobs.get(idx).typeCode);
            }
        }
        Log.i(logTag, "LIST 2 = " + entries.size());
        // Sorting runs on the completed list, and the adapter is bound to the final order.
        sortAndPinCurrent();
        bindAdapter();
        return localView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "onDestroy" );
        // Clears the list when the fragment itself is destroyed.
        entries.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(logTag, "onDestroyView" );
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTag, "onResume" );
    }
}
