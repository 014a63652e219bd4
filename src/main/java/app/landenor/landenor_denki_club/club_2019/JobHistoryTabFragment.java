/*
 * Lists past jobs, cached on the shared session as historyJobs. Each onResume calls loadJobList.
 * With a cache present it shows the list at once; otherwise it creates an empty cache, requests
 * the jobs through ApiClient and shows them when the callback succeeds. An empty-state layout
 * appears when the list has no items. The adapter sits in a static field, so every instance of
 * this fragment shares it.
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

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;

import java.util.ArrayList;
import java.util.List;

public class JobHistoryTabFragment extends Fragment {

    private Context context;
    public static JobListAdapter adapter;

    LinearLayout emptyLayout;
    RecyclerView recyclerView;

    /**
     * Returns a new list holding the cached jobs, so the adapter never holds the session's own
     * list; a null cache gives an empty list.
     */
    private ArrayList<UserSession.JobInfo> getJobs() {
        ArrayList<UserSession.JobInfo> items = new ArrayList<>();
        if (AppConfig.session.historyJobs != null) {
            items.addAll(AppConfig.session.historyJobs);
        }
        return items;
    }

    private void loadJobList() {
        if (AppConfig.session.historyJobs != null) {
            // With one or more jobs the empty message is hidden but keeps its space; with zero
            // jobs it becomes VISIBLE.
            emptyLayout.setVisibility(AppConfig.session.historyJobs.size() > 0 ? View.INVISIBLE : View.VISIBLE);
            adapter = new JobListAdapter(getJobs());
            recyclerView.setAdapter(adapter);
        } else {
            ApiClient apiClient = new ApiClient();
            // The cache is set before the request starts. A resume while the request is pending
            // therefore takes the cached branch and shows the still-empty list. After onFailure
            // the cache is cleared, so the next resume fetches again.
            AppConfig.session.historyJobs = new ArrayList<>();
            apiClient.loadPendingJobs(new ApiClient.PendingJobsCallback() {
                @Override
                public void onSuccess(List<UserSession.JobInfo> jobs) {
                    // A null result leaves the cache empty, so the empty layout is shown below.
                    if (jobs != null) {
                        AppConfig.session.historyJobs.addAll(jobs);
                    }
                    emptyLayout.setVisibility(AppConfig.session.historyJobs.size() > 0 ? View.INVISIBLE : View.VISIBLE);
                    adapter = new JobListAdapter(getJobs());
                    recyclerView.setAdapter(adapter);
                }

                @Override
                public void onFailure(String message) {
                    AppConfig.session.historyJobs = null;
                }
            });

        }
    }

    private void bindViews(View view) {
        emptyLayout = view.findViewById(R.id.layoutJobListEmpty);
        recyclerView = view.findViewById(R.id.rcycListUpcoming);

        // Sets up a vertical list that does not take part in nested scrolling with an enclosing
        // scroller.
        LinearLayoutManager llmRecycler = new LinearLayoutManager(context);
        llmRecycler.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llmRecycler);
        recyclerView.setNestedScrollingEnabled(false);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.club19_joblist_tab_history_recyclerview, container, false);
        // The application context is used only for the layout manager made in bindViews.
        context = this.getActivity().getApplicationContext();

        bindViews(rootView);

        return container == null ? null : rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter lets the list release its holders along with the view; the next
        // onResume sets a fresh adapter on the newly bound views.
        recyclerView.setAdapter(null);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. Once the cache is filled, returning to the tab shows it again
        // without a new request.
        loadJobList();
    }

    @Override
    public void onStop() {
        super.onStop();
    }



}
