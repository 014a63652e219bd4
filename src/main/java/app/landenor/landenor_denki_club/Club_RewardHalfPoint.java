/*
 * Shows the dealer's points as two half-period totals and a paged target-history list that grows
 * as the user scrolls to the bottom. onCreate computes the totals from the cached quarter points
 * in AppConfig.appState, asks for the first history page, and asks for the reward score. Success
 * on the score request only enables the reward-list button. History callbacks read records and
 * quarter points from appState and update the list and totals on the UI thread. The page and
 * loading fields coordinate these callbacks with the scroll listener. A "Token invalid" failure
 * opens a blocking dialog that logs the user out and closes the screen.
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

import app.club.adapter.RewardQuarterPointAdapter;
import app.landenor.libs.AppState;

import java.util.ArrayList;

public class Club_RewardHalfPoint extends Activity {

    private TextView half1View,half2View;
    private ImageButton exitButton;
    private Button rewardListButton;
    private ListView historyList;

    /**
     * A new adapter is built over the whole accumulated list after each successful page load.
     */
    private RewardQuarterPointAdapter adapter;
    /**
     * Records from all loaded pages in order; it is created in the constructor and never cleared.
     */
    private ArrayList<AppState.AirRecord> items;

    private LandenorApiTask api;

    /**
     * True from the moment the scroll listener requests a page until that request's callback runs,
     * which blocks duplicate requests.
     */
    private boolean loading = false;
    /**
     * Zero-based index of the most recently requested page.
     */
    private int page = 0;
    /**
     * Each half is the sum of two quarter points; for example, quarters "120" and "80" give a
     * first-half total of 200.
     */
    private int half1Total,half2Total;

    public Club_RewardHalfPoint(){
        items = new ArrayList<AppState.AirRecord>();
    }

    /**
     * Requests target-history page p, a decimal string, and appends its records. The scroll
     * position is p times 20, or 0 for the first page: page "3" selects row 60, the first new row
     * when each earlier page held 20 rows.
     */
    private void loadHistory(String p) {
        int p_num = Integer.parseInt(p);
        int cur_pos = p_num;
        if (p_num > 0) {
            cur_pos = (p_num * 20);
        }

        final int selection = cur_pos;

        api.fetchDealerTargetHistory(p, new LandenorApiTask.DealerTargetListener() {
            @Override
            public void onFailure(String errorMessage) {
                // A null message or any other text skips the dialog, but the page rollback below
                // still runs.
                if (errorMessage != null) {
                    if (errorMessage.equals("Token invalid")) {
                        showTokenError();
                    }
                }
                // The scroll listener also uses page and loading, so they are changed only on the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Step back to the last page shown so a later scroll asks for this page again.
                        if (page > 0) {
                            // For example, a failure while page is 3 sets page to 2; a failure
                            // while page is 0 leaves it at 0.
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
                        // display total point
                        half1Total = Integer.parseInt(AppConfig.appState.quarterPoint1) + Integer.parseInt(AppConfig.appState.quarterPoint2);
                        // Both halves are recomputed on every successful page from whatever
                        // quarter values appState holds at that moment. Integer.parseInt throws
                        // NumberFormatException if a quarter string is not a decimal integer.
                        half2Total = Integer.parseInt(AppConfig.appState.quarterPoint3) + Integer.parseInt(AppConfig.appState.quarterPoint4);
                        half1View.setText("" + half1Total);
                        half2View.setText("" + half2Total);

                        // show list data
                        for (int i = 0; i < AppConfig.appState.dealerAirRecords.size(); i++) {
                            items.add(AppConfig.appState.dealerAirRecords.get(i));
                        }
                        // Records come through the shared appState and have just been appended to
                        // items. setAdapter moves the list back to the top, so setSelection below
                        // restores the position.
                        adapter = new RewardQuarterPointAdapter(Club_RewardHalfPoint.this,items);
                        adapter.notifyDataSetChanged();
                        historyList.setAdapter(adapter);
                        historyList.setSelection(selection);
                        // Cleared only after the longer list is in place, so the next page request
                        // sees the new row count.
                        loading = false;
                    }
                });
            }
        });
    }

    /**
     * The score value is not shown on this screen. Success only enables the reward-list button,
     * and a failure leaves it disabled.
     */
    private void enableRewardButton() {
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
                    }
                });
            }
        });
    }

    /**
     * Posts to the UI thread, so a callback on any thread can call it.
     */
    private void showTokenError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder build = new AlertDialog.Builder(Club_RewardHalfPoint.this);
                TextView textTitle = new TextView(Club_RewardHalfPoint.this);

                TextView textView = new TextView(Club_RewardHalfPoint.this);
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
                        // This must come after the isLoggedIn check above; clearing the flag first
                        // would skip the Facebook logout.
                        sess.setLoggedIn(false);
                        sess.setLoggedOut(true);
                        // global var
                        AppConfig.appState.isLoggedIn = false;
                        AppConfig.appState.isLoggedOut = true;
                        finish();
                    }
                });

                // The dialog cannot be dismissed without its button, so closing it always goes
                // through the logout.
                build.setCancelable(false);

                //create alert dialog
                build.create();

                // show alert
                build.show();
            }
        });
    }

    /**
     * This activity stays open underneath, so back returns here.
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
        setContentView(R.layout.club_reward_half_point);

        api = new LandenorApiTask();

        half1View = (TextView) findViewById(R.id.txtPointHalf1);
        half2View = (TextView) findViewById(R.id.txtPointHalf2);
        exitButton = (ImageButton) findViewById(R.id.btnHalfPointExit);
        rewardListButton = (Button) findViewById(R.id.btnGoHalfRewardList);
        historyList = (ListView) findViewById(R.id.listViewHalfHistory);

        // Stays disabled until enableRewardButton succeeds.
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

        // No adapter exists yet, so the scroll listener stays idle until this first page succeeds.
        loadHistory(""+ page);
        enableRewardButton();

        // display total point
        half1Total = Integer.parseInt(AppConfig.appState.quarterPoint1) + Integer.parseInt(AppConfig.appState.quarterPoint2);
        // Totals are shown from the cached quarter points straight away, before the history
        // request answers; a successful load recomputes them.
        half2Total = Integer.parseInt(AppConfig.appState.quarterPoint3) + Integer.parseInt(AppConfig.appState.quarterPoint4);
        half1View.setText("" + half1Total);
        half2View.setText("" + half2Total);

        // Requests the next page each time the last row becomes visible and no request is pending.
        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Before the first successful page there is no adapter, so no further page can be
                // requested.
                if (historyList.getAdapter() == null) {
                    return;
                }

                // An empty history never starts paging.
                if (historyList.getAdapter().getCount() == 0) {
                    return;
                }

                // True when the last row is on screen. The loading check turns the many onScroll
                // calls of one fling into a single request.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                    loading = true;
                    // appState.pages is the page count as a string. With "4", pages 0 to 3 exist,
                    // so once page reaches 3 no request is sent and loading is reset at once.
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
     * Only delegates to the superclass; totals and history are not reloaded when the user returns
     * from another screen.
     */
    @Override
    public void onResume(){
        super.onResume();
    }
}
