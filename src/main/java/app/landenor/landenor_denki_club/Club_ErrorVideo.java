/*
 * Shows an error video page in a WebView and supports its fullscreen mode. FullscreenChromeClient
 * replaces the screen content with a black full-size container holding the player's view, and puts
 * the normal layout back when fullscreen ends. The customView field marks whether fullscreen is
 * on: the back key and both callbacks check it.
 */
package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class Club_ErrorVideo extends Activity {

    private View customView;
    private FrameLayout fullscreenContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private LinearLayout contentView;
    /**
     * Kept so onBackPressed can leave fullscreen through the same code that WebView calls.
     */
    private FullscreenChromeClient chromeClient = null;

    public class FullscreenChromeClient extends WebChromeClient {
        /**
         * Used for both the container and the player view so they fill the screen.
         */
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public void onHideCustomView() {
            // A null customView means fullscreen is off, and contentView may not be set yet, so
            // there is nothing to undo.
            if (customView == null) {
                return;
            }
            customView.setVisibility(View.GONE);
            fullscreenContainer.removeView(customView);
            customView = null;
            fullscreenContainer.setVisibility(View.GONE);
            // Tells WebView that fullscreen has ended so it can take its view back.
            customViewCallback.onCustomViewHidden();
            contentView.setVisibility(View.VISIBLE);
            // Puts the saved layout back as the screen content.
            setContentView(contentView);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second fullscreen request is refused at once while one is showing.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // Saved before the content is swapped so onHideCustomView can restore it.
            contentView = (LinearLayout) findViewById(R.id.webViewContentView);
            contentView.setVisibility(View.GONE);

            fullscreenContainer = new FrameLayout(Club_ErrorVideo.this);
            fullscreenContainer.setLayoutParams(layoutParams);
            fullscreenContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(layoutParams);

            fullscreenContainer.addView(view);

            customView = view;
            customViewCallback = callback;
            fullscreenContainer.setVisibility(View.VISIBLE);

            // Replaces the whole screen content, so the normal layout stays hidden until
            // onHideCustomView.
            setContentView(fullscreenContainer);

        }
    }

    /**
     * While fullscreen, back ends fullscreen instead of closing the screen.
     */
    @Override
    public void onBackPressed() {
        if (customView != null) {
            chromeClient.onHideCustomView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.club_error_video);

        WebView myWebView = (WebView) findViewById(R.id.webViewError);

        chromeClient = new FullscreenChromeClient();

        myWebView.setWebChromeClient(chromeClient);
        // Returning false keeps links opening inside this WebView rather than in another app.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        // Scripts on the loaded page run only with this turned on.
        myWebView.getSettings().setJavaScriptEnabled(true);

        myWebView.loadUrl("https://www.youtube.com/watch?v=1_R5v7KrSbo");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
