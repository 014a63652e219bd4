/*
 * Shows the entries of the session-wide notiItems list whose job type is "2", using the same flow
 * as the other notification tabs. onCreateView binds the empty-state layout and the RecyclerView.
 * onResume then calls updateList, which filters the cached list or, if none is cached yet, loads
 * job history first. The fetched list is stored in AppConfig.session, so the sibling tabs reuse it
 * instead of loading it again.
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
 * Tab that lists only notifications whose type is "2", taken from AppConfig.session.notiItems.
 */
public class NotiTypeTwoFragment extends Fragment {
    RecyclerView recyclerView;
    private Context context;
    LinearLayout emptyLayout;
    /**
     * Static and overwritten on each updateList, so it refers to the adapter this tab built most
     * recently.
     */
    public static NotiAdapter adapter;
    /**
     * Keeps only entries whose jobType equals "2". If notiItems holds 5 entries with types 1, 2,
     * 2, 3 and 6, the result holds the two type "2" entries in their original order.
     */
    private ArrayList<NotiItem> getFilteredList(){
        ArrayList<NotiItem> filteredList = new ArrayList<NotiItem>();
        if(AppConfig.session.notiItems !=null){
            for (int i =0; i< AppConfig.session.notiItems.size(); i++){
                if(AppConfig.session.notiItems.get(i).jobType.equals("2")){
                    filteredList.add(AppConfig.session.notiItems.get(i));
                }
            }
        }
        return filteredList;
    }
    private void updateList() {
        // Skips the network when any tab has already placed a list in the session, even an empty
        // one.
        if (AppConfig.session.notiItems != null) {

            // A count of zero shows the empty layout above the list. Any match hides it with
            // INVISIBLE.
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
            // The empty placeholder is set before the request goes out, so concurrent resumes in
            // other tabs take the cached branch and do not start a second request.
            AppConfig.session.notiItems = new ArrayList<>();
            apiClient.loadJobHistory(new ApiClient.JobHistoryCallback() {
                @Override
                public void onSuccess(List<NotiItem> list) {
                    // Appends into the shared list, where the other tabs find the entries when
                    // they next resume.
                    AppConfig.session.notiItems.addAll(list);

                    if(getFilteredList().size() > 0){
                        emptyLayout.setVisibility(View.INVISIBLE);
                    }
                    else {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }

                    // A new adapter is built from a fresh filtered list, not the one counted just
                    // above.
                    adapter = new NotiAdapter(getFilteredList());
                    recyclerView.setAdapter(adapter);
                }

                @Override
                public void onFailure(String errorMessage) {
                    // Clears the placeholder cache so the next resume loads again.
                    AppConfig.session.notiItems = null;
                }
            });
        }

    }
    private void bindViews(View view) {
        emptyLayout = view.findViewById(R.id.layoutNotiEmpty);
        recyclerView = view.findViewById(R.id.rcycList);
        // Uses the application context stored in onCreateView, so bindViews must run after it is
        // set.
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // The list does not pass its scrolling on to an enclosing scrolling view.
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.club19_noti_tab_recyclerview, parent, false);
        // Captured before bindViews, which needs it for the layout manager.
        context = this.getActivity().getApplicationContext();

        bindViews(view);

        // Gives no view when the fragment has no container.
        return parent == null ? null : view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter from the RecyclerView of the view being torn down.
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
        // Re-filters on every resume, so newly loaded session entries appear when the tab returns.
        updateList();
    }
}
