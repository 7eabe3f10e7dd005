/*
 * Shows a page from the "url" intent extra in a WebView with JavaScript, DOM storage, databases
 * and file access enabled, plus a back view that finishes the activity, a loader overlay and a
 * progress bar. The loader is hidden when a page finishes and nothing here shows it again, while
 * the progress bar is reset and shown on each page start, advanced by the chrome client and hidden
 * when the page finishes. The back key walks the WebView history before leaving. Setup and the
 * WebView's resume and pause are skipped while ToolbarActivity is recreating the activity.
 */
package tv.tok.realmadridchina.ui.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.R;

public class WebActivity extends ToolbarActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private View loader;

    private String url;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String urlExtra = getIntent().getStringExtra("url");
        // An empty or missing extra leaves url at its previous value.
        if (!TextUtils.isEmpty(urlExtra))
            url = urlExtra;
        if (!isRecreating()) {
            setContentView(R.layout.activity_web);
            final View backView = findViewById(R.id.web_back);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            webView = (WebView) findViewById(R.id.web_webview);
            webView.setWebViewClient(new PageClient());
            webView.setWebChromeClient(new ChromeClient());
            final WebSettings settings = webView.getSettings();
            // Render priority is only set below API 18.
            if (Build.VERSION.SDK_INT < 18)
                settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAppCacheEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setGeolocationEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setJavaScriptEnabled(true);
            // Lets pages start audio and video without a tap on API 17 and later.
            if (Build.VERSION.SDK_INT >= 17)
                settings.setMediaPlaybackRequiresUserGesture(false);
            progressBar = (ProgressBar) findViewById(R.id.web_progress);
            loader = findViewById(R.id.web_loader);
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the activity's resume to the WebView; skipped when setup never ran on this
        // instance.
        if (!isRecreating() && webView != null)
            webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isRecreating() && webView != null)
            webView.onPause();
    }

    @Override
    public void onBackPressed() {
        // Goes back one page in the WebView's history while there is one; only on the first page
        // does the key close the activity.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    private void hideLoader() {
        loader.setVisibility(View.INVISIBLE);
    }

    private class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            AppState.logDebug("RMC.WebActivity", "onPageStarted: " + url);
            // Progress restarts from 0 for each new page; ChromeClient then moves it toward 100.
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            AppState.logDebug("RMC.WebActivity", "onPageFinished: " + url);
            hideLoader();
            progressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * API 23 callback that converts its request and error into the older signature so both
         * paths log the same way, passing a null description or URL on as null.
         */
        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            final CharSequence description = error.getDescription();
            final Uri url = request.getUrl();
            onReceivedError(view, error.getErrorCode(), description != null ? description.toString() :
                    null, url != null ? url.toString() : null);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            AppState.logDebug("RMC.WebActivity", "onReceivedError: " + errorCode + ", " + description + ", " + failingUrl);
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100, matching the progress bar's default maximum.
            progressBar.setProgress(newProgress);
        }
    }
}
