/*
 * Shows the customer's reward point total and a paged point-history list that loads more pages
 * when the user scrolls to the bottom. onCreate shows the cached cusScore, then requests the first
 * history page and a score refresh through LandenorApiTask. The callbacks take their data from the
 * shared AppConfig.appState and apply it on the UI thread. The page and loading fields keep the
 * scroll listener from overlapping requests. A "Token invalid" failure from either request opens a
 * non-cancelable dialog whose button logs the user out and finishes the activity.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.club.adapter.RewardPointAdapter;
import app.landenor.libs.AppState;

import java.util.ArrayList;

public class Club_RewardPoint extends Activity {

    private TextView totalPointView;
    private ImageButton exitButton;
    private Button rewardListButton;
    private ListView historyList;

    /**
     * A new adapter replaces this one after every successful page load.
     */
    private RewardPointAdapter adapter;
    /**
     * Accumulates records from each loaded page in order; it is created in the constructor and
     * never cleared.
     */
    private ArrayList<AppState.AirHistoryRecord> items;

    private LandenorApiTask api;

    /**
     * True while a page requested by the scroll listener is pending, so repeated onScroll calls do
     * not send the same request twice.
     */
    private boolean loading = false;
    /**
     * Zero-based index of the latest requested page.
     */
    private int page = 0;

    public Club_RewardPoint(){
        items = new ArrayList<AppState.AirHistoryRecord>();
    }

    /**
     * Requests history page p, a decimal string, and appends its records. The row selected
     * afterwards is p times 20, or 0 for page 0: page "1" selects row 20, which is the first new
     * row when page 0 held 20 rows.
     */
    private void loadHistory(String p) {
        final int p_num = Integer.parseInt(p);
        int cur_pos = p_num;
        if (p_num > 0) {
            cur_pos = (p_num * 20);
        }

        final int selection = cur_pos;

        api.fetchRewardHistory(p, new LandenorApiTask.RewardHistoryListener() {
            @Override
            public void onFailure(String errorMessage) {
                // Any other or null message skips the dialog, but the failure still releases
                // loading below.
                if (errorMessage != null) {
                    if (errorMessage.equals("Token invalid")) {
                        showTokenError();
                    }
                }
                // page and loading are shared with the scroll listener, so they are only changed
                // on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The failed page is requested again on the next scroll to the end.
                        if (p_num > 0 && page == p_num) {
                            // For example, if page 2 fails while page is still 2, page becomes 1
                            // and the next scroll to the end retries page 2.
                            page--;
                        }
                        loading = false;
                    }
                });
            }

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Records are read from the shared appState list and appended after those
                        // of earlier pages.
                        for (int i = 0; i < AppConfig.appState.airHistoryRecords.size(); i++) {
                            items.add(AppConfig.appState.airHistoryRecords.get(i));
                        }
                        // The adapter is rebuilt over the full list. setAdapter returns the list
                        // to the top, which is why setSelection follows.
                        adapter = new RewardPointAdapter(Club_RewardPoint.this,items);
                        adapter.notifyDataSetChanged();
                        historyList.setAdapter(adapter);
                        historyList.setSelection(selection);
                        // Cleared after the new rows are shown, so the next page request is based
                        // on the longer list.
                        loading = false;
                    }
                });
            }
        });
    }

    /**
     * Refreshes the customer score. Its success is the only place the reward-list button is
     * enabled, so a failure leaves the button disabled and the cached score in place.
     */
    private void loadTotal() {
        api.fetchRewardScore(new LandenorApiTask.RewardScoreListener() {
            @Override
            public void onFailure(String errorMessage) {
                if (errorMessage != null) {
                    if (errorMessage.equals("Token invalid")) {
                        showTokenError();
                    }
                }
            }

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rewardListButton.setEnabled(true);
                        totalPointView.setText(AppConfig.appState.cusScore);
                    }
                });
            }
        });
    }

    /**
     * Posts to the UI thread, so callbacks can call it from any thread.
     */
    private void showTokenError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder build = new AlertDialog.Builder(Club_RewardPoint.this);
                TextView textTitle = new TextView(Club_RewardPoint.this);

                TextView textView = new TextView(Club_RewardPoint.this);
                textTitle.setText("มีการเข้าสู่ระบบซ้ำซ้อน");
                textView.setText("ออกจากระบบโดยอัตโนมัติ");
                textTitle.setTypeface(null,Typeface.BOLD);
                textTitle.setGravity(Gravity.CENTER);
                textTitle.setTextSize(18);
                textTitle.setPadding(20, 20, 20, 20);

                build.setCustomTitle(textTitle);

                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(14);
                textView.setPadding(20, 20, 20, 20);

                build.setView(textView);
                build.setNegativeButton("ตกลง",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SessionPrefs sess = new SessionPrefs(getApplicationContext());
                        // The Facebook logout runs when the stored session reports logged in.
                        if (sess.isLoggedIn()) {
                            com.facebook.login.LoginManager.getInstance().logOut();
                        }
                        // This must follow the isLoggedIn check above; clearing the flag first
                        // would stop the Facebook logout from ever running.
                        sess.setLoggedIn(false);
                        sess.setLoggedOut(true);
                        // global var
                        AppConfig.appState.isLoggedIn = false;
                        AppConfig.appState.isLoggedOut = true;
                        finish();
                    }
                });

                // Back presses and outside taps cannot close the dialog, so leaving it always goes
                // through the logout button.
                build.setCancelable(false);

                //create alert dialog
                build.create();

                // show alert
                build.show();
            }
        });
    }

    /**
     * This activity is not finished here, so back returns to the history.
     */
    private void openRewardScore() {
        Intent i = new Intent(getApplicationContext(), Club_RewardScore.class);
        startActivity(i);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club_reward_point);

        api = new LandenorApiTask();

        totalPointView = (TextView) findViewById(R.id.txtTotalPoint);
        exitButton = (ImageButton) findViewById(R.id.btnPointExit);
        rewardListButton = (Button) findViewById(R.id.btnGoRewardList);
        historyList = (ListView) findViewById(R.id.listViewHistory);


        // Shows the cached score at once; loadTotal overwrites it on success.
        totalPointView.setText(AppConfig.appState.cusScore);

        rewardListButton.setEnabled(false);
        rewardListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRewardScore();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // While this first page is pending, the scroll listener stays idle only because no adapter
        // is set yet.
        loadHistory(""+ page);
        loadTotal();

        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Until the first page arrives there is no adapter, so paging cannot start.
                if (historyList.getAdapter() == null) {
                    return;
                }

                // An empty history never triggers further page requests.
                if (historyList.getAdapter().getCount() == 0) {
                    return;
                }

                // True when the last row is visible. The loading check makes one fling send at
                // most one request.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                    loading = true;
                    // appState.pages is the page count as a decimal string. With "2", only pages 0
                    // and 1 exist, so once page is 1 no request is sent and loading is reset.
                    if (page < Integer.parseInt(AppConfig.appState.pages)-1) {
                        page++;
                        loadHistory(""+page);
                    } else {
                        loading = false;
                    }
                }
            }
        });
    }



    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * Only delegates to the superclass; nothing is reloaded when the user returns from the
     * reward-score screen.
     */
    @Override
    public void onResume(){
        super.onResume();
    }
}
