/*
 * Shows a dealer's four quarter point totals above a paged history list, with a button that opens
 * the reward score screen. onCreate fills the totals from AppConfig.appState, requests page 0
 * through loadHistory and the reward score through enableRewardListButton. Each success callback
 * updates views inside runOnUiThread. The scroll listener and loadHistory share page, isLoading
 * and items: reaching the last row requests the next page, whose rows are appended. A request
 * failing with "Token invalid" opens a non-cancelable dialog whose only button logs the user out
 * and closes the screen.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import com.facebook.login.LoginManager;

import java.util.ArrayList;

public class Club_RewardQuarterPoint extends Activity {

    private TextView quarterPoint1Text;
    private TextView quarterPoint2Text;
    private TextView quarterPoint3Text;
    private TextView quarterPoint4Text;
    private ImageButton exitButton;
    private Button rewardListButton;
    private ListView historyList;
    private LandenorApiTask api;
    private RewardQuarterPointAdapter adapter;
    /**
     * Stops overlapping page requests: the scroll listener sets it before asking for a page and
     * the callbacks clear it. The first load in onCreate leaves it false, but the scroll listener
     * ignores the list until an adapter exists.
     */
    private boolean isLoading = false;
    /**
     * Zero-based index of the newest page requested; the scroll listener raises it and a failed
     * load steps it back.
     */
    private int page = 0;

    /**
     * Every row received so far, in arrival order; the list adapter is rebuilt over all of it
     * after each page.
     */
    private ArrayList<AppState.AirRecord> items = new ArrayList<AppState.AirRecord>();

    /**
     * The page arrives as a decimal string so it can go straight to the API. mScroll is the row
     * selected afterwards: page 0 selects row 0 and page n selects row n*20, so page 2 jumps to
     * row 40.
     */
    private void loadHistory(String pageNumber)
    {
        final int myPage = Integer.parseInt(pageNumber);
        int mScroll = myPage;

        if (myPage > 0)
        {
            mScroll = myPage * 20;
        }

        final int finalmScroll = mScroll;

        // onSuccess carries no data; the new rows and the totals are read from AppConfig.appState
        // once it fires.
        api.fetchDealerTargetHistory(pageNumber, new LandenorApiTask.DealerTargetListener() {
            @Override
            public void onSuccess() {
                Club_RewardQuarterPoint.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        quarterPoint1Text.setText(AppConfig.appState.quarterPoint1);
                        quarterPoint2Text.setText(AppConfig.appState.quarterPoint2);
                        quarterPoint3Text.setText(AppConfig.appState.quarterPoint3);
                        quarterPoint4Text.setText(AppConfig.appState.quarterPoint4);

                        // Rows are appended, never replaced, so the list grows by one page per
                        // successful load.
                        for (int i=0; i<AppConfig.appState.dealerAirRecords.size(); i++) {
                            items.add(AppConfig.appState.dealerAirRecords.get(i));
                        }

                        // A fresh adapter over the whole list resets the scroll position, which
                        // setSelection then moves to the first row of the new page.
                        adapter = new RewardQuarterPointAdapter(Club_RewardQuarterPoint.this, items);
                        adapter.notifyDataSetChanged();
                        historyList.setAdapter(adapter);

                        historyList.setSelection(finalmScroll);
                        isLoading = false;
                    }
                });
            }
            @Override
            public void onFailure(String error) {
                // Release the flag and step back to the failed page so a later scroll asks for it
                // again.
                Club_RewardQuarterPoint.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The page check keeps the rollback from undoing a newer increment. Page 0
                        // is never rolled back, and after a failed page 0 no adapter exists, so
                        // the scroll listener requests nothing more.
                        if (myPage > 0 && page == myPage) {
                            page--;
                        }
                        isLoading = false;
                    }
                });
                // Only the exact "Token invalid" message forces logout. Other failures are not
                // reported.
                if (error != null && error.equals("Token invalid")) {
                    showTokenInvalidDialog();
                }
            }
        });
    }

    /**
     * The button stays disabled until this request succeeds; any failure leaves it disabled.
     */
    private void enableRewardListButton()
    {
        api.fetchRewardScore(new LandenorApiTask.RewardScoreListener() {
            @Override
            public void onSuccess() {
                Club_RewardQuarterPoint.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rewardListButton.setEnabled(true);
                    }
                });
            }
            @Override
            public void onFailure(String error) {
                if (error != null && error.equals("Token invalid")) {
                    showTokenInvalidDialog();
                }
            }
        });
    }

    /**
     * Wrapped in runOnUiThread because it is called from API failure callbacks. If both requests
     * fail with the token message, each opens its own dialog.
     */
    private void showTokenInvalidDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder mDialog = new AlertDialog.Builder(Club_RewardQuarterPoint.this);
                TextView myTitle = new TextView(Club_RewardQuarterPoint.this);
                TextView myMessage = new TextView(Club_RewardQuarterPoint.this);
                myTitle.setText("\u0E21\u0E35\u0E01\u0E32\u0E23\u0E40\u0E02\u0E49\u0E32\u0E2A\u0E39\u0E48\u0E23\u0E30\u0E1A\u0E1A\u0E0B\u0E49\u0E33\u0E0B\u0E49\u0E2D\u0E19");
                myMessage.setText("\u0E2D\u0E2D\u0E01\u0E08\u0E32\u0E01\u0E23\u0E30\u0E1A\u0E1A\u0E42\u0E14\u0E22\u0E2D\u0E31\u0E15\u0E42\u0E19\u0E21\u0E31\u0E15\u0E34");
                myTitle.setTypeface(null, Typeface.BOLD);
                myTitle.setGravity(Gravity.CENTER);
                myTitle.setTextSize(18);
                myTitle.setPadding(20, 20, 20, 20);

                mDialog.setCustomTitle(myTitle);

                myMessage.setGravity(Gravity.CENTER);
                myMessage.setTextSize(14);
                myMessage.setPadding(20, 20, 20, 20);
                mDialog.setView(myMessage);

                mDialog.setNegativeButton("\u0E15\u0E01\u0E25\u0E07" , new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // --- Logout
                        SessionPrefs myPrefs = new SessionPrefs(getApplicationContext());

                        // The Facebook logout runs when the stored session reports logged in.
                        if (myPrefs.isLoggedIn()) {
                            LoginManager.getInstance().logOut();
                        }
                        // Both the stored preferences and the shared in-memory flags are cleared,
                        // so either source reports the user as logged out.
                        myPrefs.setLoggedIn(false);
                        myPrefs.setLoggedOut(true);
                        AppConfig.appState.isLoggedIn = false;
                        AppConfig.appState.isLoggedOut = true;
                        Club_RewardQuarterPoint.this.finish();
                    }
                });

                // Back and outside taps cannot dismiss it; the button is the only way out.
                mDialog.setCancelable(false);
                mDialog.create();
                mDialog.show();
            }
        });
    }

    private void openRewardList() {
        Context mContext = getApplicationContext();
        Intent newActivity;
        newActivity = new Intent(mContext, Club_RewardScore.class);
        startActivity(newActivity);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club_reward_quarter_point);

        api = new LandenorApiTask();

        quarterPoint1Text = (TextView) findViewById(R.id.txtPointQuarter1);
        quarterPoint2Text = (TextView) findViewById(R.id.txtPointQuarter2);
        quarterPoint3Text = (TextView) findViewById(R.id.txtPointQuarter3);
        quarterPoint4Text = (TextView) findViewById(R.id.txtPointQuarter4);

        exitButton = (ImageButton) findViewById(R.id.btnQuarterPointExit);
        rewardListButton = (Button) findViewById(R.id.btnGoQuarterRewardList);
        historyList = (ListView) findViewById(R.id.listViewQuarterHistory);

        rewardListButton.setEnabled(false);

        rewardListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRewardList();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Club_RewardQuarterPoint.this.finish();
            }
        });

        // page is still 0 here, so this loads the first page and selects row 0.
        loadHistory(page + "");
        enableRewardListButton();

        // Shows the totals the shared state already holds until the first successful page
        // refreshes them.
        quarterPoint1Text.setText(AppConfig.appState.quarterPoint1);
        quarterPoint2Text.setText(AppConfig.appState.quarterPoint2);
        quarterPoint3Text.setText(AppConfig.appState.quarterPoint3);
        quarterPoint4Text.setText(AppConfig.appState.quarterPoint4);

        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The listener fires before any page has arrived; with no adapter or no rows there
                // is nothing to page from.
                if (historyList.getAdapter() == null) {
                    return;
                }

                if (historyList.getAdapter().getCount() == 0) {
                    return;
                }

                // True when the last row is on screen; isLoading drops the repeated scroll events
                // that arrive while a page is in flight.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && !isLoading) {
                    isLoading = true;

                    // pages holds the page count as a string and must parse as an integer. With
                    // pages "3", pages 0, 1 and 2 load; at page 2 the test 2 < 2 fails and the
                    // flag is released with no request.
                    if (page < Integer.parseInt(AppConfig.appState.pages) - 1) {
                        page++;
                        loadHistory(page + "");
                    }
                    else {
                        isLoading = false;
                    }
                }
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }
}
