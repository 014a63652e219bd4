/*
 * Shows a card of error-code items and links. The constructor binds the views, sets the font and
 * click handlers, then starts a thread that only posts back to the UI thread to show the progress
 * bar and call loadItems. loadItems asks LandenorApiTask.fetchErrorCode for data. On success it
 * copies AppConfig.appState.errorItems into the local list and sets a new ErrorGridAdapter on the
 * grid. On the failure message "Token invalid" it shows a logout dialog that finishes the
 * activity. The buttons and grid items open URLs through openUrl, and the remaining button starts
 * Club_ErrorCode.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.login.LoginManager;

import java.util.ArrayList;

import app.club.adapter.ErrorGridAdapter;
import app.landenor.libs.AppState;

/**
 * Card that lists error-code items fetched through LandenorApiTask. The hosting context is cast to
 * Activity throughout, so it must be an Activity.
 */
public class ErrorViewHolder extends RecyclerView.ViewHolder {

    protected ProgressBar progressBar;
    protected Button errorMoreButton;
    protected Button goGetCodeButton;
    protected Button goAirFillButton;
    protected CardView errorCardView;
    protected GridView errorGridView;

    /**
     * Backing list handed to each new ErrorGridAdapter; it is refilled from the shared app state
     * on every successful fetch.
     */
    private ArrayList<AppState.ErrorItem> items = new ArrayList<>();

    private Context context;
    private ErrorGridAdapter adapter;
    private LandenorApiTask dataSource;

    public ErrorViewHolder(View view) {
        super(view);
        context = view.getContext();
        dataSource = new LandenorApiTask();
        progressBar = (ProgressBar) view.findViewById(R.id.pgBarDownload);
        errorMoreButton = (Button) view.findViewById(R.id.btnErrorMore);
        goGetCodeButton = (Button) view.findViewById(R.id.btnGoGetCode);
        goAirFillButton = (Button) view.findViewById(R.id.btnGoAirFill);
        errorCardView = (CardView) view.findViewById(R.id.cardErrorView);
        errorGridView = (GridView) view.findViewById(R.id.gridViewError);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), AppConfig.fontPath);
        errorMoreButton.setTypeface(typeface);

        // The worker thread does no work of its own; it posts to the UI thread, so the progress
        // bar change and the call to fetchErrorCode both happen on the main thread.
        Thread threadMain = new Thread(new Runnable(){
            @Override
            public void run() {
                ((Activity)ErrorViewHolder.this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                        loadItems();
                    }
                });
            }
        });
        threadMain.start();

        errorMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openErrorCodeScreen();
            }
        });

        goGetCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(AppConfig.appState.getCode);

            }
        });
        goAirFillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(AppConfig.appState.airFill);
            }
        });
        // Position i indexes the shared AppConfig.appState.errorItems rather than the local list.
        // The two match because the local list is copied in the same order on success, as long as
        // the shared list has not changed since.
        errorGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openUrl(AppConfig.appState.errorItems.get(i).url);
            }
        });
    }

    /**
     * Both callbacks re-post to the UI thread before touching views, so they work whatever thread
     * LandenorApiTask delivers them on. Each path hides the progress bar first.
     */
    private void loadItems(){

        dataSource.fetchErrorCode(new LandenorApiTask.ErrorCodeListener() {
            @Override
            public void onFailure(String message) {
                ((Activity) ErrorViewHolder.this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        // Only the exact text "Token invalid" leads to the dialog; other messages
                        // and a null message just hide the progress bar.
                        if(message != null){
                            if(message.equals("Token invalid")){
                                showTokenInvalidDialog();
                            }
                        }
                    }
                });
            }

            @Override
            public void onSuccess() {
                ((Activity) ErrorViewHolder.this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        // Clearing before copying keeps a repeated success from appending
                        // duplicate entries.
                        if(items.size() > 0){
                            items.clear();
                        }
                        for (int i=0;i<AppConfig.appState.errorItems.size();i++){
                            items.add(AppConfig.appState.errorItems.get(i));
                        }
                        // A fresh adapter is built over the refilled list each time rather than
                        // reusing the previous one.
                        adapter = new ErrorGridAdapter(context,items);
                        errorGridView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Builds a dialog with a bold, centred custom title and a centred message, both as plain
     * TextViews. It posts itself to the UI thread so it can be called from any thread.
     */
    private void showTokenInvalidDialog(){
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder((Activity)context);

                TextView title = new TextView((Activity) context);
                TextView msg = new TextView((Activity) context);
                title.setText("มีการเข้าสู่ระบบซ้ำซ้อน");
                msg.setText("ออกจากระบบโดยอัตโนมัติ");
                title.setTypeface(null, Typeface.BOLD);
                title.setGravity(Gravity.CENTER);
                title.setTextSize(18);
                title.setPadding(20,20,20,20);
                builder.setCustomTitle(title);

                msg.setGravity(Gravity.CENTER);
                msg.setTextSize(14);
                msg.setPadding(20,20,20,20);
                builder.setView(msg);

                // Logs out of Facebook only when the stored session says the user is logged in. It
                // then marks both the stored session and the shared app state as logged out before
                // finishing the hosting activity.
                builder.setNegativeButton("ตกลง", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SessionPrefs loginSession = new SessionPrefs(context);
                        if(loginSession.isLoggedIn()) {
                            LoginManager.getInstance().logOut();
                        }
                        loginSession.setLoggedIn(false);
                        loginSession.setLoggedOut(true);
                        AppConfig.appState.isLoggedIn = false;
                        AppConfig.appState.isLoggedOut = true;

                        ((Activity) context).finish();
                    }
                });

                // With cancel disabled, back or an outside tap cannot close the dialog, so the
                // only way out is the button that logs the user out.
                builder.setCancelable(false);
                builder.create();
                builder.show();
            }
        });
    }
    private void openErrorCodeScreen() {
        Intent intent = new Intent(context, Club_ErrorCode.class);
        context.startActivity(intent);
    }

    /**
     * Tries a direct ACTION_VIEW for the URL first. If no activity can handle it, the
     * ActivityNotFoundException path starts a chooser wrapping the same view intent instead.
     */
    private void openUrl(String url){

        Intent newActivity = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        Intent alterActivity = Intent.createChooser(new Intent(Intent.ACTION_VIEW,Uri.parse(url)), null);
        try{
            context.startActivity(newActivity);
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(alterActivity);
        }
    }
}
