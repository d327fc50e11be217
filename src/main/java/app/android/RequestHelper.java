/*
 * Opens HTTP connections that carry WebView cookies plus a set of device and app headers, and
 * stores any cookies the server sets back into the WebView's CookieManager. openConnection is the
 * shared entry point: it copies cookies, applies buildHeaders, lets an optional
 * ConnectionConfigurer adjust the request, connects, then saves Set-Cookie values. buildHeaders
 * gathers screen, network, location, version, push token and token history data, but only for URLs
 * that match the configuration's header whitelist. requestHeadAsync waits for a configuration from
 * a ConfigSource and then performs a HEAD request on a background thread, posting the response
 * headers to a Handler.
 */
package app.android;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Surface;
import android.webkit.CookieManager;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.config.AppConfig;
import app.config.ConfigSource;
import app.info.AppInfo;
import res.MetaData;
import app.util.ListUtils;
import org.jallator.android.evlevio2.push.FcmMessagingService;
import org.jallator.android.evlevio2.webview.WebViewFragment;

public abstract class RequestHelper
{
	private static final String logTag = RequestHelper.class.getName();

	/**
	 * Copies every entry as a request property; this must happen before connect().
	 */
	private static void setHeaders(Map headerMap, HttpURLConnection connection)
	{
		for (Map.Entry<String, String> entry : ((Map<String, String>) headerMap).entrySet())
		{
			connection.setRequestProperty(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Liest die Cookies zu einem URL
	 */
	public static String getCookies(URL url)
	{
		return CookieManager.getInstance().getCookie(url.toString());
	}

	/**
	 * Returns "fine" whenever fine is granted, "coarse" when only coarse is, and "notdetermined"
	 * when neither is.
	 */
	private static String getLocationAccess(Context applicationContext)
	{
		// FINE Access is combined with COARSE access
		if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			return "fine";
		}
		else if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			return "coarse";
		}
		else
		{
			return "notdetermined";
		}
	}

	/**
	 * Receives the configuration through onObject and runs the HEAD request on a new thread, so
	 * the network call does not run on the thread that delivered the configuration.
	 */
	static class HeadTask extends AsyncObjectLoader.NonNullObjectCallback
	{
		class HeadMethodSetter implements ConnectionConfigurer
		{
			@Override
			public void configure(HttpURLConnection connection) throws ProtocolException
			{
				connection.setRequestMethod("HEAD");
			}
		}

		private final Context context;
		private final String url;
		private final Handler handler;

		HeadTask(Context context, String url, Handler handler)
		{
			this.context = context;
			this.url = url;
			this.handler = handler;
		}

		/**
		 * On success the handler gets a message whose obj is a Pair of the configuration and the
		 * response header map; on IOException it gets a message with a null obj, so receivers must
		 * check obj. The connection is disconnected after the headers are read.
		 */
		private void performHead(final Context context, AppConfig appConfig, String url, Handler handler)
		{
			HttpURLConnection connection = null;
			try
			{
				connection = openConnection(context, appConfig, null, new URL(url), new HeadMethodSetter());
				Message message = new Message();
				message.obj = Pair.create(appConfig, connection.getHeaderFields());
				handler.sendMessage(message);
			}
			catch (IOException ex)
			{
				Message message = new Message();
				handler.sendMessage(message);
			}
			finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
			}
		}

		@Override
		public void onObject(Object o)
		{
			AppConfig appConfig = (AppConfig) o;
			runInBackground(appConfig);
		}

		public void runInBackground(final AppConfig appConfig)
		{
			new Thread(() -> performHead(context, appConfig, url, handler)).start();
		}
	}

	/**
	 * The HeadTask becomes the callback of a new Handler given to source.connect, and the HEAD
	 * request starts only when that handler receives the configuration. Handler(Callback) binds to
	 * the calling thread's Looper, so the caller must have one.
	 */
	public static void requestHeadAsync(final Context context, final ConfigSource source, final String url, final Handler handler)
	{
		source.connect(new Handler(new HeadTask(context, url, handler)));
	}

	/**
	 * Wi-Fi is checked first, so a device connected to both reports "wifi"; with neither connected
	 * the result is null.
	 */
	private static String getNetworkType(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (wifi != null && wifi.isConnected())
		{
			return "wifi";
		}
		if (mobile != null && mobile.isConnected())
		{
			return "wwan";
		}

		return null;
	}

