/*
 * Shows the details of one error code passed in the ERROR_CODE extra: it fetches the record
 * through ApiClient.loadNewsArticle and fills the code, title and detail views, using the Thai
 * fields when the device language is "th" and English ones in every other case. When the record
 * has a video link, an embedded YouTube player loads in a WebView. The back button and the system
 * back key both close the screen.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.landenor.libs.UserSession;
import app.landenor.landenor_denki_club.MainActivity;
import app.landenor.landenor_denki_club.R;

@SuppressLint("LongLogTag")
public class Tab_ErrorCode_Detail extends Activity {

    private Context appContext;
    private String language = "en";
    private final String logTag = "Tab_ErrorCode_Detail";
    private String errorCode = "";
    private TextView errorCodeText, titleText, detailText;
    private WebView videoView;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Window window = this.getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // On API 21 and later, it asks for dark status-bar icons and sets the status bar colour
        // from the app colour resource.
        if (Build.VERSION.SDK_INT >= 21) {

            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.club19_main_status_bar));
        }

        setContentView(R.layout.club19_error_code_detail);

        Bundle b = getIntent().getExtras();

        // Without extras the code stays empty, so loadErrorDetail makes no request and the views
        // keep their layout text.
        if (null != b) {
            // getString can return null when the key is absent; loadErrorDetail checks for both
            // null and empty before any request.
            errorCode = b.getString("ERROR_CODE");
            Log.i(logTag, "bundle = " + errorCode);
        } else {
            errorCode = "";
            Log.i(logTag, "bundle = " + "Null");
        }

        appContext = getApplicationContext();
        // Only the language part of the locale is kept, so any Thai locale gives "th".
        language = this.getResources().getConfiguration().locale.getLanguage();
        this.initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(logTag, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(logTag, "onPause");
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(logTag, "onRestart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(logTag, "onResume");
    }

    private void initViews() {
        backButton = this.findViewById(R.id.imgBtnDetailExit);
        errorCodeText = this.findViewById(R.id.txtErrorCode);
        titleText = this.findViewById(R.id.txtTitle);
        detailText = this.findViewById(R.id.txtDetail);

        videoView = this.findViewById(R.id.videoView);
        videoView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        videoView.setWebViewClient(new TitleWebViewClient());
        // JavaScript is turned on so the embedded player page can run in the WebView.
        videoView.getSettings().setJavaScriptEnabled(true);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });

        MainActivity.installCertificateTrust();

        loadErrorDetail();
    }

    private void loadErrorDetail() {

        ApiClient client = new ApiClient();

        // No request is made for a null or empty code, so the screen stays unchanged.
        if (null != errorCode && !errorCode.equals("")) {

            client.loadNewsArticle(errorCode, new ApiClient.NewsArticleCallback() {

                @Override
                public void onSuccess(app.landenor.libs.ErrorCodeInfo data) {

                    errorCodeText.setText("Error code " + errorCode);

                    if (null != language && language.equals("th")) {
                        titleText.setText(data.titleTh);
                        detailText.setText(data.detailTh);
                    } else {
                        titleText.setText(data.titleEn);
                        detailText.setText(data.detailEn);
                    }

                    // Keep only the video id after the 17-character link prefix
                    if (null != data.urlVideo && data.urlVideo.length() >= 17) {
                        // Example: a 28-character link keeps characters 17 to 27, an 11-character
                        // id; a link exactly 17 characters long gives an empty id, and the embed
                        // URL is still loaded.
                        String id = data.urlVideo.substring(17, data.urlVideo.length());

                        // autoplay=1 starts the video on load, and vq=small requests a small
                        // quality.
                        videoView.loadUrl("http://www.youtube.com/embed/" + id + "?autoplay=1&vq=small");
                    }
                }

                @Override
                public void onFailure(String message) {

                    // On failure the views show placeholders instead of the layout's default text.
                    errorCodeText.setText("Error code");
                    titleText.setText("-");
                    detailText.setText("-");
                }

            });
        }
    }

    /**
     * The back button and onBackPressed both end the screen through this method.
     */
    private void closeScreen() {
        finish();
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    /**
     * After each page finishes loading, the activity title becomes the page's title.
     */
    class TitleWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            setTitle(view.getTitle());
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }
}
