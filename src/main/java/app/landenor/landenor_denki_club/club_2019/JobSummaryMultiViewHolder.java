/*
 * Renders one row of a job's summary list and writes whatever the user enters back into that row's
 * value inside the shared job group. The constructor captures the group, the row index, the job
 * type and the current photo count, looks up every child view and attaches the listeners. It then
 * calls bindView, which picks a layout from the row's input type and fills the widgets. Rows of
 * input type "file" also open a picture-select activity and fetch their image over the network
 * with ImageLoadTask. Photo rows can grow the group: the add-photo controls append a new row and
 * make the adapter rebind every row.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.AppConfig;
import app.landenor.landenor_denki_club.MainActivity;
import app.landenor.landenor_denki_club.R;

import java.io.InputStream;
import java.net.URL;

/**
 * Each holder is bound once, in its constructor, to a fixed index into jobGroup.rows. Every
 * listener below reads and writes jobGroup.rows.get(position), so the index must stay valid for as
 * long as the holder's views can be clicked.
 */
public class JobSummaryMultiViewHolder extends RecyclerView.ViewHolder {
    private final String logTag = "Tab_JobList_ViewHolder_Summary_MultiBody";
    protected TextView titleText;
    protected TextView unitText;
    protected TextView headerText;
    protected TextView titleMoreText;
    protected TextView confirmText;
    protected TextView checkedText;
    protected TextView commentText;
    protected EditText valueEdit;
    protected EditText moreEdit;
    protected LinearLayout titleLayout;
    protected LinearLayout buttonLayout;
    protected LinearLayout textLayout;
    protected LinearLayout moreLayout;
    protected LinearLayout radio1Layout;
    protected LinearLayout radio2Layout;
    protected LinearLayout radio3Layout;
    protected FrameLayout titleFrame;
    protected FrameLayout imageFrame;

    private Button confirmButton;
    private Button cancelButton;
    protected RadioButton yesRadio;
    protected RadioButton noRadio;
    protected RadioButton radio1;
    protected RadioButton radio2;
    protected RadioButton radio3;
    protected CheckBox pipeCheck;
    protected ImageView serviceImage;
    protected CardView summaryCard;
    protected CardView imageCard;

    /**
     * Taken from the item view and later cast to Activity in launchPictureSelect, so the view must
     * be inflated within an Activity.
     */
    private Context context;
    /**
     * The group is shared with the adapter. Rows appended here become visible to it once
     * notifyDataSetChanged is called.
     */
    private UserSession.JobGroup jobGroup;
    private int position;
    /**
     * Holds the last value a listener or bindView wrote into the row. It is always stored into the
     * row straight away, so nothing waits to be committed.
     */
    private String pendingValue="";
    private String jobType = "";

    private Button addPhotoButton;
    private LinearLayout addPhotoLayout;
    private Button addPhotoCancelButton;
    private Button addPhotoNextButton;
    private EditText addPhotoEdit;
    /**
     * Number of photo rows in the group. It is compared with each row's order to decide which row
     * shows the add-photo button, and it is raised by one for each photo added.
     */
    private Integer photoCount;
    private LinearLayout staffMessageLayout;
    /**
     * Upper limit on photo rows. Once photoCount reaches 20, neither bindView nor the cancel
     * handler shows the add-photo button.
     */
    private Integer maxPhotos = 20;