	public static Map buildHeaders(Context context, AppConfig appConfig, Location location, URL url)
	{
		HashMap headers = new HashMap();

		Context applicationContext = context.getApplicationContext();
		// A null configuration adds the first-configuration marker and continues with every other
		// header, so the first request still describes the device.
		if (appConfig == null)
		{
			Log.w(logTag, "serverConfiguration is null. This is an error, if it's not a fresh install of the app!");
			headers.put("Evlevio-First-Conf", "1");
		}
		else
		{
			// With a configuration, a URL that matches no whitelist pattern gets no custom headers
			// at all; an empty whitelist therefore disables them for every URL.
			if (!RequestHelper.matchesAnyPattern(appConfig, url))
			{
				return new HashMap();
			}
			headers.put("Evlevio-Current-Conf-Date", "" + appConfig.lastChange);
		}
		headers.put("Evlevio-Type", "android");
		headers.put("Evlevio-Phone-Name", Build.MODEL);
		headers.put("Evlevio-Service-Id", MetaData.getString(applicationContext, "com.jallator.android.evlevio2.SERVICE_ID"));
		headers.put("Evlevio-Udid", Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID));
		headers.put("Evlevio-Build-Version", AppInfo.getBuildVersion(applicationContext));
		headers.put("Evlevio-Version-Code", "" + AppInfo.getVersionCode(applicationContext));
		headers.put("Evlevio-App-Version", AppInfo.getVersionName(applicationContext));
		headers.put("Evlevio-Android-Api-Level", "" + Build.VERSION.SDK_INT);
		headers.put("Evlevio-Android-Version", "" + Build.VERSION.RELEASE);

