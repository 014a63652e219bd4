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

/**
 * Tab listing the schedule items whose type is "2", in descending sortDate order, with the job in
 * ScheduleTab.acceptJobId pinned first.
 */
public class ScheduleRepairFragment extends Fragment {

    private SharedPreferences prefs;
    private ListView listView;
    /**
     * Only sortAndPinCurrent sets this, and this class never clears it.
     */
    private boolean hasPinned = false;
    private List<AppState.ScheduleItem> entries = new ArrayList<>();
    private String logTag = "Schedule_List_Repair";
    int tabPosition = 0;

    /**
     * Sorts by sortDate in descending order, so a null sortDate throws. An entry whose jobId
     * equals ScheduleTab.acceptJobId is then moved to index 0 and hasPinned is set for the
     * adapter.
     */
    private void sortAndPinCurrent() {
        Collections.sort(entries, new Comparator<AppState.ScheduleItem>() {
            @Override
            public int compare(AppState.ScheduleItem entry1, AppState.ScheduleItem entry2) {
                return entry2.sortDate.compareTo(entry1.sortDate);
            }
        });

        // 受付中の案件を先頭へ移動
        for (int i = 0; i < entries.size(); i++) {
            // A null acceptJobId pins nothing.
            if (ScheduleTab.acceptJobId != null) {
                if (ScheduleTab.acceptJobId.equals(entries.get(i).jobId)) {
                    AppState.ScheduleItem item = entries.get(i);
                    entries.remove(i);
                    entries.add(0, item);
                    hasPinned = true;
                }
            }
        }
    }

    private void bindAdapter() {
        // This depends on hasPinned, so it is called only after sortAndPinCurrent.
        ScheduleListAdapter adapter = new ScheduleListAdapter(hasPinned, entries, getLifecycleActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {
        View localView = null;
        localView = paramLayoutInflater.inflate(R.layout.schedule_list, paramViewGroup, false);
        this.listView = (ListView)localView.findViewById(R.id.listSchedule);

        prefs = getLifecycleActivity().getSharedPreferences("my_prefs_posotion", Context.MODE_PRIVATE);
        // Only logged. This tab's default is 1, where the install tab's is 0.
        tabPosition = prefs.getInt("tab_pos", 1);
        Log.i(logTag, "Adapter Cur : " + tabPosition );

        // Cleared before refilling so that a rebuilt view does not show duplicates.
        entries.clear();
        for (int idx = 0; idx < AppConfig.AppState.scheduleItems.size(); idx++) {
            Log.i(logTag, "LIST SIZE  = " + AppConfig.AppState.scheduleItems.size());

            // A string comparison; a null type throws here.
            if (AppConfig.AppState.scheduleItems.get(idx).type.equals("2")) {
                // Each match is copied into a new ScheduleItem, so entries does not share objects
                // with AppState.scheduleItems. Unlisted fields keep their defaults.
                AppState.ScheduleItem cItem = AppConfig.AppState.new ScheduleItem();
                cItem.date = AppConfig.AppState.scheduleItems.get(idx).date;
                cItem.sortDate = AppConfig.AppState.scheduleItems.get(idx).sortDate;
                cItem.name = AppConfig.AppState.scheduleItems.get(idx).name;
                cItem.kanaName = AppConfig.AppState.scheduleItems.get(idx).kanaName;
                cItem.telNo = AppConfig.AppState.scheduleItems.get(idx).telNo;
                cItem.address = AppConfig.AppState.scheduleItems.get(idx).address;
                cItem.machine = AppConfig.AppState.scheduleItems.get(idx).machine;
                cItem.maker = AppConfig.AppState.scheduleItems.get(idx).maker;
                cItem.hinban = AppConfig.AppState.scheduleItems.get(idx).hinban;
                cItem.job = AppConfig.AppState.scheduleItems.get(idx).job;
                cItem.type = AppConfig.AppState.scheduleItems.get(idx).type;
                cItem.jobId = AppConfig.AppState.scheduleItems.get(idx).jobId;
                cItem.jobName = AppConfig.AppState.scheduleItems.get(idx).jobName;
                cItem.arrived = AppConfig.AppState.scheduleItems.get(idx).arrived;
                cItem.claim = AppConfig.AppState.scheduleItems.get(idx).claim;
                cItem.acceptDate = AppConfig.AppState.scheduleItems.get(idx).acceptDate;
                cItem.tyakuDate = AppConfig.AppState.scheduleItems.get(idx).tyakuDate;
                cItem.naki = AppConfig.AppState.scheduleItems.get(idx).naki;
                cItem.naiyo = AppConfig.AppState.scheduleItems.get(idx).naiyo;
                cItem.uid = AppConfig.AppState.scheduleItems.get(idx).uid;
                cItem.tabiNo = AppConfig.AppState.scheduleItems.get(idx).tabiNo;
                cItem.workId = AppConfig.AppState.scheduleItems.get(idx).workId;
                cItem.SyouhinTag = AppConfig.AppState.scheduleItems.get(idx).SyouhinTag;
                cItem.KanriNo = AppConfig.AppState.scheduleItems.get(idx).KanriNo;
                cItem.StaTag = AppConfig.AppState.scheduleItems.get(idx).StaTag;
                cItem.DeaStaTag = AppConfig.AppState.scheduleItems.get(idx).DeaStaTag;
                cItem.note = AppConfig.AppState.scheduleItems.get(idx).note;
                entries.add(cItem);
            } else {
                Log.i(logTag, "TYPE 2 = " + AppConfig.AppState.scheduleItems.get(idx).type);
            }
        }
        Log.i(logTag, "LIST 2 = " + entries.size());
        sortAndPinCurrent();
        bindAdapter();
        return localView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "onDestroy" );
        // Drops the copies. The next onCreateView rebuilds them.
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
