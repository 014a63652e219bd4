/*
 * Shows a sectioned list of error codes fetched through ApiClient and opens a detail screen for
 * the tapped code. onCreateView binds the views, reads the device language and starts
 * loadErrorCodes. When the request succeeds, buildCodeList flattens the indoor, outdoor and system
 * groups into display strings, in that order, and fills codeKeys in step with them.
 * ErrorCodeListAdapter then works out section headers from the same group sizes. A tap uses the
 * row position to pick the matching code id out of codeKeys for openDetail.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import app.landenor.libs.model.ErrorCodeGroups;
import app.landenor.libs.ErrorCodeInfo;
import app.landenor.landenor_denki_club.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ErrorCodeFragment extends Fragment {

    private ErrorCodeListAdapter adapter;
    private StickyListHeadersListView errorList;
    private ArrayList<String> codeList;
    private String[] indoorCodes;
    private String[] outdoorCodes;
    /**
     * Two-letter language code from the device locale. Only "th" selects Thai titles; any other
     * value, including the "en" default, selects English ones.
     */
    private String language = "en";
    /**
     * Code ids kept at the same indexes as the display strings, so a list position maps straight
     * to the id that openDetail sends.
     */
    private List<String> codeKeys = new ArrayList<>();
    private ImageButton exitButton;

    /**
     * Walks the three groups in a fixed order: indoor, outdoor, then system. The adapter's header
     * ranges depend on this order. Each entry becomes "codeId = title", so an entry with id A1 and
     * English title T yields "A1 = T" when language is not "th". codeKeys is cleared first, so it
     * is rebuilt rather than appended to.
     */
    private List<String> buildCodeList(ErrorCodeGroups errorCodes) {

        List<String> codes = new ArrayList<>();
        codeKeys.clear();

        List<ErrorCodeInfo> errorCodesInfo = null;

        // Indexes 0, 1 and 2 select the indoor, outdoor and system lists.
        for(int i=0; i< 3; i++){
            if(i == 0){
                errorCodesInfo = errorCodes.indoorCodes;
                Log.e("Tab_ErrorCode_Fragment", "header  = indoor");
            }else if(i == 1){
                errorCodesInfo = errorCodes.outdoorCodes;
                Log.e("Tab_ErrorCode_Fragment", "header  = outdoor");
            }
            else if(i == 2){
                errorCodesInfo = errorCodes.systemCodes;
                Log.e("Tab_ErrorCode_Fragment", "header  = system");
            }

            for (int j = 0; j < errorCodesInfo.size(); j++) {
                String info;

                if (language != null && language.equals("th")) {
                    info = errorCodesInfo.get(j).titleTh;
                } else {
                    info = errorCodesInfo.get(j).titleEn;
                }

                info = errorCodesInfo.get(j).codeId + " = " + info;

                Log.i("Tab_ErrorCode_Fragment", "ErrorCode  = " + info);
                codes.add(info);
                codeKeys.add(errorCodesInfo.get(j).codeId);
            }
        }

        return codes;
    }

    private void loadErrorCodes() {
        ApiClient apiClient = new ApiClient();
        apiClient.loadProducts(new ApiClient.ProductCallback() {
            @Override
            public void onSuccess(final ErrorCodeGroups errorCodes) {
                // Appends to the list created in onCreateView. The adapter gets that same list
                // object plus the groups, which it needs to compute header boundaries.
                codeList.addAll(buildCodeList(errorCodes));
                adapter = new ErrorCodeListAdapter(
                        getActivity(),
                        codeList,
                        errorCodes);

                errorList.setAdapter(adapter);

            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });
    }

    private void openDetail(String itemClick) {
        // Sends the code id to Tab_ErrorCode_Detail under the "ERROR_CODE" extra.
        Intent intentDetailError = new Intent(getActivity().getApplicationContext(), Tab_ErrorCode_Detail.class);
        intentDetailError.putExtra("ERROR_CODE", itemClick);
        startActivity(intentDetailError);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.club19_error_code, container, false);

        // Read before loading starts, so that buildCodeList picks the title language.
        language = getResources().getConfiguration().locale.getLanguage();

        indoorCodes = getResources().getStringArray(R.array.ErrorCodeIndoor);
        outdoorCodes = getResources().getStringArray(R.array.ErrorCodeOutdoor);

        exitButton = (ImageButton) view.findViewById(R.id.btnErrorExit);
        errorList = (StickyListHeadersListView) view.findViewById(R.id.listError);
        // A new empty list on each view creation, so a recreated view starts without entries from
        // an earlier load.
        codeList = new ArrayList<>();
        errorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes codeKeys, which only lines up with the rows once a load has
                // filled both in the same order.
                openDetail(codeKeys.get(position));
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        // Started last, after errorList and codeList exist, because the success callback uses
        // both.
        loadErrorCodes();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
