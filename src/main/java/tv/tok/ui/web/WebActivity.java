package tv.tok.ui.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import tv.tok.R;
import tv.tok.Analytics;
import tv.tok.TokTvConfig;
import tv.tok.BaseActivity;
import tv.tok.util.StringUtils;

/**
 * Activity showing a web page, reporting the load result to analytics and
 * offering to open the page in an external browser.
 */
public class WebActivity extends BaseActivity {

    private static final String logTag = TokTvConfig.logTagPrefix + ".WebActivity";

    /**
     * A static main-looper handler, so the load timeout runs on the UI thread. onDestroy removes
     * the pending task so it does not fire after the activity is gone.
     */
    private static final Handler mainHandler2 = new Handler(Looper.getMainLooper());

    //
    // Member variables.
    //
    /**
     * Category of the analytics events (if any: the value here would be null).
     */
    private String analyticsCategory;

    /**
     * Action for 'page loaded' analytics events (if any: the value here would be null).
     */
    private String analyticsActionLoaded;

    /**
     * Action for 'page failed' analytics events (if any: the value here would be null).
     */
    private String analyticsActionFailed;

    /**
     * Label of the analytics events (if any: the value here would be null).
     */
    private String analyticsLabel;

    /**
     * Initial URL.
     */
    private String url;

    /**
     * Current (requested) URL.
     */
    private String currentUrl;

    /**
     * WebView instance.
     */
    private WebView webView;

    /**
     * Progress bar.
     */
    private ProgressBar progressBar;

    /**
     * Loader view.
     */
    private View loader;

    /**
     * Set to true once the first page has finished loading.
     */
    private boolean pageFinished;

    /**
     * Set to true if back can be pressed.
     */
    private boolean canFinish;

    /**
     * Set to true if further navigation should be handed to an external app.
     */
    private boolean openExternally;

    /**
     * Start time of page load.
     */
    private long pageStartTime;

    /**
     * Task allowing the user to leave once the page load has taken too long.
     */
    private Runnable loadTimeoutTask;

