/*
 * Binds one review question row of a RecyclerView and turns the user's input on it into a stored
 * answer. The constructor looks up the row's views, attaches click, date-picker and text
 * listeners, then calls bindItem, which picks a layout from item.type and restores any existing
 * item.value into the widgets. Answers are written back into the shared ReviewItem and flagged in
 * the static checkedStates_rv_Review array of Tab_JobList_Summary_Review, indexed by position.
 * updateConfirmState scans that array and enables the Confirm button, looked up only by the holder
 * for the last position, once every entry is true; Confirm then starts the signature screen.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.icu.text.DateFormat;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.landenor.libs.UserSession.ReviewItem;
import app.landenor.landenor_denki_club.R;
import app.landenor.landenor_denki_club.AppConfig;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * The item, job status and position are fixed at construction, so each holder serves exactly one
 * row; nothing here rebinds it to another item.
 */
public class ReviewViewHolder extends RecyclerView.ViewHolder {

    /**
     * Log tag used by updateConfirmState; it is longer than Android's 23-character tag limit,
     * hence the LongLogTag suppression there.
     */
    private final String tag = "Tab_JobList_ViewHolder_Summary_Review";

    protected TextView dateView, confirmTextView, titleView, titleMoreView, unitView, headerView,
            radio1TextView, radio2TextView;
    protected LinearLayout titleLayout, buttonLayout, radioLayout, radioTextLayout,
            rateLayout, rateTextLayout, moreLayout;
    protected FrameLayout titleFrame, imageLayout;
    protected EditText moreEditText;
    protected RadioButton yesRadio, noRadio, radio1, radio2, radio3, radio4, radio5;
    protected DatePickerDialog datePickerDialog;
    protected CardView summaryCard, imageCard;
    /**
     * Replaced in the constructor by the device locale's language code; bindItem shows the Thai
     * title only when it is "th".
     */
    String language = "en";

    private ReviewItem item;
    private int position;
    /**
     * Last answer captured from this row, in the same string form written to item.value: "0" or
     * "1" for yes/no, "1" to "5" for ratings, yyyy-MM-dd for dates, or free text.
     */
    private String selectedValue = "";
    private String jobStatus = "";
    private Context context;

    private Button cancelButton;
    /**
     * Static, so all holders share one Confirm button and frame; only the holder whose position+1
     * equals the length of checkedStates_rv_Review assigns them, and every holder's
     * updateConfirmState and the last row's bindItem act on that pair.
     */
    private static Button confirmButton;
    private static FrameLayout confirmFrame;

