/*
 * Tests for the web view fragment that MainActivity shows, all run against the TestSite stub
 * server. They cover the headers sent with page loads and the progress bar. They cover the values
 * a page answers through the HWS_INJECT JavaScript bridge after it finishes. They cover how links,
 * PDF links and load errors are handled. start() builds the activity and idles until the current
 * fragment's web view has loaded a URL. page() looks the view up afresh on each call because the
 * fragment and its view can be replaced. Shadows do not run the engine's callbacks, so the tests
 * invoke the client methods by hand.
 */
package org.jallator.android.evlevio2.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import app.android.DeviceTokenHistory;
import app.android.RequestHelper;
import org.jallator.android.evlevio2.R;
import org.jallator.android.evlevio2.TestSite;
import org.jallator.android.evlevio2.mainactivity.MainActivity;
import org.jallator.android.evlevio2.push.FcmMessagingService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {
	@Rule public final TestSite site = new TestSite();
	private MainActivity activity;

	private WebView page() {
		// A missing fragment, or a fragment without a view yet, both give null.
		View view = activity.getCurrentFragment() == null ? null : activity.getCurrentFragment().getView();
		return view == null ? null : view.findViewById(R.id.webView);
	}

	private ShadowWebView start() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first load does not happen during setup, so the test idles until a web view exists
		// and has loaded some URL.
		assertTrue(TestSite.idleUntil(() -> page() != null && shadowOf(page()).getLastLoadedUrl() != null));
		return shadowOf(page());
	}

	@Test public void pageLoadsWithHeadersAndShowsProgress() throws Exception {
		ShadowWebView page = start();
		Map<String, String> headers = page.getLastAdditionalHttpHeaders();
		assertEquals("1", headers.get("Evlevio-Current-Conf-Date"));
		// No location is known at start, so no latitude header is sent.
		assertNull(headers.get("Evlevio-Latitude"));

		View progress = activity.findViewById(R.id.progressBar);
		// Progress of 40, below complete, shows the bar; the finished-page callback hides it
		// again.
		page.getWebChromeClient().onProgressChanged(page(), 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		page.getWebViewClient().onPageFinished(page(), site.server.url("/index.html"));
		assertEquals(View.GONE, progress.getVisibility());

		// the config download, made without a config
		assertEquals("1", site.server.requests.get(0).header("Evlevio-First-Conf"));
		// a known location, as the location provider hands it to the fragment's header builder
		Location location = new Location("gps");
		location.setLatitude(48.5);
		// The header builder is called directly with a location, which adds the latitude header;
		// in this environment the location permission is reported as notdetermined.
		Map<String, String> located = RequestHelper.buildHeaders(activity, activity.getConfig(), location, new URL(site.server.url("/")));
		assertEquals("48.5", located.get("Evlevio-Latitude"));
		assertEquals("notdetermined", located.get("Evlevio-Gps-Authorization"));
	}

	@Test public void metaTagsAreReadWhenPageEnds() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DeviceTokenHistory.addToken(app, "old");
		DeviceTokenHistory.addToken(app, "new");
		// The history holds old and new, and the current push token is new; the refreshed load
		// below is then checked for having no former-tokens header.
		FcmMessagingService.setPushToken("new");
		ShadowWebView page = start();
		page.getWebViewClient().onPageFinished(page(), site.server.url("/index.html"));
		MetaTagUtils.JavaScriptInterface bridge = (MetaTagUtils.JavaScriptInterface) page.getJavascriptInterface("HWS_INJECT");
		String items = "[{'id':'news','name':'Neuigkeiten','action':'x','refresh':0}]";
		// in the order onPageFinished asks: config-last-change, local-data, reset tokens, pull to refresh, nav items
		for (String answer : new String[] {"1", "{\"a\":1}", "1", "1", Base64.encodeToString(items.getBytes(), 0)}) {
			bridge.get(answer);
		}
		SwipeRefreshLayout pull = activity.findViewById(R.id.pullToRefresh);
		// The page's answers enable pull to refresh and put the item named Neuigkeiten in the
		// drawer; the matching config-change answer leaves the activity running.
		assertTrue(TestSite.idleUntil(() -> pull.isEnabled() && drawerHas("Neuigkeiten")));
		assertFalse(activity.isFinishing());

		// SwipeRefreshLayout has no getter for its listener, so the private field mListener is
		// read by reflection and called the way a swipe would.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
		assertTrue(TestSite.idleUntil(() -> page.getLastAdditionalHttpHeaders() != null));
		assertEquals(site.server.url("/index.html"), page.getLastLoadedUrl());
		// The local-data answer comes back as a header on the reloaded page.
		assertEquals("{\"a\":1}", page.getLastAdditionalHttpHeaders().get("Evlevio-Local-Data"));
		assertNull(page.getLastAdditionalHttpHeaders().get("Evlevio-Former-Device-Tokens"));

		// a page naming another config change restarts the app, reloading the config
		page.getWebViewClient().onPageFinished(page(), site.server.url("/index.html"));
		// Only the config-change answer is given, and it differs from the earlier "1"; the
		// activity finishes and starts an activity with the reload_config extra set to true.
		bridge.get("2");
		assertTrue(TestSite.idleUntil(() -> activity.isFinishing()));
		assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra(MainActivity.class.getName() + ".reload_config", false));
	}

	@Test public void metaAnswersAfterTheFragmentLeftAreDropped() throws Exception {
		ShadowWebView page = start();
		page.getWebViewClient().onPageFinished(page(), site.server.url("/index.html"));
		MetaTagUtils.JavaScriptInterface bridge = (MetaTagUtils.JavaScriptInterface) page.getJavascriptInterface("HWS_INJECT");
		// The fragment is removed synchronously, before any answer reaches the bridge.
		activity.getSupportFragmentManager().beginTransaction().remove(activity.getCurrentFragment()).commitNow();
		for (String answer : new String[] {"", "{\"a\":1}", "1", "1", ""}) {
			bridge.get(answer);
		}
		// Idling runs any posted work, so the check below sees its effect.
		shadowOf(Looper.getMainLooper()).idle();
		// The local-data answer arrived after removal, so it must not have been stored under
		// evlevio-local-data.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(WebViewFragment.PREFS_NAME, 0).contains("evlevio-local-data"));
	}

	/**
	 * Builds each drawer row from the adapter and compares its text1 label; rows without a text1
	 * view are skipped.
	 */
	private boolean drawerHas(String name) {
		ListView list = activity.findViewById(R.id.drawerList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = row.findViewById(android.R.id.text1);
			if (text != null && name.contentEquals(text.getText())) {
				return true;
			}
		}
		return false;
	}

	@Test public void linksArePdfCheckedOrNavigatedAndErrorsShowOffline() throws Exception {
		// The stub file starts like a PDF.
		site.write("doc.pdf", "%PDF-1.4");
		CookieManager.getInstance().setCookie(site.server.url("/"), "sid=42");
		ShadowWebView page = start();
		String pdf = site.server.url("/doc.pdf");
		// Returning true keeps the web view from loading the PDF link. Instead a HEAD request goes
		// out carrying the page's cookie and the service id, and a dialog shows the viewer button
		// and hides the download button.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page(), pdf));
		// the latest dialog besides Play services' own
		assertTrue(TestSite.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.viewerButton) != null));
		View viewer = ShadowDialog.getLatestDialog().findViewById(R.id.viewerButton);
		assertEquals(View.VISIBLE, viewer.getVisibility());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.downloadButton).getVisibility());
		// The HEAD request is the last one the stub server recorded.
		StubServer.Request head = site.server.requests.get(site.server.requests.size() - 1);
		assertEquals("HEAD", head.method);
		assertEquals("sid=42", head.header("Cookie"));
		assertEquals("test-service", head.header("Evlevio-Service-Id"));

		// a link the page follows by itself loads in place; a touched one goes to the host
		String news = site.server.url("/news.html");
		page.getWebViewClient().shouldOverrideUrlLoading(page(), news);
		assertTrue(TestSite.idleUntil(() -> news.equals(page.getLastLoadedUrl())));
		// An error for the main frame replaces the page with the offline asset, which must exist
		// and be non-empty.
		page.getWebViewClient().onReceivedError(page(), mainFrame(), null);
		assertEquals("file:///android_asset/no_network.html", page.getLastLoadedUrl());
		assertTrue(page().getContext().getAssets().open("no_network.html").read() >= 0);

		// A SRC_ANCHOR_TYPE hit result marks the link as touched. The touched link goes to the
		// host, which shows a new web view, so the test waits for a different shadow that has
		// loaded index.html.
		page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, news));
		page.getWebViewClient().shouldOverrideUrlLoading(page(), site.server.url("/index.html"));
		assertTrue(TestSite.idleUntil(() -> shadowOf(page()) != page && site.server.url("/index.html").equals(shadowOf(page()).getLastLoadedUrl())));

		// The viewer button opens the PDF in a web view through the Google Docs viewer URL.
		viewer.performClick();
		assertTrue(TestSite.idleUntil(() -> page() != null && shadowOf(page()).getLastLoadedUrl() != null
				&& shadowOf(page()).getLastLoadedUrl().startsWith("https://docs.google.com/gview")));
		// not in the config's whitelist: no app headers
		assertTrue(shadowOf(page()).getLastAdditionalHttpHeaders().isEmpty());
	}

	/**
	 * A minimal request for onReceivedError: only isForMainFrame returns true, while the URL and
	 * headers are null.
	 */
	private static WebResourceRequest mainFrame() {
		return new WebResourceRequest() {
			public Uri getUrl() { return null; }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}
}
