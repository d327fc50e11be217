/*
 * Shows one URI in a WebView inside a fragment and routes navigation back to the hosting activity,
 * which must act as file-chooser host, location provider and config source. Each page load waits
 * first for the app config, then for a location, and only then loads the URL with headers built
 * from both. When a page finishes, meta tags read from it drive follow-up work: config-change
 * restarts, locally stored data, device-token reset, pull-to-refresh and drawer tabs. Link
 * navigation is intercepted, and URLs ending in .pdf are probed through
 * RequestHelper.requestHeadAsync, which may lead to a viewer-or-download prompt. The loading and
 * pageLoaded flags carry state across view recreation and are cleared on detach.
 */
package org.jallator.android.evlevio2.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import location.LocationCallbacks;
import location.LocationProvider;

import app.evlevio.delegate.FileChooserHost;

import app.config.AppConfig;
import app.config.ConfigSource;
import app.config.NavItem;

import app.android.AsyncObjectLoader;
import app.android.DeviceTokenHistory;
import app.android.RequestHelper;

import res.LayoutIds;
import res.ViewIds;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jallator.android.evlevio2.push.FcmMessagingService;
import org.json.JSONArray;
import org.json.JSONException;

public class WebViewFragment extends Fragment {
    private static final String TAG = WebViewFragment.class.getName();
    /**
     * Bundle key for the URI to load; newInstance writes it, and onCreate requires it whenever
     * arguments are present.
     */
    public static final String ARG_URI = WebViewFragment.class.getName() + ".uri";

    /**
     * Name of the private SharedPreferences file where saveLocalData stores the page's
     * evlevio-local-data meta value.
     */
    public static final String PREFS_NAME = WebViewFragment.class.getName() + ".preferences";
    /**
     * These three are set in onAttach from the activity and nulled in onDetach, so callbacks that
     * run after detach must check them for null.
     */
    private FileChooserHost host;
    private LocationProvider locationProvider;
    private ConfigSource configSource;
    /**
     * URI given at creation; stays null if the fragment was created without arguments, and
     * UriAction builds a modified copy instead of changing it.
     */
    private Uri uri;
    /**
     * Bound to the WebView built in onCreateView; null before that and again after detach.
     */
    private MetaTagUtils metaTags;
    private View rootView;
    /**
     * True from loadPage until onPageFinished; while true, WebChromeClient progress is forwarded
     * and onResume leaves the progress indicator alone.
     */
    boolean loading;
    /**
     * Set only by onPageFinished; lets onCreateView reapply the pull-to-refresh meta on a
     * recreated view instead of disabling the gesture.
     */
    boolean pageLoaded;

    /**
     * Triggers for performAction; all but UriAction reload the stored URI unchanged.
     */
    public enum WebAction {
        UriAction,
        PullToRefresh,
        TabReload,
        PermissionsChanged,
        TitleViewAction,
    }

    /**
     * Starts a load in three asynchronous steps: wait for the config from configSource, then for a
     * location, then call loadUrl with headers from RequestHelper.buildHeaders. Progress is shown
     * and the flags are reset first, so if configSource, the activity or locationProvider is
     * missing, or java.net.URL cannot parse the URI, no load starts and loading stays true until a
     * later page finishes.
     */
    private void loadPage(final FileChooserHost host, final Uri uri) {
        host.showProgress();

        loading = true;
        pageLoaded = false;
        if (configSource != null) {
            // Handler(Callback) binds to the calling thread's looper, so the config callback runs
            // on that thread.
            Handler handler = new Handler(new AsyncObjectLoader.NonNullObjectCallback() {
                @Override
                public void onObject(Object obj) {
                    handleConfig((AppConfig) obj);
                }

                private void handleConfig(final AppConfig config) {

                    if (getActivity() != null && null != locationProvider) {
                        // The location is requested only after the config arrives; the activity is
                        // read again inside the callback because the fragment may detach while
                        // waiting.
                        locationProvider.requestLocation(getActivity(), new Handler(new LocationCallbacks.LocationCallback() {
                            @Override
                            public void onLocation(Location location) {
                                FragmentActivity activity = getActivity();

                                if (null != activity) {
                                    // rootView is read when the location arrives, so whichever
                                    // view exists at that moment receives the load.
                                    WebView webView = rootView.findViewById(ViewIds.webView);

                                    if (null != webView) {
                                        try {
                                            // The java.net.URL form is only passed to the header
                                            // builder; the string form of the URI is what gets
                                            // loaded.
                                            URL url = new URL(uri.toString());
                                            webView.loadUrl(uri.toString(), RequestHelper.buildHeaders(activity,config,location,url));
                                        } catch (MalformedURLException e) {
                                            Log.e(TAG, "Could not parse URL " + uri.toString());
                                        }

                                    }
                                }

                            }
                        }));
                    }
                }
            });

            configSource.connect(handler);
        }
    }

