/*
 * Loads the app configuration asynchronously on top of AsyncObjectLoader. It fetches JSON from a
 * URL taken from manifest metadata, turns it into an AppConfig and writes it to
 * AppConfig.configFile, or reads that file back from disk. Revalidation depends on two things: the
 * time of the last download attempt, kept in private SharedPreferences, and a forced flag. start
 * sets forced unless restoreState was given a non-null bundle beforehand, so restoreState must be
 * called before start to have any effect.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.android.AsyncObjectLoader;
import app.android.JsonUtils;
import app.android.RequestHelper;
import app.io.StreamUtils;
import res.MetaData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigDownloader extends AsyncObjectLoader {
	private final static String TAG = ConfigDownloader.class.getName();
	/**
	 * Set by restoreState and consumed and cleared by the next start.
	 */
	private boolean							restored;
	/**
	 * shouldDownload never returns true unless this is set.
	 */
	private boolean							forced;

	public ConfigDownloader(Handler handler) {
		super(TAG, handler);
	}

	private static long getLastDownloadAttempt(Context context) {
		SharedPreferences prefs =
				context
						.getSharedPreferences(ConfigDownloader.class.getSimpleName(), Context.MODE_PRIVATE);
		// -1 when no attempt was ever saved, which makes the elapsed time large enough to pass any
		// interval check.
		return prefs.getLong("lastDownloadAttempt", -1L);
	}

	private static void saveLastDownloadAttempt(Context context, long time) {
		SharedPreferences prefs =
				context
						.getSharedPreferences(ConfigDownloader.class.getSimpleName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("lastDownloadAttempt", time);
		// commit writes synchronously, so the timestamp is stored before the connection opens.
		edit.commit();
	}

	@Override
	protected boolean deleteCachedFile(Context context) {
		// Reports success both when no file exists and when deletion succeeds.
		return !AppConfig.configFile(context).exists() || AppConfig
				.configFile(context).delete();
	}

	@Override
	protected Object createObject(Context context, AppConfig config, Object oldObject)
			throws IOException, JSONException {
		return download(context, config, (AppConfig) oldObject);
	}

	@Override
	protected boolean shouldRevalidate(Context context, Object oldConfig) {
		return shouldDownload(context, (AppConfig) oldConfig);
	}

	@Override
	protected Message createMessage(Object object) {
		return createMessage((AppConfig) object);
	}

	public void startDownload(Context context, Handler handler) {
		// Passes a null config, so download receives no current config.
		fetchAsync(context, null, handler);
	}

	@Override
	public void start() {
		super.start();
		// a state restored from a bundle does not force a new download
		forced = !restored;
		// Clearing the flag means a restored state suppresses forcing for one start only.
		restored = false;
	}

	protected AppConfig download(Context context, AppConfig config,
			AppConfig oldConfig) throws IOException, JSONException {
		String configUrl =
				MetaData.getString(context,
						"com.jallator.android.evlevio2.TABSETTINGS_URL");
		// The attempt is recorded before connecting, so a failed download also postpones the next
		// try by the reload interval.
		saveLastDownloadAttempt(context, System.currentTimeMillis());
		HttpURLConnection connection = null;
		InputStream responseStream = null;
		try {
			connection =
					RequestHelper.openConnection(context, oldConfig, null, new URL(
							configUrl), null);
			responseStream = connection.getInputStream();
			// The JSON is parsed into an AppConfig before it is written, so content the
			// constructor rejects never reaches config.json.
			JSONObject json = new JSONObject(StreamUtils.readString(responseStream));
			AppConfig newConfig = new AppConfig(json);
			JsonUtils.writeJson(json, AppConfig.configFile(context));
			return newConfig;
		} finally {
			StreamUtils.closeQuietly(responseStream);
			if (connection != null)
				connection.disconnect();
		}
	}

	protected boolean shouldDownload(Context context, AppConfig config) {
		// Checks that more than 1000 * reloadInterval ms have passed since the last attempt. For
		// example, with reloadInterval 300 and an attempt 200000 ms ago, 200000 > 300000 is false
		// and no download happens. config must be non-null.
		return forced && System.currentTimeMillis()
				- getLastDownloadAttempt(context) > 1000 * config.reloadInterval;
	}

	protected Message createMessage(AppConfig config) {
		return AsyncObjectLoader.NonNullObjectCallback.messageFor(config);
	}

	public void restoreState(Bundle state) {
		// A null bundle means a fresh start, so the next start forces a download check.
		restored = state != null;
	}

	@Override
	protected AppConfig loadFromDisk(Context context) {
		if (AppConfig.configFile(context).exists())
			try {
				return AppConfig.load(context);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return null;
	}

}
