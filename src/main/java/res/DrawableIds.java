/*
 * Copies three drawable resource ids from the app's R class into constants of this package.
 */
package res;

import org.jallator.android.evlevio2.R;

public final class DrawableIds {
	public static final int marker = R.drawable.marker;
	public static final int notification_icon = R.drawable.notification_icon;
	public static final int notification_image = R.drawable.notification_image;
}
