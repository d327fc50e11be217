/*
 * Runs the main screen: a side drawer of navigation items, a header showing a logo or a title, and
 * a fragment container where URIs from the downloaded app config are opened through a
 * WebViewDelegate. Most actions that need the config go through connect, which passes a Handler to
 * the ConfigDownloader; the callback acts only once a config arrives. StartupCallback swaps a
 * loading view and the main layout around each download, and it restarts the activity when a newer
 * config arrives. Incoming intents are kept in pendingIntent and their data URI is opened in
 * onResume. The push token is fetched at creation and sent with the config by PushSync.
 */
package org.jallator.android.evlevio2.mainactivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.config.AppConfig;
import app.config.ConfigDownloader;
import app.config.ConfigSource;
import app.config.NavItem;
import app.config.NavSection;
import app.evlevio.delegate.FileChooserHost;
import app.evlevio.delegate.WebViewDelegate;
import location.LocationCallbacks;
import location.LocationProvider;
import app.map.MapFragment;
import res.AnimIds;
import res.LayoutIds;
import res.MetaData;
import res.TitleProvider;
import res.ViewIds;
import app.android.AsyncObjectLoader.LoadStatusHandler;
import app.android.AsyncObjectLoader.NonNullObjectCallback;
import app.android.AsyncObjectLoader.ObjectCallback;
import app.android.CacheDirectories;
import app.android.DeviceTokenHistory;
import app.android.DisplayUtils;
import app.android.FileBitmapLoader;
import app.android.LocationPermissions;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import org.jallator.android.evlevio2.push.FcmMessagingService;
import org.jallator.android.evlevio2.webview.StandaloneWebViewActivity;
import org.jallator.android.evlevio2.webview.WebViewFragment;

