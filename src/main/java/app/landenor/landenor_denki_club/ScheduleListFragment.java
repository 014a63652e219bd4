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

/**
 * Lists items of type "1" from allItems, newest first. The accepted job is moved to the top.
 */
public class ScheduleListFragment extends Fragment {

    private ListView listView;
    private SharedPreferences prefs;
    /**
     * Only ever set to true, never reset, so it stays true for the life of this instance.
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
                // Descending by string order. This matches date order only when dates share a
                // fixed-width, most-significant-first format.
                return rhs.date.compareTo(lhs.date);
            }
        });

        // If selected job is located, pin this to the top.
        for (int i = 0; i < items.size(); i++) {
            if (ScheduleTab.acceptJobId != null) {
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
        // Tells the adapter whether a pinned item is at index 0.
        ScheduleAdapter adapter = new ScheduleAdapter(selectedFound, items, getLifecycleActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.schedule_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.listSchedule);

        // The preference file name must match the writer's exactly. tab_pos defaults to 2 and is
        // only logged here.
        prefs = getLifecycleActivity().getSharedPreferences("my_prefs_posotion", 0);
        tabPosition = prefs.getInt("tab_pos", 2);
        Log.i(logTag, "Adapter Cur : " + tabPosition);

        // items outlives the view, so it is cleared before refilling; otherwise entries would
        // double when the view is recreated.
        items.clear();
        for (int i = 0; i < AppConfig.appState.allItems.size();i++) {
            Log.i(logTag, "LIST SIZE  = " + AppConfig.appState.allItems.size());
            if (AppConfig.appState.allItems.get(i).type.equals("1")) {
                // ScheduleItem is an inner class, so it needs the appState instance. Each field is
                // copied, so this list holds its own objects, separate from allItems.
                AppState.ScheduleItem item = AppConfig.appState.new ScheduleItem();
                item.id = AppConfig.appState.allItems.get(i).id;
                item.serial = AppConfig.appState.allItems.get(i).serial;
                item.model = AppConfig.appState.allItems.get(i).model;
                item.date = AppConfig.appState.allItems.get(i).date;
                item.name = AppConfig.appState.allItems.get(i).name;
                item.place = AppConfig.appState.allItems.get(i).place;
                item.latitude = AppConfig.appState.allItems.get(i).latitude;
                item.longitude = AppConfig.appState.allItems.get(i).longitude;
                item.image = AppConfig.appState.allItems.get(i).image;
                item.text = AppConfig.appState.allItems.get(i).text;
                item.type = AppConfig.appState.allItems.get(i).type;
                item.level = AppConfig.appState.allItems.get(i).level;
                item.count = AppConfig.appState.allItems.get(i).count;
                item.code = AppConfig.appState.allItems.get(i).code;
                item.state = AppConfig.appState.allItems.get(i).state;
                item.title = AppConfig.appState.allItems.get(i).title;
                item.detail = AppConfig.appState.allItems.get(i).detail;
                item.kind = AppConfig.appState.allItems.get(i).kind;
                item.flag = AppConfig.appState.allItems.get(i).flag;
                item.time = AppConfig.appState.allItems.get(i).time;
                item.value = AppConfig.appState.allItems.get(i).value;
                item.extra = AppConfig.appState.allItems.get(i).extra;
                item.note = AppConfig.appState.allItems.get(i).note;
                item.url = AppConfig.appState.allItems.get(i).url;
                item.label = AppConfig.appState.allItems.get(i).label;
                item.tag = AppConfig.appState.allItems.get(i).tag;
                item.code2 = AppConfig.appState.allItems.get(i).code2;
                items.add(item);
            } else {
                Log.i(logTag, "TYPE 2 = " + AppConfig.appState.allItems.get(i).type);
            }
        }
        Log.i(logTag, "LIST 2 = " + items.size());
        // Sorting must come before pinning, or the sort would move the pinned item down again.
        sortAndPinSelected();
        bindAdapter();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "onDestroy");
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
