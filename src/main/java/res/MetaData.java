package res;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.settings.SettingsStore;

public final class MetaData {
	/**
	 * A value stored through SettingsStore wins over the manifest's meta-data of the same key;
	 * returns null when neither has it.
	 */
	public static String getString(Context context, String key) {
		String stored = SettingsStore.getString(context, key);
		if (stored != null) {
			return stored;
		}
		try {
			Bundle metaData = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData != null ? metaData.getString(key) : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
