/*
 * Robolectric tests for push handling, all backed by the TestSite rule's stub server and config.
 * One test checks that a data message becomes a notification only when it carries a body. Another
 * checks that a new device token is posted to the server's /token path together with the device's
 * former tokens. A third checks that the main activity asks for the notification permission when
 * it starts.
 */
package org.jallator.android.evlevio2.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import app.android.DeviceTokenHistory;
import app.config.AppConfig;
import org.jallator.android.evlevio2.TestSite;
import org.jallator.android.evlevio2.mainactivity.MainActivity;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {
	@Rule public final TestSite site = new TestSite();
	private final Context context = RuntimeEnvironment.getApplication();

	@Test public void dataMessageWithBodyBecomesNotification() {
		FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
		NotificationManager manager = context.getSystemService(NotificationManager.class);

		// A message with a title but no body posts nothing, so the manager still holds zero
		// notifications.
		service.onMessageReceived(new RemoteMessage.Builder("1@fcm").addData("title", "Titel").build());
		assertEquals(0, shadowOf(manager).size());

		service.onMessageReceived(new RemoteMessage.Builder("1@fcm").addData("body", "Hallo Welt")
				.addData("openurl", "https://example.org/news").build());
		// Index 0 is this message's notification, since the first message posted none.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("channel_general", notification.getChannelId());
		assertNotNull(manager.getNotificationChannel("channel_general"));
		// without a title in the message or a cached config, the app's label is the title
		assertEquals("Evlevio", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
		assertEquals("Hallo Welt", notification.extras.getString(NotificationCompat.EXTRA_BIG_TEXT));
		// The saved intent behind the content intent shows where a tap leads: MainActivity, with
		// the message's openurl value as its data URI.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("https://example.org/news", tap.getDataString());
	}

	@Test public void tokenIsPostedWithFormerTokens() throws Exception {
		DeviceTokenHistory.addToken(context, "old-token");
		// onNewToken is called on a plain instance, not one set up by Robolectric.
		new FcmMessagingService().onNewToken("new-token");
		// The history now holds old-token, then new-token, so the post can be checked for keeping
		// the current token out of the former-tokens header.
		DeviceTokenHistory.addToken(context, "new-token");
		// The stub server records the post, which is read back from its list of posts.
		FcmMessagingService.sendTokenToServer(context, new AppConfig(new JSONObject(site.config(1))));

		StubServer.Request post = site.server.posts().get(0);
		assertEquals("/token", post.path);
		assertEquals("new-token", post.header("Evlevio-Device-Token"));
		assertTrue(post.header("Evlevio-Former-Device-Tokens").contains("old-token"));
		assertFalse(post.header("Evlevio-Former-Device-Tokens").contains("new-token"));
	}

	@Test public void notificationPermissionIsAskedAtStart() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request code the activity uses for this permission must be 6.
		assertEquals(6, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
	}
}
