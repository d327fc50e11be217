/*
 * Robolectric tests that hand evlevio: URIs to MainActivity through handleUri, as a page link
 * would, and check what follows: pages loaded in the web view, started intents, dialogs, download
 * requests and multipart posts. The TestSite rule serves the pages and records the posts. setUp
 * waits for the first page and drains the started activities, so each test reads only what its own
 * command starts. Tests that need another app register it through install. open gives background
 * work about a second to post its results back to the main looper.
 */
package app.evlevio.delegate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.TimeZone;

import org.jallator.android.evlevio2.R;
import org.jallator.android.evlevio2.TestSite;
import org.jallator.android.evlevio2.mainactivity.MainActivity;
import org.jallator.android.evlevio2.webview.StandaloneWebViewActivity;
import org.jallator.android.evlevio2.webview.WebViewFragment;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import res.MetaData;

/** The evlevio: commands, handed to the app as a page's link would be; the test plays the other apps. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
	/**
	 * Supplies the server URLs, written files, recorded posts, config text and idleUntil used by
	 * every test.
	 */
	@Rule public final TestSite site = new TestSite();
	/**
	 * Kept so the scanner test can move the activity through pause, stop, restart and resume.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ShadowActivity shadow;

	@Before public void setUp() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shadow = shadowOf(activity);
		// setUp fails if idleUntil gives up before a WebViewFragment reports a loaded URL.
		assertTrue(TestSite.idleUntil(() -> shown(activity) != null));
		// Reads until null, since each call removes one started intent.
		while (shadow.getNextStartedActivity() != null) {
			// the notification permission request at start
		}
	}

	/**
	 * Null while the current fragment is not a WebViewFragment or has no view yet; otherwise the
	 * last URL its shadow WebView was asked to load.
	 */
	private static String shown(MainActivity activity) {
		if (!(activity.getCurrentFragment() instanceof WebViewFragment) || activity.getCurrentFragment().getView() == null) {
			return null;
		}
		return shadowOf((WebView) activity.getCurrentFragment().getView().findViewById(R.id.webView)).getLastLoadedUrl();
	}

	private void run(String command) throws Exception {
		open("evlevio:" + command);
	}

	/** Hands a URI to the app as a page's link does and lets it work for a second. */
	private void open(String uri) throws Exception {
		activity.handleUri(Uri.parse(uri));
		// Twenty rounds of idling plus a 50 ms sleep: the sleep lets other threads finish, and the
		// next idle runs what they posted to the main thread.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Another app (played by the test) taking this action, with the data scheme and type if given. */
	private void install(String name, String action, String scheme, String type) throws Exception {
		// The package is org.example plus the name; playMedia checks the resolved intent against
		// that package.
		ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
		IntentFilter filter = new IntentFilter(action);
		// An implicit intent passed to startActivity carries CATEGORY_DEFAULT, so a filter without
		// it never matches.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		if (type != null) {
			filter.addDataType(type);
		}
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/**
	 * The default mode loads the page in the app's web view. external wraps a VIEW of the page in
	 * a chooser, and standalone starts StandaloneWebViewActivity with the page in EXTRA_URI.
	 */
	@Test public void openWebView() throws Exception {
		String page = site.server.url("/news.html");
		run("openwebview?url=" + page);
		assertEquals(page, shown(activity));

		install("chooser", Intent.ACTION_CHOOSER, null, null); // the system's chooser on a device
		run("openwebview?url=" + page + "&mode=external");
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Uri.parse(page), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

		run("openwebview?url=" + page + "&mode=standalone");
		Intent standalone = shadow.getNextStartedActivity();
		assertEquals(StandaloneWebViewActivity.class.getName(), standalone.getComponent().getClassName());
		assertEquals(Uri.parse(page), standalone.getParcelableExtra(StandaloneWebViewActivity.EXTRA_URI));

		// A link without the evlevio scheme also ends in a chooser whose inner intent carries the
		// link.
		open("mailto:a@example.org");
		assertEquals(Uri.parse("mailto:a@example.org"), ((Intent) shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getData());
	}

	@Test public void reload() throws Exception {
		run("reload");
		// reload loads the start page again with appreload=true in its query.
		assertEquals(site.server.url("/index.html?appreload=true"), shown(activity));
	}

	/**
	 * Item 0 of the source dialog picks the camera and item 1 the gallery; both uploads post to
	 * the same server.
	 */
	@Test public void uploadImageFromCameraAndGallery() throws Exception {
		String upload = site.server.url("/upload"), done = site.server.url("/done.html");
		run("uploadimage?uploadURL=" + upload + "&redirectURL=" + done);
		AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
		source.getListView().performItemClick(null, 0, 0);
		Intent camera = shadow.getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		Uri photo = camera.getParcelableExtra("output");
		// The test writes the photo through the content resolver at this FileProvider URI, as a
		// camera app would.
		assertEquals("com.example.app.fileprovider", photo.getAuthority());
		try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) {
			out.write("JPEGDATA".getBytes());
		}
		// The result carries no data, so the upload has to read the photo from the URI the app
		// handed out.
		shadow.receiveResult(camera, Activity.RESULT_OK, null);
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertEquals("Bitte warten...", shadowOf(wait).getMessage());
		// The wait dialog stays up until the redirect page is shown, and is dismissed after it.
		assertTrue(TestSite.idleUntil(() -> done.equals(shown(activity))));
		assertFalse(wait.isShowing());
		String body = new String(site.server.posts().get(0).body);
		assertTrue(body.contains("filename=\"image.jpg\"") && body.contains("JPEGDATA"));
		String type = site.server.posts().get(0).header("Content-Type");
		// "boundary=" is 9 characters long, so the substring after it is the boundary itself; the
		// body must then end with the photo bytes, CRLF, "--", the boundary and "--", making the
		// image the last part.
		assertTrue(body.endsWith("JPEGDATA\r\n--" + type.substring(type.indexOf("boundary=") + 9) + "--\r\n"));

		// Second round through the gallery: the picked file's content URI comes back as the
		// result's data.
		run("uploadimage?uploadURL=" + upload + "&redirectURL=" + done);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Intent gallery = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picked = new File(activity.getFilesDir(), "picked.jpg");
		Files.write(picked.toPath(), "GALLERY".getBytes());
		shadow.receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(FileProvider.getUriForFile(activity, "com.example.app.fileprovider", picked)));
		// Waits for the second post rather than a page, then checks that it holds the gallery
		// bytes.
		assertTrue(TestSite.idleUntil(() -> site.server.posts().size() == 2));
		assertTrue(new String(site.server.posts().get(1).body).contains("GALLERY"));
	}

	/**
	 * The inner intent names the player's component and keeps the mime_type, so the app resolved
	 * the handler among the installed apps before building the chooser.
	 */
	@Test public void playMedia() throws Exception {
		install("player", Intent.ACTION_VIEW, "http", "video/mp4");
		run("playmedia?url=" + site.server.url("/clip.mp4") + "&mime_type=video/mp4");
		Intent chooser = shadow.getNextStartedActivity();
		Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("org.example.player", play.getComponent().getPackageName());
		assertEquals("video/mp4", play.getType());
	}

	@Test public void downloadFile() throws Exception {
		String file = site.server.url("/doc.pdf");
		// The cookie stored for the file's URL must reappear in the download request's headers.
		CookieManager.getInstance().setCookie(file, "session=42");
		run("downloadfile?url=" + file + "&filename=doc.pdf");
		ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		DownloadManager.Request request = downloads.getRequest(0);
		assertEquals(Uri.parse(file), shadowOf(request).getUri());
		// The filename parameter decides the target inside the Download folder.
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("Download/doc.pdf"));
		assertTrue(shadowOf(request).getRequestHeaders().toString().contains("session=42"));

		// A file name that leads out of the download folder is refused: the request count stays at
		// one.
		run("downloadfile?url=" + file + "&filename=../evil.pdf");
		assertEquals(1, downloads.getRequestCount());
	}

	/**
	 * The name is firstname and lastname joined by a space. The postal text joins street, zip with
	 * city, and country with commas, and the country code comes out as the country's name. Each
	 * urls entry lands in the DATA rows.
	 */
	@Test public void addAddress() throws Exception {
		site.write("contact.json", "{'firstname':'Anna','lastname':'Berg','company':'ACME','country_work':'de',"
				+ "'address_work':'Hauptstr. 1','zip_work':'80331','city_work':'München','tel_mobile':'0170',"
				+ "'urls':[{'label':'Blog','url':'https://example.org'}]}");
		run("addaddress?url=" + site.server.url("/contact.json"));
		Intent insert = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, insert.getAction());
		assertEquals("Anna Berg", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("ACME", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
		assertEquals("Hauptstr. 1,80331 München,Germany", insert.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
		assertTrue(insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA).toString().contains("https://example.org"));

		// Only lastname is given. Street, zip, city and country are all missing and count as
		// empty, so the parts are "", " " and "", which join to ", ,".
		site.write("bare.json", "{'lastname':'Berg'}");
		run("addaddress?url=" + site.server.url("/bare.json"));
		insert = shadow.getNextStartedActivity();
		assertEquals("Berg", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals(", ,", insert.getStringExtra(ContactsContract.Intents.Insert.POSTAL)); // no country: no "null"
	}

	/**
	 * The weekly rule maps frequency, interval and occurence to FREQ, INTERVAL and COUNT. The
	 * daily rule has no interval, so INTERVAL=1, and its end_date becomes UNTIL.
	 */
	@Test public void addEvent() throws Exception {
		site.write("weekly.json", "{'title':'Treffen','start':'2024-05-01T18:00:00+0200','end':'2024-05-01T19:00:00+0200',"
				+ "'recurrence_rule':{'frequency':'weekly','interval':2,'occurence':5}}");
		site.write("daily.json", "{'title':'Kurs','start':'2024-05-01T18:00:00+0200','end':'2024-05-01T19:00:00+0200',"
				+ "'recurrence_rule':{'frequency':'daily','end_date':'2024-05-10T12:00:00+0200'}}");
		run("addevent?url=" + site.server.url("/weekly.json"));
		Intent weekly = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, weekly.getAction());
		assertEquals("Treffen", weekly.getStringExtra(CalendarContract.Events.TITLE));
		// The begin time extra is a long in milliseconds taken from the start field, offset
		// included.
		assertEquals(1714579200000L, weekly.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals("FREQ=WEEKLY;INTERVAL=2;COUNT=5", weekly.getStringExtra(CalendarContract.Events.RRULE));
		TimeZone zone = TimeZone.getDefault();
		// The zone is switched only around the daily run and restored in finally, so later tests
		// keep the default. Berlin is two hours ahead of UTC on that day, so 23:59:59 there is
		// 21:59:59Z in UNTIL.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			run("addevent?url=" + site.server.url("/daily.json"));
		} finally {
			TimeZone.setDefault(zone);
		}
		// through the end of May 10 in the device's zone, so the 18:00 occurrence that day is kept
		assertEquals("FREQ=DAILY;INTERVAL=1;UNTIL=20240510T215959Z",
				shadow.getNextStartedActivity().getStringExtra(CalendarContract.Events.RRULE));
	}

	@Test public void switchConfigRestartsWithNewTabSettings() throws Exception {
		// The other config is config 2 with its start page renamed, so the restarted activity can
		// be told apart by the page it loads.
		site.write("other.json", site.config(2).replace("index.html", "other.html"));
		run("switchconfig?service_id=other&tabsettings_url=" + site.server.url("/other.json")
				+ "&token_url=" + site.server.url("/token2") + "&project_number=42");
		// The command stores its values through SettingsStore, and MetaData prefers them over the
		// manifest.
		assertEquals("other", MetaData.getString(activity, "com.jallator.android.evlevio2.SERVICE_ID"));
		assertEquals("42", MetaData.getString(activity, "com.jallator.android.evlevio2.PROJECT_NUMBER"));
		assertTrue(activity.isFinishing());
		Intent restart = shadow.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// Building a fresh activity from the restart intent must load the new config's start page.
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertTrue(TestSite.idleUntil(() -> site.server.url("/other.html").equals(shown(restarted))));
	}

	@Test public void openReaderScansOrOffersTheStore() throws Exception {
		// With checkActivities on, starting an intent that nothing resolves throws, so each step
		// depends on the installed apps.
		shadowOf(activity.getApplication()).checkActivities(true);
		install("store", Intent.ACTION_VIEW, "market", null);
		run("openreader");
		// Only the store is installed, so openreader opens the scanner's store page instead of
		// scanning.
		assertEquals(Uri.parse("market://details?id=com.google.zxing.client.android"), shadow.getNextStartedActivity().getData());

		install("scanner", "com.google.zxing.client.android.SCAN", null, null);
		run("openreader");
		ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
		// The scan is started for a result with request code 2000.
		assertEquals(2000, scan.requestCode);
		String page = site.server.url("/news.html");
		// The result arrives while the activity is stopped; after restart and resume, the scanned
		// URL is loaded in the web view.
		controller.pause().stop();
		shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", page));
		controller.restart().resume();
		assertTrue(TestSite.idleUntil(() -> page.equals(shown(activity))));
	}

	/**
	 * None of these leads anywhere: no URL, an empty uploadURL, a download without filename, an
	 * empty contact URL, and an event URL the server doesn't have. The page stays the same, no
	 * activity starts and no dialog appears beyond the start one.
	 */
	@Test public void missingOrEmptyParameterOrFailedFetchDoesNothing() throws Exception {
		String start = shown(activity);
		Dialog startDialog = ShadowDialog.getLatestDialog(); // Play services missing here
		run("openwebview");
		run("uploadimage?uploadURL=&redirectURL=" + site.server.url("/x"));
		run("downloadfile?url=" + site.server.url("/doc.pdf"));
		run("addaddress?url=");
		run("addevent?url=" + site.server.url("/missing.json"));
		assertEquals(start, shown(activity));
		assertNull(shadow.getNextStartedActivity());
		assertSame(startDialog, ShadowDialog.getLatestDialog());
	}
}
