/*
 * Shows the user's reward point total and a paged reward history list that grows as the user
 * scrolls to the bottom. onCreate sets up the views, shows the cached dealScore, then asks
 * LandenorApiTask for the first history page and for the score. Each callback reads its results
 * from the shared AppConfig.appState and applies them on the UI thread. The page and loading
 * fields let the scroll listener and the pending requests work together. A "Token invalid" failure
 * from either request opens a blocking dialog whose button clears the session and closes the
 * screen.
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

import app.club.adapter.RewardDealerPointAdapter;
import app.landenor.libs.AppState;

import java.util.ArrayList;

public class Club_RewardDealerPoint extends Activity {

    private TextView totalPointView;
    private ImageButton exitButton;
    private Button rewardListButton;
    private ListView historyList;

    /**
     * A new adapter over items is built after every successful page load.
     */
    private RewardDealerPointAdapter adapter;
    /**
     * Holds records from every loaded page in order; it is created in the constructor and never
     * cleared, so each new page is appended after the earlier ones.
     */
    private ArrayList<AppState.AirRecord> items;

    private LandenorApiTask api;

    /**
     * Set by the scroll listener when it requests a page and cleared by that request's callback,
     * so repeated scroll events cannot ask for the same page twice.
     */
    private boolean loading = false;
    /**
     * Zero-based index of the most recently requested history page.
     */
    private int page = 0;

    public Club_RewardDealerPoint(){
        items = new ArrayList<AppState.AirRecord>();
    }

    /**
     * Requests history page p, a decimal string, and appends its records to the list. The row to
     * scroll to is p times 20, or 0 for the first page: for "2" the list moves to row 40, which is
     * the first new row when each earlier page held 20 rows.
     */
    private void loadHistory(String p) {
        final int p_num = Integer.parseInt(p);
        int cur_pos = p_num;
        if (p_num > 0) {
            cur_pos = (p_num * 20);
        }

        final int selection = cur_pos;

        api.fetchDealRewardHistory(p, new LandenorApiTask.DealRewardListener() {
            @Override
            public void onFailure(String errorMessage) {
                // A null message or any other text skips the dialog, but loading is still cleared
                // below.
                if (errorMessage != null) {
                    if (errorMessage.equals("Token invalid")) {
                        showTokenError();
                    }
                }
                // The scroll listener also reads and writes page and loading, so these fields are
                // changed only on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The failed page is asked for again on the next scroll to the end.
                        if (p_num > 0 && page == p_num) {
                            // For example, if page 3 fails while page is still 3, page becomes 2
                            // and the next scroll to the end asks for page 3 again.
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
                        // Records come from the shared appState, not from the callback, and are
                        // appended after those of earlier pages.
                        for (int i = 0; i < AppConfig.appState.dealAirRecords.size(); i++) {
                            items.add(AppConfig.appState.dealAirRecords.get(i));
                        }
                        // The adapter is rebuilt over the whole list. Setting it moves the list
                        // back to the top, so setSelection below restores the position.
                        adapter = new RewardDealerPointAdapter(Club_RewardDealerPoint.this,items);
                        adapter.notifyDataSetChanged();
                        historyList.setAdapter(adapter);
                        historyList.setSelection(selection);
                        // This is cleared last, after the new rows are in place, so the scroll
                        // listener sees the longer list before it can ask for the next page.
                        loading = false;
                    }
                });
            }
        });
    }

    /**
     * Refreshes the score. Success updates the total and is the only path that enables the
     * reward-list button, so a failed request leaves that button disabled.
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
                        totalPointView.setText(AppConfig.appState.dealScore);
                    }
                });
            }
        });
    }

    /**
     * Posts itself to the UI thread, so a callback on any thread can call it.
     */
    private void showTokenError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder build = new AlertDialog.Builder(Club_RewardDealerPoint.this);
                TextView textTitle = new TextView(Club_RewardDealerPoint.this);

                TextView textView = new TextView(Club_RewardDealerPoint.this);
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
                        // This must run after the isLoggedIn check above; clearing the flag first
                        // would skip the Facebook logout.
                        sess.setLoggedIn(false);
                        sess.setLoggedOut(true);
                        // global var
                        AppConfig.appState.isLoggedIn = false;
                        AppConfig.appState.isLoggedOut = true;
                        finish();
                    }
                });

                // Back presses and outside taps cannot dismiss the dialog, so it can only be
                // closed through the logout button.
                build.setCancelable(false);

                //create alert dialog
                build.create();

                // show alert
                build.show();
            }
        });
    }

    /**
     * This activity is not finished here, so back returns to it.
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
        setContentView(R.layout.club_reward_dealer_point);

        api = new LandenorApiTask();

        totalPointView = (TextView) findViewById(R.id.txtTotalPointDealer);
        exitButton = (ImageButton) findViewById(R.id.btnDealerPointExit);
        rewardListButton = (Button) findViewById(R.id.btnGoDealerRewardList);
        historyList = (ListView) findViewById(R.id.listViewDealerHistory);


        // Shows the cached score at once; loadTotal replaces it when the request succeeds.
        totalPointView.setText(AppConfig.appState.dealScore);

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

        // The scroll listener does nothing during this first load only because no adapter has been
        // set yet.
        loadHistory(""+ page);
        loadTotal();

        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Until the first page arrives there is no adapter, so paging cannot start early.
                if (historyList.getAdapter() == null) {
                    return;
                }

                // An empty history never triggers further page requests.
                if (historyList.getAdapter().getCount() == 0) {
                    return;
                }

                // True when the last row is on screen. The loading check stops the many onScroll
                // calls of a single fling from sending duplicate requests.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                    loading = true;
                    // appState.pages is the page count as a decimal string. With "3", the valid
                    // indexes are 0 to 2, so once page is 2 no request is made and loading is
                    // reset.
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
     * Only delegates to the superclass; the score and history are not refreshed when the user
     * comes back to this screen.
     */
    @Override
    public void onResume(){
        super.onResume();
    }
}
