package org.jallator.android.evlevio2.mainactivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.jallator.android.evlevio2.R;
import org.jallator.android.evlevio2.TestSite;
import org.jallator.android.evlevio2.webview.WebViewFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private TestSite site;

	@Before public void setUp() throws Exception {
		site = new TestSite(folder.getRoot());
	}

	@After public void tearDown() {
		site.stop();
	}

	static ShadowWebView shownPage(MainActivity activity) {
		if (!(activity.getCurrentFragment() instanceof WebViewFragment) || activity.getCurrentFragment().getView() == null) {
			return null;
		}
		ShadowWebView page = shadowOf((WebView) activity.getCurrentFragment().getView().findViewById(R.id.webView));
		return page.getLastLoadedUrl() != null ? page : null;
	}

	@Test public void startDownloadsConfigFillsDrawerAndOpensStartTab() throws Exception {
		site.write("tabsettings.json", site.config(1));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(TestSite.idleUntil(() -> shownPage(activity) != null));

		ListView drawer = activity.findViewById(R.id.drawerList);
		// two sections, three items, the disclaimer
		assertEquals(6, drawer.getAdapter().getCount());
		assertEquals("Testprodukt", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
		// the loading view stays 500 ms after the download
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.drawerLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.loadingView).getVisibility());

		ShadowWebView page = shownPage(activity);
		assertEquals(site.server.url("/index.html"), page.getLastLoadedUrl());
		Map<String, String> headers = page.getLastAdditionalHttpHeaders();
		assertEquals("test-service", headers.get("Evlevio-Service-Id"));
		assertEquals("1.0", headers.get("Evlevio-App-Version"));
		assertEquals("/tabsettings.json", site.server.requests.get(0).path);
	}
}
