/*
 * Builds one row of a job summary form from a UserSession.JobItem. The constructor finds every
 * view, attaches listeners, then calls bindItem, which picks a layout from the item's inputType
 * string and fills the controls from item.value. Every listener writes the user's choice into the
 * shared currentValue field. When position is zero or more, it also copies that value into
 * item.value, so edits land directly on the item object. Confirm, camera/album and image taps
 * leave the row by starting the signature or picture-selection activities. File rows download a
 * PNG in the background, scale it to fit 1024 pixels and show it.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import app.landenor.landenor_denki_club.MainActivity;
import app.landenor.landenor_denki_club.R;
import app.landenor.landenor_denki_club.AppConfig;

import java.io.InputStream;
import java.net.URL;

/**
 * Item, status and position are fixed at construction. Nothing here rebinds the holder to another
 * item, so each instance shows only the item it was created with.
 */
public class JobSummaryViewHolder extends RecyclerView.ViewHolder {

    private final String screenTag = "Tab_JobList_ViewHolder_Summary";
    protected TextView titleView, unitView, headerView, titleMoreView, confirmTextView;
    protected EditText valueEdit, moreEdit;
    protected LinearLayout titleLayout, buttonLayout, textLayout, moreLayout, radio1Layout, radio2Layout, radio3Layout;
    protected FrameLayout imageLayout;
    protected RadioButton yesRadio, noRadio, option1Radio, option2Radio, option3Radio;
    protected CheckBox pipeCheck;
    protected CardView summaryCard, imageCard;
    protected ImageView serviceImage;
    private Button confirmButton, cancelButton;
    /**
     * Scratch value shared by every listener and by bindItem. Each handler overwrites it before
     * copying it to item.value, so it only reflects the most recent write.
     */
    private String currentValue = "";
    private String jobStatus = "";
    /**
     * The object all listeners write into. inputType must be non-null because bindItem calls
     * equals on it. value must be non-null for the float, boolean, radio and textarea branches for
     * the same reason.
     */
    private UserSession.JobItem item;
    private Context context;
    /**
     * Adapter position given at construction. A negative value makes every handler and bindItem
     * skip writing item.value, and file rows use it to index AppConfig.session.summaryItems.
     */
    private int position;

    /**
     * The item view must contain every id looked up below. A missing id leaves a field null, and
     * the listener setup that follows would then fail.
     */
    public JobSummaryViewHolder(View itemView, UserSession.JobItem item, String jobStatus, int position) {
        super(itemView);
        // Both button handlers and both open methods cast this to Activity, so the item view must
        // come from an Activity context.
        context = itemView.getContext();
        this.item = item;
        this.position = position;
        this.jobStatus = jobStatus;

        titleView = itemView.findViewById(R.id.txtTitle);
        unitView = itemView.findViewById(R.id.txtUnit);
        headerView = itemView.findViewById(R.id.txtHeader);
        titleMoreView = itemView.findViewById(R.id.txtTitleMore);
        confirmTextView = itemView.findViewById(R.id.txtBtnConfirm);
        valueEdit = itemView.findViewById(R.id.editTxtValue);
        moreEdit = itemView.findViewById(R.id.editTxtMore);

        titleLayout = itemView.findViewById(R.id.layoutTitle);
        buttonLayout = itemView.findViewById(R.id.layoutBtn);
        textLayout = itemView.findViewById(R.id.layoutTxt);
        moreLayout = itemView.findViewById(R.id.layoutMore);
        radio1Layout = itemView.findViewById(R.id.layoutRadio1);
        radio2Layout = itemView.findViewById(R.id.layoutRadio2);
        radio3Layout = itemView.findViewById(R.id.layoutRadio3);
        imageLayout = itemView.findViewById(R.id.layoutImg);

        confirmButton = itemView.findViewById(R.id.btnConfirm);
        cancelButton = itemView.findViewById(R.id.btnCancel);
        yesRadio = itemView.findViewById(R.id.rbtn2_Yes);
        noRadio = itemView.findViewById(R.id.rbtn2_No);
        option1Radio = itemView.findViewById(R.id.rbtn3_1);
        option2Radio = itemView.findViewById(R.id.rbtn3_2);
        option3Radio = itemView.findViewById(R.id.rbtn3_3);
        pipeCheck = itemView.findViewById(R.id.chkPipe);

        serviceImage = itemView.findViewById(R.id.imgViewService);

        summaryCard = itemView.findViewById(R.id.cardSummary);
        imageCard = itemView.findViewById(R.id.cardImg);

        // The job id sent to the signature screen is the value of the first entry in
        // AppConfig.session.summaryItems. That list must be non-empty whenever this or the picture
        // handlers run.
        confirmButton.setOnClickListener(new View.OnClickListener() { //ปุ่มเซ็นเนื้องาน
            @Override
            public void onClick(View v) {
                openSignature(AppConfig.session.summaryItems.get(0).value);
            }
        });

        // Finishes the hosting Activity, closing the whole summary screen rather than just this
        // row.
        cancelButton.setOnClickListener(new View.OnClickListener() { //ปุ่มยกเลิก
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
            }
        });