		if (location != null)
		{
			headers.put("Evlevio-Latitude", "" + location.getLatitude());
			headers.put("Evlevio-Longitude", "" + location.getLongitude());
			// The fix time uses the pattern yyyy-MM-dd HH:mm:ss in the device's default time zone,
			// with no zone offset in the value.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String timestamp = sdf.format(
					new Date(location.getTime()));
			headers.put("Evlevio-Gps-Authorization", RequestHelper.getLocationAccess(context));
			headers.put("Evlevio-Gps-Timestamp", timestamp);
		}


		if (appConfig != null)
		{

			// Only packages from checkPresenceApps that the package manager can resolve are
			// listed; unresolved ones are skipped silently, so with none installed the header
			// holds the join of an empty list.
			ArrayList<String> installedApplications = new ArrayList<String>();
			for (String packageName : appConfig.checkPresenceApps)
			{
				try
				{
					ApplicationInfo info = applicationContext.getPackageManager().getApplicationInfo(packageName, 0);
					installedApplications.add(info.packageName);
				}
				catch (PackageManager.NameNotFoundException e)
				{
				}
			}

			headers.put("Evlevio-Installed-Apps", ListUtils.join(installedApplications, ","));
		}

		DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(applicationContext);

		headers.put("Evlevio-Screen-Width", metrics.widthPixels + "");
		headers.put("Evlevio-Screen-Height", metrics.heightPixels + "");
		headers.put("Evlevio-XDPI", metrics.xdpi + "");
		headers.put("Evlevio-YDPI", metrics.ydpi + "");
		headers.put("Evlevio-DPI-Classification", getDensityClass(metrics));
		headers.put("Evlevio-Screen-Orientation", getOrientation(DisplayUtils.getDisplay(applicationContext)));
		headers.put("Evlevio-Internet-Connection", getNetworkType(applicationContext));

		headers.put("Evlevio-Device-Token", FcmMessagingService.getPushToken());

		// load local data
		SharedPreferences prefs = applicationContext.getSharedPreferences(WebViewFragment.PREFS_NAME, Context.MODE_PRIVATE);
		String localData = prefs.getString("evlevio-local-data", "");
		// The local-data header is sent only when a non-empty value is stored under that key in
		// the web view's preferences.
		if (!TextUtils.isEmpty(localData))
		{
			headers.put("Evlevio-Local-Data", localData);
		}

		// load former device token
		String tokens = DeviceTokenHistory.getTokensExcluding(applicationContext, FcmMessagingService.getPushToken());
		// The current push token is left out only when it is the newest history entry, and the
		// header is omitted when nothing remains.
		if (!DeviceTokenHistory.isEmptyTokenList(tokens))
		{
			headers.put("Evlevio-Former-Device-Tokens", tokens);
		}

		// isBackgroundRestricted exists only from API 28, so older devices never send this header.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			ActivityManager am = applicationContext.getSystemService(ActivityManager.class);

			if (am == null)
			{
				Log.e(logTag, "Could not get activity manager");
			}
			else
			{
				headers.put("Evlevio-Is-Background-Restricted", am.isBackgroundRestricted() ? "1" : "0");
			}
		}

		headers.put("Evlevio-Color-Scheme", getColorScheme(context.getResources().getConfiguration()));

		return headers;
	}

	/**
	 * Densities without a case, such as DENSITY_TV or DENSITY_420, report "DENSITY_UNKNOWN".
	 */
	private static String getDensityClass(DisplayMetrics metrics)
	{
		String densityBucket = "DENSITY_UNKNOWN";

		switch (metrics.densityDpi)
		{
			case DisplayMetrics.DENSITY_LOW:
				densityBucket = "DENSITY_LOW";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				densityBucket = "DENSITY_HIGH";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				densityBucket = "DENSITY_MEDIUM";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				densityBucket = "DENSITY_XHIGH";
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				densityBucket = "DENSITY_XXHIGH";
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				densityBucket = "DENSITY_XXXHIGH";
		}

		return densityBucket;
	}

	/**
	 * Derived only from the display rotation: 0 and 180 give "portrait", and 90 and 270 give
	 * "landscape", without checking the display's natural orientation.
	 */
	private static String getOrientation(Display display)
	{
		int rotation = display.getRotation();
		switch (rotation)
		{
			case Surface.ROTATION_0:
				return "portrait";
			case Surface.ROTATION_180:
				return "portrait";
			case Surface.ROTATION_90:
				return "landscape";
			case Surface.ROTATION_270:
				return "landscape";
			default:
				return "unknown";
		}
	}

	private static String getColorScheme(Configuration config)
	{
		// Masks uiMode to its night bits; UI_MODE_NIGHT_UNDEFINED or any other value gives
		// "unknown".
		switch (config.uiMode & Configuration.UI_MODE_NIGHT_MASK)
		{
			case Configuration.UI_MODE_NIGHT_NO:
				return "light";

			case Configuration.UI_MODE_NIGHT_YES:
				return "dark";

			default:
				return "unknown";
		}
	}

	/**
	 * matches() requires a pattern to cover the whole URL string, not a substring; the first match
	 * ends the loop.
	 */
	private static boolean matchesAnyPattern(AppConfig appConfig, URL url)
	{
		for (Pattern pattern : appConfig.httpHeaderWhitelist)
		{
			if (pattern.matcher(url.toString()).matches())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Hook for changing a connection, such as its request method, after the headers are set and
	 * before connect().
	 */
	public interface ConnectionConfigurer
	{
		void configure(HttpURLConnection connection) throws IOException;
	}

	public static HttpURLConnection openConnection(final Context context, final AppConfig appConfig, final Location location, final URL url, RequestHelper.ConnectionConfigurer configurer) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		// Cookies for the connection URL are read from the WebView CookieManager, so native
		// requests send the same cookies as the web content.
		String cookies = getCookies(connection.getURL());
		if (cookies != null)
		{
			connection.setRequestProperty("Cookie", cookies);
		}

		// Headers are applied before the configurer so that a configurer can override any of them;
		// both must precede connect().
		setHeaders(RequestHelper.buildHeaders(context, appConfig, location, url), connection);
		if (configurer != null)
		{
			configurer.configure(connection);
		}
		try
		{
			connection.connect();
		}
		catch (NullPointerException npe)
		{
			npe.printStackTrace();
			throw new IOException("Could not connect()", npe);
		}

		// Each Set-Cookie value in the response is stored back into CookieManager, so the WebView
		// sees cookies set on native requests.
		List<String> cookieStrings = connection.getHeaderFields().get("Set-Cookie");
		if (cookieStrings != null)
		{
			for (String cookieString : cookieStrings)
			{
				storeCookie(connection.getURL(), cookieString);
			}
		}

		return connection;
	}

	private static void storeCookie(URL url, String cookie)
	{
		CookieManager.getInstance().setCookie(url.toString(), cookie);
	}
}
