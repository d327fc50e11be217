/*
 * Tests for the standalone web view activity, which loads the URI passed as EXTRA_URI. It gives
 * the toolbar a solid colour, here 0xFF112233. It keeps the back and forward menu items in step
 * with the web view's history after each finished page. Its open-in-browser item starts a chooser
 * for the current page. It also handles the browser item, starting nothing, before any page has
 * loaded, and it finishes at once when started without a URI.
 */
package org.jallator.android.evlevio2.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import java.net.InetAddress;
import java.net.ServerSocket;

import app.settings.SettingsStore;

import org.jallator.android.evlevio2.R;
import org.jallator.android.evlevio2.TestSite;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StandaloneWebViewActivityTest {
	@Rule public final TestSite site = new TestSite();

	@Test public void opensUrlWithHistoryButtonsBrowserAndHeadColours() throws Exception {
		String url = site.server.url("/news.html");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandaloneWebViewActivity.class)
				.putExtra(StandaloneWebViewActivity.EXTRA_URI, Uri.parse(url));
		StandaloneWebViewActivity activity = Robolectric.buildActivity(StandaloneWebViewActivity.class, intent).setup().get();
		WebView webView = activity.findViewById(R.id.web_view);
		ShadowWebView page = shadowOf(webView);
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// The toolbar colour can arrive after the load, so the test idles until the URL is loaded
		// and the background is a ColorDrawable.
		assertTrue(TestSite.idleUntil(() -> url.equals(page.getLastLoadedUrl())
				&& toolbar.getBackground() instanceof ColorDrawable));
		assertEquals(0xFF112233, ((ColorDrawable) toolbar.getBackground()).getColor());

		// the engine's part: two pages in the history, then one step back
		page.pushEntryToHistory(url);
		page.pushEntryToHistory(site.server.url("/index.html"));
		// The shadow does not call the client by itself, so the finished-page callback is made by
		// hand; after it, back is enabled and forward stays off, with nothing ahead in the
		// history.
		page.getWebViewClient().onPageFinished(webView, site.server.url("/index.html"));
		Menu menu = toolbar.getMenu();
		assertTrue(TestSite.idleUntil(() -> menu.findItem(R.id.action_back).isEnabled()));
		assertFalse(menu.findItem(R.id.action_forward).isEnabled());
		// One step back leaves a page ahead, so after the next finished page the forward item
		// becomes enabled.
		webView.goBack();
		page.getWebViewClient().onPageFinished(webView, url);
		assertTrue(TestSite.idleUntil(() -> menu.findItem(R.id.action_forward).isEnabled()));

		activity.onOptionsItemSelected(menu.findItem(R.id.action_open_browser));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real intent in EXTRA_INTENT, whose data is the page URL.
		assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}

	@Test public void openInBrowserBeforeAnyPageOpensNothing() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// a config server that took the request and has not answered yet, so no page load starts
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Port 0 lets the system pick a free port, and the backlog is 1; the settings key
			// points the config download at this socket, which never answers.
			SettingsStore.putString(app, "com.jallator.android.evlevio2.TABSETTINGS_URL", "http://127.0.0.1:" + silent.getLocalPort() + "/");
			Intent intent = new Intent(app, StandaloneWebViewActivity.class)
					.putExtra(StandaloneWebViewActivity.EXTRA_URI, Uri.parse(site.server.url("/news.html")));
			StandaloneWebViewActivity activity = Robolectric.buildActivity(StandaloneWebViewActivity.class, intent).setup().get();
			Toolbar toolbar = activity.findViewById(R.id.toolbar);
			// The item still counts as handled and returns true, yet no activity is started.
			assertTrue(activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_open_browser)));
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test public void withoutUriFinishes() {
		// Only create() runs, with no URI extra, which is enough for the activity to be finishing.
		assertTrue(Robolectric.buildActivity(StandaloneWebViewActivity.class).create().get().isFinishing());
	}
}