    public WebActivity() {
        super(R.layout.toktv_activity_adweb);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get values.
        final Intent intent = getIntent();

        // Each extra is trimmed, and a missing or blank value leaves the field null. Analytics
        // events are sent only when category, label and the matching action are all non-null.
        final String analyticsCategoryIn = StringUtils.trim(intent.getStringExtra("analytics_category"));
        if (!StringUtils.isEmpty(analyticsCategoryIn)) {
            analyticsCategory = analyticsCategoryIn;
        }

        final String analyticsActionLoadedIn = StringUtils.trim(intent.getStringExtra("analytics_action_loaded"));
        if (!StringUtils.isEmpty(analyticsActionLoadedIn)) {
            analyticsActionLoaded = analyticsActionLoadedIn;
        }

        final String analyticsActionFailedIn = StringUtils.trim(intent.getStringExtra("analytics_action_failed"));
        if (!StringUtils.isEmpty(analyticsActionFailedIn)) {
            analyticsActionFailed = analyticsActionFailedIn;
        }

        final String analyticsLabelIn = StringUtils.trim(intent.getStringExtra("analytics_label"));
        if (!StringUtils.isEmpty(analyticsLabelIn)) {
            analyticsLabel = analyticsLabelIn;
        }

        // A missing or blank "url" extra leaves url null, which ends the activity below.
        final String urlIn = StringUtils.trim(intent.getStringExtra("url"));
        if (!StringUtils.isEmpty(urlIn)) {
            url = urlIn;
        }

        // Ensure valid values.
        if (StringUtils.isEmpty(url)) {
            // There is nothing to show without a URL, so the user gets a generic error and the
            // activity closes. webView stays null in this case.
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();

        } else if (!isRecreating()) {
            // Prepare the UI.
            setHomeAsUp(false);
            setActionBarTitle(R.string.blank);

            // Set initial state.
            pageFinished = false;
            // Back is ignored until allowFinish runs, either after the first page finishes
            // or when the 15 s timeout fires.
            canFinish = false;
            openExternally = false;
            // Zero means no page has started yet. onPageStarted records the start time only while
            // this is still zero.
            pageStartTime = 0;

            // Prepare the webview.
            webView = (WebView) findViewById(R.id.toktv_webview);
            webView.setWebViewClient(new PageWebViewClient());
            webView.setWebChromeClient(new ProgressChromeClient());

            // Set up the WebSettings.
            final WebSettings webSettings = webView.getSettings();

            // setRenderPriority is deprecated from API 18, so it is set only on older releases.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            }

            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setJavaScriptEnabled(true);

            // setMediaPlaybackRequiresUserGesture exists from API 17. Turning it off lets media
            // start without a tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            }

            // Other views.
            progressBar = (ProgressBar) findViewById(R.id.toktv_webprogress);
            loader = findViewById(R.id.toktv_webloader);

            // Initial load.
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The task is null if no page ever started.
        if (loadTimeoutTask != null) {
            mainHandler2.removeCallbacks(loadTimeoutTask);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // webView is null when the URL was missing or setup was skipped while recreating.
        if (!isRecreating() && (webView != null)) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!isRecreating() && (webView != null)) {
            webView.onPause();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed until leaving is allowed.
        if (canFinish) {
            finish();
        }
    }

    /**
     * Allows leaving the activity (back and home-as-up).
     */
    private void allowFinish() {
        // Both the timeout and the first page finish call this, so it must stay idempotent. The
        // timeout task is never cancelled on page finish.
        if (!canFinish) {
            canFinish = true;
            setHomeAsUp(true);
        }
    }

    /**
     * Hides the loader, hands further navigation to external apps and, if possible,
     * offers an action for opening the current URL in the default browser.
     */
    private void offerExternalBrowser() {
        allowFinish();
        // From now on, shouldOverrideUrlLoading sends every navigation to an external app.
        openExternally = true;
        loader.setVisibility(View.INVISIBLE);

        // If we can parse the URL and there's a target app (browser) corresponding
        // to the intent required to load it, then we offer that option.
        if (!StringUtils.isEmpty(currentUrl)) {
            // resolveActivity returns null when no app matches. The resulting exception lands in
            // the catch and becomes an error toast.
            try {
                final Uri uri = Uri.parse(currentUrl);
                final Intent resolutionIntent = new Intent(Intent.ACTION_VIEW, uri);
                final ResolveInfo resolveInfo = getPackageManager().resolveActivity(resolutionIntent, PackageManager.MATCH_DEFAULT_ONLY);
                final String packageName = resolveInfo.activityInfo.packageName;
                // Falls back to the package name when the app has no label.
                final CharSequence packageLabel =  getPackageManager().getApplicationLabel(resolveInfo.activityInfo.applicationInfo);

                setMenuItems(new ActionItem[]{
                        new ActionItem(R.drawable.toktv_action_launch,
                                getString(R.string.toktv_launch_browser, packageLabel != null ? packageLabel : packageName),
                                true,
                                new BackHandler() {
                                    @Override
                                    public void onBack() {
                                        try {
                                            // The system opens the default browser, or a chooser
                                            // when none is set. The catch below turns failures into a toast.
                                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intent);
                                        } catch (Throwable e) {
                                            Log.e(logTag, "error launching browser", e);
                                            Toast.makeText(WebActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                });

            } catch (Throwable e) {
                Log.e(logTag, "error resolving browser", e);
                Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Notifies about progress and title changes.
     */
    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            setActionBarTitle(title);
        }
    }

    /**
     * Updates the UI state with basic loading notifications.
     */
    private class PageWebViewClient extends WebViewClient {

        /**
         * Set to true when an error is received for the current URL, so that
         * the failure is reported on analytics.
         */
        private boolean errorReceived;

        PageWebViewClient() {
            errorReceived = false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 overload forwards to the string variant, so both API paths share one
            // rule.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            TokTvConfig.logDebug(logTag, "shouldOverrideUrlLoading: " + url);

            boolean handled;

            // Before the first page finishes, the WebView follows links itself. The default super
            // implementation returns false.
            if (openExternally) {
                // Try to resolve an external app.
                try {
                    // Throws when no app handles the URL. The WebView then loads it instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                    // Returning true stops the WebView from loading the URL itself.
                    handled = true;

                } catch (Throwable e) {
                    Log.e(logTag, "error resolving an app for handling URL: " + url, e);

                    handled = super.shouldOverrideUrlLoading(view, url);
                }

            } else {
                handled = super.shouldOverrideUrlLoading(view, url);
            }

            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            TokTvConfig.logDebug(logTag, "onPageStarted: " + url);

            // Track the last URL that was being loaded.
            currentUrl = url;

            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);

            // On the first page start, record the time and schedule the load timeout.
            if (pageStartTime == 0) {
                pageStartTime = SystemClock.elapsedRealtime();

                // Guards against posting a second timeout.
                if (loadTimeoutTask == null) {
                    loadTimeoutTask = new Runnable() {

                        @Override
                        public void run() {
                            allowFinish();
                        }
                    };

                    // After 15000 ms (15 s), the user may leave even if the page is still loading.
                    mainHandler2.postDelayed(loadTimeoutTask, 15000L);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            TokTvConfig.logDebug(logTag, "onPageFinished: " + url);

            // Hidden on every finish, including redirects and later navigations.
            progressBar.setVisibility(View.INVISIBLE);

            // Only the first finished load is handled.
            if (!pageFinished) {
                // Later finishes do not report to analytics again or rebuild the menu.
                pageFinished = true;
                offerExternalBrowser();

                // Only set by errors whose URL equals currentUrl.
                if (errorReceived) {
                    if ((analyticsCategory != null) && (analyticsActionFailed != null) && (analyticsLabel != null)) {
                        Analytics.track(WebActivity.this, analyticsCategory, analyticsActionFailed, analyticsLabel, false);
                    }

                } else {
                    if ((analyticsCategory != null) && (analyticsActionLoaded != null) && (analyticsLabel != null)) {
                        // Load time is reported only for successful loads.
                        Analytics.track(WebActivity.this, analyticsCategory, analyticsActionLoaded, analyticsLabel,
                                SystemClock.elapsedRealtime() - pageStartTime, false);
                    }
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The API 23 overload maps onto the legacy callback. Description and URL may be null.
            final CharSequence description = error.getDescription();
            final Uri url = request.getUrl();

            onReceivedError(
                    view,
                    error.getErrorCode(),
                    description != null ? description.toString() : null,
                    url != null ? url.toString() : null);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Only errors for the current URL count.
            if ((failingUrl != null) && failingUrl.equals(currentUrl)) {
                TokTvConfig.logDebug(logTag, "onReceivedError: " + errorCode + ", " + description + ", " + failingUrl);

                errorReceived = true;
            }
        }
    }
}
