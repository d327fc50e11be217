package res;

import android.content.Context;
import android.text.TextUtils;

import app.config.AppConfig;

public final class TitleProvider {
	/** The config's product name, else the app's label; config may be null. */
	public static String getTitle(Context context, AppConfig config) {
		if (config != null && !TextUtils.isEmpty(config.productName)) {
			return config.productName;
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
