/*
 * Shows a web page, opened from the travel points screen, in a WebView that keeps followed links
 * in the same view. CustomViewChromeClient moves full-screen content the page requests into a
 * black container and restores the saved layout when it ends. customView marks full screen, and
 * onBackPressed uses it to leave full screen before closing the screen. The page loads 500 ms
 * after onCreate, and only when the URL is non-empty.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * WebView screen that loads AppConfig.appState.travelUrl.
 */
public class Club_RewardTargetScore extends Activity {

    private WebView webView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Set only while full-screen content is shown; both the chrome client and back handling rely
     * on it.
     */
    private View customView;
    /**
     * Saved when full screen starts so it can be made the content view again afterwards.
     */
    private LinearLayout contentLayout;
    /**
     * Kept so onBackPressed can end full screen directly.
     */
    private Club_RewardTargetScore.CustomViewChromeClient chromeClient = null;

    //-------------------------------------
    // Full screen view.
    //-------------------------------------
    public class CustomViewChromeClient extends WebChromeClient {

        FrameLayout.LayoutParams layoutParams;
        // Constructor
        public CustomViewChromeClient ()
        {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        /**
         * If a full-screen view is already shown, the new one is refused by reporting it hidden at
         * once. Otherwise the normal layout is hidden, the page's view fills a black container,
         * and that container becomes the content view.
         */
        public void onShowCustomView(View view, CustomViewCallback callback) {

            if(customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // Looked up from the current layout, so this must happen before setContentView swaps
            // it out.
            contentLayout = (LinearLayout) findViewById(R.id.webViewContentView);
            contentLayout.setVisibility(View.GONE);

            customViewContainer = new FrameLayout(Club_RewardTargetScore.this);
            customViewContainer.setLayoutParams(layoutParams);
            customViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(layoutParams);
            customViewContainer.addView(view);
            customView = view;
            customViewCallback = callback;
            customViewContainer.setVisibility(View.VISIBLE);
            setContentView(customViewContainer);
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when no full-screen view is shown, so a repeated hide call changes
            // nothing.
            if (customView == null)
                return;

            customView.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            // Cleared before notifying the WebView so a later back press closes the screen
            // instead.
            customView = null;
            customViewContainer.setVisibility(View.GONE);
            customViewCallback.onCustomViewHidden();
            contentLayout.setVisibility(View.VISIBLE);
            setContentView(contentLayout);
        }
    }

    @Override
    public void onBackPressed() {
        if (customView != null)
            chromeClient.onHideCustomView();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_reward_score_view);

        webView = (WebView) findViewById(R.id.webViewRewardScore);
        chromeClient = new Club_RewardTargetScore.CustomViewChromeClient();
        webView.setWebChromeClient(chromeClient);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading here and returning true keeps every link inside this WebView.
                view.loadUrl(url);
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // travelUrl is read for this check and again when the runnable runs, 500 ms later; a null
        // or empty value leaves the page blank.
        if (AppConfig.appState.travelUrl != null && !AppConfig.appState.travelUrl.equals(""))
        {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(AppConfig.appState.travelUrl);
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity is torn down.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }
}
