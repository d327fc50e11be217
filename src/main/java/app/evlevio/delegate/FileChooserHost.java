package app.evlevio.delegate;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.activity.result.ActivityResultRegistry;
import androidx.fragment.app.Fragment;

import app.config.AppConfig;

import org.jallator.android.evlevio2.webview.WebViewFragment.WebAction;

/**
 * The callbacks WebFileChooser uses: its launchers are registered on getActivityResultRegistry,
 * and progress and the result are reported through showProgressDialog, hideProgressDialog and
 * handleUri.
 */
public interface FileChooserHost {

    ActivityResultRegistry getActivityResultRegistry();
    PackageManager getPackageManager();
    void startActivity(Intent intent);
    void startActivityForResult(Intent intent, int requestCode);

    void stopLocationUpdates();
    void updateDrawer(AppConfig serverConfiguration);

    void performWebAction(WebAction action);

    void attachFragment(Fragment fragment);
    void showProgress();

    void openExternally(Uri uri);

    void openInStandaloneWebView(Uri uri);

    Object getSystemService(String name);

    void hideProgressDialog();

    void setProgressVisibility(int progress);

    void showProgressDialog();

    /**
     * Opens a URI in the app: a link, a drawer item, or the redirect URI given to chooseSource
     * (not the URI of the uploaded image).
     */
    void handleUri(Uri uri);

    void restart(boolean reloadConfig, boolean reloadCachedFiles);

    void hideProgress();
}
