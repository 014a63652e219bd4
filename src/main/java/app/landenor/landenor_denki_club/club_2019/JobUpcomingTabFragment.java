/*
 * Lists current jobs from the session's upcomingJobs cache, filling it through
 * ApiClient.loadCurrentJobs the first time it is needed. onCreateView inflates the layout and sets
 * up the RecyclerView, and every onResume calls loadJobList. That method either shows the cache
 * straight away or starts the request and fills the list in onSuccess. The empty-state layout
 * appears whenever the cache holds no jobs, and the static adapter field is replaced on each load
 * and shared by all instances.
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

public class JobUpcomingTabFragment extends Fragment {

    private Context context;
    public static JobListAdapter adapter;

    LinearLayout emptyLayout;
    RecyclerView recyclerView;

    /**
     * Copies the cached jobs into a fresh list for the adapter; with no cache it returns an empty
     * list.
     */
    private ArrayList<UserSession.JobInfo> getJobs() {
        ArrayList<UserSession.JobInfo> items = new ArrayList<>();
        if (AppConfig.session.upcomingJobs != null) {
            items.addAll(AppConfig.session.upcomingJobs);
        }
        return items;
    }

    private void loadJobList() {
        if (AppConfig.session.upcomingJobs!= null) {
            // For example, three cached jobs hide the empty layout and zero jobs show it.
            emptyLayout.setVisibility(AppConfig.session.upcomingJobs.size()>0?View.INVISIBLE:View.VISIBLE);
            adapter = new JobListAdapter(getJobs());
            recyclerView.setAdapter(adapter);
        } else {
            ApiClient apiClient = new ApiClient();
            // The cache is set before the request starts. A resume during the request shows the
            // cache as it stands without requesting again; onFailure clears it so a later resume
            // requests again.
            AppConfig.session.upcomingJobs = new ArrayList<>();
            apiClient.loadCurrentJobs(new ApiClient.CurrentJobsCallback() {
                @Override
                public void onSuccess(List<UserSession.JobInfo> jobs) {
                    // Jobs are appended to the cache created before the request, so later resumes
                    // read them from the session without asking again.
                    if (jobs != null) {
                        AppConfig.session.upcomingJobs.addAll(jobs);
                    }
                    emptyLayout.setVisibility(AppConfig.session.upcomingJobs.size()>0?View.INVISIBLE:View.VISIBLE);
                    adapter = new JobListAdapter(getJobs());
                    recyclerView.setAdapter(adapter);

                }

                @Override
                public void onFailure(String message) {
                    AppConfig.session.upcomingJobs = null;
                }
            });

        }
    }

    private void bindViews(View view) {
        emptyLayout = view.findViewById(R.id.layoutJobListEmpty);
        recyclerView = view.findViewById(R.id.rcycListUpcoming);

        // Same vertical, non-nested-scrolling list setup as the history tab.
        LinearLayoutManager llmRecycler = new LinearLayoutManager(context);
        llmRecycler.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llmRecycler);
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.club19_joblist_tab_upcoming_recyclerview, container, false);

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
        // Clears the adapter so the list drops its holders with the view; the next resume sets a
        // new one.
        recyclerView.setAdapter(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, which costs a request only while the cache is null.
        loadJobList();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
