/*
 * Shows the accepted jobs whose typeCode is "3" in a ListView through a ScheduleAdapter.
 * onCreateView does all the work in one pass. It clears entries, copies the matching jobs from
 * AppConfig.appState.acceptedJobs, sorts the list, moves the job named by ScheduleTab.acceptJobId
 * to the top, and then binds the adapter. This order means the adapter always receives the
 * finished list together with a flag saying whether a job was moved to the top.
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

public class ScheduleInstallFragment extends Fragment {

    private SharedPreferences prefs;
    private ListView listView;
    /**
     * Set by sortAndPinCurrent and passed to ScheduleAdapter by bindAdapter, so the sort must run
     * before the adapter is bound.
     */
    private boolean hasPinned = false;
    /**
     * Lives on the fragment instance and outlasts the view, which is why onCreateView and
     * onDestroy both clear it.
     */
    private List<AppState.ScheduleItem> entries = new ArrayList<>();
    private String logTag = "Schedule_List_Install";
    int tabPosition = 0;

    /**
     * Sorts by reversing appointmentDateTime's natural compareTo, so the greatest value comes
     * first, and then moves the accepted job to index 0. For example, sorted entries a, b, c with
     * acceptJobId equal to c.id become c, a, b, and the other entries keep their sorted order.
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
            // When ScheduleTab.acceptJobId is null nothing is moved and hasPinned keeps its
            // current value.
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
     * The adapter receives entries and hasPinned as they are at this call, so this has to come
     * after sortAndPinCurrent.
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
        tabPosition = prefs.getInt("tab_pos", 0);
        Log.i(logTag, "Adapter Cur : " + tabPosition );

        // Without this clear, a second onCreateView on the same fragment would append every
        // matching job again and show duplicate rows.
        entries.clear();
        for (int idx = 0; idx < AppConfig.appState.acceptedJobs.size(); idx++) {
            Log.i(logTag, "LIST SIZE  = " + AppConfig.appState.acceptedJobs.size());

            // Compares typeCode with "3" using equals, so a null typeCode throws. Every other
            // value is skipped and only logged.
            if (AppConfig.appState.acceptedJobs.get(idx).typeCode.equals("3")) {
                // The field-by-field copy gives entries its own objects, separate from
                // AppState.acceptedJobs. Fields not listed here keep their ScheduleItem defaults.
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
        // Sorting needs the filled list, and the adapter needs the final order, so these two calls
        // must stay in this sequence.
        sortAndPinCurrent();
        bindAdapter();
        return localView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "onDestroy" );
        // Empties the list when the fragment itself is destroyed, not just its view.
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