    /**
     * The constructor ends by calling bindView. The listeners are attached before it, so setText
     * calls made while binding already fire the text watchers.
     */
    public JobSummaryMultiViewHolder(final View view,
                                     UserSession.JobGroup _jobGroup,
                                     String _jobType,
                                     int _position,
                                     int _photoCount) {
        super(view);

        context = view.getContext();
        jobGroup = _jobGroup;
        position = _position;
        jobType = _jobType;
        photoCount  = _photoCount;

        titleText = (TextView) view.findViewById(R.id.txtTitle);
        unitText = (TextView) view.findViewById(R.id.txtUnit);

        headerText = (TextView) view.findViewById(R.id.txtHeader);
        titleMoreText = (TextView) view.findViewById(R.id.txtTitleMore);

        confirmText = (TextView) view.findViewById(R.id.txtBtnConfirm);
        checkedText = (TextView) view.findViewById(R.id.txtChecked);
        commentText = (TextView) view.findViewById(R.id.txtComment);

        valueEdit = (EditText) view.findViewById(R.id.editTxtValue);
        moreEdit = (EditText) view.findViewById(R.id.editTxtMore);

        titleLayout = (LinearLayout) view.findViewById(R.id.layoutTitle);
        buttonLayout = (LinearLayout) view.findViewById(R.id.layoutBtn);
        textLayout = (LinearLayout) view.findViewById(R.id.layoutTxt);
        moreLayout = (LinearLayout) view.findViewById(R.id.layoutMore);
        radio1Layout = (LinearLayout) view.findViewById(R.id.layoutRadio1);
        radio2Layout = (LinearLayout) view.findViewById(R.id.layoutRadio2);
        radio3Layout = (LinearLayout) view.findViewById(R.id.layoutRadio3);

        titleFrame = (FrameLayout) view.findViewById(R.id.fLayoutTitle);
        imageFrame = (FrameLayout) view.findViewById(R.id.layoutImg);

        confirmButton = (Button) view.findViewById(R.id.btnConfirm);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);
        yesRadio = (RadioButton) view.findViewById(R.id.rbtn2_Yes);
        noRadio = (RadioButton) view.findViewById(R.id.rbtn2_No);
        radio1 = (RadioButton) view.findViewById(R.id.rbtn3_1);
        radio2 = (RadioButton) view.findViewById(R.id.rbtn3_2);
        radio3 = (RadioButton) view.findViewById(R.id.rbtn3_3);
        pipeCheck = (CheckBox) view.findViewById(R.id.chkPipe);
        serviceImage = (ImageView) view.findViewById(R.id.imgViewService);

        summaryCard = (CardView) view.findViewById(R.id.cardSummary);
        imageCard = (CardView) view.findViewById(R.id.cardImg);

        addPhotoButton = (Button) view.findViewById(R.id.addPhotoButton);
        addPhotoLayout = (LinearLayout) view.findViewById(R.id.addPhotoLinearLayout);
        addPhotoCancelButton = (Button) view.findViewById(R.id.addPhotoCancelButton);
        addPhotoNextButton = (Button) view.findViewById(R.id.addPhotoNextButton);
        addPhotoEdit = (EditText) view.findViewById(R.id.addPhotoEditText);
        staffMessageLayout = (LinearLayout) view.findViewById(R.id.messageFromStaffLinearLayout);

