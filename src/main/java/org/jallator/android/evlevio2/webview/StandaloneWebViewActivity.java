/*
 * Shows one URL, passed as a Uri extra, in an in-app WebView whose toolbar offers back, forward
 * and open-in-browser. A ConfigDownloader supplies the app config, which colors the toolbar and
 * menu icons and must arrive before the page load starts. The web view client shows the progress
 * bar while a page loads. On each page start, finish or error it calls invalidateOptionsMenu, so
 * onPrepareOptionsMenu refreshes the back and forward items from the web view's history.
 */
package org.jallator.android.evlevio2.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.android.AsyncObjectLoader;

import app.config.AppConfig;
import app.config.ConfigDownloader;

import res.LayoutIds;
import res.MenuIds;
import res.StringIds;
import res.ViewIds;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * An activity opening a URL in a web view.
 */
public class StandaloneWebViewActivity extends AppCompatActivity {
    /**
     * Callers must put a Uri parcelable under this key; without it the activity closes at once.
     */
    public final static String EXTRA_URI = StandaloneWebViewActivity.class.getName() + ".uri";
     private final static String TAG = StandaloneWebViewActivity.class.getName();
    /**
     * The status callbacks are empty; only the per-request object callbacks below act on loaded
     * configs.
     */
    private final ConfigDownloader settingsLoader = new ConfigDownloader(new Handler(new AsyncObjectLoader.LoadStatusHandler() {
        @Override
        public void onDownloadStarted() {
        }

        @Override
        public void onDownloadSucceededOrFailed() {
        }

        @Override
        public void onDownloadedNewerObject() {
        }

        @Override
        public void onNoObjectAvailable() {
        }
    }));

    private Toolbar toolbar;
    private WebView webView;
    private ProgressBar progressBar;
    private MenuItem backItem, forwardItem, openBrowserItem;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startIntent = getIntent();
        final Uri uri = startIntent.getParcelableExtra(EXTRA_URI);
        if(uri == null) {
            // Returning right after finish skips the layout and web view setup entirely.
            finish();
            return;
        }

        // Restored before any download is requested, so saved loader state is in place first.
        settingsLoader.restoreState(savedInstanceState);

        setContentView(LayoutIds.activity_standalone_web_view);

        toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        webView = findViewById(ViewIds.web_view);
        progressBar = findViewById(ViewIds.progress_bar);
        // Clients and settings are installed before loadPage, so the first load already reports
        // progress and stays in this view.
        configureWebView();

        loadPage(uri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.standalone_web_view, menu);

        // Kept in fields because onPrepareOptionsMenu changes their state and tint after each page
        // event.
        backItem = menu.findItem(ViewIds.action_back);
        forwardItem = menu.findItem(ViewIds.action_forward);
        openBrowserItem = menu.findItem(ViewIds.action_open_browser);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.action_back) {
            webView.goBack();
            return true;
        }

        if (item.getItemId() == ViewIds.action_forward) {
            webView.goForward();
            return true;
        }

        if (item.getItemId() == ViewIds.action_open_browser) {
            // Before the first page load starts, the web view has no URL and nothing is opened.
            if (webView.getUrl() != null) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
                // A chooser asks the user to pick an app each time instead of using a default.
                Intent chooserIntent = Intent.createChooser(viewIntent, getString(StringIds.open_with));
                startActivity(chooserIntent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs on every menu invalidation, that is, after each page start, finish or error, so the
        // tint is requested again each time.
        settingsLoader.startDownload(this, new Handler(new AsyncObjectLoader.ObjectCallback() {
            @Override
            public void onObject(Object object) {
                onConfig((AppConfig)object);
            }

            public void onConfig(AppConfig config) {
                if(config != null && config.hasHeadButtonsColor()) {
                    backItem.getIcon().setTint(config.headButtonsColor);
                    forwardItem.getIcon().setTint(config.headButtonsColor);
                    openBrowserItem.getIcon().setTint(config.headButtonsColor);
                }
            }
        }));

        if (webView.canGoBack()) {
            backItem.setEnabled(true);
            backItem.getIcon().setAlpha(255);
        } else {
            backItem.setEnabled(false);
            // An alpha of 90 out of 255 dims the icon to about a third to show it is disabled.
            backItem.getIcon().setAlpha(90);
        }
        if (webView.canGoForward()) {
            forwardItem.setEnabled(true);
            forwardItem.getIcon().setAlpha(255);
        } else {
            forwardItem.setEnabled(false);
            forwardItem.getIcon().setAlpha(90);
        }

        // Returning true keeps the menu displayed.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        settingsLoader.start();
        // Runs on every start, so the toolbar colors are applied again when the activity becomes
        // visible.
        settingsLoader.startDownload(this, new Handler(new AsyncObjectLoader.ObjectCallback() {
            @Override
            public void onObject(Object object) {
                onConfig((AppConfig)object);
            }

            public void onConfig(AppConfig config) {
                if(config != null) {
                    if(config.hasHeadColor()) {
                        ColorDrawable colorDrawable = new ColorDrawable(config.headColor);
                        StandaloneWebViewActivity.this.getSupportActionBar().setBackgroundDrawable(colorDrawable);
                    }
                    if(config.hasHeadButtonsColor()) {
                        // SRC_ATOP recolors the up icon's visible pixels and keeps its transparent
                        // areas.
                        toolbar.getNavigationIcon().setColorFilter(config.headButtonsColor, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }));
    }

    private void configureWebView() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false makes the web view load every link itself instead of handing it
                // to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                invalidateOptionsMenu();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                progressBar.setVisibility(View.GONE);
                invalidateOptionsMenu();
            }
        });

        // Passing true also removes cached files on disk; with clearHistory, each visit starts
        // without earlier cache or back history.
        webView.clearCache(true);
        webView.clearHistory();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Scripts may run, but they cannot open windows on their own.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
    }

    private void loadPage(final Uri uri) {
        // loadUrl is called only inside this callback, so nothing is shown until the loader
        // delivers a config.
        settingsLoader.startDownload(this, new Handler(new AsyncObjectLoader.NonNullObjectCallback() {
            @Override
            public void onObject(Object object) {
                onConfig((AppConfig)object);
            }

            public void onConfig(AppConfig config) {
                URL newUrl;

                try {
                    // Parsing through java.net.URL filters out URIs whose scheme has no URL
                    // handler; these are logged and nothing is loaded.
                    newUrl = new URL(uri.toString());
                } catch (MalformedURLException e) {
                    Log.e(TAG, "Could not parse URL " + uri.toString());
                    return;
                }

                webView.loadUrl(newUrl.toString());
            }
        }));
    }
}
