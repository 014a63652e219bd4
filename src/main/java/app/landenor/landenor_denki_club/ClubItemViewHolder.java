/*
 * Binds one confirmation row from the shared AppConfig.appState and sends taps to the text-edit,
 * picture-select or address-select screens. Text rows copy a single AppState string into
 * detailView. Image rows (5–8) show a bitmap already cached on AppState. If that cache is null and
 * a URL is set, they start an ImageLoadTask instead. The task downloads on a background thread,
 * scales the image to fit within 1024 pixels, writes it back into the row's AppState bitmap field
 * and shows it, so a later bind of the same row reuses it without downloading again.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.landenor.libs.AppState;

import java.io.IOException;
import java.net.URL;

/**
 * View holder for one row of the user-confirm list. Its position (0–9) picks both what is bound
 * from AppConfig.appState and which screen a tap opens. Content is bound once, in the constructor.
 */
public class ClubItemViewHolder extends RecyclerView.ViewHolder {
    protected ImageView addImage;            // 付加画像
    protected ImageView locationImage;       // 地図
    protected ImageView detailImage;         // 画像
    protected TextView titleView;            // 題名・項目名 TextView
    protected TextView detailView;           // 項目内容 TextView
    protected LinearLayout addLayout;        // 項目内容 LinearLayout
    protected int position = 0;              // 親RecyclerView内の該当項目の位置
    protected Context context;
    /**
     * Frame around the detail image. It is made visible when a cached bitmap is shown or a
     * download starts, and it stays visible if the download fails.
     */
    protected FrameLayout imageFrame;
    /**
     * Spinner shown while ImageLoadTask runs; onPostExecute hides it again on both the success and
     * the failure path.
     */
    protected ProgressBar progressBar;

