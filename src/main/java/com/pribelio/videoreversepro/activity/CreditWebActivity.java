/*
 * Shows the license and credits page in a WebView with JavaScript and pinch zoom enabled, and
 * swaps a loading indicator in for the page while each load runs. onCreate wires in two inner
 * clients. The page client keeps every link navigation inside this same WebView and toggles the
 * indicator when each page starts and finishes. The chrome client only logs load progress.
 * onDestroy replaces the page with an empty document before the activity is torn down.
 */
package com.pribelio.videoreversepro.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.a.PeriodicActions;
import com.pribelio.videoreverse.R;
import com.pribelio.videoreversepro.activity.base.BaseActivity;
import com.galrono.sunflower.AppLog.Logger;

public class CreditWebActivity extends BaseActivity {

    private static final String TAG = CreditWebActivity.class.getSimpleName();

    private WebView webView;
    private View loadingIndicatorView;

    private String licenseUrl;
    private WebViewClient webViewClient = new PageWebViewClient();
    private WebChromeClient webChromeClient = new ProgressChromeClient();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PeriodicActions.attach(this);
        setContentView(R.layout.layout_credit);
        runDeferredInit();

        loadingIndicatorView = findViewById(R.id.loadingIndicatorView);

        webView = (WebView) findViewById(R.id.webView);

        // A 1 percent initial scale, combined with overview mode and the wide viewport, opens the
        // page zoomed out to fit its width.
        configureWebView(webView);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Fixing text zoom at 100 percent keeps the system font-size setting from enlarging the
        // page text.
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.clearHistory();

        // Both clients are set before loadUrl so the first page's start and finish callbacks
        // already drive setLoadingVisible.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        licenseUrl = getString(R.string.license_url);

        webView.loadUrl(licenseUrl);

        setTitle(R.string.license_credit);
    }

    @Override
    public void onDestroy() {
        // Loads an empty HTML document so the page content is dropped from the WebView before the
        // activity itself is destroyed.
        webView.loadData("", "text/html", "utf-8");
        super.onDestroy();
    }

    /**
     * Enables the home button without the up arrow; a home tap is then handled in
     * onOptionsItemSelected as a back press.
     */
    private void runDeferredInit() {
        getActionBarHelper().setHomeButtonEnabled(true);
        getActionBarHelper().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                break;
        }

        // Home falls through to here after going back, so the base class's result is returned
        // rather than true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exactly one of the two views is visible at a time: true shows the indicator and hides the
     * WebView, false does the reverse.
     */
    private void setLoadingVisible(boolean show) {
        loadingIndicatorView.setVisibility(show ? View.VISIBLE : View.GONE);
        webView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void configureWebView(WebView webview) {
        webview.setInitialScale(1);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
    }

    protected class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Logger.debug(TAG, String.format("WebChromeClient onProgressChanged, %d", newProgress));
            super.onProgressChanged(view, newProgress);
        }
    }

    protected class PageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every clicked link loads in this WebView, and returning true keeps the system from
            // handing the URL elsewhere; each such load fires onPageStarted and onPageFinished
            // again.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug(TAG, "WebViewClient onPageStarted");
            super.onPageStarted(view, url, favicon);
            setLoadingVisible(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.debug(TAG, "WebViewClient onPageFinished");
            super.onPageFinished(view, url);
            setLoadingVisible(false);
            // Rebuilds the options menu once the page has finished loading.
            invalidateOptionsMenu();
        }
    }
}