        // Swaps the add-photo button for the inline form where the new photo's title is typed.
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPhotoButton.setVisibility(View.GONE);
                addPhotoLayout.setVisibility(View.VISIBLE);
            }
        });

        // Closes the form and clears its text. The button comes back only while the limit allows
        // more photos; at 20 photos it stays hidden.
        addPhotoCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPhotoLayout.setVisibility(View.GONE);
                if (photoCount < maxPhotos) addPhotoButton.setVisibility(View.VISIBLE);
                addPhotoEdit.setText("");
            }
        });

        addPhotoNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new photo row copies title, type and unit from the current row, so it renders
                // as another file row with the same image kind. Its English title comes from the
                // entered text.
                UserSession.JobRow row = AppConfig.session.new JobRow();
                // The new row's order is the incremented count. With 3 photos, the new row gets
                // order 4 and becomes the last photo row, so on rebind the add-photo button moves
                // to it.
                photoCount++;
                row.titleEn = addPhotoEdit.getText().toString();
                row.titleTh = jobGroup.rows.get(position).titleTh;
                row.value = "";
                row.inputType = jobGroup.rows.get(position).inputType;
                row.unit = jobGroup.rows.get(position).unit;
                row.staffChecked = "";
                row.staffComment = "";
                row.order = photoCount;
                // Appending changes the list size. notifyDataSetChanged then rebinds every visible
                // row so the new row appears and the old last row loses its add button.
                jobGroup.rows.add(row);
                addPhotoLayout.setVisibility(View.GONE);
                addPhotoButton.setVisibility(View.GONE);
                addPhotoEdit.setText("");
                getBindingAdapter().notifyDataSetChanged();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // For file rows this radio acts as the camera button: it launches picture select with type
        // 1. For other rows it stores "true".
        yesRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String docType = "";
                // The title passed on is fixed at "1.Installation" when the first job item has
                // that title. Otherwise it is this row's English title.
                if (!AppConfig.session.jobItems.get(0).titleEn.equals("1.Installation")) {
                    docType = jobGroup.rows.get(position).titleEn;
                } else { docType = "1.Installation"; }
                if (jobGroup.rows.get(position).inputType.equals("file")) {
                    // The job argument is the value of the first row of the first job item. The
                    // order is this row's order turned into a string, e.g. 4 becomes "4".
                    launchPictureSelect(1,
                            docType,
                            jobGroup.rows.get(position).unit,
                            AppConfig.session.jobItems.get(0).rows.get(0).value,
                            ""+ jobGroup.rows.get(position).order);
                } else {
                    pendingValue = "true";
                    if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                }
            }
        });

        // Mirror of the yes radio. For file rows it is the album button and sends type 2; for
        // other rows it stores "false".
        noRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String docType = "";
                if (!AppConfig.session.jobItems.get(0).titleEn.equals("1.Installation")) {
                    docType = jobGroup.rows.get(position).titleEn;
                } else { docType = "1.Installation"; }
                if (jobGroup.rows.get(position).inputType.equals("file")) {
                    launchPictureSelect(2,
                            docType,
                            jobGroup.rows.get(position).unit,
                            AppConfig.session.jobItems.get(0).rows.get(0).value,
                            "" + jobGroup.rows.get(position).order);
                } else {
                    pendingValue = "false";
                    if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                }
            }
        });

        // The three radios of the "speed" layout store "1", "2" or "3". Clicks only fire on user
        // taps, so bindView sets these values itself when it checks a radio in code.
        radio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingValue = "1";
                if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
            }
        });

        radio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingValue = "2";
                if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
            }
        });

        radio3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingValue = "3";
                if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
            }
        });

        pipeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already holds the new state when the click listener runs, so the
                // stored string matches what the user sees.
                pendingValue = (pipeCheck.isChecked()) ? "true" : "false";
                if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
            }
        });

        // Writes every edit straight into the row. An empty field is stored as an empty string,
        // unlike moreEdit.
        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pendingValue = s.toString();
                if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Used by textarea rows. Clearing the text stores "0" rather than an empty string, so the
        // row's value is never blank after an edit.
        moreEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pendingValue = s.toString();
                if (position >= 0) {
                    if (pendingValue.equals("")) pendingValue = "0";
                    jobGroup.rows.get(position).value = pendingValue;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Tapping the image opens picture select with type 3. Here the row's current value, the
        // image name set in bindView, is passed as the job argument, and no order is passed.
        serviceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String docType = "";
                if (!AppConfig.session.jobItems.get(0).titleEn.equals("1.Installation")) {
                    docType = jobGroup.rows.get(position).titleEn;
                } else { docType = "1.Installation"; }
                launchPictureSelect(3,docType,
                        jobGroup.rows.get(position).unit,
                        jobGroup.rows.get(position).value,
                        null);
            }
        });

        bindView();
    }

    /**
     * Starts the picture-select screen with request code 1 and five extras, so the result reaches
     * the hosting Activity's onActivityResult. The parameter named position is the order string
     * and hides the field of the same name.
     */
    private void launchPictureSelect(int type, String docType, String imgType, String jobOrder, String position){
        Intent intent = null;
        intent = new Intent(context, Tab_JobList_Summary_PictSelect.class);
        intent.putExtra("EXTRA_PICT_SELECT_TYPE", type);
        intent.putExtra("EXTRA_PICT_SELECT_TITLE", docType);
        intent.putExtra("EXTRA_PICT_SELECT_UNIT", imgType);
        intent.putExtra("EXTRA_PICT_SELECT_JOB", jobOrder);
        intent.putExtra("EXTRA_PICT_SELECT_ORDER", position);
        ((Activity)context).startActivityForResult(intent, 1);
    }

    /**
     * Chooses the layout from inputType. The matched strings are "header", "button", "float",
     * "boolean", "radio", "file" and "textarea"; any other type shows just a title and unit.
     * Several branches write a normalized value back into the row, since checking a widget in code
     * fires no click listener.
     */
    @SuppressLint("LongLogTag")
    private void bindView() {
        // Reset before the branches: the title frame is hidden and the card corners are made
        // square for every row type.
        titleFrame.setVisibility(View.INVISIBLE);
        summaryCard.setRadius(0);

        // Header and button rows get a flat grey card with no elevation, and the title layout is
        // hidden.
        if (jobGroup.rows.get(position).inputType.equals("header")) {

            summaryCard.setCardBackgroundColor(0xffe3e3e3);
            summaryCard.setCardElevation(0);

            buttonLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
            headerText.setVisibility(View.VISIBLE);

            headerText.setText(jobGroup.rows.get(position).titleTh);

        } else if (jobGroup.rows.get(position).inputType.equals("button")) {

            summaryCard.setCardBackgroundColor(0xffe3e3e3);
            summaryCard.setCardElevation(0);

            buttonLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
            headerText.setVisibility(View.GONE);

            headerText.setText(jobGroup.rows.get(position).titleTh);

        } else if (jobGroup.rows.get(position).inputType.equals("float")) {

            summaryCard.setCardBackgroundColor(0xffffffff);

            buttonLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            headerText.setVisibility(View.GONE);
            textLayout.setVisibility(View.VISIBLE);
            radio2Layout.setVisibility(View.GONE);
            radio3Layout.setVisibility(View.GONE);

            titleText.setText(jobGroup.rows.get(position).titleTh);
            unitText.setText(jobGroup.rows.get(position).unit);

            // An empty value is shown as "0". Because the watcher is already attached, this
            // setText also writes "0" back into the row.
            valueEdit.setText((jobGroup.rows.get(position).value.equals("")) ?
                    "0" : jobGroup.rows.get(position).value);

        } else if (jobGroup.rows.get(position).inputType.equals("boolean")) {

            summaryCard.setCardBackgroundColor(0xffffffff);

            buttonLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            headerText.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            radio1Layout.setVisibility(View.VISIBLE);
            radio2Layout.setVisibility(View.GONE);
            radio3Layout.setVisibility(View.GONE);

            titleText.setText(jobGroup.rows.get(position).titleTh);
            unitText.setText(jobGroup.rows.get(position).unit);

            // Any value other than "true", including empty, checks nothing and is stored as
            // "false". So after binding, a boolean row always holds "true" or "false".
            if (!jobGroup.rows.get(position).value.equals("")){
                if (jobGroup.rows.get(position).value.equals("true")) {
                    pipeCheck.setChecked(true);
                    pendingValue = "true";
                    if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                } else {
                    pipeCheck.setChecked(false);
                    pendingValue = "false";
                    if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                }
            } else {
                pipeCheck.setChecked(false);
                pendingValue = "false";
                if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
            }

        } else if (jobGroup.rows.get(position).inputType.equals("radio")) {

            summaryCard.setCardBackgroundColor(0xffffffff);

            buttonLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            headerText.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);

            // Rows with unit "speed" use the three-way radio group. An empty value defaults to the
            // first radio and stores "1".
            if (jobGroup.rows.get(position).unit.equals("speed")) {
                radio2Layout.setVisibility(View.GONE);
                radio3Layout.setVisibility(View.VISIBLE);

                // A non-empty value other than "1", "2" or "3" matches none of the inner branches,
                // so the radios and the stored value are left as they were.
                if (!jobGroup.rows.get(position).value.equals("")){
                    if (jobGroup.rows.get(position).value.equals("1")) {
                        radio1.setChecked(true);
                        radio2.setChecked(false);
                        radio3.setChecked(false);
                        pendingValue = "1";
                        if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                    } else if (jobGroup.rows.get(position).value.equals("2")) {
                        radio1.setChecked(false);
                        radio2.setChecked(true);
                        radio3.setChecked(false);
                        pendingValue = "2";
                        if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                    } else if (jobGroup.rows.get(position).value.equals("3")) {
                        radio1.setChecked(false);
                        radio2.setChecked(false);
                        radio3.setChecked(true);
                        pendingValue = "3";
                        if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                    }
                } else {
                    radio1.setChecked(true);
                    radio2.setChecked(false);
                    radio3.setChecked(false);
                    pendingValue = "1";
                    if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                }

            } else {
                // The units "sound" and "sound_error" only change the drawables on the yes/no
                // pair. In both, and in the default pair below, any value but "true" selects no
                // and stores "false".
                if (jobGroup.rows.get(position).unit.equals("sound")) {
                    radio2Layout.setVisibility(View.VISIBLE);
                    radio3Layout.setVisibility(View.GONE);
                    yesRadio.setBackgroundResource(R.drawable.btn_summ_sound);
                    noRadio.setBackgroundResource(R.drawable.btn_summ_nosound);
                    if (!jobGroup.rows.get(position).value.equals("")){
                        if (jobGroup.rows.get(position).value.equals("true")) {
                            yesRadio.setChecked(true);
                            noRadio.setChecked(false);
                            pendingValue = "true";
                            if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                        } else {
                            yesRadio.setChecked(false);
                            noRadio.setChecked(true);
                            pendingValue = "false";
                            if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                        }
                    } else {
                        yesRadio.setChecked(false);
                        noRadio.setChecked(true);
                        pendingValue = "false";
                        if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                    }

                } else if (jobGroup.rows.get(position).unit.equals("sound_error")){
                    radio2Layout.setVisibility(View.VISIBLE);
                    radio3Layout.setVisibility(View.GONE);
                    yesRadio.setBackgroundResource(R.drawable.btn_summ_nosound);
                    noRadio.setBackgroundResource(R.drawable.btn_summ_sounderror);
                    if (!jobGroup.rows.get(position).value.equals("")){
                        if (jobGroup.rows.get(position).value.equals("true")) {
                            yesRadio.setChecked(true);
                            noRadio.setChecked(false);
                            pendingValue = "true";
                            if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                        } else {
                            yesRadio.setChecked(false);
                            noRadio.setChecked(true);
                            pendingValue = "false";
                            if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                        }
                    } else {
                        yesRadio.setChecked(false);
                        noRadio.setChecked(true);
                        pendingValue = "false";
                        if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                    }

                } else {
                    // Default yes/no pair keeps whatever backgrounds the layout defines.
                    radio2Layout.setVisibility(View.VISIBLE);
                    radio3Layout.setVisibility(View.GONE);
                    if (!jobGroup.rows.get(position).value.equals("")){
                        if (jobGroup.rows.get(position).value.equals("true")) {
                            yesRadio.setChecked(true);
                            noRadio.setChecked(false);
                            pendingValue = "true";
                            if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                        } else {
                            yesRadio.setChecked(false);
                            noRadio.setChecked(true);
                            pendingValue = "false";
                            if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                        }
                    } else {
                        yesRadio.setChecked(false);
                        noRadio.setChecked(true);
                        pendingValue = "false";
                        if (position >= 0) jobGroup.rows.get(position).value = pendingValue;
                    }
                }
            }

            titleText.setText(jobGroup.rows.get(position).titleTh);
            unitText.setText(jobGroup.rows.get(position).unit);

        }else if (jobGroup.rows.get(position).inputType.equals("file")) {

            summaryCard.setCardBackgroundColor(0xffffffff);

            buttonLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            headerText.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            radio2Layout.setVisibility(View.VISIBLE);
            radio3Layout.setVisibility(View.GONE);
            imageCard.setVisibility(View.VISIBLE);

            // On file rows the yes/no radios are reused as camera and album buttons, and their
            // clicks go to launchPictureSelect instead of storing a value.
            yesRadio.setBackgroundResource(R.drawable.ic_profile_camera);
            noRadio.setBackgroundResource(R.drawable.ic_profile_album);

            // File rows show the English title, which is also the text entered when a photo row is
            // added.
            titleText.setText(jobGroup.rows.get(position).titleEn);
            unitText.setText(jobGroup.rows.get(position).unit);
            String jobStaff = jobGroup.rows.get(position).staffChecked;
            String jobMessage = jobGroup.rows.get(position).staffComment;

            // The staff message area is shown only when both the checked text and the comment are
            // non-empty.
            if(!jobStaff.equals("") && !jobMessage.equals("")){
                staffMessageLayout.setVisibility(View.VISIBLE);
            }

            // Only the last photo row, whose order equals photoCount, offers to add another, and
            // only while under the limit. With 5 photos, only the row with order 5 shows the
            // button.
            if((jobGroup.rows.get(position).order == photoCount) && (photoCount < maxPhotos)){
                addPhotoButton.setVisibility(View.VISIBLE);
            }

            Log.e(logTag, "intPos = " + position );
            Log.e(logTag, "mJob.value.get(intPos).value = " + jobGroup.rows.get(position).value );

            // A null or blank value is replaced by an image name from the service header arrays:
            // titles for "before_image", subtitles for any other unit. The row's order must be a
            // valid index into the chosen array.
            if (jobGroup.rows.get(position).value == null) jobGroup.rows.get(position).value = "";
            if (jobGroup.rows.get(position).value.trim().equals("")) {
                jobGroup.rows.get(position).value = (jobGroup.rows.get(position).unit.equals("before_image")) ?
                        Tab_JobList_Summary_Multi_service.headerTitles[jobGroup.rows.get(position).order] :
                        Tab_JobList_Summary_Multi_service.headerSubtitles[jobGroup.rows.get(position).order];
            }
            // The image is requested on every bind, so scrolling a file row back into view
            // downloads it again.
            if (position >= 0) {
                loadImage(jobGroup.rows.get(position).unit, jobGroup.rows.get(position).value);
            }


            checkedText.setText(jobGroup.rows.get(position).staffChecked);
            commentText.setText(jobGroup.rows.get(position).staffComment);

        } else if (jobGroup.rows.get(position).inputType.equals("textarea")) {

            summaryCard.setCardBackgroundColor(0xffffffff);

            buttonLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
            headerText.setVisibility(View.GONE);
            moreLayout.setVisibility(View.VISIBLE);

            // Runs moreEdit's watcher first, so an empty value is already stored as "0". The
            // following valueEdit setText then writes "0" or the existing text again.
            moreEdit.setText(jobGroup.rows.get(position).value);
            titleMoreText.setText(jobGroup.rows.get(position).titleTh);

            valueEdit.setText((jobGroup.rows.get(position).value.equals("")) ?
                    "0" : jobGroup.rows.get(position).value);

        } else {

            summaryCard.setCardBackgroundColor(0xffffffff);

            buttonLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            headerText.setVisibility(View.GONE);

            titleText.setText(jobGroup.rows.get(position).titleTh);
            unitText.setText(jobGroup.rows.get(position).unit);

        }

        // Read-only when the job type is "13"
        if (jobType.equals("13")) {
            // Disables every input widget and relabels the confirm text. The image and the
            // add-photo controls keep their listeners.
            valueEdit.setEnabled(false);
            moreEdit.setEnabled(false);
            yesRadio.setEnabled(false);
            noRadio.setEnabled(false);
            radio1.setEnabled(false);
            radio2.setEnabled(false);
            radio3.setEnabled(false);
            pipeCheck.setEnabled(false);
            confirmText.setText("ดูลายเซ็น");
        }

    }

    /**
     * Builds the URL from the image base plus "before/" or "after/" and the name. For example
     * "before_image" with "a.jpg" gives imageUrl + "before/a.jpg". Any other unit leaves the path
     * empty, so the base URL alone is requested.
     */
    private void loadImage(String pType, String order) {
        String imgPath = "";
        if (pType.equals("before_image")) {
            imgPath = "before/" + order;
        } else if (pType.equals("after_image")) {
            imgPath = "after/" + order;
        }

        String url = AppConfig.imageUrl + imgPath;
        if (url != null && !url.equals("")) {
            // Called before each download so the HTTPS connection opened in doInBackground uses
            // the trust setup from MainActivity.
            MainActivity.installCertificateTrust();
            ImageLoadTask task = new ImageLoadTask();
            task.execute(url);
        }
    }

    /**
     * A new task is created for each bind. Its result goes into this holder's serviceImage on the
     * main thread.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        int attempts = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        /**
         * Scales so that the longer side becomes 1024 while keeping the aspect ratio, and only
         * when a side exceeds 1024. Bitmaps that already fit keep their size.
         */
        private Bitmap resizeBitmap(Bitmap bitmap) {

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int targetWidth = 1024;
            int targetHeight = 1024;
            int newWidth = 0;
            int newHeight = 0;

            Log.i("imgResize1", "Width: " + bitmap.getWidth()
                    + " Height: " + bitmap.getHeight());

            if ( (width > targetWidth) || (height > targetHeight) ) {

                // Landscape: 3000×2000 becomes 1024 wide and 2000·1024/3000 = 682 high. Integer
                // division truncates the short side.
                if (width > height) {
                    newWidth = width * targetWidth / width;
                    newHeight = height * targetWidth / width;
                } else {
                    // Portrait or square: 1500×3000 becomes 1500·1024/3000 = 512 wide and 1024
                    // high.
                    newWidth = width * targetHeight/ height;
                    newHeight = height * targetHeight/ height;
                }

            } else {
                newWidth = bitmap.getWidth();
                newHeight = bitmap.getHeight();
            }

            Log.i("imgResize2", "Width: " + newWidth
                    + " Height: " + newHeight);

            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight,true);
        }

        /**
         * Runs off the main thread. It opens the URL stream, which try-with-resources closes, and
         * decodes it in one pass with no retry.
         */
        @Override
        protected Bitmap doInBackground(String... arg0) {
            String url = arg0[0];
            Bitmap result = null;
            try {
                URL connection = new URL(url);
                try (InputStream inputStream = connection.openStream()) {
                    result = BitmapFactory.decodeStream(inputStream);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the main thread, so setting the bitmap on the view is allowed. A null result
         * leaves the image view unchanged.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                Log.i("onPostExecute", "result = null");
            } else {
                result = resizeBitmap(result);
                serviceImage.setImageBitmap(result);
            }
        }
    }

}
