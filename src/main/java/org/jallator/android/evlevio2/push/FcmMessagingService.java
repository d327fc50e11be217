/*
 * Turns incoming push data messages into system notifications and keeps the current push token.
 * onMessageReceived reads title, body, an optional open URL and an image from the data map, and
 * each helper falls back on missing or bad values. A notification is posted only when a body is
 * present, and tapping it starts MainActivity with the open URL as intent data. sendTokenToServer
 * makes a blocking POST to a URL taken from manifest meta-data and only logs failures.
 */
package org.jallator.android.evlevio2.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import res.DrawableIds;
import res.MetaData;
import res.TitleProvider;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.config.AppConfig;

import app.android.RequestHelper;
import app.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.jallator.android.evlevio2.mainactivity.MainActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class FcmMessagingService extends FirebaseMessagingService {

	private final static String TAG = FcmMessagingService.class.getName();
	
	/**
	 * Held in memory only: onNewToken replaces it, and nothing here persists it.
	 */
	private static String pushToken;
	
	
	public static String getPushToken() {
		return pushToken;
	}
	
	public static void setPushToken(String token) {
		pushToken = token;
	}
	
	/**
	 * getResponseCode waits for the server's answer, so this must run off the main thread. A null
	 * config or an unparseable URL returns without making any request.
	 */
	public static void sendTokenToServer(Context context, AppConfig config) {
		URL tokenUrl = null;
		try {
			tokenUrl = new URL(MetaData.getString(context, "com.jallator.android.evlevio2.TOKEN_URL"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if(tokenUrl == null || config == null) {
			return;
		}

		HttpURLConnection con = null;
		try {
			con = RequestHelper.openConnection(context, config, null, tokenUrl, new RequestHelper.ConnectionConfigurer() {
				@Override
				public void configure(HttpURLConnection con) throws ProtocolException {
					con.setRequestMethod("POST");
				}
			});
			// Both 200 and 201 count as success; any other status is logged and not retried.
			if((con.getResponseCode() != HttpURLConnection.HTTP_OK) && (con.getResponseCode() != HttpURLConnection.HTTP_CREATED)) {
				Log.e(TAG, "FCM token could not be sent: " + con.getResponseCode());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(con != null) {
				con.disconnect();
			}
		}
	}
	
	@Override
    public void onNewToken(String token) {
        setPushToken(token);
    }
	
	private static Uri parseOpenUrl(JSONObject msg) {
		// A missing key gives "", which new URL rejects, so the result is null and the intent then
		// carries no data.
		String openurl = msg.optString("openurl", "");
		Uri openurlUri = null;
		try {
			// The round trip through java.net.URL rejects strings that are not absolute URLs with
			// a known protocol before they reach the intent.
			openurlUri = Uri.parse(new URL(openurl).toExternalForm());
		} catch (MalformedURLException e) {
			Log.e(TAG, "Invalid openurl URL " + openurl);
		}
		return openurlUri;
	}
	
	/**
	 * Downloads on the calling thread and blocks until done. Any failure, including a missing
	 * "img" key, falls back to the bundled notification image. BitmapFactory returns null for
	 * bytes it cannot decode, and then the notification has no large icon.
	 */
	private static Bitmap loadNotificationImage(JSONObject msg, Resources resources) {
		Bitmap bitmap;
		try {
			String imgUrl = msg.getString("img");
			URL url = new URL(imgUrl);
			InputStream in = url.openConnection().getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				StreamUtils.closeInput(in);
			}
		} catch(JSONException e) {
			bitmap = BitmapFactory.decodeResource(resources, DrawableIds.notification_image);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Invalid notification image url", e);
			bitmap = BitmapFactory.decodeResource(resources, DrawableIds.notification_image);
		} catch (IOException e) {
			Log.e(TAG, "Could not download notification image", e);
			bitmap = BitmapFactory.decodeResource(resources, DrawableIds.notification_image);
		}
		return bitmap;
	}

	private static String extractTitle(Context context, JSONObject msg) {
		AppConfig cfg = null;
			try {
				// A config load failure is ignored, and TitleProvider then receives null.
				cfg = AppConfig.load(context);
			}
			catch (IOException | JSONException e) {
			}
			// The fallback title is computed even when the message carries its own title.
			return msg.optString("title", TitleProvider.getTitle(context, cfg));
	}
	
	private static String extractBody(JSONObject msg) {
		String body = null;
		try {
			// A missing body returns null, which onMessageReceived treats like an empty body, so
			// no notification is shown.
			body = msg.getString("body");
		} catch (JSONException e) {
			Log.e(TAG, "Could not get notification body", e);
		}
		return body;		
	}
	
	@Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Messages with an empty data map are ignored here.
        if(remoteMessage.getData().size() > 0) {
            		
    		// The data map holds only string values, so every lookup below reads strings.
    		JSONObject msg = new JSONObject(remoteMessage.getData());
    		
    		String title = extractTitle(this, msg);
            	
    		String body = extractBody(msg);
            Uri openurl = parseOpenUrl(msg);
            Bitmap bitmapIcon = loadNotificationImage(msg, getResources());

            if(!TextUtils.isEmpty(body)) {
            	Intent intent = new Intent(this, MainActivity.class);
            	intent.setData(openurl);

            	int flags;
            	// FLAG_IMMUTABLE exists from API 23 and is required for PendingIntents from
            	// Android 12 on; older versions get FLAG_UPDATE_CURRENT alone.
            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                	flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            	} else {
                	flags = PendingIntent.FLAG_UPDATE_CURRENT;
            	}
            	// Request code 0 is fixed, so two notifications whose intents match, such as ones
            	// with the same open URL, share one PendingIntent, and FLAG_UPDATE_CURRENT
            	// refreshes it.
            	PendingIntent pendingIntent = PendingIntent.getActivity(
            			this,
            			0 /*request code*/,
            			intent,
            			flags);
            	
                showNotification(this, title, body, bitmapIcon, pendingIntent);
            }
        }
    }
	private void showNotification(Context context, String title, String body, Bitmap icon, PendingIntent pendingIntent) {
		//get a Notification builder
		NotificationCompat.Builder builder;
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);		
		if(notificationManager == null) {
			Log.e(TAG, "NotificationManager not available");
			return;
		}
		// From Android O a notification must name a channel; one posted to an unregistered channel
		// is not shown, so the channel is created (again, which changes nothing) first.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			notificationManager.createNotificationChannel(
					new NotificationChannel("channel_general", "Allgemein", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new NotificationCompat.Builder(context, "channel_general");
		} else {
			builder = new NotificationCompat.Builder(context);
		}
		builder.setContentIntent(pendingIntent)
				.setContentTitle(title)
				.setContentText(body)
				.setSmallIcon(DrawableIds.notification_icon)
				.setLargeIcon(icon)
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
				.setCategory(NotificationCompat.CATEGORY_MESSAGE)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		Notification notification = builder.build();
		// The id is the current time truncated to int, so messages arriving in different
		// milliseconds get separate notifications instead of replacing each other.
		notificationManager.notify((int) System.currentTimeMillis(), notification);
	}
}
