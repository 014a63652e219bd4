/*
 * Lists the error codes from AppConfig.appState.errorItems in three unit groups, and opens an
 * entry's url when it is tapped. buildTitles makes the displayed titles and also fills items in
 * the same order, so a list position picks both a title and its ErrorItem. The exit button closes
 * the screen.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import app.club.adapter.DrawerAdapter;
import app.landenor.libs.AppState.ErrorItem;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists the codes in AppConfig.appState.errorItems grouped by category. Tapping an entry opens its
 * url.
 */
public class Club_ErrorCode extends Activity {

    private StickyListHeadersListView errorList;
    /**
     * Parallel to titles: the entry at position i is the item whose title is shown at position i.
     */
    private ArrayList<ErrorItem> items;
    private ArrayList<String> titles;
    private DrawerAdapter adapter;
    private String[] indoorErrorCodes;
    private String[] outdoorErrorCodes;
    private ImageButton exitButton;

    /**
     * Opens the url with ACTION_VIEW; if no app can handle it, the failure is logged instead of
     * crashing.
     */
    private void openUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        try{
            startActivity(browserIntent);
        }

        catch (ActivityNotFoundException e){
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException e2) {
                Log.w("openUrl", "no activity can open url = " + url);
            }
        }
    }

    /*
     * Builds the list titles grouped by category and fills items in the same order.
     */
    private List<String> buildTitles(ArrayList<ErrorItem> source) {

        // Pass numbers, which set the order of the groups on screen.
        int FAN_COIL = 0, CONDENSING = 1, SYSTEM = 2;

        List<String> buildList = new ArrayList<>();
        String titleSet = "";
        // Cleared so a second call does not leave stale items that break the match with the new
        // titles.
        items.clear();

        // One pass over the whole source per group, so the output is grouped by unit. Example:
        // source [A in the third group, B in the first] gives titles [B, A] and items [B, A]. An
        // item whose unit matches none of the three labels is left out of both lists.
        for (int intType = 0; intType < 3; intType++) {
            for (int index = 0; index < source.size(); index++) {

                // Each title reads "codeId = title".
                titleSet = source.get(index).codeId + " = " + source.get(index).title;

                if (intType == FAN_COIL && source.get(index).unit.equals("แฟนคอลย์")) {
                    items.add(source.get(index));
                    buildList.add(titleSet);
                    Log.w("convertListToAdapter", "title = " + titleSet);
                } else if (intType == CONDENSING && source.get(index).unit.equals("คอนเดนซิ่ง")) {
                    items.add(source.get(index));
                    buildList.add(titleSet);
                    Log.w("convertListToAdapter", "title = " + titleSet);
                } else if (intType == SYSTEM && source.get(index).unit.equals("ระบบ")) {
                    items.add(source.get(index));
                    buildList.add(titleSet);
                    Log.w("convertListToAdapter", "title = " + titleSet);
                }
            }
        }

        return buildList;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club_error_code_2);

        indoorErrorCodes = getResources().getStringArray(R.array.ErrorCodeIndoor);
        outdoorErrorCodes = getResources().getStringArray(R.array.ErrorCodeOutdoor);

        exitButton = (ImageButton) findViewById(R.id.btnErrorExit);
        errorList = (StickyListHeadersListView) findViewById(R.id.listError);

        titles = new ArrayList<>();
        items = new ArrayList<>();

        titles.addAll(buildTitles(AppConfig.appState.errorItems));

        //Add an adapter to the list
        adapter = new DrawerAdapter(this, titles);
        errorList.setAdapter(adapter);

        //Set Error code List click
        errorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes items, which buildTitles filled in the same order as the
                // titles.
                openUrl( items.get(position).url );

            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
