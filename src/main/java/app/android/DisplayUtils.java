/*
 * Reads the default display's size and metrics through the WindowManager and classifies a device
 * as a tablet by its physical diagonal.
 */
package app.android;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public abstract class DisplayUtils {


	public static Display getDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		final Display display = getDisplay(context);
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics;
	}

	public static int getScreenWidth(Context context) {
		final Display display = getDisplay(context);
		final Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	/**
	 * Divides the pixel diagonal by the horizontal density: 1080 by 1920 at an xdpi of 480 gives
	 * about 2203 / 480, roughly 4.6 inches. Uses the application context's WindowManager.
	 */
	public static double getScreenDiagonalInches(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		int x = dm.widthPixels;
		int y = dm.heightPixels;
		return Math.sqrt(x*x+y*y)/dm.xdpi;
	}

	public static boolean isTablet(Context context) {
		// Only a diagonal strictly above 6 inches counts as a tablet; exactly 6 does not.
		return getScreenDiagonalInches(context) > 6;
	}

}