        yesRadio.setOnClickListener(new View.OnClickListener() { //ถ้าเป็นเมนูกล้อง
            @Override
            public void onClick(View v) {
                // On file rows the yes radio starts picture selection with type 1. On every other
                // row it records the string "true", which bindItem reads back as checked.
                if (JobSummaryViewHolder.this.item.inputType.equals("file")) {
                    openPictSelect(1, JobSummaryViewHolder.this.item.titleTh, JobSummaryViewHolder.this.item.unit, AppConfig.session.summaryItems.get(0).value);
                } else {
                    currentValue = "true";
                    if (position >= 0) {
                        JobSummaryViewHolder.this.item.value = currentValue;
                    }
                }
            }
        });

        noRadio.setOnClickListener(new View.OnClickListener() { //ถ้าเป็นเมนูอัลบั้ม
            @Override
            public void onClick(View v) {
                // Mirror of the yes radio: type 2 for file rows, otherwise the string "false".
                if (JobSummaryViewHolder.this.item.inputType.equals("file")) {
                    openPictSelect(2, JobSummaryViewHolder.this.item.titleTh, JobSummaryViewHolder.this.item.unit, AppConfig.session.summaryItems.get(0).value);
                } else {
                    currentValue = "false";
                    if (position >= 0) {
                        JobSummaryViewHolder.this.item.value = currentValue;
                    }
                }
            }
        });

        // Each of the three option radios stores its own digit as a string. These match the "1",
        // "2" and "3" values the speed branch of bindItem reads back.
        option1Radio.setOnClickListener(new View.OnClickListener() { //ค่าความเร็ว 1
            @Override
            public void onClick(View v) {
                currentValue = "1";
                if (position >= 0) {
                    JobSummaryViewHolder.this.item.value = currentValue;
                }
            }
        });

        option2Radio.setOnClickListener(new View.OnClickListener() { //ค่าความเร็ว 2
            @Override
            public void onClick(View v) {
                currentValue = "2";
                if (position >= 0) {
                    JobSummaryViewHolder.this.item.value = currentValue;
                }
            }
        });

        option3Radio.setOnClickListener(new View.OnClickListener() { //ค่าความเร็ว 3
            @Override
            public void onClick(View v) {
                currentValue = "3";
                if (position >= 0) {
                    JobSummaryViewHolder.this.item.value = currentValue;
                }
            }
        });

        pipeCheck.setOnClickListener(new View.OnClickListener() { //ค่าเช็คว่า มีท่ออ่างไหม
            @Override
            public void onClick(View v) {
                // Reads the checkbox state after the click and stores it as "true" or "false", the
                // same strings the boolean branch recognises.
                if (JobSummaryViewHolder.this.pipeCheck.isChecked()) {
                    currentValue = "true";
                } else {
                    currentValue = "false";
                }
                if (position >= 0) {
                    JobSummaryViewHolder.this.item.value = currentValue;
                }
            }
        });

