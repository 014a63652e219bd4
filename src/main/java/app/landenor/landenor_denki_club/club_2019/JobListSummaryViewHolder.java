/*
 * Renders one job group as a collapsible card in a RecyclerView row, with the group's rows listed
 * in a nested vertical list fed by SummaryCardAdapter2. The constructor receives the group, status
 * and index directly, looks up the child views, wires the click handlers and then calls bindData
 * once, so the holder's content is fixed when it is created. The first row's input type decides
 * whether the card is drawn as a plain header, as a button bar or as a tappable summary. The
 * confirm button passes that row's value and the status on to the signature screen. The hosting
 * context must be an Activity, because both buttons cast it.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.R;

public class JobListSummaryViewHolder extends RecyclerView.ViewHolder {
    private final String logTag = "Tab_JobList_ViewHolder_Summary";

    private int index;
    private String title = "", jobStatus;
    String language = "en";
    private ImageView dropdownIcon;
    private Context context;
    protected LinearLayout titleLayout, buttonLayout;
    private UserSession.JobGroup jobList;
    protected CardView summaryCard, airListCard;
    private RecyclerView airListView;
    private Button confirmButton, cancelButton;
    private SummaryCardAdapter2 adapter;
    protected TextView titleView, headerView, moreTitleView, confirmText;


    public JobListSummaryViewHolder(View itemView, UserSession.JobGroup data, String status, int newIndex) {
        super(itemView);
        context = itemView.getContext();

        jobStatus = "";

        // Locale language code, compared in bindData against "th" to pick the Thai title; any
        // other code, or a null one, falls back to the English title.
        language = context.getResources().getConfiguration().locale.getLanguage();

        jobList = data;
        index = newIndex;
        jobStatus = status;

        titleView = itemView.findViewById(R.id.txtTitle);
        headerView = itemView.findViewById(R.id.txtHeader);
        moreTitleView = itemView.findViewById(R.id.txtTitleMore);
        confirmText = itemView.findViewById(R.id.txtBtnConfirm);
        dropdownIcon = itemView.findViewById(R.id.imgViewDropdown);
        titleLayout = itemView.findViewById(R.id.layoutTitle);
        buttonLayout = itemView.findViewById(R.id.layoutBtn);
        confirmButton = itemView.findViewById(R.id.btnConfirm);
        cancelButton = itemView.findViewById(R.id.btnCancel);
        summaryCard = itemView.findViewById(R.id.cardSummary);
        airListCard = itemView.findViewById(R.id.cardAirList);
        airListView = itemView.findViewById(R.id.recycAirList);

        // Nested scrolling is switched off so the inner list does not scroll by itself and moves
        // with the outer list instead.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        airListView.setLayoutManager(layoutManager);
        airListView.setNestedScrollingEnabled(false);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first row's value is used as the job id, so jobList.rows must hold at least
                // one row or this throws.
                openSignature(jobList.rows.get(0).value);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the whole hosting screen, not just this card.
                Activity activity = (Activity) context;
                activity.finish();
            }
        });

        summaryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the nested list and flips the arrow icon to match; bindData starts the
                // list hidden, so the first tap opens it.
                if (airListCard.getVisibility() == View.VISIBLE) {
                    airListCard.setVisibility(View.GONE);
                    dropdownIcon.setImageResource(R.drawable.ic_btn_down_white);
                } else {
                    airListCard.setVisibility(View.VISIBLE);
                    dropdownIcon.setImageResource(R.drawable.ic_btn_up_white);
                }
            }
        });

        bindData();
    }

    private void openSignature(String jobId) {
        Intent intent = new Intent(context, Tab_JobList_Summary_Signature.class);
        intent.putExtra("EXTRA_JOB_ID", jobId);
        intent.putExtra("EXTRA_JOB_STATUS", jobStatus);
        Activity activity = (Activity) context;
        // Request code 1 lets the hosting Activity match the signature screen's result in its own
        // onActivityResult.
        activity.startActivityForResult(intent, 1);
    }

    private void bindData() {
        String newTitle;

        if ((language != null) && (language.equals("th"))) {
            newTitle = jobList.titleTh;
        } else {
            newTitle = jobList.titleEn;
        }

        // Only the first row's inputType is checked: "header" turns the card into a flat grey,
        // disabled label with no title row or buttons, "button" shows only the button bar, and any
        // other value keeps the layout's default summary styling with the card still tappable.
        if (jobList.rows.get(0).inputType.equals("header")) {
            summaryCard.setCardBackgroundColor(0xFFE3E3E3);
            summaryCard.setCardElevation(0);
            summaryCard.setEnabled(false);
            buttonLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
            headerView.setVisibility(View.VISIBLE);
            headerView.setText(newTitle);
        } else if (jobList.rows.get(0).inputType.equals("button")) {
            summaryCard.setCardBackgroundColor(0xFFE3E3E3);
            summaryCard.setCardElevation(0);
            summaryCard.setEnabled(false);
            buttonLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
            headerView.setVisibility(View.GONE);
            headerView.setText(newTitle);
        }

        titleView.setText(newTitle);
        airListCard.setVisibility(View.GONE);

        // Status "13" relabels the confirm button; every other status keeps the layout's default
        // text.
        if (jobStatus.equals("13")) {
            confirmText.setText("ดูลายเซ็น");
        }

        // A fresh adapter is built with the same status and group that were given to the
        // constructor, so the nested rows match this card.
        adapter = new SummaryCardAdapter2(jobStatus, jobList);
        airListView.setAdapter(adapter);
    }
}