    /**
     * Creates a fragment that loads the given URI
     * @param uri the URI to load
     * @return the new fragment
     */
    public static WebViewFragment newInstance(Uri uri) {
        // onCreate throws when arguments exist without this key, so this factory always supplies
        // it.
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);

        WebViewFragment f = new WebViewFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Reads the evlevio-overwrite-nav-items meta as a JSON array of nav items, installs them as
     * override tabs on the config and asks the host to rebuild its drawer. A missing, empty or
     * undecodable value yields an empty list, which is still applied. If one element fails to
     * parse, the items before it are kept and the rest are dropped.
     */
    private void applyNavItemsMeta() {
        metaTags.fetchMetaContent("evlevio-overwrite-nav-items", new Handler(new MetaTagUtils.MetaValueCallback() {
            @Override
            public void onMetaContent(String value) {
                JSONArray array = null;

                try {
                    if (value != null && !value.contentEquals("")) {
                        array = MetaTagUtils.decodeJsonArray(value);
                    }
                } catch (IllegalArgumentException | JSONException e) {
                    e.printStackTrace();
                }

                List<NavItem> navItems = new ArrayList<>();

                if (array != null) {
                    try {
                        for (int i = 0; i < array.length(); i++) {
                            NavItem item = new NavItem(array.getJSONObject(i));
                            navItems.add(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (configSource != null) {
                    Handler handler = new Handler(new AsyncObjectLoader.NonNullObjectCallback() {
                        @Override
                        public void onObject(Object obj) {
                            handleConfig((AppConfig) obj);
                        }

                        private void handleConfig(AppConfig config) {
                            config.setOverrideTabs(navItems);
                            if (host != null) {
                                host.updateDrawer(config);
                            }
                        }

                    });
                    configSource.connect(handler);
                }
            }
        }));
    }

    /**
     * Enables the swipe gesture only when the evlevio-pulltorefresh meta is exactly "1"; any other
     * value, null included, disables it, and nothing happens once the view is gone.
     */
    private void applyPullToRefreshMeta() {
        metaTags.fetchMetaContent("evlevio-pulltorefresh", new Handler(new MetaTagUtils.MetaValueCallback() {
            @Override
            public void onMetaContent(String value) {
                if (rootView == null) return;
                SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(ViewIds.pullToRefresh);
                swipeRefreshLayout.setEnabled("1".equals(value));
            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // When no load is in flight, the host's progress indicator is hidden on every resume.
        if (!loading) {
            host.hideProgress();
        }
    }


    public Uri getUri() {
        return uri;
    }

    public void performAction(WebAction action) {
        switch(action) {
            case PullToRefresh:
            case TabReload:
            case PermissionsChanged:
            case TitleViewAction: {
                loadPage(host, uri);
                break;
            }
            case UriAction: {
                Uri uri = this.uri.buildUpon().appendQueryParameter("appreload", "true").build();
                loadPage(host, uri);
                break;
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity must implement all three interfaces; otherwise these casts throw
        // ClassCastException during attach.
        host = (FileChooserHost) activity;
        locationProvider = (LocationProvider) activity;
        configSource = (ConfigSource) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if we have any arguments
        if (getArguments() != null) {
            // Arguments that exist but lack the URI are rejected; with no arguments at all, uri
            // stays null.
            Uri uri = getArguments().getParcelable(ARG_URI);
            if (uri == null) {
                throw new IllegalArgumentException(ARG_URI + " expected");
            }
            this.uri = uri;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The inflated view is reused when the view is recreated, so the WebView keeps its page;
        // onDetach clears rootView, so a later attach builds and loads a fresh one.
        if (rootView == null) {
            rootView = inflater.inflate(LayoutIds.fragmentWebView, container, false);
            WebView webView = rootView.findViewById(ViewIds.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            // requireNonNull throws when no config source is attached; if the config is not
            // available yet, the default background stays.
            AppConfig appConfig = Objects.requireNonNull(configSource).getConfig();
            if (appConfig != null) {
                webView.setBackgroundColor(appConfig.bgColor);
            }

            // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            metaTags = new MetaTagUtils(webView);

            WebViewClient client = new WebViewClient() {
                // The evlevio-config-last-change meta must be a decimal number, since
                // Long.parseLong throws otherwise; when the current config reports a change since
                // that value, the host is restarted. An empty or missing meta does nothing.
                private void checkConfigChanged() {
                    metaTags.fetchMetaContent("evlevio-config-last-change", new Handler(new MetaTagUtils.MetaValueCallback() {
                        @Override
                        public void onMetaContent(String value) {
                            if (!TextUtils.isEmpty(value)) {
                                final long lastChange = Long.parseLong(value);
                                if (configSource != null) {
                                    Handler handler = new Handler(new AsyncObjectLoader.NonNullObjectCallback() {
                                        @Override
                                        public void onObject(Object obj) {
                                            handleConfig((AppConfig) obj);
                                        }

                                        private void handleConfig(AppConfig config) {
                                            if (config.isChangedSince(lastChange)) {
                                                if (host != null) {
                                                    host.restart(true, true);
                                                }
                                            }
                                        }
                                    });
                                    configSource.connect(handler);
                                }
                            }
                        }
                    }));
                }

                // Offers a viewer button and a download button for a PDF link, each shown only
                // when the config allows it. Cancel is always present, so with both disallowed the
                // dialog offers only cancel; nothing is shown once the host is gone.
                private void showPdfDialog(final Context ctx, final AppConfig config, final String url) {
                    if (null != host) {
                        final View view = LayoutInflater.from(ctx).inflate(LayoutIds.pdfPromptDialog, null);
                        final AlertDialog dialog = new AlertDialog.Builder(ctx)
                                .setView(view)
                                .setNegativeButton(android.R.string.cancel, null)
                                .create();

                        final Button viewerButton = view.findViewById(ViewIds.viewerButton);
                        viewerButton.setOnClickListener(v -> openInGoogleViewer(url, dialog, v));

                        final Button downloadButton = view.findViewById(ViewIds.downloadButton);
                        downloadButton.setOnClickListener(v -> downloadFile(url, dialog, v));

                        viewerButton.setVisibility(config.allowsInline() ? View.VISIBLE : View.GONE);
                        downloadButton.setVisibility(config.allowsDownload() ? View.VISIBLE : View.GONE);

                        dialog.show();
                    }
                }

                // A missing hit-test result, or one of UNKNOWN_TYPE, is treated as navigation not
                // started from a touched element and is loaded here with the usual headers;
                // touched links go to the host instead.
                private void handleNavigation(WebView view, String url) {
                    final Uri uri = Uri.parse(url);

                    WebView.HitTestResult result = view.getHitTestResult();
                    if (result == null || result.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                        // Not started from a touched element: load it in this fragment
                        if (host != null) {
                            loadPage(host, uri);
                        }
                    } else {
                        // Started from a touched element: hand it to the host
                        if (host != null) {
                            host.handleUri(uri);
                        }
                    }
                }

                private void openInGoogleViewer(final String url, final AlertDialog dialog, final View view) {
                    final Uri uri = Uri.parse("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));
                    host.handleUri(uri);
                    dialog.dismiss();
                }

                private void downloadFile(final String url, final AlertDialog dialog, final View view){
                    // The download is always named File.pdf whatever the URL; the host receives
                    // both values through an evlevio: URI.
                    final String filename = "File.pdf";
                    final Uri uri = Uri.parse("evlevio:downloadfile?url=" + Uri.encode(url) + "&filename=" + Uri.encode(filename));
                    host.handleUri(uri);
                    dialog.dismiss();
                }

                // Runs on the handler for every intercepted link. A null message object, as sent
                // for non-PDF links, skips the check and navigates. Otherwise the first
                // Content-Type value must equal application/pdf exactly, so a value with
                // parameters such as application/pdf; charset=binary falls through to normal
                // navigation. Always returns true, so the message counts as handled.
                private boolean handlePdfResponse(final String url, final WebView view, Message message) {
                    Pair<AppConfig, Map<String, List<String>>> pair = (Pair<AppConfig, Map<String, List<String>>>) message.obj;
                    if (pair != null) {
                        AppConfig config = pair.first;

                        Map<String, List<String>> headers = pair.second;

                        // Header names are case-insensitive: Android's map ignores case, the JVM's
                        // does not (a server may send "Content-type").
                        List<String> contentTypes = null;
                        // If several names match in different case, the last one iterated wins.
                        for (String name : headers.keySet()) {
                            if ("Content-Type".equalsIgnoreCase(name)) contentTypes = headers.get(name);
                        }
                        String contentType = null;
                        if (contentTypes != null && contentTypes.size() > 0) {
                            contentType = contentTypes.get(0);
                        }

                        FragmentActivity activity = getActivity();

                        if (activity != null && contentType != null && contentType.contentEquals("application/pdf")) {
                            showPdfDialog(activity, config, url);
                            return true;
                        }
                    }
                    handleNavigation(view, url);
                    return true;

                }

                // When the page sets evlevio-reset-former-device-tokens to "1", the stored token
                // history is replaced by the current push token alone.
                private void resetDeviceTokens() {
                    metaTags.fetchMetaContent("evlevio-reset-former-device-tokens", new Handler(new MetaTagUtils.MetaValueCallback() {
                        @Override
                        public void onMetaContent(String value) {
                            if ("1".equals(value) && getActivity() != null) {
                                DeviceTokenHistory.setSingleToken(getActivity(), FcmMessagingService.getPushToken());
                            }
                        }
                    }));
                }

                // Copies the evlevio-local-data meta into the private preferences under the same
                // key; an empty string is stored too, and only null is skipped. commit writes
                // synchronously.
                private void saveLocalData() {
                    metaTags.fetchMetaContent("evlevio-local-data", new Handler(new MetaTagUtils.MetaValueCallback() {
                        @Override
                        public void onMetaContent(String value) {
                            // The fragment may have been detached before the answer came.
                            if (null != value && getActivity() != null) {
                                SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("evlevio-local-data", value);
                                editor.commit();
                            }
                        }
                    }));
                }
                // Ends the loading state that loadPage set and marks pageLoaded for onCreateView.
                // The script is injected before the meta reads, and all meta work is skipped after
                // detach, when metaTags is null.
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (host != null) {
                        host.hideProgress();
                    }
                    loading = false;
                    pageLoaded = true;

                    /**
                     * update cookies!
                     */
                    CookieSyncManager.getInstance().sync();

                    if (metaTags != null) {
                        metaTags.injectScript();
                        checkConfigChanged();
                        saveLocalData();
                        resetDeviceTokens();
                        applyPullToRefreshMeta();
                        applyNavItemsMeta();
                    }

                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Only failures of the main document swap in the bundled offline page; failing
                    // images, scripts or frames are ignored.
                    if (request.isForMainFrame()) {
                        webView.loadUrl("file:///android_asset/no_network.html");
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // The handler is bound to the current thread's looper, and both branches below
                    // end in handlePdfResponse, so every navigation decision is made there.
                    Handler handler = new Handler(Looper.myLooper(), (msg) -> handlePdfResponse(url, view, msg));

                    Activity activity = getActivity();
                    // Only URLs whose text ends in .pdf are probed; a query after the extension,
                    // as in x.pdf?v=2, skips the probe.
                    if (url.endsWith(".pdf") && null != activity && null != configSource) {
                        RequestHelper.requestHeadAsync(getActivity(), configSource, url, handler);
                    } else {
                        // An empty message has a null obj, which handlePdfResponse treats as not a
                        // PDF; sending it queues the decision on the looper instead of handling it
                        // inline.
                        Message msg = new Message();
                        handler.sendMessage(msg);
                    }

                    // Returning true stops the WebView from loading the URL itself; any load
                    // happens later through loadPage or the host.
                    return true;
                }

            };

            webView.setWebViewClient(client);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    if (host != null) {

                        // Progress that arrives after onPageFinished, or before any load started,
                        // is not forwarded.
                        if (loading) {
                            host.setProgressVisibility(progress);
                        }
                    }
                }

            });

            // The first load happens only when the view is newly inflated, not when a kept view is
            // returned again.
            loadPage(host, uri);
        }

        final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(ViewIds.pullToRefresh);
        // The listener is set again on each view creation; the spinner is stopped at once, and
        // load progress is shown through the host.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                performAction(WebAction.PullToRefresh);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // This gets resetted any time loadPage is called, which happens
        // e.g. when applying permission-changes
        if (pageLoaded) {
            applyPullToRefreshMeta();
        } else {
            // Until a page finishes, the gesture stays off; onPageFinished then reads the meta and
            // decides.
            swipeRefreshLayout.setEnabled(false);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        // Drops every reference to the activity and the view and clears both flags, so late
        // callbacks see nulls and the next onCreateView inflates and loads anew.
        super.onDetach();
        host = null;
        locationProvider = null;
        configSource = null;
        rootView = null;
        metaTags = null;
        loading = false;
        pageLoaded = false;
    }

}