    /**
     * position must be a valid index into checkedStates_rv_Review, which is already sized to the
     * list; item is the live object whose value field each listener overwrites.
     */
    public ReviewViewHolder(View itemView, ReviewItem item, String jobStatus, int position) {
        super(itemView);
        context = itemView.getContext();
        language = context.getResources().getConfiguration().locale.getLanguage();

        this.item = item;
        this.position = position;
        this.jobStatus = jobStatus;

        titleView = itemView.findViewById(R.id.txtTitle);
        unitView = itemView.findViewById(R.id.txtUnit);
        headerView = itemView.findViewById(R.id.txtHeader);
        titleMoreView = itemView.findViewById(R.id.txtTitleMore);
        confirmTextView = itemView.findViewById(R.id.txtBtnConfirm);
        radio1TextView = itemView.findViewById(R.id.txtRadio_1);
        radio2TextView = itemView.findViewById(R.id.txtRadio_2);
        dateView = itemView.findViewById(R.id.txtDate);
        moreEditText = itemView.findViewById(R.id.editTxtMore);
        titleLayout = itemView.findViewById(R.id.layoutTitle);
        buttonLayout = itemView.findViewById(R.id.layoutBtn);
        moreLayout = itemView.findViewById(R.id.layoutMore);

        radioLayout = itemView.findViewById(R.id.layoutRadio);
        radioTextLayout = itemView.findViewById(R.id.layoutTxtRadio);
        rateLayout = itemView.findViewById(R.id.layoutRate);
        rateTextLayout = itemView.findViewById(R.id.layoutTxtRate);

        titleFrame = itemView.findViewById(R.id.fLayoutTitle);
        imageLayout = itemView.findViewById(R.id.layoutImg);

        // Only the last row carries the Confirm control; for example with 8 review entries, the
        // holder at position 7 captures it.
        if(Tab_JobList_Summary_Review.checkedStates_rv_Review.length == position+1){
            confirmFrame = itemView.findViewById(R.id.fl_btnConfirm);
            confirmButton = itemView.findViewById(R.id.btnConfirm);
        }

        cancelButton = itemView.findViewById(R.id.btnCancel);

        yesRadio = itemView.findViewById(R.id.rbtn2_Yes);
        noRadio = itemView.findViewById(R.id.rbtn2_No);

        radio1 = itemView.findViewById(R.id.rbtn3_1);
        radio2 = itemView.findViewById(R.id.rbtn3_2);
        radio3 = itemView.findViewById(R.id.rbtn3_3);
        radio4 = itemView.findViewById(R.id.rbtn3_4);
        radio5 = itemView.findViewById(R.id.rbtn3_5);

        summaryCard = itemView.findViewById(R.id.cardSummary);
        imageCard = itemView.findViewById(R.id.cardImg);

        if(Tab_JobList_Summary_Review.checkedStates_rv_Review.length == position+1){

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value of the session's first review item is passed as the job id, not
                    // this row's own item.
                    openSignature(AppConfig.session.reviewItems.get(0).value);
                }
            });
        }

        // Finishes the hosting screen; context comes from the item view and must be an Activity
        // for the cast to succeed.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
            }
        });

        // event section
        yesRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes/No answers are ignored for items of type file; otherwise Yes stores "1",
                // marks this row answered and rechecks whether Confirm can be enabled.
                if (!item.type.equals("file")) {
                    selectedValue = "1";

                    if (position >= 0) {
                        item.value = selectedValue;
                        Tab_JobList_Summary_Review.checkedStates_rv_Review[position] = true;
                        updateConfirmState();
                    }
                }
            }
        });
        // Same steps as Yes, but the stored answer is "0".
        noRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!item.type.equals("file")) {
                    selectedValue = "0";

                    if (position >= 0) {
                        item.value = selectedValue;
                        Tab_JobList_Summary_Review.checkedStates_rv_Review[position] = true;
                        updateConfirmState();
                    }
                }
            }
        });

        // The five rating buttons each store their own digit, "1" to "5", with the same
        // mark-and-recheck steps; unlike Yes/No they have no type guard.
        radio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedValue = "1";

                if (position >= 0) {
                    item.value = selectedValue;
                    Tab_JobList_Summary_Review.checkedStates_rv_Review[position] = true;
                    updateConfirmState();
                }
            }
        });
        radio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedValue = "2";

                if (position >= 0) {
                    item.value = selectedValue;
                    Tab_JobList_Summary_Review.checkedStates_rv_Review[position] = true;
                    updateConfirmState();
                }
            }
        });
        radio3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedValue = "3";

                if (position >= 0) {
                    item.value = selectedValue;
                    Tab_JobList_Summary_Review.checkedStates_rv_Review[position] = true;
                    updateConfirmState();
                }
            }
        });
        radio4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedValue = "4";

                if (position >= 0) {
                    item.value = selectedValue;
                    Tab_JobList_Summary_Review.checkedStates_rv_Review[position] = true;
                    updateConfirmState();
                }
            }
        });
        radio5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedValue = "5";

                if (position >= 0) {
                    item.value = selectedValue;
                    Tab_JobList_Summary_Review.checkedStates_rv_Review[position] = true;
                    updateConfirmState();
                }
            }
        });

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only for date items and always starts on today's date, not on a
                // previously stored value.
                if (item.type.equals("date")) {

                    Calendar mCalendar = Calendar.getInstance();
                    int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                    int month = mCalendar.get(Calendar.MONTH);
                    int year = mCalendar.get(Calendar.YEAR);

                    // date picker dialog
                    datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                            DateFormat formatter = new SimpleDateFormat("dd MMM yyyy", new Locale("th", "TH"));
                            DateFormat formatterThYear = new SimpleDateFormat("yyyy-MM-dd");

                            // Display path: the year is moved forward 543 to the Thai Buddhist
                            // Era, written as yyyy-MM-dd, parsed back and reformatted with the
                            // Thai locale as day, short month, year; picking 5 Jan 2024
                            // (monthOfYear 0) gives dateRaw 2567-01-05.
                            int yearTh = year + 543;
                            String dateRaw = String.format("%02d-%02d-%02d", yearTh, monthOfYear + 1, dayOfMonth);
                            try {
                                dateView.setText(formatter.format(formatterThYear.parse(dateRaw)));
                            } catch (ParseException e) {
                                // A parse failure only prints the stack trace and leaves the old
                                // text showing; the answer below is still stored.
                                e.printStackTrace();
                            }

                            if (position >= 0) {
                                // The stored answer keeps the Gregorian year and a 1-based month,
                                // so the same pick is saved as 2024-01-05.
                                selectedValue = String.format("%02d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                                item.value = selectedValue;
                                Tab_JobList_Summary_Review.checkedStates_rv_Review[position] = true;
                                updateConfirmState();
                            }
                        }
                    }, year, month, day);
                    datePickerDialog.show();
                }
            }
        });

        moreEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke replaces the answer with the full current text, and an emptied
                // field is stored as "0". This listener does not call updateConfirmState, so
                // typing alone never enables Confirm.
                selectedValue = s.toString();

                if (position >= 0) {
                    if (selectedValue.equals("")) {
                        selectedValue = "0";
                    }
                    item.value = selectedValue;
                    Tab_JobList_Summary_Review.checkedStates_rv_Review[position] = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        bindItem();
    }

    /**
     * Starts the signature screen for a result with request code 1, carrying the job id and the
     * status given to this holder; the result goes to the host activity's onActivityResult.
     */
    private void openSignature(String jobId) {
        Intent goToSignature = new Intent(context, Tab_JobList_Summary_Signature_Review.class);
        goToSignature.putExtra("EXTRA_JOB_ID", jobId);
        goToSignature.putExtra("EXTRA_JOB_STATUS", jobStatus);
        ((Activity) context).startActivityForResult(goToSignature, 1);
    }

    @SuppressLint("LongLogTag")
    private void updateConfirmState(){

        // Starts true and is cleared by any unanswered row; the loop keeps going after a false so
        // every entry is logged. It only ever enables Confirm and restores full opacity; nothing
        // here disables it again.
        boolean reviewCheck = true;

        for (int i = 0; i < Tab_JobList_Summary_Review.checkedStates_rv_Review.length; i++){
            if(!Tab_JobList_Summary_Review.checkedStates_rv_Review[i]){
                reviewCheck = false;
            }

            Log.e(tag, "isReviewCheck " + i + " = " + Tab_JobList_Summary_Review.checkedStates_rv_Review[i]);
        }

        if(reviewCheck){
            confirmButton.setEnabled(true);
            confirmFrame.setAlpha(1);
        }
    }

    // bind data to each view
    private void bindItem() {
        // Picks the Thai title when the device language is "th", and the English title for any
        // other or a null language.
        String title = "";
        if (language != null && language.equals("th")) {
            title = item.titleTh;
        } else {
            title = item.titleEn;
        }

        // Binding the last row resets Confirm to disabled and half-transparent, so it starts
        // locked until updateConfirmState finds every row answered.
        if(Tab_JobList_Summary_Review.checkedStates_rv_Review.length == position+1)
        {
            confirmButton.setEnabled(false);
            confirmFrame.setAlpha(0.5f);
        }

        // Header and button rows need no answer, so they are marked answered as soon as they are
        // bound; both use the grey flat card style.
        if (item.type.equals("header")) {
            summaryCard.setCardBackgroundColor(0xFFE3E3E3);
            summaryCard.setCardElevation(0f);
            buttonLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
            headerView.setVisibility(View.VISIBLE);
            headerView.setText(title);
            Tab_JobList_Summary_Review.checkedStates_rv_Review[position] = true;
        } else if (item.type.equals("button")) {
            summaryCard.setCardBackgroundColor(0xFFE3E3E3);
            summaryCard.setCardElevation(0f);
            buttonLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
            headerView.setVisibility(View.GONE);
            headerView.setText(title);
            Tab_JobList_Summary_Review.checkedStates_rv_Review[position] = true;
        } else if (item.type.equals("radio")) {
            summaryCard.setCardBackgroundColor(0xFFFFFFFF);
            buttonLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.GONE);
            radioLayout.setVisibility(View.GONE);
            radioTextLayout.setVisibility(View.GONE);
            rateLayout.setVisibility(View.VISIBLE);
            rateTextLayout.setVisibility(View.VISIBLE);
            titleView.setText(title);

            // Restores a saved rating by checking exactly one of the five buttons; binding alone
            // does not mark the row answered, even when a value exists.
            if (!item.value.equals("")) {
                if (item.value.equals("1")) {
                    radio1.setChecked(true);
                    radio2.setChecked(false);
                    radio3.setChecked(false);
                    radio4.setChecked(false);
                    radio5.setChecked(false);

                    selectedValue = "1";
                    if (position >= 0) {
                        item.value = "1";
                    }
                } else if (item.value.equals("2")) {
                    radio1.setChecked(false);
                    radio2.setChecked(true);
                    radio3.setChecked(false);
                    radio4.setChecked(false);
                    radio5.setChecked(false);

                    selectedValue = "2";
                    if (position >= 0) {
                        item.value = "2";
                    }
                } else if (item.value.equals("3")) {
                    radio1.setChecked(false);
                    radio2.setChecked(false);
                    radio3.setChecked(true);
                    radio4.setChecked(false);
                    radio5.setChecked(false);

                    selectedValue = "3";
                    if (position >= 0) {
                        item.value = "3";
                    }
                } else if (item.value.equals("4")) {
                    radio1.setChecked(false);
                    radio2.setChecked(false);
                    radio3.setChecked(false);
                    radio4.setChecked(true);
                    radio5.setChecked(false);

                    selectedValue = "4";
                    if (position >= 0) {
                        item.value = "4";
                    }
                } else if (item.value.equals("5")) {
                    radio1.setChecked(false);
                    radio2.setChecked(false);
                    radio3.setChecked(false);
                    radio4.setChecked(false);
                    radio5.setChecked(true);
                    selectedValue = "5";

                    if (position >= 0) {
                        item.value = "5";
                    }
                } else {
                    // Any other non-empty value, such as "7", is coerced to "5" without checking a
                    // button, so no choice shows while the stored answer is 5.
                    selectedValue = "5";

                    if (position >= 0) {
                        item.value = "5";
                    }
                }
            } else {
                // An empty value clears all five buttons and keeps the answer empty.
                radio1.setChecked(false);
                radio2.setChecked(false);
                radio3.setChecked(false);
                radio4.setChecked(false);
                radio5.setChecked(false);
                selectedValue = "";

                if (position >= 0) {
                    item.value = "";
                }
            }

        } else if (item.type.equals("boolean")) {
            summaryCard.setCardBackgroundColor(0xFFFFFFFF);
            buttonLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.GONE);
            radioLayout.setVisibility(View.VISIBLE);
            radioTextLayout.setVisibility(View.VISIBLE);
            rateLayout.setVisibility(View.GONE);
            rateTextLayout.setVisibility(View.GONE);

            // A saved "1" checks Yes; any other non-empty value checks No and is normalised to
            // "0".
            if (!item.value.equals("")) {
                if (item.value.equals("1")) {
                    yesRadio.setChecked(true);
                    noRadio.setChecked(false);

                    selectedValue = "1";
                    if (position >= 0) {
                        item.value = "1";
                    }
                } else {
                    yesRadio.setChecked(false);
                    noRadio.setChecked(true);

                    selectedValue = "0";
                    if (position >= 0) {
                        item.value = "0";
                    }
                }
            } else {
                // With no saved value neither button is checked, yet the stored answer defaults to
                // "0".
                yesRadio.setChecked(false);
                noRadio.setChecked(false);

                selectedValue = "0";
                if (position >= 0) {
                    item.value = "0";
                }
            }

            // For titleId 10 and 11 the two option labels are replaced with fixed Thai text; other
            // ids keep the layout's labels.
            if (item.titleId.equals("10")) {
                radio1TextView.setText("แนะนำ");
                radio2TextView.setText("ไม่แนะนำ");
            } else if (item.titleId.equals("11")) {
                radio1TextView.setText("พอใจ");
                radio2TextView.setText("ไม่พอใจ");
            }
            titleView.setText(title);
        } else if (item.type.equals("date")) {
            summaryCard.setCardBackgroundColor(0xFFFFFFFF);
            buttonLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
            headerView.setVisibility(View.GONE);
            moreLayout.setVisibility(View.VISIBLE);
            dateView.setVisibility(View.VISIBLE);
            moreEditText.setVisibility(View.GONE);
            titleMoreView.setText(title);

            // Today's date, used below only when no value has been saved.
            Calendar mCalendar = Calendar.getInstance();
            int day = mCalendar.get(Calendar.DAY_OF_MONTH);
            int month = mCalendar.get(Calendar.MONTH);
            int year = mCalendar.get(Calendar.YEAR);
            mCalendar.getTime();

            DateFormat formatter = new SimpleDateFormat("dd MMM yyyy", new Locale("th", "TH"));
            DateFormat formatterEng = new SimpleDateFormat("yyyy-MM-dd");

            // A saved value must be yyyy-MM-dd; it is re-expressed with the year plus 543 and
            // shown in Thai format, e.g. 2024-03-09 becomes the raw string 2567-03-09 before
            // reformatting. A value that will not parse leaves the date text unchanged.
            if (!item.value.equals("")) {
                try {
                    Date date = formatterEng.parse(item.value);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int thYear = calendar.get(Calendar.YEAR) + 543;
                    String rawDate = String.format("%02d-%02d-%02d", thYear, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));

                    dateView.setText(formatter.format(formatterEng.parse(rawDate)));

                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                if (position >= 0) {
                    try {
                        String rawDate = String.format("%02d-%02d-%02d", year + 543, month + 1, day);

                        dateView.setText(formatter.format(formatterEng.parse(rawDate)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // With no saved value, today's Gregorian date becomes the answer, but the row
                    // is not marked answered until the user picks a date.
                    selectedValue = String.format("%02d-%02d-%02d", year, month + 1, day);
                    item.value = selectedValue;
                }
            }
        } else if (item.type.equals("text")) {
            summaryCard.setCardBackgroundColor(0xFFFFFFFF);
            buttonLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
            headerView.setVisibility(View.GONE);
            moreLayout.setVisibility(View.VISIBLE);
            dateView.setVisibility(View.GONE);
            moreEditText.setVisibility(View.VISIBLE);
            // The text watcher is already attached, so setting the text here runs onTextChanged,
            // which writes the text back to item.value and turns an empty value into "0".
            moreEditText.setText(item.value);
            titleMoreView.setText(title);

            // Text rows count as answered from the start, even when empty.
            Tab_JobList_Summary_Review.checkedStates_rv_Review[position] = true;
        } else {
            // Any other type, including file, only shows its title and is not marked answered
            // here.
            summaryCard.setCardBackgroundColor(0xFFFFFFFF);
            buttonLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.GONE);
            titleView.setText(title);
        }
    }
}