        this.valueEdit.addTextChangedListener(new TextWatcher() { //ช่องรับข้อมูลช่องบนเป็น float,int, etc.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Copies the raw text on every change with no parsing or validation here. item.value
            // can therefore hold any typed string, including an empty one.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentValue = s.toString();
                if (position >= 0) {
                    JobSummaryViewHolder.this.item.value = currentValue;
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        this.moreEdit.addTextChangedListener(new TextWatcher() { //ช่องรับข้อมูลช่องล่างเป็น textarea
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentValue = s.toString();
                if (position >= 0) {
                    // Unlike the upper field, an emptied text area is stored as "0" rather than
                    // "". This only happens when position is zero or more; otherwise currentValue
                    // keeps the raw empty text.
                    if (currentValue.equals("")) {
                        currentValue = "0";
                    }
                    JobSummaryViewHolder.this.item.value = currentValue;
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        serviceImage.setOnClickListener(new View.OnClickListener() { //อัพโหลดรูป
            public void onClick(View v) {
                // Tapping the image opens picture selection with type 3 for this row's title and
                // unit.
                openPictSelect(3, item.titleTh, item.unit, AppConfig.session.summaryItems.get(0).value);
            }
        });

        // Runs after all listeners are attached, so the setText calls inside bindItem fire the
        // text watchers. For example, a float row whose value is "" displays "0", and the
        // valueEdit watcher writes "0" back into item.value.
        bindItem(); //ทำการผูก item กับ XML
    }

    /**
     * Passes the job id and this row's jobStatus as extras. The signature activity is started
     * without asking for a result.
     */
    private void openSignature(String selectedReqJobID) {
        Intent i = new Intent(context, Tab_JobList_Summary_Signature.class);
        i.putExtra("EXTRA_JOB_ID", selectedReqJobID);
        i.putExtra("EXTRA_JOB_STATUS", this.jobStatus);
        ((Activity) context).startActivity(i);
    }

    /**
     * Starts picture selection with request code 1. The result goes to the hosting Activity's
     * onActivityResult, and this holder has no handler for it.
     */
    private void openPictSelect(int type, String name, String unit, String selectedReqJobID) {
        Intent pictSelect = new Intent(context, Tab_JobList_Summary_PictSelect.class);
        pictSelect.putExtra("EXTRA_PICT_SELECT_TYPE", type);
        pictSelect.putExtra("EXTRA_PICT_SELECT_TITLE", name);
        pictSelect.putExtra("EXTRA_PICT_SELECT_UNIT", unit);
        pictSelect.putExtra("EXTRA_PICT_SELECT_JOB", selectedReqJobID);
        ((Activity) context).startActivityForResult(pictSelect, 1);
    }

    /**
     * Header and button rows use a flat grey card; all others use a white card (-1 is opaque white
     * as an int colour). Each branch only shows or hides the layouts it names, so any other
     * visibility comes from the XML. An inputType matching none of the named strings falls through
     * to a plain title and unit row.
     */
    private void bindItem() {
        if (this.item.inputType.equals("header")) {
            this.summaryCard.setCardBackgroundColor(Color.rgb(227, 227, 227));
            this.summaryCard.setCardElevation(0.0f);
            this.buttonLayout.setVisibility(View.GONE);
            this.titleLayout.setVisibility(View.GONE);
            this.headerView.setVisibility(View.VISIBLE);
            this.headerView.setText(this.item.titleTh);
        } else if (this.item.inputType.equals("button")) {
            this.summaryCard.setCardBackgroundColor(Color.rgb(227, 227, 227));
            this.summaryCard.setCardElevation(0.0f);
            this.buttonLayout.setVisibility(View.VISIBLE);
            this.titleLayout.setVisibility(View.GONE);
            this.headerView.setVisibility(View.GONE);
            this.headerView.setText(this.item.titleTh);
        } else if (this.item.inputType.equals("float")) {
            this.summaryCard.setCardBackgroundColor(-1);
            this.buttonLayout.setVisibility(View.GONE);
            this.titleLayout.setVisibility(View.VISIBLE);
            this.headerView.setVisibility(View.GONE);
            this.textLayout.setVisibility(View.VISIBLE);
            this.radio2Layout.setVisibility(View.GONE);
            this.radio3Layout.setVisibility(View.GONE);
            this.titleView.setText(this.item.titleTh);
            this.unitView.setText(this.item.unit);
            EditText editText = this.valueEdit;
            String str = "0";
            // An empty stored value is shown as "0". The setText below fires the valueEdit
            // watcher, so with position zero or more item.value also becomes "0".
            if (!this.item.value.equals("")) {
                str = this.item.value;
            }
            editText.setText(str);
        } else if (this.item.inputType.equals("boolean")) {
            this.summaryCard.setCardBackgroundColor(-1);
            this.buttonLayout.setVisibility(View.GONE);
            this.titleLayout.setVisibility(View.VISIBLE);
            this.headerView.setVisibility(View.GONE);
            this.textLayout.setVisibility(View.GONE);
            this.radio1Layout.setVisibility(View.VISIBLE);
            this.radio2Layout.setVisibility(View.GONE);
            this.radio3Layout.setVisibility(View.GONE);
            this.titleView.setText(this.item.titleTh);
            this.unitView.setText(this.item.unit);
            // Normalises the stored value: "true" checks the box and stays "true". "" or any other
            // string, such as "yes", unchecks it and is stored as "false".
            if (this.item.value.equals("")) {
                this.pipeCheck.setChecked(false);
                this.currentValue = "false";
                if (this.position >= 0) {
                    this.item.value = this.currentValue;
                }
            } else if (this.item.value.equals("true")) {
                this.pipeCheck.setChecked(true);
                this.currentValue = "true";
                if (this.position >= 0) {
                    this.item.value = this.currentValue;
                }
            } else {
                this.pipeCheck.setChecked(false);
                this.currentValue = "false";
                if (this.position >= 0) {
                    this.item.value = this.currentValue;
                }
            }
        } else if (this.item.inputType.equals("radio")) {
            this.summaryCard.setCardBackgroundColor(-1);
            this.buttonLayout.setVisibility(View.GONE);
            this.titleLayout.setVisibility(View.VISIBLE);
            this.headerView.setVisibility(View.GONE);
            this.textLayout.setVisibility(View.GONE);
            // Speed rows use the three-option group, and "" defaults to option 1 stored as "1". A
            // value other than "", "1", "2" or "3" matches no branch, so no radio changes and
            // item.value keeps that string.
            if (this.item.unit.equals("speed")) {
                this.radio2Layout.setVisibility(View.GONE);
                this.radio3Layout.setVisibility(View.VISIBLE);
                if (this.item.value.equals("")) {
                    this.option1Radio.setChecked(true);
                    this.option2Radio.setChecked(false);
                    this.option3Radio.setChecked(false);
                    this.currentValue = "1";
                    if (this.position >= 0) {
                        this.item.value = this.currentValue;
                    }
                } else if (this.item.value.equals("1")) {
                    this.option1Radio.setChecked(true);
                    this.option2Radio.setChecked(false);
                    this.option3Radio.setChecked(false);
                    this.currentValue = "1";
                    if (this.position >= 0) {
                        this.item.value = this.currentValue;
                    }
                } else if (this.item.value.equals("2")) {
                    this.option1Radio.setChecked(false);
                    this.option2Radio.setChecked(true);
                    this.option3Radio.setChecked(false);
                    this.currentValue = "2";
                    if (this.position >= 0) {
                        this.item.value = this.currentValue;
                    }
                } else if (this.item.value.equals("3")) {
                    this.option1Radio.setChecked(false);
                    this.option2Radio.setChecked(false);
                    this.option3Radio.setChecked(true);
                    this.currentValue = "3";
                    if (this.position >= 0) {
                        this.item.value = this.currentValue;
                    }
                }
            } else if (this.item.unit.equals("sound")) {
                this.radio2Layout.setVisibility(View.VISIBLE);
                this.radio3Layout.setVisibility(View.GONE);
                this.yesRadio.setBackgroundResource(R.drawable.btn_summ_sound);
                this.noRadio.setBackgroundResource(R.drawable.btn_summ_nosound);
                if (this.item.value.equals("")) {
                    this.yesRadio.setChecked(false);
                    this.noRadio.setChecked(true);
                    this.currentValue = "false";
                    if (this.position >= 0) {
                        this.item.value = this.currentValue;
                    }
                } else if (this.item.value.equals("true")) {
                    this.yesRadio.setChecked(true);
                    this.noRadio.setChecked(false);
                    this.currentValue = "true";
                    if (this.position >= 0) {
                        this.item.value = this.currentValue;
                    }
                } else {
                    this.yesRadio.setChecked(false);
                    this.noRadio.setChecked(true);
                    this.currentValue = "false";
                    if (this.position >= 0) {
                        this.item.value = this.currentValue;
                    }
                }
            } else if (this.item.unit.equals("sound_error")) {
                this.radio2Layout.setVisibility(View.VISIBLE);
                this.radio3Layout.setVisibility(View.GONE);
                this.yesRadio.setBackgroundResource(R.drawable.btn_summ_nosound);
                this.noRadio.setBackgroundResource(R.drawable.btn_summ_sounderror);
                if (this.item.value.equals("")) {
                    this.yesRadio.setChecked(false);
                    this.noRadio.setChecked(true);
                    this.currentValue = "false";
                    if (this.position >= 0) {
                        this.item.value = this.currentValue;
                    }
                } else if (this.item.value.equals("true")) {
                    this.yesRadio.setChecked(true);
                    this.noRadio.setChecked(false);
                    this.currentValue = "true";
                    if (this.position >= 0) {
                        this.item.value = this.currentValue;
                    }
                } else {
                    this.yesRadio.setChecked(false);
                    this.noRadio.setChecked(true);
                    this.currentValue = "false";
                    if (this.position >= 0) {
                        this.item.value = this.currentValue;
                    }
                }
            } else {
                this.radio2Layout.setVisibility(View.VISIBLE);
                this.radio3Layout.setVisibility(View.GONE);
                if (this.item.value.equals("")) {
                    this.yesRadio.setChecked(false);
                    this.noRadio.setChecked(true);
                    this.currentValue = "false";
                    if (this.position >= 0) {
                        this.item.value = this.currentValue;
                    }
                } else if (this.item.value.equals("true")) {
                    this.yesRadio.setChecked(true);
                    this.noRadio.setChecked(false);
                    this.currentValue = "true";
                    if (this.position >= 0) {
                        this.item.value = this.currentValue;
                    }
                } else {
                    this.yesRadio.setChecked(false);
                    this.noRadio.setChecked(true);
                    this.currentValue = "false";
                    if (this.position >= 0) {
                        this.item.value = this.currentValue;
                    }
                }
            }
            this.titleView.setText(this.item.titleTh);
            this.unitView.setText(this.item.unit);
        } else if (this.item.inputType.equals("textarea")) {
            this.summaryCard.setCardBackgroundColor(-1);
            this.buttonLayout.setVisibility(View.GONE);
            this.titleLayout.setVisibility(View.GONE);
            this.headerView.setVisibility(View.GONE);
            this.moreLayout.setVisibility(View.VISIBLE);
            // This setText fires the moreEdit watcher first. With position zero or more, an empty
            // value is stored as "0" before the lines below read item.value. valueEdit then also
            // shows "0", and its watcher writes "0" again.
            this.moreEdit.setText(this.item.value);
            this.titleMoreView.setText(this.item.titleTh);
            EditText editText2 = this.valueEdit;
            String str2 = "0";
            if (!this.item.value.equals("")) {
                str2 = this.item.value;
            }
            editText2.setText(str2);
        } else if (this.item.inputType.equals("file")) {
            this.summaryCard.setCardBackgroundColor(-1);
            this.buttonLayout.setVisibility(View.GONE);
            this.titleLayout.setVisibility(View.VISIBLE);
            this.headerView.setVisibility(View.GONE);
            this.textLayout.setVisibility(View.GONE);
            this.radio2Layout.setVisibility(View.VISIBLE);
            this.radio3Layout.setVisibility(View.GONE);
            this.imageCard.setVisibility(View.VISIBLE);
            this.yesRadio.setBackgroundResource(R.drawable.ic_profile_camera);
            this.noRadio.setBackgroundResource(R.drawable.ic_profile_album);
            this.titleView.setText(this.item.titleTh);
            this.unitView.setText(this.item.unit);
            // Downloads only for position zero or more. The session item at this position supplies
            // the before/after unit, and index 0 supplies the job id.
            if (this.position >= 0) {
                loadImage(AppConfig.session.summaryItems.get(this.position).unit, AppConfig.session.summaryItems.get(0).value);
            }
        } else {
            this.summaryCard.setCardBackgroundColor(-1);
            this.buttonLayout.setVisibility(View.GONE);
            this.titleLayout.setVisibility(View.VISIBLE);
            this.headerView.setVisibility(View.GONE);
            this.titleView.setText(this.item.titleTh);
            this.unitView.setText(this.item.unit);
        }

        // Runs after the branch layout is set. Only the edit fields, radios and checkbox are
        // disabled; confirm, cancel and the service image still respond, so signature and picture
        // selection can still be opened.
        if (this.jobStatus.equals("4")) {
            this.valueEdit.setEnabled(false);
            this.moreEdit.setEnabled(false);
            this.yesRadio.setEnabled(false);
            this.noRadio.setEnabled(false);
            this.option1Radio.setEnabled(false);
            this.option2Radio.setEnabled(false);
            this.option3Radio.setEnabled(false);
            this.pipeCheck.setEnabled(false);

            // Only the confirm label's text changes. The button still calls openSignature, which
            // passes the same jobStatus on.
            this.confirmTextView.setText("ดูลายเซ็น");
        }
    }

    /**
     * Builds the path from the unit. For example, "before_image" with job id "123" gives
     * AppConfig.imageUrl + "before/123.png", and "after_image" uses the after/ folder. Any other
     * unit leaves the path empty, so the request goes to the base imageUrl itself.
     */
    private void loadImage(String type, String selectedReqJobID) { //เมื่อมีการอัพโหลดรูป
        String file_url = "";
        if (type.equals("before_image")) {
            file_url = "before/" + selectedReqJobID + ".png";
        } else if (type.equals("after_image")) {
            file_url = "after/" + selectedReqJobID + ".png";
        }
        String URL = AppConfig.imageUrl + file_url;
        Log.e("showimg", "URL: " + URL);
        if (URL != null && !URL.equals("")) {
            // Invoked before every download is started, ahead of the connection opened in the
            // background task.
            MainActivity.installCertificateTrust();
            // Runs asynchronously. serviceImage changes only later, when onPostExecute runs on the
            // main thread.
            new ImageLoadTask().execute(new String[]{URL});
        }
    }

    /**
     * Downloads on AsyncTask's background thread and hands the bitmap to onPostExecute on the main
     * thread, which is the only place the view is touched.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        int attempts = 0;

        public ImageLoadTask() {
        }

        /**
         * Returns null when opening or reading the URL throws, since the exception is caught and
         * only printed. BitmapFactory.decodeStream also yields null for data it cannot decode.
         */
        protected Bitmap doInBackground(String... strings) {
            String urlString = strings[0];
            Bitmap image = null;
            try {
                InputStream in = new URL(urlString).openStream();
                image = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return image;
        }

        /**
         * Caps the longer side at 1024 while keeping the aspect ratio, using integer division.
         * Images with both sides at most 1024 keep their size.
         */
        private Bitmap resizeBitmap(Bitmap bm) {
            int desWidth;
            int desHeight;
            int width = bm.getWidth();
            int height = bm.getHeight();
            Log.i("imgResize1", "Width: " + bm.getWidth() + " Height: " + bm.getHeight());
            if (width <= 1024 && height <= 1024) {
                desWidth = bm.getWidth();
                desHeight = bm.getHeight();
            } else if (width > height) {
                desWidth = (width * 1024) / width;
                desHeight = (height * 1024) / width;
            } else {
                desWidth = (width * 1024) / height;
                desHeight = (height * 1024) / height;
            }
            Log.i("imgResize2", "Width: " + desWidth + " Height: " + desHeight);
            return Bitmap.createScaledBitmap(bm, desWidth, desHeight, true);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(Bitmap result) {
            // A null result from any download or decode failure leaves serviceImage showing
            // whatever it had before.
            if (result == null) {
                Log.i("onPostExecute", "result = null");
                return;
            }
            // Scaling happens here on the main thread, just before the bitmap is placed in the
            // view.
            Bitmap finalBitMap = resizeBitmap(result);
            serviceImage.setImageBitmap(finalBitMap);
        }
    }
}
