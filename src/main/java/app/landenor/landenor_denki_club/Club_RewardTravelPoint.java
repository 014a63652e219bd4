/*
 * Shows the travel reward message and total points above a paged history list, with a button that
 * opens Club_RewardTargetScore. onCreate fills both texts from AppConfig.appState, loads history
 * page 0 and requests the reward score, and a successful score request enables the button.
 * Scrolling to the last row requests the next page through loadHistory, which shares page,
 * isLoading and items with the scroll listener. A "Token invalid" failure from either request
 * opens a non-cancelable dialog whose button logs out and closes the screen.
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

public class Club_RewardTravelPoint extends Activity {

    private TextView totalPointText;
    private TextView travelText;
    private ImageButton exitButton;
    private Button rewardListButton;
    private ListView historyList;
    private LandenorApiTask api;
    private RewardQuarterPointAdapter historyAdapter;
    /**
     * Set when the scroll listener requests a page. Cleared when that page arrives, when its
     * request fails, or when no further page exists.
     */
    private boolean isLoading = false;
    /**
     * Zero-based index of the newest page requested; raised by the scroll listener and lowered by
     * a failed load of that page.
     */
    private int page = 0;

    /**
     * All rows received so far, in arrival order; every page's rows are appended here.
     */
    private ArrayList<AppState.AirRecord> items = new ArrayList<AppState.AirRecord>();

    /**
     * pageNumber is a decimal string passed as-is to the API. finalmScroll is the row to select
     * afterwards: page 0 gives row 0, page n gives n*20, so page 3 selects row 60.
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

        api.fetchDealerTargetHistory(pageNumber, new LandenorApiTask.DealerTargetListener() {
            @Override
            public void onSuccess() {
                Club_RewardTravelPoint.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The message and total come from the shared state on every successful
                        // page, replacing what onCreate showed.
                        travelText.setText(AppConfig.appState.travelMessage);
                        totalPointText.setText(AppConfig.appState.travelPoint);

                        for (int i=0; i<AppConfig.appState.dealerAirRecords.size(); i++) {
                            items.add(AppConfig.appState.dealerAirRecords.get(i));
                        }

                        // Rebuilding the adapter over the whole list resets the scroll position,
                        // so setSelection moves to the first row of the new page.
                        historyAdapter = new RewardQuarterPointAdapter(Club_RewardTravelPoint.this, items);
                        historyAdapter.notifyDataSetChanged();
                        historyList.setAdapter(historyAdapter);

                        historyList.setSelection(finalmScroll);
                        isLoading = false;
                    }
                });
            }
            @Override
            public void onFailure(String error) {
                // Only the exact "Token invalid" message forces logout. Any failure releases the
                // loading flag and steps back a page so a later scroll requests it again.
                Club_RewardTravelPoint.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rolls back only if no newer page was requested meanwhile, and never
                        // below 0. A failed page 0 leaves no adapter, so the scroll listener
                        // requests nothing more.
                        if (page == myPage && myPage > 0) {
                            page--;
                        }
                        isLoading = false;
                    }
                });
                if (error != null && error.equals("Token invalid")) {
                    showTokenInvalidDialog();
                }
            }
        });
    }

    /**
     * Keeps the button disabled until this request succeeds; on failure it stays disabled.
     */
    private void enableRewardListButton()
    {
        api.fetchRewardScore(new LandenorApiTask.RewardScoreListener() {
            @Override
            public void onSuccess() {
                Club_RewardTravelPoint.this.runOnUiThread(new Runnable() {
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
     * Runs on the UI thread because API failure callbacks call it. Two failing requests with the
     * token message each open a dialog.
     */
    private void showTokenInvalidDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder mDialog = new AlertDialog.Builder(Club_RewardTravelPoint.this);
                TextView myTitle = new TextView(Club_RewardTravelPoint.this);
                TextView myMessage = new TextView(Club_RewardTravelPoint.this);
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

                mDialog.setNegativeButton("\u0E15\u0E01\u0E25\u0E07", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // --- Logout
                        SessionPrefs myPrefs = new SessionPrefs(getApplicationContext());

                        // The Facebook logout runs when the stored session reports logged in.
                        if (myPrefs.isLoggedIn()) {
                            LoginManager.getInstance().logOut();
                        }
                        // Both the stored session and the shared in-memory flags are set to logged
                        // out.
                        myPrefs.setLoggedIn(false);
                        myPrefs.setLoggedOut(true);
                        AppConfig.appState.isLoggedIn = false;
                        AppConfig.appState.isLoggedOut = true;
                        Club_RewardTravelPoint.this.finish();
                    }
                });

                // The dialog cannot be dismissed by back or an outside tap; only the button closes
                // it.
                mDialog.setCancelable(false);
                mDialog.create();
                mDialog.show();
            }
        });
    }

    /**
     * Opens the travel target web page on top of this screen, which stays on the back stack.
     */
    private void openTargetScore() {
        Context mContext = getApplicationContext();
        Intent newActivity;
        newActivity = new Intent(mContext, Club_RewardTargetScore.class);
        startActivity(newActivity);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club_reward_travel_point);

        api = new LandenorApiTask();

        travelText = (TextView) findViewById(R.id.txtTravel);
        totalPointText = (TextView) findViewById(R.id.txtTravelTotalPoint);

        exitButton = (ImageButton) findViewById(R.id.btnTravelPointExit);
        rewardListButton = (Button) findViewById(R.id.btnGoTravelRewardList);
        historyList = (ListView) findViewById(R.id.listViewTravelHistory);

        rewardListButton.setEnabled(false);

        rewardListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTargetScore();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Club_RewardTravelPoint.this.finish();
            }
        });

        // page is 0 here, so the first page loads and row 0 is selected.
        loadHistory(page + "");
        enableRewardListButton();

        // Shows the current shared values until the first successful page replaces them.
        travelText.setText(AppConfig.appState.travelMessage);
        totalPointText.setText(AppConfig.appState.travelPoint);

        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Scroll events arrive before any page does; with no adapter or an empty one there
                // is nothing to page from.
                if (historyList.getAdapter() == null) {
                    return;
                }

                if (historyList.getAdapter().getCount() == 0) {
                    return;
                }

                // The last row is visible; the flag makes later scroll events wait until this page
                // settles.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && !isLoading) {
                    isLoading = true;

                    // pages must parse as an integer. With pages "2", only pages 0 and 1 load; at
                    // page 1, 1 < 1 fails and the flag is released without a request.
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
