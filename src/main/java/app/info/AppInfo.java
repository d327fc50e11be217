/*
 * Reads the app's own PackageInfo on every call and formats its version name and code;
 * getBuildVersion queries the package manager twice.
 */
package app.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppInfo {
	private static PackageInfo packageInfo(Context context) {
		try {
			// Flags 0 asks for no extra sections; a NameNotFoundException for the running package
			// is rethrown unchecked.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The version name with the version code, e.g. "1.0 (1)". */
	public static String getBuildVersion(Context context) {
		return getVersionName(context) + " (" + getVersionCode(context) + ")";
	}

	public static int getVersionCode(Context context) {
		return packageInfo(context).versionCode;
	}

	public static String getVersionName(Context context) {
		return packageInfo(context).versionName;
	}
}
