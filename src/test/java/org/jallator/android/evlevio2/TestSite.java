package org.jallator.android.evlevio2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.settings.SettingsStore;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.StubServer;

/**
 * The host's part for the app's tests, as a rule: a stub content server on a free loopback port
 * serving a temporary folder that holds the tab settings config(1), the app's URLs pointed at it
 * through SettingsStore (as evlevio:switchconfig does), and FirebaseApp initialised as the
 * manifest's provider does on a device.
 */
public final class TestSite extends ExternalResource {
	private final TemporaryFolder folder = new TemporaryFolder();
	public File root;
	public StubServer server;

	@Override
	protected void before() throws IOException {
		folder.create();
		root = folder.getRoot();
		server = new StubServer(root, 0);
		Context context = RuntimeEnvironment.getApplication();
		SettingsStore.putString(context, "com.jallator.android.evlevio2.TABSETTINGS_URL", server.url("/tabsettings.json"));
		SettingsStore.putString(context, "com.jallator.android.evlevio2.TOKEN_URL", server.url("/token"));
		SettingsStore.putString(context, "com.jallator.android.evlevio2.SERVICE_ID", "test-service");
		FirebaseApp.clearInstancesForTest();
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "org.jallator.android.evlevio2.firebaseinitprovider");
		write("tabsettings.json", config(1));
	}

	/** A tab settings file with two sections; items: home (start tab), news (refresh 1), map. */
	public String config(long lastChange) {
		return "{'config_reloadtime':5,'lastchange':" + lastChange + ",'images_lastchange':1,"
				+ "'product_name':'Testprodukt','color_head':'112233','color_head_buttons':'FFFFFF',"
				+ "'starttab_id':'home','pdf_prompt':['inline'],"
				+ "'http_header_transmission_whitelist':['" + server.url("/") + ".*'],"
				+ "'navsections':[{'name':'Start','items':["
				+ "{'id':'home','name':'Startseite','action':'" + open("/index.html") + "','refresh':0},"
				+ "{'id':'news','name':'News','action':'" + open("/news.html") + "','refresh':1}]},"
				+ "{'name':'Mehr','items':[{'id':'map','name':'Karte','action':'evlevio:openmap?url=x','refresh':0}]}]}";
	}

	/** The drawer action that opens a page of this site in the app. */
	public String open(String path) {
		return "evlevio:openwebview?url=" + Uri.encode(server.url(path));
	}

	public TestSite write(String path, String text) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	@Override
	protected void after() {
		server.stop();
		FirebaseApp.clearInstancesForTest();
		folder.delete();
	}

	/** Runs main-looper tasks until done, for at most about 10 s; returns done's last answer. */
	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}
}
