/*
 * Lists the entries of the shared AppConfig.session.notiItems whose job type is "3", "5" or "6".
 * On every resume, updateList either filters the cached list or, when it is still null, requests
 * job history and filters the result when the callback fires. When no entry matches, the
 * empty-state layout is shown. Otherwise the matches go into a fresh NotiAdapter in a vertical
 * RecyclerView.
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
 * Tab that lists notifications of type "3", "5" or "6" from AppConfig.session.notiItems.
 */
public class NotiMultiTypeFragment extends Fragment {
    RecyclerView recyclerView;
    private Context context;
    LinearLayout emptyLayout;
    /**
     * Replaced by this tab on each updateList. Because it is static, it holds the adapter of
     * whichever instance ran last.
     */
    public static NotiAdapter adapter;
    /**
     * Accepts any of three job types; entries of type "1" or "2" are shown by the other tabs.
     * Every entry needs a non-null jobType, since equals is called on it.
     */
    private ArrayList<NotiItem> getFilteredList(){
        ArrayList<NotiItem> filteredList = new ArrayList<NotiItem>();
        if(AppConfig.session.notiItems !=null){
            for (int i =0; i< AppConfig.session.notiItems.size(); i++){
                if(AppConfig.session.notiItems.get(i).jobType.equals("3") ||AppConfig.session.notiItems.get(i).jobType.equals("5")||AppConfig.session.notiItems.get(i).jobType.equals("6")){
                    filteredList.add(AppConfig.session.notiItems.get(i));
                }
            }
        }
        return filteredList;
    }
    private void updateList() {
        // Non-null means another tab or an earlier resume has already loaded, or started loading,
        // the shared list.
        if (AppConfig.session.notiItems != null) {

            // getFilteredList runs here and again for the adapter, producing two separate lists
            // from the same data.
            if(getFilteredList().size() > 0){
                emptyLayout.setVisibility(View.INVISIBLE);
            }
            else {
                emptyLayout.setVisibility(View.VISIBLE);
            }

            adapter = new NotiAdapter(getFilteredList());
            recyclerView.setAdapter(adapter);
        } else {
            ApiClient apiClient = new ApiClient();
            // Set before the asynchronous call, so a resume in any tab that happens meanwhile sees
            // a non-null list and does not start a second request.
            AppConfig.session.notiItems = new ArrayList<>();
            apiClient.loadJobHistory(new ApiClient.JobHistoryCallback() {
                @Override
                public void onSuccess(List<NotiItem> list) {
                    // The shared list is filled in place, but only this tab redraws now.
                    AppConfig.session.notiItems.addAll(list);

                    if(getFilteredList().size() > 0){
                        emptyLayout.setVisibility(View.INVISIBLE);
                    }
                    else {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }

                    adapter = new NotiAdapter(getFilteredList());
                    recyclerView.setAdapter(adapter);
                }

                @Override
                public void onFailure(String errorMessage) {
                    // Going back to null restores the "not loaded" state, so the next updateList
                    // in any tab requests again.
                    AppConfig.session.notiItems = null;
                }
            });
        }

    }
    private void bindViews(View view) {
        emptyLayout = view.findViewById(R.id.layoutNotiEmpty);
        recyclerView = view.findViewById(R.id.rcycList);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // Turns off nested scrolling so a scrolling parent does not take over the list's scroll.
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.club19_noti_tab_recyclerview, parent, false);
        // Set before bindViews, which uses it for the layout manager.
        context = this.getActivity().getApplicationContext();

        bindViews(view);

        // With no container the fragment returns a null view.
        return parent == null ? null : view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the RecyclerView's adapter as its view is destroyed, unhooking the static adapter
        // from it.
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
        // Reloads from the session list on every resume.
        updateList();
    }

}