    public ClubItemViewHolder(View itemView, String title, int pos) {
        super(itemView);
        // Used to launch screens. The open* methods cast it to Activity, so the item view must
        // come from an Activity context or a tap throws ClassCastException.
        context   = (Context) itemView.getContext();
        position  = pos;
        addLayout = (LinearLayout) itemView.findViewById(R.id.layoutAdd);
        titleView = (TextView) itemView.findViewById(R.id.txtTitle);
        detailView = (TextView) itemView.findViewById(R.id.txtDetail);
        addImage = (ImageView) itemView.findViewById(R.id.imgViewAdd);
        locationImage = (ImageView) itemView.findViewById(R.id.imgViewLocation);
        detailImage = (ImageView) itemView.findViewById(R.id.imgViewDetail);
        imageFrame = (FrameLayout) itemView.findViewById(R.id.layoutImgDetail);
        progressBar = (ProgressBar) itemView.findViewById(R.id.pgBarDownload);

        titleView.setText(title);
        // Must run after the findViewById calls above, because every bind method writes into those
        // views.
        bindContent();

        // Row tap: the switch reads the position field when the click happens. Rows 0, 1, 2, 4 and
        // 9 open the text editor, rows 5–7 open the picture chooser and row 8 opens the address
        // chooser. Row 3 and any other position do nothing.
        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = position;
                Log.w("ViewHolder", "OnClick pos = " + pos);
                switch (pos) {
                    case 0:  // 受付状態
                    case 1:  // お客様名
                    case 2:  // 住所（新）
                    case 4:  // 電話番号
                    case 9:  // 故障症状
                        //表示値を編集データとして入力画面で変更する
                        openTextEdit(pos);
                        break;
                    case 5:  // 機器画像
                    case 6:  // 付加画像
                    case 7:  // 屋外写真
                        openPictSelect(pos);
                        break;
                    case 8:  // 地図用住所
                        openAddressSelect(pos);
                        break;
                    case 3:  // 重要メモ
                    break;
                    default:
                        break;
                }
            }
        });

        // A tap on the image itself repeats the row-tap routing, but only for rows 5–8.
        detailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = position;
                switch (pos) {
                    case 6:  // 付加画像
                    case 5:  // 機器画像
                    case 7:  // 屋外写真
                        openPictSelect(pos);
                        break;
                    case 8:  // 地図用住所
                        openAddressSelect(pos);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Uses request code 8, while the picture and text screens share 1, so the calling Activity's
     * result handler can tell an address selection apart. The row position is sent as
     * EXTRA_ADD_SELECT_POS.
     */
    private void openAddressSelect(int pos) {
        Intent intent = new Intent(context, Club_UserConfirm_AddressSelect.class);
        intent.putExtra("EXTRA_ADD_SELECT_POS", pos);
        ((Activity) context).startActivityForResult(intent, 8);
    }

    /**
     * Sends the row position as EXTRA_PICT_SELECT_POS with request code 1, the same code
     * openTextEdit uses.
     */
    private void openPictSelect(int pos) {
        Intent intent = new Intent(context, Club_UserConfirm_PictSelect.class);
        intent.putExtra("EXTRA_PICT_SELECT_POS", pos);
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * Sends the row position as EXTRA_TXT_EDIT_POS with request code 1.
     */
    private void openTextEdit(int pos) {
        Intent intent = new Intent(context, Club_UserConfirm_Text_Edit.class);
        intent.putExtra("EXTRA_TXT_EDIT_POS", pos);
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * Calls one bind method per row. A position outside 0–9 matches no case, so the row shows only
     * its title.
     */
    private void bindContent() {
        switch(position) {
            case 0:  // 受付状態
                bindReceptionStatus();
                break;
            case 1:  // お客様名
                bindCustomerName();
                break;
            case 2:  // 住所（新）
                bindNewAddress();
                break;
            case 3:  // 重要メモ
                bindColoredText();
                break;
            case 4:  // 電話番号
                bindPhoneNumber();
                break;
            case 5:  // 機器画像
                bindDetailImage();
                break;
            case 6:  // 付加画像
                bindAddImage();
                break;
            case 7:  // 屋外写真
                bindLocationImage();
                break;
            case 8:  // 地図用住所
                bindAddress();
                break;
            case 9:  // 故障症状
                bindFaultSymptom();
                break;
        }
    }

    /**
     * Row 8 combines text and an image. address1 goes into detailView and turns on locationImage.
     * picture3 is then handled like the other image rows, with addressBitmap as its cache. An
     * empty address still lets the image part run, and an empty URL returns after the text part.
     */
    private void bindAddress() {
        AppState appState = AppConfig.appState;
        String imageUrl = appState.picture3;
        String addText = appState.address1;

        if (addText != null && !addText.equals("")) {
            detailView.setVisibility(View.VISIBLE);
            detailView.setText(addText);
            locationImage.setVisibility(View.VISIBLE);
            addImage.setImageResource(R.drawable.ic_profile_disclousure);
        }
        Log.i("privShowAddress", "URL: " + imageUrl);
        Bitmap addImageBmp = AppConfig.appState.addressBitmap;

        if (imageUrl == null || imageUrl.equals("")) {
            return;
        }
        MainActivity.installCertificateTrust();

        // A null cache means no earlier download has filled addressBitmap, so the task fetches the
        // image and stores it. Otherwise the cached bitmap is shown straight away.
        if (addImageBmp == null) {
            new ImageLoadTask(position).execute(imageUrl);
        } else {
            imageFrame.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(addImageBmp);
        }
        // Set on both branches, including when the address text block above was skipped.
        addImage.setImageResource(R.drawable.ic_profile_disclousure);
    }

    /**
     * Row 6 uses picture1 as its URL and addImageBitmap as its cache. With no URL the method
     * returns before touching any view, so the row shows just its title.
     */
    private void bindAddImage() {
        AppState appState = AppConfig.appState;
        String imageUrl = appState.picture1;
        Bitmap  addImageBmp = appState.addImageBitmap;

        if (imageUrl == null || imageUrl.equals("")) {
            return;
        }
        MainActivity.installCertificateTrust();

        if (addImageBmp == null) {
            new ImageLoadTask(position).execute(imageUrl);
        } else {
            imageFrame.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(addImageBmp);
        }
        addImage.setImageResource(R.drawable.ic_profile_disclousure);
    }

    /**
     * Row 3 shows appState.email in a fixed ARGB colour. The row-tap switch gives row 3 no action,
     * so this text can only be displayed here.
     */
    private void bindColoredText() {
        AppState appState = AppConfig.appState;
        String coloredText = appState.email;

        if (coloredText == null || coloredText.equals("")) {
            return;
        }
        detailView.setVisibility(View.VISIBLE);
        detailView.setText(coloredText);
        detailView.setTextColor(0xffb8babc);

        addImage.setImageResource(R.drawable.ic_profile_disclousure);
    }


    /**
     * Row 7 follows the same steps as rows 5 and 6, using picture2 and locationBitmap. It writes
     * to detailImage, not to locationImage, which only row 8 makes visible.
     */
    private void bindLocationImage() {
        AppState appState = AppConfig.appState;
        String imageUrl = appState.picture2;
        Bitmap  locationBmp = appState.locationBitmap;

        if (imageUrl == null || imageUrl.equals("")) {
            return;
        }
        MainActivity.installCertificateTrust();

        if (locationBmp == null) {
            new ImageLoadTask(position).execute(imageUrl);
        } else {
            imageFrame.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(locationBmp);
        }
        addImage.setImageResource(R.drawable.ic_profile_disclousure);
    }

    /**
     * Row 2 shows appState.idCard. As in the other text binds, both null and the empty string
     * count as no value and leave detailView and addImage in their layout state.
     */
    private void bindNewAddress() {
        AppState appState = AppConfig.appState;
        String detailText = appState.idCard;

        if (detailText == null || detailText.equals("")) {
            return;
        }
        detailView.setVisibility(View.VISIBLE);
        detailView.setText(detailText);
        addImage.setImageResource(R.drawable.ic_profile_disclousure);
    }

    /**
     * Row 5 uses picture0 as its URL and detailBitmap as its cache.
     */
    private void bindDetailImage() {
        AppState appState = AppConfig.appState;
        String imageUrl = appState.picture0;
        Bitmap  detailImageBmp = appState.detailBitmap;

        if (imageUrl == null || imageUrl.equals("")) {
            return;
        }
        MainActivity.installCertificateTrust();

        if (detailImageBmp == null) {
            new ImageLoadTask(position).execute(imageUrl);
        } else {
            imageFrame.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(detailImageBmp);
        }
        addImage.setImageResource(R.drawable.ic_profile_disclousure);
    }

    /**
     * Row 1 shows appState.lastName, with the same empty check as the other text rows.
     */
    private void bindCustomerName() {
        AppState appState = AppConfig.appState;
        String detailText = appState.lastName;

        if(detailText == null || detailText.equals("")) {
            return;
        }
        detailView.setVisibility(View.VISIBLE);
        detailView.setText(detailText);
        addImage.setImageResource(R.drawable.ic_profile_disclousure);
    }

    /**
     * Row 9 shows appState.licensePlate.
     */
    private void bindFaultSymptom() {
        AppState appState = AppConfig.appState;
        String text = appState.licensePlate;

        if(text == null || text.equals("")) {
            return;
        }
        detailView.setVisibility(View.VISIBLE);
        detailView.setText(text);
        addImage.setImageResource(R.drawable.ic_profile_disclousure);
    }

    /**
     * Row 0 shows appState.firstName.
     */
    private void bindReceptionStatus() {
        AppState appState = AppConfig.appState;
        String detailText = appState.firstName;

        if (detailText == null || detailText.equals("")) {
            return;
        }
        detailView.setVisibility(View.VISIBLE);
        detailView.setText(detailText);
        addImage.setImageResource(R.drawable.ic_profile_disclousure);
    }

    /**
     * Row 4 shows appState.tel.
     */
    private void bindPhoneNumber() {
        AppState appState = AppConfig.appState;
        String detailText = appState.tel;

        if(detailText == null || detailText.equals("")) {
            return;
        }
        detailView.setVisibility(View.VISIBLE);
        detailView.setText(detailText);
        addImage.setImageResource(R.drawable.ic_profile_disclousure);
    }

    /**
     * Downloads one image for the row given at construction. AsyncTask runs onPreExecute and
     * onPostExecute on the UI thread and doInBackground off it, so only the first two touch views.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Row index, shadowing the holder's field. It picks which AppState bitmap cache receives
         * the result.
         */
        int position = 0;

        public ImageLoadTask(int pos) {
            this.position = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            imageFrame.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used. Any exception (bad URL, network error) is caught and
            // gives null. BitmapFactory also returns null for data it cannot decode, and
            // onPostExecute treats null as no image.
            String url = urls[0];
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream(new URL(url).openStream());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // On failure only the spinner is hidden. The frame stays visible and the cache stays
            // null, so the next bind of this row downloads again.
            if (result == null) {
                Log.i("onPostExecute", "result = null");
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                try {
                    result = resizeBitmap(result);
                } catch (IOException e) {
                    e.printStackTrace();
                    result = null;
                }

                // 取得した画像を該当項目のキャッシュに保存
                if (position == 5) {
                    // Rows 5–8 each own one cache field. These must be the same fields the bind
                    // methods read, or a cached image would never be found.
                    AppConfig.appState.detailBitmap = result;
                } else if (position == 6) {
                    AppConfig.appState.addImageBitmap = result;
                } else if (position == 7) {
                    AppConfig.appState.locationBitmap = result;
                } else if (position == 8) {
                    AppConfig.appState.addressBitmap = result;
                }
                // Shown for any position, because the view update sits outside the if-chain.
                detailImage.setImageBitmap(result);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Scales so the longer side is at most 1024 pixels while keeping the aspect ratio. For
         * example, 3000×2000 gives 1024 × (2000·1024/3000) = 1024×682 after integer division, and
         * 800×1600 gives 512×1024. Images within 1024×1024 keep their size but still pass through
         * createScaledBitmap.
         */
        private Bitmap resizeBitmap(Bitmap bitmap) throws IOException {
            final int WIDTH_MAX = 1024;
            final int HEIGHT_MAX = 1024;
            int newWidth = 0, newHeight = 0;

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Log.i("imgResize1", "Width: "+bitmap.getWidth()+" Height: "+bitmap.getHeight());
            if (width > WIDTH_MAX || height > HEIGHT_MAX) {
                // Square images over the limit take the else branch, where dividing by the height
                // gives the same result: 2048×2048 becomes 1024×1024.
                if (width > height) {
                    newWidth = width * WIDTH_MAX / width;
                    newHeight = height * WIDTH_MAX / width;
                } else {
                    newWidth = width * HEIGHT_MAX / height;
                    newHeight = height * HEIGHT_MAX / height;
                }
            } else {
                newWidth = bitmap.getWidth();
                newHeight = bitmap.getHeight();
            }
            Log.i("imgResize2", "Width: "+newWidth+" Height: "+newHeight);
            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        }
    }
}
