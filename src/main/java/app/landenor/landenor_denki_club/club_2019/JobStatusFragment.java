/*
 * Shows up to six job-status rows for one status key. onCreateView binds the six row layouts and
 * their title and text views, hides every row, reads the key from the arguments and passes it to
 * loadJobStatus. The API callback hands a list to bindStatus, which reveals one row per entry in
 * order and fills it with the En or Th fields, depending on the device locale. The view fields are
 * shared state: onCreateView writes them and the callback reads them, so they must be bound before
 * the request starts.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.R;

import java.util.List;

@SuppressLint("ValidFragment")
public class JobStatusFragment extends Fragment {

    /**
     * The six row containers. Row n holds status n's title and text views, and it stays invisible
     * until bindStatus has an entry for it.
     */
    private LinearLayout layoutStatus1;
    private LinearLayout layoutStatus2;
    private LinearLayout layoutStatus3;
    private LinearLayout layoutStatus4;
    private LinearLayout layoutStatus5;
    private LinearLayout layoutStatus6;
    private TextView status1Title;
    private TextView status1Text;
    private TextView status2Title;
    private TextView status2Text;
    private TextView status3Title;
    private TextView status3Text;
    private TextView status4Title;
    private TextView status4Text;
    private TextView status5Title;
    private TextView status5Text;
    private TextView status6Title;
    private TextView status6Text;
    /**
     * Starts as "en" but onCreateView overwrites it with the locale's language code. Only the
     * exact value "th" selects the Th fields.
     */
    private String language = "en";
    /**
     * Status key passed to the API. The one-argument constructor sets it, and onCreateView reads
     * it again from the arguments.
     */
    private String statusType;

    /**
     * Empty constructor the framework uses when it recreates the fragment. Such an instance gets
     * its status only from the arguments restored with it.
     */
    public JobStatusFragment() {
    }

    @SuppressLint("ValidFragment")
    public JobStatusFragment(String status) {
        // Set for immediate use, although onCreateView replaces it with the argument value anyway.
        statusType =  status;
        // Kept in the arguments too, so the fragment the system rebuilds after a rotation has it.
        setArguments(new Bundle());
        getArguments().putString("status", status);
    }

    /**
     * Passes the key as the first argument of loadNewsList. A successful result goes straight to
     * bindStatus, while the failure callback does nothing, so the rows stay hidden.
     */
    private void loadJobStatus(String diaNumber) {
        new ApiClient().loadNewsList(diaNumber, new ApiClient.NewsListCallback() {
            @Override
            public void onFailure(String error, String code) {
            }

            @Override
            public void onSuccess(List<UserSession.JobStatus> JobStatusList) {
                bindStatus(JobStatusList);
            }
        });
    }

    /**
     * Factory that delegates to the one-argument constructor, so the status ends up both in the
     * field and in the "status" argument.
     */
    public static JobStatusFragment newInstance(String status) {
        JobStatusFragment fragment = new JobStatusFragment(status);
        return fragment;
    }

    /**
     * Maps list index i to row i+1. An empty list shows nothing, and entries from the seventh on
     * hit the default case and are dropped. For example, a list of three entries makes rows 1 to 3
     * visible and leaves rows 4 to 6 invisible. Each row uses nameEn and updateDatetimeEn unless
     * the language is exactly "th", in which case it uses nameTh and updateDatetimeTh. A null
     * language also falls back to the En fields.
     */
    private void bindStatus(List<UserSession.JobStatus> JobStatusList) {
        for (int i = 0; i < JobStatusList.size(); i++) {
            switch (i) {
                case 0:
                    layoutStatus1.setVisibility(View.VISIBLE);
                    if (language == null || !language.equals("th")) {
                        status1Title.setText(JobStatusList.get(i).nameEn);
                        status1Text.setText(JobStatusList.get(i).updateDatetimeEn);
                    } else {
                        status1Title.setText(JobStatusList.get(i).nameTh);
                        status1Text.setText(JobStatusList.get(i).updateDatetimeTh);
                    }
                    break;
                case 1:
                    layoutStatus2.setVisibility(View.VISIBLE);
                    if (language == null || !language.equals("th")) {
                        status2Title.setText(JobStatusList.get(i).nameEn);
                        status2Text.setText(JobStatusList.get(i).updateDatetimeEn);
                    } else {
                        status2Title.setText(JobStatusList.get(i).nameTh);
                        status2Text.setText(JobStatusList.get(i).updateDatetimeTh);
                    }
                    break;
                case 2:
                    layoutStatus3.setVisibility(View.VISIBLE);
                    if (language == null || !language.equals("th")) {
                        status3Title.setText(JobStatusList.get(i).nameEn);
                        status3Text.setText(JobStatusList.get(i).updateDatetimeEn);
                    } else {
                        status3Title.setText(JobStatusList.get(i).nameTh);
                        status3Text.setText(JobStatusList.get(i).updateDatetimeTh);
                    }
                    break;
                case 3:
                    layoutStatus4.setVisibility(View.VISIBLE);
                    if (language == null || !language.equals("th")) {
                        status4Title.setText(JobStatusList.get(i).nameEn);
                        status4Text.setText(JobStatusList.get(i).updateDatetimeEn);
                    } else {
                        status4Title.setText(JobStatusList.get(i).nameTh);
                        status4Text.setText(JobStatusList.get(i).updateDatetimeTh);
                    }
                    break;
                case 4:
                    layoutStatus5.setVisibility(View.VISIBLE);
                    if (language == null || !language.equals("th")) {
                        status5Title.setText(JobStatusList.get(i).nameEn);
                        status5Text.setText(JobStatusList.get(i).updateDatetimeEn);
                    } else {
                        status5Title.setText(JobStatusList.get(i).nameTh);
                        status5Text.setText(JobStatusList.get(i).updateDatetimeTh);
                    }
                    break;
                case 5:
                    layoutStatus6.setVisibility(View.VISIBLE);
                    if (language == null || !language.equals("th")) {
                        status6Title.setText(JobStatusList.get(i).nameEn);
                        status6Text.setText(JobStatusList.get(i).updateDatetimeEn);
                    } else {
                        status6Title.setText(JobStatusList.get(i).nameTh);
                        status6Text.setText(JobStatusList.get(i).updateDatetimeTh);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.club19_joblist_dialog_page2, container, false);

        // Read before the request is issued, so bindStatus sees the device language when the
        // callback arrives.
        language = getActivity().getResources().getConfiguration().locale.getLanguage();
        status1Title = view.findViewById(R.id.txtStatus1Title);
        status1Text = view.findViewById(R.id.txtStatus1);
        status2Title = view.findViewById(R.id.txtStatus2Title);
        status2Text = view.findViewById(R.id.txtStatus2);
        status3Title = view.findViewById(R.id.txtStatus3Title);
        status3Text = view.findViewById(R.id.txtStatus3);
        status4Title = view.findViewById(R.id.txtStatus4Title);
        status4Text = view.findViewById(R.id.txtStatus4);
        status5Title = view.findViewById(R.id.txtStatus5Title);
        status5Text = view.findViewById(R.id.txtStatus5);
        status6Title = view.findViewById(R.id.txtStatus6Title);
        status6Text = view.findViewById(R.id.txtStatus6);
        layoutStatus1 = view.findViewById(R.id.layoutStatus1);
        layoutStatus2 = view.findViewById(R.id.layoutStatus2);
        layoutStatus3 = view.findViewById(R.id.layoutStatus3);
        layoutStatus4 = view.findViewById(R.id.layoutStatus4);
        layoutStatus5 = view.findViewById(R.id.layoutStatus5);
        layoutStatus6 = view.findViewById(R.id.layoutStatus6);
        // INVISIBLE rather than GONE keeps each row's space in the layout while it waits for data.
        layoutStatus1.setVisibility(View.INVISIBLE);
        layoutStatus2.setVisibility(View.INVISIBLE);
        layoutStatus3.setVisibility(View.INVISIBLE);
        layoutStatus4.setVisibility(View.INVISIBLE);
        layoutStatus5.setVisibility(View.INVISIBLE);
        layoutStatus6.setVisibility(View.INVISIBLE);

        // Reading from the arguments makes a recreated fragment, built with the empty constructor,
        // request the same status.
        statusType = getArguments().getString("status");
        // Started last, after every view field is assigned, because the success callback writes to
        // those views.
        loadJobStatus(statusType);
        return view;
    }
}
