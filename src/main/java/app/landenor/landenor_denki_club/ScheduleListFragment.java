/*
 * Lists accepted jobs whose typeCode is "1" in a ListView, newest appointment first, with the job
 * whose id matches ScheduleTab.acceptJobId moved to the top. onCreateView copies each matching job
 * from the shared app state into a new ScheduleItem. sortAndPinSelected then orders the list and
 * pins the match, and bindAdapter gives the list and the selectedFound flag to ScheduleAdapter.
 * The list is cleared at the start of onCreateView and again in onDestroy, so each view creation
 * starts from an empty list.
 */
package app.landenor.landenor_denki_club;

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

public class ScheduleListFragment extends Fragment {

    private ListView listView;
    private SharedPreferences prefs;
    /**
     * Passed to ScheduleAdapter. It is set to true when sortAndPinSelected moves a job to the top.
     */
    private boolean selectedFound = false;
    private List<AppState.ScheduleItem> items = new ArrayList<AppState.ScheduleItem>();
    private String logTag = "Schedule_List_Clean";
    int tabPosition = 0;

    private void sortAndPinSelected() {
        // Sort items with the newest at top.
        Collections.sort(items, new Comparator<AppState.ScheduleItem>() {
            @Override
            public int compare(AppState.ScheduleItem lhs, final AppState.ScheduleItem rhs) {
                // The date-time strings are compared as text, in reverse. This gives chronological
                // order only when every value uses the same zero-padded fixed-width form, such as
                // yyyy-MM-dd HH:mm:ss. A null appointmentDateTime throws.
                return rhs.appointmentDateTime.compareTo(lhs.appointmentDateTime);
            }
        });

        // If selected job is located, pin this to the top.
        for (int i = 0; i < items.size(); i++) {
            // Moving the match from index i to 0 shifts the items before it right by one and
            // leaves later indices unchanged, so the scan continues correctly. For example,
            // [A,B,C] with the match at C becomes [C,A,B].
            if (ScheduleTab.acceptJobId != null) {
                // Calling equals on acceptJobId, which the line above has checked for null, means
                // an item with a null id simply fails to match.
                if (ScheduleTab.acceptJobId.equals(items.get(i).id)) {
                    AppState.ScheduleItem tmp = items.get(i);
                    items.remove(i);
                    items.add(0, tmp);
                    selectedFound = true;
                }
            }
        }
    }

    private void bindAdapter() {
        // A fresh adapter is built on each view creation, from the list as just sorted and pinned.
        ScheduleAdapter adapter = new ScheduleAdapter(selectedFound, items, getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.schedule_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.listSchedule);

        prefs = getActivity().getSharedPreferences("my_prefs_posotion", 0);
        // Falls back to 2 when no tab position has been saved.
        tabPosition = prefs.getInt("tab_pos", 2);
        Log.i(logTag, "Adapter Cur : " + tabPosition);

        items.clear();
        for (int i = 0; i < AppConfig.appState.acceptedJobs.size();i++) {
            Log.i(logTag, "LIST SIZE  = " + AppConfig.appState.acceptedJobs.size());
            // Only typeCode "1" jobs are copied; others are just logged. A job with a null
            // typeCode would throw here.
            if (AppConfig.appState.acceptedJobs.get(i).typeCode.equals("1")) {
                // Each job is copied into a new item, so sorting and pinning reorder only this
                // fragment's list and leave the shared acceptedJobs list as it was. The field
                // values themselves are the same object references. The qualified "new" is needed
                // because ScheduleItem is an inner class of AppState.
                AppState.ScheduleItem item = AppConfig.appState.new ScheduleItem();
                item.id = AppConfig.appState.acceptedJobs.get(i).id;
                item.techId = AppConfig.appState.acceptedJobs.get(i).techId;
                item.customerId = AppConfig.appState.acceptedJobs.get(i).customerId;
                item.appointmentDateTime = AppConfig.appState.acceptedJobs.get(i).appointmentDateTime;
                item.telephone = AppConfig.appState.acceptedJobs.get(i).telephone;
                item.symptom = AppConfig.appState.acceptedJobs.get(i).symptom;
                item.latitude = AppConfig.appState.acceptedJobs.get(i).latitude;
                item.longitude = AppConfig.appState.acceptedJobs.get(i).longitude;
                item.radius = AppConfig.appState.acceptedJobs.get(i).radius;
                item.statusCode = AppConfig.appState.acceptedJobs.get(i).statusCode;
                item.typeCode = AppConfig.appState.acceptedJobs.get(i).typeCode;
                item.checkSheet = AppConfig.appState.acceptedJobs.get(i).checkSheet;
                item.rating = AppConfig.appState.acceptedJobs.get(i).rating;
                item.customerMessage = AppConfig.appState.acceptedJobs.get(i).customerMessage;
                item.picIn = AppConfig.appState.acceptedJobs.get(i).picIn;
                item.picOut = AppConfig.appState.acceptedJobs.get(i).picOut;
                item.createDateTime = AppConfig.appState.acceptedJobs.get(i).createDateTime;
                item.updateDateTime = AppConfig.appState.acceptedJobs.get(i).updateDateTime;
                item.customerEmail = AppConfig.appState.acceptedJobs.get(i).customerEmail;
                item.customerName = AppConfig.appState.acceptedJobs.get(i).customerName;
                item.customerLastName = AppConfig.appState.acceptedJobs.get(i).customerLastName;
                item.facebookId = AppConfig.appState.acceptedJobs.get(i).facebookId;
                item.customerTelephone = AppConfig.appState.acceptedJobs.get(i).customerTelephone;
                item.customerLatitude = AppConfig.appState.acceptedJobs.get(i).customerLatitude;
                item.customerLongitude = AppConfig.appState.acceptedJobs.get(i).customerLongitude;
                item.customerDeviceToken = AppConfig.appState.acceptedJobs.get(i).customerDeviceToken;
                item.serials = AppConfig.appState.acceptedJobs.get(i).serials;
                items.add(item);
            } else {
                Log.i(logTag, "TYPE 2 = " + AppConfig.appState.acceptedJobs.get(i).typeCode);
            }
        }
        Log.i(logTag, "LIST 2 = " + items.size());
        sortAndPinSelected();
        bindAdapter();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "onDestroy");
        // Clearing here drops the copied items once the fragment is destroyed. onCreateView clears
        // the list again before refilling it.
        items.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(logTag, "onDestroyView");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTag, "onResume");
    }
}
