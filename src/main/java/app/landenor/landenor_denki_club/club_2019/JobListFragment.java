/*
 * Shows a job-list home screen: a profile header, a horizontal strip of recommended jobs, and a
 * three-tab pager whose last tab swaps the recommend strip for a summary panel. Data is read from
 * the shared AppConfig.session cache, and when an entry is missing it is fetched through an API
 * client and written back to the session so later visits reuse it. Views are bound in onCreateView
 * and onViewCreated, and onResume then loads user info and recommendations, so each load runs only
 * after the views it fills exist. The summary list and its text views are static so the static
 * updateSummary can fill them without an instance, which needs onCreateView to have run at least
 * once.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.ApiClient;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.R;
import app.landenor.ui_lib.CustomViewPager;

import com.google.android.material.tabs.TabLayout;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JobListFragment extends Fragment {

    /**
     * Log tag used by every Log call in this class.
     */
    private String tag = "Tab_JobList_Fragment";
    /**
     * Recommend and summary sections share one area: exactly one of these two is VISIBLE and the
     * other GONE, toggled by the tab listener and reset in onCreateView and onResume.
     */
    LinearLayout recommendLayout;
    LinearLayout summaryLayout;

    private Context context;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private LinearLayout recommendEmptyLayout;

    private ImageView verifyImage;
    private ImageView profileImage, bgProfileImage;
    private TextView nameText, ratingText, seeAllText;

    private ApiClient apiClient;

    private RecyclerView recommendList;
    /**
     * Replaced with a new adapter on every loadRecommend run, so it holds the adapter of the most
     * recent load.
     */
    public static RecommendCardAdapter recommendAdapter;

    private JobListPagerAdapter pagerAdapter;

    /**
     * Static views are reassigned on each onCreateView, so they always point at the most recently
     * inflated layout.
     */
    public static RecyclerView summaryList;
    /**
     * These three lists are handed to SummaryListAdapter by updateSummary; this class only reads
     * them.
     */
    public static ArrayList<TextHolder> upcomingItems = new ArrayList<>();
    public static ArrayList<LabelHolder> historyItems = new ArrayList<>();
    public static ArrayList<StringHolder> summaryItems = new ArrayList<>();

    public static TextView summaryText;
    public static TextView summaryText2;
    public static TextView sumUpText2;
    public static TextView sumUpText3;

    /**
     * Gives each adapter its own list so later additions to session.recommendJobs do not change
     * the data an adapter is already showing; a null session list yields an empty copy.
     */
    private ArrayList<UserSession.JobInfo> copyRecommendList() {

        ArrayList<UserSession.JobInfo> list = new ArrayList<>();
        if (AppConfig.session.recommendJobs != null) {
            list.addAll(AppConfig.session.recommendJobs);
        }

        return list;
    }

    /**
     * A non-null session list, even an empty one, is shown as is with no request; only a null list
     * starts a fetch.
     */
    private void loadRecommend() {

        Log.e(tag, "getRecommend");

        ArrayList<UserSession.JobInfo> list = AppConfig.session.recommendJobs;
        if(list != null){
            if (AppConfig.session.recommendJobs.size() > 0) {
                recommendEmptyLayout.setVisibility(View.INVISIBLE);
            } else {
                recommendEmptyLayout.setVisibility(View.VISIBLE);
            }

            recommendAdapter = new RecommendCardAdapter(false, copyRecommendList());
            recommendList.setAdapter(recommendAdapter);
            Log.e(tag, "getRecommend: != null");
        }
        else{
            app.landenor.landenor_denki_club.club_2019.ApiClient apiClient = new app.landenor.landenor_denki_club.club_2019.ApiClient();
            // Set to an empty list before the async call, so a resume that happens before the
            // response arrives takes the non-null branch and shows the empty layout instead of
            // sending a second request.
            AppConfig.session.recommendJobs = new ArrayList<>();
            apiClient.loadScheduledJobs(new app.landenor.landenor_denki_club.club_2019.ApiClient.ScheduledJobsCallback() {
                @Override
                public void onFailure(String error) {
                    Log.e(tag, "getRecommend: " + error);
                }

                @Override
                public void onSuccess(List<UserSession.JobInfo> jobs) {
                    if (jobs != null) {
                        // Results are appended to the list created above; a null job list leaves
                        // it empty, and the empty layout is shown.
                        AppConfig.session.recommendJobs.addAll(jobs);
                    }
                    if (AppConfig.session.recommendJobs.size() > 0) {
                        if (recommendEmptyLayout != null) {
                            recommendEmptyLayout.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (recommendEmptyLayout != null) {
                            recommendEmptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    recommendAdapter = new RecommendCardAdapter(false, copyRecommendList());
                    recommendList.setAdapter(recommendAdapter);
                    Log.e(tag, "getRecommend: onSuccess");
                }
            });

        }
    }

    /**
     * When the session already holds user info it is drawn straight away; otherwise it is
     * requested and drawn on success. The header then reads "name lastname (id)", e.g. name A,
     * lastname B, id 7 gives "A B (7)", which replaces the shorter text set in setupProfile.
     */
    private void loadUserInfo(){

        apiClient = new ApiClient();

        if (AppConfig.session.userInfo != null) {
            String name = AppConfig.session.getValue("name");
            String lastname = AppConfig.session.getValue("lastname");
            String rating = AppConfig.session.getValue("rating");
            String ratingCount = AppConfig.session.getValue("rating_count");
            String verified = AppConfig.session.getValue("verify");
            String userId = AppConfig.session.getValue("user_id");

            // An unverified user with a stored token is sent to the user-info screen; since this
            // runs on each resume, the screen opens again each time the tab resumes while the
            // account stays unverified.
            if (verified.equals("true")) {
                verifyImage.setVisibility(View.VISIBLE);
            } else {
                verifyImage.setVisibility(View.GONE);
                if(AppConfig.getStoredToken(context) != null){
                    openUserInfo();
                }
            }

            nameText.setText(name + " " + lastname + " (" + userId + ")");
            // E.g. rating 4.5 and count 12 give "4.5 (12 <ratings label>)", the label coming from
            // a string resource.
            String ratingStr = rating + " (" + ratingCount + " " + getString(R.string.home_tab_ratings) + ")";
            ratingText.setText(ratingStr);

            loadProfileImage();
            Log.e(tag, "getTechInfo: userInfo != null");
        } else {
            apiClient.requestData(new ApiClient.DataCallback() {
                @Override
                public void onError(String error) {
                    // On error, user info that some other path stored meanwhile is still shown,
                    // but with the bare rating and no count.
                    if (AppConfig.session.userInfo != null) {
                        String name = AppConfig.session.getValue("name");
                        String lastname = AppConfig.session.getValue("lastname");
                        String rating = AppConfig.session.getValue("rating");
                        String userId = AppConfig.session.getValue("user_id");

                        nameText.setText(name + " " + lastname + " (" + userId + ")");
                        ratingText.setText(rating);
                    }
                    Log.e(tag, "getTechInfo: onFailed");
                }

                @Override
                public void onSuccess(JSONObject result) {
                    AppConfig.session.userInfo = result;
                    // A fragment that was left meanwhile has no activity to draw in or start from.
                    if (!isAdded()) {
                        return;
                    }
                    String name = AppConfig.session.getValue("name");
                    String lastname = AppConfig.session.getValue("lastname");
                    String rating = AppConfig.session.getValue("rating");
                    String ratingCount = AppConfig.session.getValue("rating_count");
                    String verified = AppConfig.session.getValue("verify");
                    String userId = AppConfig.session.getValue("user_id");

                    if (verified.equals("true")) {
                        verifyImage.setVisibility(View.VISIBLE);
                    } else {
                        verifyImage.setVisibility(View.GONE);
                        if(AppConfig.getStoredToken(context) != null){
                            openUserInfo();
                        }
                    }

                    nameText.setText(name + " " + lastname + " (" + userId + ")");
                    String ratingStr = rating + " (" + ratingCount + " " + getString(R.string.home_tab_ratings) + ")";
                    ratingText.setText(ratingStr);

                    loadProfileImage();
                    Log.e(tag, "getTechInfo: onSuccess");
                }
            });
        }

    }

    private void openUserInfo() {
        // Uses the activity's application context, so getActivity() must be non-null when this
        // runs.
        startActivity( new Intent(getActivity().getApplicationContext(), UserInfo_Main.class));
    }

    private void openRecommendSeeAll() {
        Intent intent = new Intent(context, Tab_JobList_Recommend_SeeAll.class);

        // Started on the host activity with request code 2, so the result is delivered to the
        // activity's onActivityResult rather than this fragment's.
        getActivity().startActivityForResult(intent, 2);
    }

    private void setupTabs(View rootView) {
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabJobList);
        viewPager = (CustomViewPager) rootView.findViewById(R.id.pagerJobList);

        // Tab positions are fixed by this order: 0 upcoming, 1 history, 2 summary; the listener
        // below relies on position 2 being summary.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.home_tab_upcoming)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.home_tab_history)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.home_tab_summary)));

        // The TabLayout's first child holds one view per tab; each TextView inside a tab view gets
        // the bundled font, so this must run after the three tabs are added.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();

        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/SukhumvitSet-Text.ttf"));
                }
            }
        }

        pagerAdapter = new JobListPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(pagerAdapter);

        // Pager swipes move the tab indicator, and tab taps move the pager, keeping both in step
        // in either direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == 2) {
                    recommendLayout.setVisibility(View.GONE);
                    summaryLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Any tab losing selection restores the recommend section; onTabSelected then
                // decides the final state for the new tab.
                recommendLayout.setVisibility(View.VISIBLE);
                summaryLayout.setVisibility(View.GONE);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Sets both layouts itself, recommend first and then summary for position 2, so
                // the end state is correct whatever order the unselected and selected callbacks
                // arrive in.
                viewPager.setCurrentItem(tab.getPosition());
                recommendLayout.setVisibility(View.VISIBLE);
                summaryLayout.setVisibility(View.GONE);
                if (tab.getPosition() == 2) {
                    recommendLayout.setVisibility(View.GONE);
                    summaryLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Draws the header from whatever the session holds at creation time, without the user id;
     * loadUserInfo redraws it in onResume.
     */
    private void setupProfile(View rootView) {
        apiClient = new ApiClient();

        nameText = (TextView) rootView.findViewById(R.id.txtName);
        ratingText = (TextView) rootView.findViewById(R.id.txtRate);
        profileImage = (ImageView) rootView.findViewById(R.id.imgViewProfile);
        bgProfileImage = (ImageView) rootView.findViewById(R.id.imgViewBGProfile);
        verifyImage = (ImageView) rootView.findViewById(R.id.imgViewVerify);

        String name = AppConfig.session.getValue("name");
        String lastname = AppConfig.session.getValue("lastname");
        String rating = AppConfig.session.getValue("rating");
        String ratingCount = AppConfig.session.getValue("rating_count");
        String verified = AppConfig.session.getValue("verify");
        verifyImage.setVisibility(
                verified.equals("true") ? View.VISIBLE : View.GONE
        );
        nameText.setText(name + " " + lastname);
        String ratingStr = rating + " (" + ratingCount + " " + getString(R.string.home_tab_ratings) + ")";
        ratingText.setText(ratingStr);

        bgProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserInfo();
            }
        });


        // Bound here in onCreateView because they are static and may be read by other code through
        // this class once the view exists.
        summaryText = (TextView) rootView.findViewById(R.id.textSummary);
        summaryText2 = (TextView) rootView.findViewById(R.id.textSummary2);
        sumUpText2 = (TextView) rootView.findViewById(R.id.textSumUp2);
        sumUpText3 = (TextView) rootView.findViewById(R.id.textSumUp3);
    }

    private void setupRecommend(View rootView) {

        recommendEmptyLayout = (LinearLayout) rootView.findViewById(R.id.layoutRecommendEmpty);
        seeAllText = (TextView) rootView.findViewById(R.id.txtSeeAll);
        recommendList = (RecyclerView) rootView.findViewById(R.id.rcycRecommend);

        // Horizontal scrolling with nested scrolling off, so the strip scrolls sideways on its own
        // inside the page.
        LinearLayoutManager recommendListManager = new LinearLayoutManager(context);
        recommendListManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recommendList.setLayoutManager(recommendListManager);
        recommendList.setNestedScrollingEnabled(false);

        seeAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRecommendSeeAll();
            }
        });
    }

    /**
     * A bitmap cached in the session is used first; only when none is cached is the image
     * downloaded from imageUrl plus "profile_img/" plus the stored file name.
     */
    private void loadProfileImage() {
        String imageName = AppConfig.session.getValue("profile_img");
        String url = AppConfig.imageUrl + "profile_img/" + imageName;

        Bitmap profileBitmap = AppConfig.session.profileBitmap;
        if (profileBitmap != null) {
            profileImage.setImageBitmap(profileBitmap);
        } else if (url != null && !url.equals("")) {
            new JobListFragment.BitmapLoadTask().execute(url);
        }
    }

    /**
     * Downloads and decodes the profile image off the main thread, then resizes, shows and caches
     * it on the main thread.
     */
    private class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        int progress = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            String url = params[0];

            try {
                // Any failure while opening or decoding the stream is caught and yields null,
                // which onPostExecute treats as no image.
                URL imgURI = new URL(url);
                bitmap = BitmapFactory.decodeStream(imgURI.openStream());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return bitmap;
        }

        // Scales the bitmap down so that its longer side is at most 1024 pixels
        private Bitmap resizeBitmap(Bitmap srcBitmap) {
            // E.g. 2048x1024 takes the wider branch: width 1024*2048/2048 = 1024 and height
            // 1024*1024/2048 = 512; a 800x600 image is kept at its own size.
            int dll = 1024;
            int bw, bh, iWidth, iHeight;
            bw = srcBitmap.getWidth();
            bh = srcBitmap.getHeight();
            Log.i("imgResize1", "Width: " + srcBitmap.getWidth() + " " + "Height: " + srcBitmap.getHeight());
            if (bw <= dll && bh <= dll) {
                iWidth = srcBitmap.getWidth();
                iHeight = srcBitmap.getHeight();
            } else {
                if (bw > bh) {
                    iWidth = (int) dll * bw / bw;
                    iHeight = (int) dll * bh / bw;
                } else {
                    iWidth = (int) dll * bw / bh;
                    iHeight = (int) dll * bh / bh;
                }
            }
            Log.i("imgResize2", "Width: " + iWidth + " " + "Height: " + iHeight);
            return Bitmap.createScaledBitmap(srcBitmap, iWidth, iHeight, true);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                Log.i("onPostExecute", "result = null");
            } else {
                Bitmap bmp = resizeBitmap(result);
                profileImage.setImageBitmap(bmp);
                // Caching the resized bitmap in the session lets later resumes skip the download.
                AppConfig.session.profileBitmap = bmp;
            }
        }
    }

    /**
     * Callable without an instance, but summaryList must already have been set by onCreateView. A
     * null summary is shown as "0", and a new adapter and layout manager replace the old ones on
     * each call.
     */
    public static void updateSummary(String y1Summary) {

        final String summary = (y1Summary != null) ? y1Summary : "0";

        final SummaryListAdapter adapter = new SummaryListAdapter(upcomingItems, historyItems, summaryItems, summary);
        // The layout manager is built from the application context held by the Facebook SDK, since
        // a static method has no fragment context.
        final Context app = com.facebook.FacebookSdk.getApplicationContext();

        LinearLayoutManager layoutManager = new LinearLayoutManager(app);
        summaryList.setNestedScrollingEnabled(false);
        summaryList.setLayoutManager(layoutManager);
        summaryList.setAdapter(adapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.club19_tab_joblist, container, false);

        summaryList = (RecyclerView) rootView.findViewById(R.id.listSummary);

        recommendLayout = (LinearLayout) rootView.findViewById(R.id.layoutRecommend);
        summaryLayout = (LinearLayout) rootView.findViewById(R.id.layoutSummary);

        recommendLayout.setVisibility(View.VISIBLE);
        summaryLayout.setVisibility(View.GONE);

        // Stored as the application context and used for intents and the recommend layout manager.
        context = getActivity().getApplicationContext();
        setupProfile(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupTabs(view);
        setupRecommend(view);

        Log.e(tag, "onViewCreated");
    }

    @Override
    public void onResume() {
        // Loads run here, after onViewCreated has bound every view they touch, and again on each
        // return to this tab.
        super.onResume();
        loadUserInfo();
        loadRecommend();

        // Each resume shows the recommend section again, whatever the tab strip shows.
        recommendLayout.setVisibility(View.VISIBLE);
        summaryLayout.setVisibility(View.GONE);

        if (viewPager != null) {
            // A fresh pager adapter on each resume makes the pager build its pages again from new
            // fragment instances.
            pagerAdapter = new JobListPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);
        }

        Log.e(tag, "onResume");
    }

    /**
     * The remaining lifecycle overrides only log and otherwise keep the default behavior.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e(tag, "onStart");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(tag, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(tag, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(tag, "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(tag, "onDestroyView");
    }
}
