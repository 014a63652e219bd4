/*
 * Lists the type "1" entries of the session-wide notiItems list in a vertical RecyclerView, or
 * shows an empty-state layout when none match. Views are bound in onCreateView. Each onResume
 * calls updateList, which filters the list already held in AppConfig.session. When that list is
 * null, updateList fetches job history through ApiClient and filters once the data arrives. The
 * list is shared with the other notification tabs, so whichever tab loads first fills it for all.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.landenor.libs.NotiItem;
import app.landenor.landenor_denki_club.R;
import app.landenor.landenor_denki_club.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab that lists only notifications whose type is "1", taken from the shared AppConfig.session.notiItems.
 */
public class NotiFirstTabFragment extends Fragment {
    RecyclerView recyclerView;
    private Context context;
    LinearLayout emptyLayout;


    /**
     * Static, so the latest adapter built by any instance of this tab can be reached without a
     * fragment reference. Each updateList replaces it.
     */
    public static NotiAdapter adapter;

    /**
     * Builds a new list on every call from the current session contents. It is empty while
     * notiItems is null or holds no type "1" entries.
     */
    private ArrayList<NotiItem> getFilteredList(){
        ArrayList<NotiItem> filteredList = new ArrayList<NotiItem>();
        if(AppConfig.session.notiItems !=null){
            for (int i =0; i< AppConfig.session.notiItems.size(); i++){
                if(AppConfig.session.notiItems.get(i).jobType.equals("1")){
                    filteredList.add(AppConfig.session.notiItems.get(i));
                }
            }
        }
        return filteredList;
    }
    /**
     * A null notiItems means nothing is loaded yet. Any list, even an empty one, is treated as
     * loaded and is just filtered.
     */
    private void updateList() {
        if (AppConfig.session.notiItems != null) {
            ArrayList<NotiItem> filteredList = getFilteredList();
            // INVISIBLE hides the empty layout but keeps its space in the layout.
            if(filteredList.size() > 0){
                emptyLayout.setVisibility(View.INVISIBLE);
            }
            else {
                emptyLayout.setVisibility(View.VISIBLE);
            }

            adapter = new NotiAdapter(filteredList);
            recyclerView.setAdapter(adapter);
        } else {
            ApiClient apiClient = new ApiClient();
            // Placing an empty list before the request marks the load as started. Other tabs
            // resuming meanwhile filter that list instead of sending their own request.
            AppConfig.session.notiItems = new ArrayList<>();
            apiClient.loadJobHistory(new ApiClient.JobHistoryCallback() {
                @Override
                public void onSuccess(List<NotiItem> list) {
                    // Fills the shared list in place. The other tabs pick up the new entries on
                    // their next updateList.
                    AppConfig.session.notiItems.addAll(list);
                    ArrayList<NotiItem> filteredList = getFilteredList();

                    if(filteredList.size() > 0){
                        emptyLayout.setVisibility(View.INVISIBLE);
                    }
                    else {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }

                    adapter = new NotiAdapter(filteredList);
                    recyclerView.setAdapter(adapter);
                }

                @Override
                public void onFailure(String errorMessage) {
                    // Reset to null so a later updateList in any tab tries the request again.
                    AppConfig.session.notiItems = null;
                }
            });
        }

    }
    private void bindViews(View view) {
        emptyLayout = view.findViewById(R.id.layoutNotiEmpty);
        recyclerView = view.findViewById(R.id.rcycList);
        // Built with the application context captured in onCreateView.
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // Scrolling stays inside the RecyclerView instead of being passed up to a scrolling
        // parent.
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.club19_noti_tab_recyclerview, parent, false);
        // bindViews needs this context, so it is set first.
        context = this.getActivity().getApplicationContext();

        bindViews(view);

        // Returns null when there is no container, in which case the fragment shows no view.
        return parent == null ? null : view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter, so the destroyed view's RecyclerView stops holding the static
        // adapter and its holders.
        recyclerView.setAdapter(null);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the tab rebuilds its adapter from the current session list every
        // time it comes back.
        updateList();
    }

}
