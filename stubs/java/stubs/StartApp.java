/*
 * Stand-in for a device: starts the app under Robolectric (its host here) against the stub content
 * server serving the folder given by -Dsite (default stubs/site) on -Dport (default 8765, the port
 * the manifest's URLs name), prints what the first screen shows and saves it as a PNG (-Dpng,
 * default target/start-screen.png). Run: see README.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.jallator.android.evlevio2.R;
import org.jallator.android.evlevio2.mainactivity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		StubServer server = new StubServer(new File(System.getProperty("site", "stubs/site")), Integer.getInteger("port", 8765));
		try {
			// On a device the manifest's FirebaseInitProvider runs before the activity.
			Robolectric.setupContentProvider(FirebaseInitProvider.class, "org.jallator.android.evlevio2.firebaseinitprovider");
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			WebView webView = null;
			// The loop tries at most 200 times, with a 50 ms sleep between tries, until the
			// current fragment's web view has been given a URL. On a device the main looper runs
			// by itself. Under Robolectric, queued main-thread tasks run only when the test idles
			// the looper, so each try idles it first.
			for (int i = 0; i < 200; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				View fragmentView = activity.getCurrentFragment() != null ? activity.getCurrentFragment().getView() : null;
				webView = fragmentView != null ? fragmentView.findViewById(R.id.webView) : null;
				if (webView != null && shadowOf(webView).getLastLoadedUrl() != null) {
					break;
				}
				Thread.sleep(50);
			}
			Thread.sleep(600);
			shadowOf(Looper.getMainLooper()).idle();

			TextView title = activity.findViewById(R.id.titleText);
			System.out.println("Header: " + (title.getVisibility() == View.VISIBLE ? "title \"" + title.getText() + "\"" : "logo"));
			ListView drawer = activity.findViewById(R.id.drawerList);
			for (int i = 0; drawer.getAdapter() != null && i < drawer.getAdapter().getCount(); i++) {
				View row = drawer.getAdapter().getView(i, null, drawer);
				System.out.println("Drawer row " + i + ": " + (row instanceof TextView ? ((TextView) row).getText()
						: ((TextView) row.findViewById(android.R.id.text1)).getText()));
			}
			if (webView != null) {
				ShadowWebView page = shadowOf(webView);
				System.out.println("Web view loads: " + page.getLastLoadedUrl());
				for (Map.Entry<String, String> header : page.getLastAdditionalHttpHeaders().entrySet()) {
					System.out.println("  " + header.getKey() + ": " + header.getValue());
				}
			} else {
				System.out.println("Web view loads: nothing");
			}

			View screen = activity.getWindow().getDecorView();
			screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, screen.getWidth(), screen.getHeight());
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new android.graphics.Canvas(bitmap));
			File png = new File(System.getProperty("png", "target/start-screen.png"));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved to " + png);
		} finally {
			server.stop();
		}
	}
}