public class MainActivity extends AppCompatActivity
		implements LocationProvider, ConfigSource, FileChooserHost {
	private static final String TAG =
			MainActivity.class.getName();

	/**
	 * Set only by restart; onCreate reads it with a default of true, so any other launch purges
	 * the stored config.
	 */
	private static final String EXTRA_RELOAD_CONFIG =
			MainActivity.class.getName() + ".reload_config";

	/**
	 * Set only by restart; onCreate reads it with a default of false before clearing the cache
	 * directories.
	 */
	private static final String EXTRA_RELOAD_CACHED_FILES =
			MainActivity.class.getName() + ".reload_cached_files";
	/**
	 * Holds the downloaded config: getConfig casts its object, onStart starts it and onStop stops
	 * it.
	 */
	private ConfigDownloader configManager;

	private LocationCallbacks locationCallbacks;

	private DrawerLayout drawerLayout;
	private ListView listView;
	private ProgressBar progressBar;
	private ImageButton drawerToggleButton;

	private WebViewDelegate linkHandler;

	/**
	 * Set by showProgressDialog; hideProgressDialog dismisses the last dialog shown and does
	 * nothing before the first one.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Set in onCreate and onNewIntent, then read and cleared in onResume, so each intent's data
	 * URI is opened at most once.
	 */
	private Intent pendingIntent;

	/**
	 * Searches the sections in order and returns the first item whose id equals id, or null when
	 * none matches.
	 */
	private NavItem findItemById(AppConfig config, String id) {
		for (NavSection section : config.resolvedSections) {
			for (NavItem item : section.getItems()) {
				if (item.id.equals(id)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Calls uri.equals, so an item whose action URI is null never matches, while uri itself must
	 * not be null.
	 */
	private NavItem findItemByUri(AppConfig config, Uri uri) {
		for (NavSection section : config.resolvedSections) {
			for (NavItem item : section.getItems()) {
				if (uri.equals(item.action.uri)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * The break leaves only the inner loop, so later sections are still searched and the last
	 * matching item's URI wins; null when startTabId matches nothing.
	 */
	private Uri findStartTabUri(AppConfig config) {
		Uri result = null;
		for (NavSection section : config.resolvedSections) {
			for (NavItem item : section.getItems()) {
				if (item.id.equals(config.startTabId)) {
					result = item.action.uri;
					break;
				}
			}
		}
		return result;
	}

	private void registerPushToken() {
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(task -> onPushTokenReceived(task));
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View currentFocus = getCurrentFocus();
		if (currentFocus != null) {
			inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}

	/**
	 * On failure the error is only logged; on success the token is stored and recorded, then a
	 * config download is started whose handler, PushSync, sends the token along with that config.
	 */
	private void onPushTokenReceived(Task<String> task) {
		if (!task.isSuccessful()) {
			Log.w(TAG, "FirebaseMessaging.getInstance().getToken() failed", task.getException());
		} else {
			String token = task.getResult();
			FcmMessagingService.setPushToken(token);
			DeviceTokenHistory.addToken(this, token);
			configManager.startDownload(this, new Handler(new PushSync(this)));
		}
	}

	/**
	 * Nothing opens when no item matches startTabId, and an IOException from the delegate is only
	 * printed.
	 */
	private void openStartTab(AppConfig config) {
		try {
			Uri uri = findStartTabUri(config);
			if (uri != null) {
				linkHandler.handleUri(this, config, uri);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the item in the current adapter by indexOfItem; a negative index means it is not in
	 * the list, and the checked state is left unchanged.
	 */
	private void setCheckedItem(Object item) {
		if (listView != null && listView.getAdapter() != null && item != null) {
			int index = ((SettingsAdapter) listView.getAdapter()).indexOfItem(item);
			if (index >= 0) {
				listView.setItemChecked(index, true);
			}
		}
	}

	/**
	 * With no bitmap the title text is shown in the head buttons color; otherwise the logo is
	 * shown. Whichever view is visible becomes headerView and gets the click action.
	 */
	private void updateHeader(AppConfig config, Bitmap bitmap) {
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			ImageButton logoView = findViewById(ViewIds.logoButton);
			View headerView = logoView;
			TextView titleView = findViewById(ViewIds.titleText);
			if (bitmap == null) {
				logoView.setVisibility(View.GONE);
				titleView.setVisibility(View.VISIBLE);
				titleView.setTextColor(config.headButtonsColor);
				titleView.setText(TitleProvider.getTitle(this, config));
				headerView = titleView;
			} else {
				logoView.setVisibility(View.VISIBLE);
				logoView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
				titleView.setVisibility(View.GONE);
			}

			if (config.hasHeadColor()) {
				supportActionBar.setBackgroundDrawable(new ColorDrawable(config.headColor));
			}

			if (config.hasHeadButtonsColor()) {
				drawerToggleButton.getDrawable().setTint(config.headButtonsColor);
			}

			if (config.hasUriAction()) {
				headerView.setEnabled(true);
				headerView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The click first clears the whole back stack and the drawer checks. If
						// the header URI is the start tab's URI, the current web view gets
						// TitleViewAction instead of reloading; any other URI is opened anew.
						MainActivity.this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						clearDrawerChoices();
						if (config.uriActionHeader.equals(findStartTabUri(config))) {
							MainActivity.this.performWebAction(WebViewFragment.WebAction.TitleViewAction);
						} else {
							MainActivity.this.handleUri(config.uriActionHeader);
						}
						MainActivity.this.setCheckedItem(MainActivity.this.findItemByUri(config, config.uriActionHeader));
					}
				});
			} else {
				headerView.setEnabled(false);
				headerView.setOnClickListener(null);
			}
		}
	}

	private void clearDrawerChoices() {
		if (listView != null && listView.getAdapter() != null) {
			listView.clearChoices();
			((SettingsAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Pending transactions run first so getCurrentFragment sees committed fragments. The first
	 * fragment is added without a back stack entry, so Back never returns to an empty container;
	 * later fragments replace it with animations and go on the back stack.
	 */
	@Override
	public void attachFragment(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.executePendingTransactions();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (getCurrentFragment() == null) {
			fragmentTransaction.add(ViewIds.fragmentContainer, fragment);
		} else {
			fragmentTransaction
					.setCustomAnimations(AnimIds.enter, AnimIds.exit, AnimIds.popEnter, AnimIds.popExit)
					.replace(ViewIds.fragmentContainer, fragment)
					.addToBackStack(null);
		}
		fragmentTransaction.commit();
		hideKeyboard();
	}

	@Override
	public void setProgressVisibility(int progress) {
		// The bar is always made visible here and only hideProgress hides it; for example, 40
		// shows a determinate bar at 40, while 0 or a negative value switches it to indeterminate.
		progressBar.setVisibility(View.VISIBLE);
		if (progress > 0) {
			showDeterminateProgress();
			progressBar.setProgress(progress);
		}
		else {
			showProgress();
		}
	}

	@Override
	public void showProgressDialog() {
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setMessage("Bitte warten...");
		loadingDialog.show();
	}

	public Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
	}

	public void requestNotificationPermission() {
		LocationPermissions.requestNotificationPermission(this);
	}

	/**
	 * The URI is opened only after connect delivers a config; a null config drops it.
	 */
	@Override
	public void handleUri(Uri uri) {
		connect(new Handler(new ObjectCallback() {
			@Override
			public void onObject(Object object) {
				AppConfig config = (AppConfig) object;
				if (config != null) {
					try {
						linkHandler.handleUri(MainActivity.this, config, uri);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}));
	}

	@Override
	public void connect(Handler resultHandler) {
		configManager.startDownload(this, resultHandler);
	}

	/**
	 * Does nothing unless the fragment in the container is a WebViewFragment.
	 */
	@Override
	public void performWebAction(WebViewFragment.WebAction action) {
		Fragment currentFragment = getCurrentFragment();
		if (currentFragment instanceof WebViewFragment) {
			((WebViewFragment)currentFragment).performAction(action);
		}
	}

	@Override
	public void updateDrawer(AppConfig config) {
		// The checked item is read as an object before the adapter is replaced, then looked up
		// again in the new adapter, so the check follows the item even if its position changes.
		int position = listView.getCheckedItemPosition();
		Object selected = listView.getAdapter() != null
						? listView.getAdapter().getItem(position)
						: null;
		listView.setBackgroundColor(config.menuListBgColor);
		listView.setAdapter(new SettingsAdapter(this, config));
		setCheckedItem(selected);
	}

	@Override
	public void requestLocationPermission() {
		LocationPermissions.requestLocationPermission(this);
	}

	@Override
	public void hideProgressDialog() {
		Dialog dialog = loadingDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void showProgress() {
		progressBar.setIndeterminate(true);
	}

	/** Restarts the activity with the given reload flags. */
	@Override
	public void restart(boolean reloadConfig, boolean reloadCachedFiles) {
		// The data URI is copied, and onCreate stores the new intent in pendingIntent, so the
		// restarted activity opens that URI again in onResume.
		Intent intent = new Intent(this, MainActivity.class);
		intent.setData(getIntent().getData());
		intent.putExtra(EXTRA_RELOAD_CONFIG, reloadConfig);
		intent.putExtra(EXTRA_RELOAD_CACHED_FILES, reloadCachedFiles);
		finish();
		startActivity(intent);
	}

	@Override
	public void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void openExternally(Uri uri) {
		// The URI is rebuilt from its string; if the package manager resolves no activity for the
		// chooser, the URI is only logged.
		Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())),
				"Öffnen in");
		if (getPackageManager() != null && chooser.resolveActivity(getPackageManager()) != null) {
			startActivity(chooser);
		} else {
			Log.e(TAG, "Unhandled URI " + uri);
		}
	}

	@Override
	public void openInStandaloneWebView(Uri uri) {
		Intent intent = new Intent(this, StandaloneWebViewActivity.class);
		intent.putExtra(StandaloneWebViewActivity.EXTRA_URI, uri);
		startActivity(intent);
	}

	@Override
	public AppConfig getConfig() {
		return (AppConfig) configManager.getObject();
	}

	@Override
	public void requestLocation(Context context, Handler handler) {
		locationCallbacks.requestLocation(context, handler);
	}

	@Override
	public void stopLocationUpdates() {
		locationCallbacks.stopLocationUpdates();
	}

	public void showDeterminateProgress() {
		progressBar.setIndeterminate(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Request code 1 belongs to the location helper.
			case 1:
				locationCallbacks.onActivityResult(requestCode, resultCode);
				break;

			default:
				linkHandler.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Handled in onResume().
		pendingIntent = getIntent();

		// The downloader is created before the purge and restoreState below, because both act on
		// it; its handler receives the download status callbacks of StartupCallback.
		configManager =
				new ConfigDownloader(new Handler(new StartupCallback()));

		if (savedInstanceState == null) {
			// This extra defaults to true, so a normal launch reloads the config; only the restart
			// from restart() can turn it off.
			if (getIntent().getBooleanExtra(EXTRA_RELOAD_CONFIG, true)) {
				try {
					configManager.purge(this);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// This extra defaults to false; only restart() clears the
			// caches.
			if (getIntent().getBooleanExtra(EXTRA_RELOAD_CACHED_FILES, false)) {
				CacheDirectories.clearCaches(this);
			}
		}

		// The request code 1 given here is the one onActivityResult routes back to
		// locationCallbacks.
		locationCallbacks = new LocationCallbacks(this, 1);

		super.onCreate(savedInstanceState);
		// CookieSyncManager.getInstance() throws until this ran.
		CookieSyncManager.createInstance(this);

		setContentView(LayoutIds.mainActivity);

		// Use the toolbar as action bar.
		setSupportActionBar(findViewById(ViewIds.toolbar));

		// The action bar stays hidden until a config arrives; the callback in onStart shows it
		// again.
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().hide();

		drawerToggleButton = findViewById(ViewIds.drawerToggleButton);
		drawerToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
					drawerLayout.closeDrawer(GravityCompat.END);
				} else {
					drawerLayout.openDrawer(GravityCompat.END);
				}
			}
		});

		progressBar = findViewById(ViewIds.progressBar);
		// Restoring state needs a non-null Bundle in normal use; a fresh launch passes null here.
		configManager.restoreState(savedInstanceState);
		locationCallbacks.onRestoreInstanceState(savedInstanceState);
		linkHandler = new WebViewDelegate();
		linkHandler.onCreate(this, savedInstanceState, this);

		drawerLayout = findViewById(ViewIds.drawerLayout);
		listView = findViewById(ViewIds.drawerList);
		listView.setOnItemClickListener(new DrawerItemClickListener());

		ImageButton drawerCloseButton = findViewById(ViewIds.drawerCloseButton);
		drawerCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
					drawerLayout.closeDrawer(GravityCompat.END);
				}
			}
		});

		// On tablets the drawer takes two thirds of the screen width.
		if (DisplayUtils.isTablet(this)) {
			ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
			// For example, a screen width of 1080 gives a drawer width of 720; 1080 * 2 is
			// computed before dividing by 3.
			layoutParams.width = DisplayUtils.getScreenWidth(this) * 2/3;
			listView.setLayoutParams(layoutParams);
		}

		// The start tab is opened only on a fresh launch; after recreation the fragment manager
		// restores the fragments in the container.
		if (savedInstanceState == null) {
			connect(new Handler(new ObjectCallback() {
				@Override
				public void onObject(Object object) {
					AppConfig config = (AppConfig) object;
					if (config != null) {
						openStartTab(config);
						MainActivity.this.updateDrawer(config);
						setCheckedItem(findItemById(config, config.startTabId));
					}
				}
			}));
		}

		// Runs on every creation, including after a restart or recreation.
		registerPushToken();

		// POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
		// request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			requestNotificationPermission();
		}
	}

	@Override
	protected void onDestroy() {
		linkHandler.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the drawer checks, then still goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			clearDrawerChoices();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() current, because restart copies its data URI into
		// the restarted activity.
		setIntent(intent);
		// Handled in onResume().
		pendingIntent = intent;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with startSync in onResume, so cookies sync only while the activity is resumed.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Each permission is passed on separately with its own grant result.
		for (int i = 0; i < grantResults.length; i++) {
			LocationPermissions.handlePermissionResult(this, requestCode, permissions[i], grantResults[i]);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
		// Open the data URI of a pending intent.
		if (pendingIntent != null) {
			Uri uri = pendingIntent.getData();
			String action = pendingIntent.getAction();
			pendingIntent = null;
			if (uri != null) {
				if (Objects.equals(action, Intent.ACTION_VIEW)) {
					String overrideHost = MetaData.getString(this,
							"com.jallator.android.evlevio2.APP_LINKS_HOST_OVERRIDE");
					if (!TextUtils.isEmpty(overrideHost)) {
						// Replace the host in the URI.
						uri = new Uri.Builder()
								.scheme(uri.getScheme())
								.encodedAuthority(overrideHost)
								.encodedPath(uri.getEncodedPath())
								.encodedQuery(uri.getEncodedQuery())
								.encodedFragment(uri.getEncodedFragment())
								.build();
					}
				}
				handleUri(uri);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		locationCallbacks.onSaveInstanceState(outState);
		linkHandler.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The downloader is started before connect below asks it for the config.
		configManager.start();

		// On every start, once a config arrives, the delegate is attached and the header and
		// drawer are rebuilt from that config.
		connect(new Handler(new ObjectCallback() {
			@Override
			public void onObject(Object object) {
				AppConfig config = (AppConfig) object;
				if (config != null) {
					linkHandler.attach(MainActivity.this, MainActivity.this, MainActivity.this);
					URL imageUrl = config.getLogoUrl(MainActivity.this);
					if (imageUrl == null) {
						updateHeader(config, null);
					} else {
						// The logo is loaded through a file in the cache directories; if the
						// loader delivers null, updateHeader shows the title instead.
						FileBitmapLoader loader = new FileBitmapLoader(imageUrl, CacheDirectories.getLogoFile(MainActivity.this));
						loader.fetchAsync(MainActivity.this, config, new Handler(new ObjectCallback() {
							@Override
							public void onObject(Object object) {
								Bitmap bitmap = (Bitmap) object;
								updateHeader(config, bitmap);
							}
						}));
					}
					MainActivity.this.updateDrawer(config);
					if (MainActivity.this.getSupportActionBar() != null) {
						MainActivity.this.getSupportActionBar().show();
					}
				}
			}
		}));
		locationCallbacks.onStart();
	}

	@Override
	protected void onStop() {
		// Delegate and location updates stop before the downloader, and super.onStop runs last.
		linkHandler.onStop();
		locationCallbacks.onStop();
		configManager.stop();
		super.onStop();
	}

	/**
	 * Receives the download status from configManager and swaps the main layout and the loading
	 * view.
	 */
	private class StartupCallback extends LoadStatusHandler {
		@Override
		public void onDownloadStarted() {
			if (MainActivity.this.getSupportActionBar() != null) {
				MainActivity.this.getSupportActionBar().hide();
			}
			MainActivity.this.findViewById(ViewIds.drawerLayout).setVisibility(View.GONE);
			MainActivity.this.findViewById(ViewIds.loadingView).setVisibility(View.VISIBLE);
		}

		@Override
		public void onDownloadSucceededOrFailed() {
			// The main layout comes back 500 ms after the download ends, on the main looper.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (MainActivity.this.getSupportActionBar() != null) {
						MainActivity.this.getSupportActionBar().show();
					}
					MainActivity.this.findViewById(ViewIds.drawerLayout).setVisibility(View.VISIBLE);
					MainActivity.this.findViewById(ViewIds.loadingView).setVisibility(View.GONE);
				}
			}, 500);
		}

		@Override
		public void onDownloadedNewerObject() {
			// A newer config restarts the activity without purging it, but with the caches
			// cleared.
			MainActivity.this.restart(false, true);
		}

		@Override
		public void onNoObjectAvailable() {
			// With no config the app cannot run: the dialog cannot be cancelled, and both OK and
			// Back finish the activity, while other keys are passed on.
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle("Fehler")
					.setMessage("Für den Start der App wird eine Internetverbindung benötigt.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					MainActivity.this.finish();
				}
			});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						MainActivity.this.finish();
						return true;
					} else {
						return false;
					}
				}
			});

			builder.setCancelable(false);
			builder.show();
		}
	}

	/**
	 * Clicks go through connect with a NonNullObjectCallback, and the tapped item is read from the
	 * view holder in the row's tag.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			MainActivity.this.connect(new Handler(new NonNullObjectCallback() {
				@Override
				public void onObject(Object object) {
					AppConfig config = (AppConfig) object;
					SettingsAdapter.TabViewHolder holder = (SettingsAdapter.TabViewHolder) view.getTag();
					NavItem item = holder.getTabItem();
					Fragment currentFragment = MainActivity.this.getCurrentFragment();
					if (currentFragment instanceof WebViewFragment) {
						WebViewFragment webViewFragment = (WebViewFragment) currentFragment;
						// Compares the item's "url" query parameter with the URI of the current
						// web view. The same URI reloads only if needsRefresh is set; a different
						// or empty one opens the item's action URI. With a fragment that is
						// neither a web view nor a map, nothing opens, but the drawer still
						// closes.
						String url = (String) item.action.queryParams.get("url");
						Uri uri = TextUtils.isEmpty(url)
								? null
								: Uri.parse(url);
						boolean alreadyOpen = Objects.equals(uri,
								webViewFragment.getUri());
						if (alreadyOpen && item.needsRefresh) {
							webViewFragment.performAction(WebViewFragment.WebAction.TabReload);
						}
						else if (!alreadyOpen) {
							MainActivity.this.handleUri(item.action.uri);
						}
					}
					else if (currentFragment instanceof MapFragment) {
						// Always reopen the map.
						MainActivity.this.handleUri(item.action.uri);
					}
					drawerLayout.closeDrawer(GravityCompat.END);
				}
			}));
		}
	}
}
