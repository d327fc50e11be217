/*
 * Routes URIs that come from the web view. Schemes starting with "http" open in a WebViewFragment,
 * the "evlevio" scheme is handled as a command chosen by its path, and anything else goes to the
 * host's external opener. The FileChooserHost field is set in onCreate and attach and cleared in
 * onStop, and the async JSON callbacks check it for null before touching the UI. onActivityResult
 * only stores a result; it is acted on after attach's config source delivers a config, which first
 * configures the file chooser and then handles a pending QR scan. onCreate has to run before the
 * other lifecycle calls, because it creates the file chooser they all use.
 */
package app.evlevio.delegate;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;

import app.settings.SettingsStore;

import app.map.ExtendedMode;
import app.map.MapFragment;
import app.map.SimpleMode;

import app.config.AppConfig;
import app.config.ConfigSource;

import app.android.CalendarEventIntentBuilder;
import app.android.ContactIntentBuilder;
import app.android.AsyncObjectLoader;
import app.android.JsonFetcher;
import app.android.ParsedUri;
import app.android.RequestHelper;

import app.records.RecordBase;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jallator.android.evlevio2.webview.WebViewFragment;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewDelegate {

    /**
     * Host used for every UI action. It is null after onStop until attach or onCreate sets it
     * again.
     */
    private FileChooserHost activity;
    /**
     * Latest stored result, kept until handleScanResult takes and clears it; a newer result
     * replaces one that has not been handled yet.
     */
    private ActivityResult activityResult;
    /**
     * Created in onCreate; onDestroy, onSaveInstanceState, onStop and the config callback all
     * dereference it.
     */
    private WebFileChooser fileChooser;

    /**
     * Scheme checks are case-sensitive: "evlevio" must match exactly, while any scheme starting
     * with "http", such as https, opens in the in-app web view.
     */
    public void handleUri(Context context, AppConfig config, Uri uri) throws MalformedURLException {
        ParsedUri parsedUri = new ParsedUri(uri);
        String scheme = parsedUri.scheme;

        // A URI with no scheme cannot be routed to a command, so it is handed to the external
        // opener like any unknown scheme.
        if (scheme != null) {
            if (scheme.startsWith("http")) {
                openUri(uri);
            } else if (parsedUri.scheme.contentEquals("evlevio")) {
                handleCommand(context, config, parsedUri);
            } else {
                activity.openExternally(uri);
            }
        } else {
            activity.openExternally(uri);
        }
    }

    /**
     * Nothing is done here; the result is processed by handleScanResult once a config arrives
     * through attach.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityResult = new ActivityResult(requestCode, resultCode, data);
    }

    public void onCreate(Context context, Bundle activityState, FileChooserHost activity) {
        this.activity = activity;
        fileChooser = new WebFileChooser();
        fileChooser.onCreate(context, activityState, activity);
    }

    public void onDestroy() {
        fileChooser.onDestroy();
    }

    public void onSaveInstanceState(Bundle state) {
        fileChooser.onSaveInstanceState(state);
    }

    /**
     * Binds the host again and subscribes to the config source; when a config is delivered, the
     * file chooser is configured and then any stored scan result is opened.
     */
    public void attach(Context context, ConfigSource configSource, FileChooserHost activity) {
        this.activity = activity;
        configSource.connect(new Handler(new AsyncObjectLoader.NonNullObjectCallback() {

            @Override
            public void onObject(Object config) {
                this.handleConfig((AppConfig) config);
            }

            public void handleConfig(AppConfig config) {
                // The context and activity used here are the captured attach parameters, not the
                // field, so they stay the ones passed to attach even if onStop clears the field.
                fileChooser.configure(context, config, activity);
                WebViewDelegate.this.handleScanResult();
            }

        }));
    }

    /**
     * With the host cleared, pending JSON callbacks skip their UI work; handleUri and the other
     * host users need attach or onCreate to set it again first.
     */
    public void onStop() {
        activity = null;
        fileChooser.stop();
    }

    public void openMap(Serializable mode, ParsedUri uri) {
        this.activity.attachFragment(MapFragment.newInstance(mode, uri));
    }

    public void openUri(Uri uri) {
        this.activity.attachFragment(WebViewFragment.newInstance(uri));
    }

    public void navigate(WebViewFragment.WebAction action) {
        this.activity.performWebAction(action);
    }

    /**
     * Resolves every activity that can view the URL with this MIME type and offers them in a
     * chooser of explicit intents; if no activity matches, nothing is started.
     */
    private void playMedia(URL url, String mimeType) {
        List<Intent> targetIntents = new ArrayList();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url.toString()), mimeType);

        PackageManager mgr = activity.getPackageManager();
        List<ResolveInfo> resInfo =
                mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo entry : resInfo) {
            Intent targetIntent = new Intent(intent);

            targetIntent.setComponent(new ComponentName(
                    entry.activityInfo.packageName, entry.activityInfo.name));
            targetIntent.setPackage(entry.activityInfo.packageName);

            targetIntents.add(targetIntent);
        }

        if (targetIntents.size() > 0) {
            // The last match becomes the chooser's main target and is removed from the list, so it
            // is not offered twice. With matches A, B and C, C is the target and A and B are extra
            // initial intents.
            Intent target = targetIntents.get(targetIntents.size() - 1);


            Intent chooser = Intent.createChooser(target, "Öffnen in");
            targetIntents.remove(targetIntents.size() - 1);

            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    targetIntents.toArray(new Parcelable[targetIntents.size()]));
            activity.startActivity(chooser);
        }
    }

    /**
     * Queues a system download into the public Downloads directory, sending the cookies
     * RequestHelper returns for that URL.
     */
    private void downloadFile(Context context, URL url, String filename) {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Names that resolve outside Downloads, such as "../x", are dropped silently and no
        // request is made.
        if (!isInsideDirectory(downloadDir, filename)) {
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.toString()));
        String cookies = RequestHelper.getCookies(url);
        if (cookies != null) {
            request.addRequestHeader("Cookie", cookies);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the prefix test. The trailing
     * separator keeps a sibling such as "Downloads2" from passing as inside "Downloads". The
     * directory itself, for example the name ".", is rejected, and an IOException also counts as
     * outside.
     */
    private static boolean isInsideDirectory(File base, String name) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, name).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches event JSON and turns it into a calendar intent via CalendarEventIntentBuilder.
     */
    private void addEvent(Context context, AppConfig config, URL url) {
        fetchJson(context, config, url, new JsonCallback() {
            @Override
            public void onJson(JSONObject json) throws ParseException, JSONException {
                // The fetch is async, so the host may have been cleared by onStop before the JSON
                // arrives; in that case the intent is not started.
                if (activity != null) {
                    Intent intent = CalendarEventIntentBuilder.toCalendarIntent(json);
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Same flow as addEvent, but the JSON becomes a contact intent.
     */
    private void addAddress(Context context, AppConfig config, URL url) {
        fetchJson(context, config, url, new JsonCallback() {
            @Override
            public void onJson(JSONObject json) throws JSONException {
                if (activity != null) {
                    Intent intent = ContactIntentBuilder.toContactIntent(json);
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Shows progress before the async request. The handler hides it only if a host is still
     * attached, and calls the caller's callback only for non-null JSON, so a failed fetch just
     * hides the progress.
     */
    private void fetchJson(Context context, AppConfig config, URL url, JsonCallback callback) {
        activity.showProgress();
        JsonFetcher.fetchJsonAsync(context, config, null, url, new Handler(new JsonFetcher.JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                if (activity != null) {
                    activity.hideProgress();
                }
                if (json != null) {
                    try {
                        callback.onJson(json);
                    } catch (ParseException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));
    }

    /**
     * Picks a command by exact path match. Each known command returns after running, even when its
     * required parameters are empty, so only a null or unknown path reaches the external opener at
     * the end. A malformed URL in a parameter throws MalformedURLException up through handleUri.
     */
    private void handleCommand(Context context, AppConfig config, ParsedUri uri) throws MalformedURLException {

        if (uri.path != null) {
            if (uri.path.contentEquals("openwebview")) {
                String redirectUrl = (String) uri.queryParams.get("url");
                if (!TextUtils.isEmpty(redirectUrl)) {
                    Uri target = Uri.parse(redirectUrl);
                    String openMode = (String) uri.queryParams.get("mode");
                    // "external" and "standalone" are passed to the host; a missing or other mode
                    // opens the target in the in-app web view.
                    if ("external".equals(openMode)) {
                        activity.openExternally(target);
                    } else if ("standalone".equals(openMode)) {
                        activity.openInStandaloneWebView(target);
                    } else {
                        openUri(target);
                    }
                }
                return;

            } else if (uri.path.contentEquals("reload")) {
                // Asks the host's web view to perform UriAction; it takes no parameters.
                navigate(WebViewFragment.WebAction.UriAction);
                return;

            } else if (uri.path.contentEquals("openmap")) {
                String redirectUrl = (String) uri.queryParams.get("url");
                if (!TextUtils.isEmpty(redirectUrl)) {
                    openMap(new SimpleMode(new URL(redirectUrl)), uri);
                }
                return;

            } else if (uri.path.contentEquals("markwaypoint")) {
                // Only redirectURL is required; the map-config and mark-waypoint URLs stay null
                // when they are absent.
                String redirectUrl = (String) uri.queryParams.get("redirectURL");
                if (!TextUtils.isEmpty(redirectUrl)) {
                    String mapConfigUrlString = (String) uri.queryParams.get("mapconfigURL");
                    URL mapConfigUrl = null;
                    if (!TextUtils.isEmpty(mapConfigUrlString)) {
                        mapConfigUrl = new URL(mapConfigUrlString);
                    }
                    String markWaypointUrlString = (String) uri.queryParams.get("markwaypointURL");
                    URL markWaypointUrl = null;
                    if (!TextUtils.isEmpty(markWaypointUrlString)) {
                        markWaypointUrl = new URL(markWaypointUrlString);
                    }
                    openMap(new ExtendedMode(mapConfigUrl, markWaypointUrl, new URL(redirectUrl)), uri);
                }
                return;

            } else if (uri.path.contentEquals("uploadimage")) {
                String uploadUrl = (String) uri.queryParams.get("uploadURL");
                String redirectUrl = (String) uri.queryParams.get("redirectURL");
                // Both URLs are needed; the file chooser takes care of picking the image and what
                // follows.
                if (!TextUtils.isEmpty(uploadUrl) && !TextUtils.isEmpty(redirectUrl)) {
                    Uri uploadUri = Uri.parse(uploadUrl);
                    Uri redirectUri = Uri.parse(redirectUrl);
                    fileChooser.chooseSource(context, uploadUri, redirectUri);
                }
                return;
            } else if (uri.path.contentEquals("playmedia")) {
                String urlString = (String) uri.queryParams.get("url");
                String mimeType = (String) uri.queryParams.get("mime_type");
                if (!TextUtils.isEmpty(urlString) && !TextUtils.isEmpty(mimeType)) {
                    playMedia(new URL(urlString), mimeType);
                }
                return;
            } else if (uri.path.contentEquals("downloadfile")) {
                String urlString = (String) uri.queryParams.get("url");
                String filename = (String) uri.queryParams.get("filename");
                if (!TextUtils.isEmpty(urlString) && !TextUtils.isEmpty(filename)) {
                    downloadFile(context, new URL(urlString), filename);
                }
                return;
            } else if (uri.path.contentEquals("addaddress")) {
                String redirectUrl = (String) uri.queryParams.get("url");
                if (!TextUtils.isEmpty(redirectUrl)) {
                    addAddress(context, config, new URL(redirectUrl));
                }
                return;
            } else if (uri.path.contentEquals("addevent")) {
                String redirectUrl = (String) uri.queryParams.get("url");
                if (!TextUtils.isEmpty(redirectUrl)) {
                    addEvent(context, config, new URL(redirectUrl));
                }
                return;
            } else if (uri.path.contentEquals("switchconfig")) {
                // These parameters are not checked, so missing ones are stored as null.
                String serviceId = (String) uri.queryParams.get("service_id");
                String tabsettingsUrl = (String) uri.queryParams.get("tabsettings_url");
                String tokenUrl = (String) uri.queryParams.get("token_url");
                String projectNumber = (String) uri.queryParams.get("project_number");

                switchConfig(context, serviceId, tabsettingsUrl, tokenUrl, projectNumber);
                return;
            } else if (uri.path.contentEquals("openreader")) {
                openQrScanner();
                return;
            }
        }
        activity.openExternally(uri.uri);

    }

    private void openQrScanner() {
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            // Request code 2000 must match the check in handleScanResult.
            activity.startActivityForResult(intent, 2000);
        } catch (Exception e) {
            // No scanner app installed: offer it in the store instead
            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            activity.startActivity(marketIntent);
        }
    }

    /**
     * Takes the stored result only once: clearing the field before handling it means a later
     * config delivery does not reopen the same scan. Results for other request codes are discarded
     * as well.
     */
    private void handleScanResult() {
        if (activityResult != null) {
            ActivityResult result = activityResult;
            activityResult = null;
            // 2000 is the request code used when starting the QR scanner
            if (result.requestCode == 2000) {
                if (result.resultCode == Activity.RESULT_OK) {
                    Intent intent = result.data;
                    String url = intent.getStringExtra("SCAN_RESULT");
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            // Going through URL rejects scan text that is not a URL with a known
                            // protocol, for example "hello"; that failure is only logged.
                            openUri(Uri.parse(new URL(url).toString()));
                        } catch (MalformedURLException mue) {
                            mue.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the four values under fixed settings keys, then asks the host to restart with both
     * flags true.
     */
    private void switchConfig(Context context, String serviceId, String tabsettingsUrl, String tokenUrl, String projectNumber) {
        SettingsStore.putString(context, "com.jallator.android.evlevio2.SERVICE_ID", serviceId);
        SettingsStore.putString(context, "com.jallator.android.evlevio2.TABSETTINGS_URL", tabsettingsUrl);
        SettingsStore.putString(context, "com.jallator.android.evlevio2.TOKEN_URL", tokenUrl);
        SettingsStore.putString(context, "com.jallator.android.evlevio2.PROJECT_NUMBER", projectNumber);

        activity.restart(true, true);
    }

    /**
     * Value type for one onActivityResult call. Equality, hash and string form are all built from
     * the same values() array of requestCode, resultCode and data.
     */
    private static final class ActivityResult
            extends RecordBase {
        private final int requestCode;
        private final int resultCode;
        private final Intent data;

        private ActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        private boolean isSameAs(Object object) {
            if (object == null) {
                return false;
            }
            // Requires an exact class match before comparing fields.
            if (ActivityResult.class != object.getClass()) {
                return false;
            }
            ActivityResult other = (ActivityResult) object;
            // Arrays.equals compares element by element with equals, so the Intent is compared by
            // its own equals.
            return Arrays.equals(values(), other.values());
        }

        private Object[] values() {
            return new Object[]{this.requestCode, this.resultCode, this.data};
        }

        @Override
        public final boolean equals(Object object) {
            return this.isSameAs(object);
        }

        @Override
        public final int hashCode() {
            return HashHelper.hashFields(ActivityResult.class, this.values());
        }

        @Override
        public final String toString() {
            // For example ActivityResult[requestCode=2000, resultCode=-1, data=...] for a
            // successful scan, the field order matching values().
            return ToStringHelper.buildToString(this.values(), ActivityResult.class, "requestCode;resultCode;data");
        }
    }

    /**
     * Lets the handlers in addEvent and addAddress throw parse errors, which fetchJson catches and
     * prints.
     */
    private interface JsonCallback {
        void onJson(JSONObject json) throws ParseException, JSONException;
    }
}
