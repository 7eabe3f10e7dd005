/*
 * Full-screen message shown in a WebView. The "type" extra picks inline HTML, which is wrapped by
 * StringUtils.wrapHtml, or a URL to load, and the "message" extra holds the body or address. Both
 * values are saved with the instance state, and on recreation the saved values are used instead of
 * the intent. Back presses do nothing, and the button finishes the activity.
 */
package tv.tok;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import tv.tok.util.StringUtils;

public class TokTvMessageActivity extends BaseActivity
{
    private String messageType;
    private String messageBody;

    public TokTvMessageActivity() {
        super(R.layout.toktv_activity_message);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            messageType = savedInstanceState.getString("type");
            messageBody = savedInstanceState.getString("message");

        } else {
            messageType = getIntent().getStringExtra("type");
            messageBody = getIntent().getStringExtra("message");
        }

        // isRecreating comes from BaseActivity; when it is true, setup stops after the fields are
        // restored and no view is configured.
        if (isRecreating()) {
            return;
        }

        final View loader = findViewById(R.id.toktv_loader);
        final WebView webView = findViewById(R.id.toktv_webview);

        // The loader is shown while a page loads and made invisible, keeping its space, when the
        // page finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loader.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loader.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with the market scheme open through ACTION_VIEW. If no app handles them,
                // the WebView loads the store's web page built from the link's host and query, so
                // host "details" with query id=x maps to apps/details?id=x. Any other URL loads in
                // the WebView.
                boolean isMarketUri = Uri.parse(url).getScheme().equals("market");

                if (isMarketUri) {
                    try {
                        Intent target = new Intent(Intent.ACTION_VIEW);
                        target.setData(Uri.parse(url));
                        ((Activity) view.getContext()).startActivity(target);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // no app handles market links, open the web
                        // version instead...
                        Uri uri = Uri.parse(url);
                        view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                        return true;
                    }
                }

                return false;
            }
        });

        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // Any other type value leaves the WebView empty.
        if ("inline".equals(messageType)) {
            webView.loadDataWithBaseURL(null, StringUtils.wrapHtml(messageBody), "text/html", "UTF-8", null);
        } else if ("url".equals(messageType)) {
            webView.loadUrl(messageBody);
        }

        final Button button = findViewById(R.id.toktv_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved here so that onCreate can restore them from the bundle instead of the intent after
        // recreation.
        outState.putString("type", messageType);
        outState.putString("message", messageBody);
    }
}
