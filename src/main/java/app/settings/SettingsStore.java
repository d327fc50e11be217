package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values stored at run time (evlevio:switchconfig) that take the place of the manifest's meta-data
 * of the same key.
 */
public final class SettingsStore {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(SettingsStore.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	/** Returns null when nothing is stored under the key. */
	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}
}
