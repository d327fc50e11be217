/*
 * Runs MainActivity under Robolectric against TestSite's stub server and tab settings. It covers
 * the startup download and drawer, image caching, a cut-off image download, the error dialog,
 * drawer navigation and refresh, the header action, deep links, a config reload with restart, and
 * the location permission flow. shownPage reads the WebView of the current WebViewFragment through
 * its shadow, and shows waits until a given URL is the last loaded one. leavePage loads
 * about:blank so that a later reload of the same URL can be seen, and start builds the activity
 * and waits for its first page.
 */
package org.jallator.android.evlevio2.mainactivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import app.android.AsyncObjectLoader;
import app.android.FileBitmapLoader;
import app.settings.SettingsStore;
import org.jallator.android.evlevio2.R;
import org.jallator.android.evlevio2.TestSite;
import org.jallator.android.evlevio2.webview.WebViewFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule public final TestSite site = new TestSite();
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Returns null until the current fragment is a WebViewFragment with a view that has loaded
	 * something, so idleUntil loops can poll it without a NullPointerException.
	 */
	static ShadowWebView shownPage(MainActivity activity) {
		if (!(activity.getCurrentFragment() instanceof WebViewFragment) || activity.getCurrentFragment().getView() == null) {
			return null;
		}
		ShadowWebView page = shadowOf((WebView) activity.getCurrentFragment().getView().findViewById(R.id.webView));
		return page.getLastLoadedUrl() != null ? page : null;
	}

	/**
	 * Only the last loaded URL is compared, so a page that was shown earlier and never reloaded
	 * also passes; tests call leavePage first when they need to see a fresh load.
	 */
	static boolean shows(MainActivity activity, String url) throws InterruptedException {
		return TestSite.idleUntil(() -> shownPage(activity) != null && url.equals(shownPage(activity).getLastLoadedUrl()));
	}

	/** Marks the shown page as replaced, so that a reload of it shows again. */
	static void leavePage(MainActivity activity) {
		((WebView) activity.getCurrentFragment().getView().findViewById(R.id.webView)).loadUrl("about:blank");
	}

	private ActivityController<MainActivity> start(Intent intent) throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Only works when the config can be fetched; the error-dialog test builds its activity
		// directly instead.
		assertTrue(TestSite.idleUntil(() -> shownPage(controller.get()) != null));
		return controller;
	}

	private View row(ListView drawer, int position) {
		// Asks the adapter for a new row view, so rows can be checked without relying on the
		// ListView's laid-out children.
		return drawer.getAdapter().getView(position, null, drawer);
	}

	private void click(ListView drawer, int position) {
		// The position also serves as the item id.
		drawer.performItemClick(row(drawer, position), position, position);
	}

	@Test public void startDownloadsConfigFillsDrawerAndOpensStartTab() throws Exception {
		MainActivity activity = start(null).get();
		// Right after the first page loads, the loading view still covers the drawer layout.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingView).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.drawerLayout).getVisibility());
		// the loading view stays 500 ms after the download
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.drawerLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.loadingView).getVisibility());

		ListView drawer = activity.findViewById(R.id.drawerList);
		// two sections, three items, the disclaimer
		assertEquals(6, drawer.getAdapter().getCount());
		assertEquals("Start", ((TextView) row(drawer, 0)).getText().toString());
		assertEquals("Startseite", ((TextView) row(drawer, 1).findViewById(android.R.id.text1)).getText().toString());
		// Position 3 is the header of the second section.
		assertEquals(R.id.section_label, row(drawer, 3).getId());
		// The start tab 'home' at position 1 is preselected.
		assertEquals(1, drawer.getCheckedItemPosition());
		assertEquals("Testprodukt", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
		// no uri_action_header: the header stays disabled
		assertFalse(activity.findViewById(R.id.titleText).isEnabled());

		ShadowWebView page = shownPage(activity);
		assertEquals(site.server.url("/index.html"), page.getLastLoadedUrl());
		// Headers carry the service id that TestSite stored in SettingsStore and the app version.
		Map<String, String> headers = page.getLastAdditionalHttpHeaders();
		assertEquals("test-service", headers.get("Evlevio-Service-Id"));
		assertEquals("1.0", headers.get("Evlevio-App-Version"));
		// The first request the server saw was for the tab settings.
		assertEquals("/tabsettings.json", site.server.requests.get(0).path);
	}

	@Test public void logoAndTabIconsAreDownloadedIntoTheCache() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		Files.write(new File(site.root, "icon.png").toPath(), png.toByteArray());
		// Adds a logo and an icon for the home item only, by text replacement in TestSite's
		// config.
		String config = site.config(1).replace("'product_name'", "'logo_small':'" + site.server.url("/icon.png") + "','product_name'")
				.replace("'id':'home',", "'id':'home','url_img_small':'" + site.server.url("/icon.png") + "',");
		site.write("tabsettings.json", config);
		MainActivity activity = start(null).get();
		assertTrue(TestSite.idleUntil(() -> activity.findViewById(R.id.logoButton).getVisibility() == View.VISIBLE));
		// Once the logo shows, the title text is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.titleText).getVisibility());
		assertTrue(new File(context.getFilesDir(), "logo.png").isFile());

		ListView drawer = activity.findViewById(R.id.drawerList);
		ImageView icon = row(drawer, 1).findViewById(android.R.id.icon);
		// The logo goes to logo.png and the tab icon to tab_images, so that folder must hold
		// exactly one file once the icon is shown.
		assertTrue(TestSite.idleUntil(() -> {
			String[] icons = new File(context.getFilesDir(), "tab_images").list();
			return icons != null && icons.length == 1 && icon.getDrawable() != null;
		}));
		// the row recycled for an item without an icon shows none
		drawer.getAdapter().getView(2, (View) icon.getParent(), drawer);
		assertNull(icon.getDrawable());
	}

	@Test public void anImageDownloadCutOffLeavesNoCacheFile() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket client = server.accept()) {
					client.getInputStream().read(new byte[4096]);
					// The chunked header announces a chunk of 0x400 bytes but only three arrive
					// before the socket closes, so the loader sees a cut-off body.
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nPNG".getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}).start();
			File file = new File(context.getFilesDir(), "logo.png");
			URL url = new URL("http://127.0.0.1:" + server.getLocalPort() + "/logo.png");
			// The "none" sentinel tells "no answer yet" apart from a null answer.
			Object[] result = {"none"};
			new FileBitmapLoader(url, file).fetchAsync(context, null, new Handler(new AsyncObjectLoader.ObjectCallback() {
				@Override public void onObject(Object bitmap) {
					result[0] = bitmap;
				}
			}));
			// The loader must answer null and leave no partly written logo.png behind.
			assertTrue(TestSite.idleUntil(() -> result[0] == null));
			assertFalse(file.exists());
		}
	}

	@Test public void withoutConfigAndServerTheErrorDialogFinishes() throws Exception {
		// With the server stopped, the config download fails and the activity is expected to show
		// an error dialog.
		site.server.stop();
		// Each way of closing the dialog, the OK button and the back key, must finish the
		// activity.
		for (boolean ok : new boolean[] {true, false}) {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue(TestSite.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Fehler", shadowOf(dialog).getTitle().toString());
			if (ok) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			} else {
				dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
			// Clears the recorded dialog so the next round cannot find the old one.
			ShadowAlertDialog.reset();
		}
	}

	@Test public void drawerOpensItemsAndReloadsOnlyWithRefresh() throws Exception {
		MainActivity activity = start(null).get();
		DrawerLayout drawerLayout = activity.findViewById(R.id.drawerLayout);
		activity.findViewById(R.id.drawerToggleButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The drawer opens from the end side.
		assertTrue(drawerLayout.isDrawerOpen(GravityCompat.END));
		activity.findViewById(R.id.drawerCloseButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(drawerLayout.isDrawerOpen(GravityCompat.END));

		ListView drawer = activity.findViewById(R.id.drawerList);
		// the start tab is shown and has refresh 0: a click leaves it
		leavePage(activity);
		click(drawer, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Still about:blank: a click on the shown item with refresh 0 does not reload it.
		assertEquals("about:blank", shownPage(activity).getLastLoadedUrl());

		click(drawer, 2);
		assertTrue(shows(activity, site.server.url("/news.html")));
		// news has refresh 1: a click on it reloads it
		leavePage(activity);
		click(drawer, 2);
		assertTrue(shows(activity, site.server.url("/news.html")));

		// back clears the selection and returns to the start tab
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		// Back unchecks every drawer row and shows the start tab's URI again.
		assertEquals(ListView.INVALID_POSITION, drawer.getCheckedItemPosition());
		assertEquals(Uri.parse(site.server.url("/index.html")), ((WebViewFragment) activity.getCurrentFragment()).getUri());
	}

	@Test public void headerOpensItsTargetOrActsOnTheStartTab() throws Exception {
		// The template inserts uri_action_header just before product_name.
		String header = "'uri_action_header':'%s','product_name'";
		site.write("tabsettings.json", site.config(1).replace("'product_name'", String.format(header, site.open("/index.html"))));
		MainActivity activity = start(null).get();
		// the target is the start tab: the shown page takes the title-view action and reloads
		leavePage(activity);
		activity.findViewById(R.id.titleText).performClick();
		assertTrue(shows(activity, site.server.url("/index.html")));

		site.write("tabsettings.json", site.config(1).replace("'product_name'", String.format(header, site.open("/news.html"))));
		MainActivity other = start(null).get();
		ListView drawer = other.findViewById(R.id.drawerList);
		click(drawer, 2);
		assertTrue(shows(other, site.server.url("/news.html")));
		click(drawer, 1);
		assertTrue(shows(other, site.server.url("/index.html")));
		// Opening news and then the start tab leaves two back-stack entries.
		assertEquals(2, other.getSupportFragmentManager().getBackStackEntryCount());
		// the back stack is popped before the target opens
		other.findViewById(R.id.titleText).performClick();
		assertTrue(shows(other, site.server.url("/news.html")));
		// After the header click only one entry remains, and news is the checked row.
		assertEquals(1, other.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(2, drawer.getCheckedItemPosition());
	}

	@Test public void deepLinkOpensWithTheOverriddenHost() throws Exception {
		// The encoded authority of the stub server, which is host and port.
		String host = Uri.parse(site.server.url("/")).getEncodedAuthority();
		SettingsStore.putString(context, "com.jallator.android.evlevio2.APP_LINKS_HOST_OVERRIDE", host);
		// Only the host is swapped; the https scheme, the encoded %26 and the #top fragment must
		// pass through unchanged.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org/news.html?a=1%262#top"));
		MainActivity activity = start(view).get();
		assertTrue(shows(activity, "https://" + host + "/news.html?a=1%262#top"));
		// back from the link returns to the start tab
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(shows(activity, site.server.url("/index.html")));
		// Back from the link returns to the start tab instead of finishing the activity.
		assertFalse(activity.isFinishing());

		// A SEND intent whose data is a site URL also opens that page.
		Intent other = new Intent(Intent.ACTION_SEND, Uri.parse(site.server.url("/news.html")));
		assertTrue(shows(start(other).get(), site.server.url("/news.html")));
	}

	@Test public void newerConfigRestartsWithoutDownloadAndClearsCachedImages() throws Exception {
		// A reload time of 0 makes the next start check the config again.
		site.write("tabsettings.json", site.config(1).replace("'config_reloadtime':5", "'config_reloadtime':0"));
		ActivityController<MainActivity> controller = start(null);
		Thread.sleep(5);
		// lastchange 2 is newer than the running config, so the restart check must finish the
		// activity and start MainActivity again.
		site.write("tabsettings.json", site.config(2));
		controller.stop().start();
		assertTrue(TestSite.idleUntil(() -> controller.get().isFinishing()));
		Intent restart = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

		// config_reloadtime 5 (minutes) keeps the new config for the next start
		int downloads = site.server.requests.size();
		File logo = new File(context.getFilesDir(), "logo.png");
		// A one-byte logo stands in for a cached image, which the restart with the new config must
		// delete.
		Files.write(logo.toPath(), new byte[] {1});
		ActivityController<MainActivity> restarted = start(restart);
		assertFalse(logo.exists());
		restarted.stop().start();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(restarted.get().isFinishing());
		// The request count is unchanged: within config_reloadtime, stopping and starting again
		// does not download.
		assertEquals(downloads, site.server.requests.size());
	}

	@Test public void locationIsAskedWithRationaleAndGrantReloadsShownPage() throws Exception {
		// With the rationale flag set, the activity shows its own dialog before asking for
		// permission.
		shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		MainActivity activity = start(null).get();
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Zugriff auf aktuellen Standort erlauben?", shadowOf(rationale).getTitle().toString());
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The permission request uses code 1.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

		leavePage(activity);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Simulates the grant; the shown page, first replaced by leavePage, must load the start
		// tab again.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(shows(activity, site.server.url("/index.html")));
	}
}
