/*
 * Names the files and directories under the app's internal files directory that hold downloaded
 * data, and deletes the image caches.
 */
package app.android;

import android.content.Context;

import java.io.File;

import app.io.FileUtils;

public abstract class CacheDirectories {


	/**
	 * Deletes the logo and the four image directories but not the gpx directory, so GPX data
	 * survives a cache clear. Each path goes to FileUtils.delete without a check that it exists.
	 */
	public static void clearCaches(Context context) {
		FileUtils.delete(getLogoFile(context));
		FileUtils.delete(getTabImagesDir(context));
		FileUtils.delete(getMapInfoWindowImagesDir(context));
		FileUtils.delete(getPoiImagesDir(context));
		FileUtils.delete(getMapImagesDir(context));
	}

	public static File getGpxDir(Context context) {
		return new File(context.getFilesDir(), "gpx");
	}

	public static File getLogoFile(Context context) {
		return new File(context.getFilesDir(), "logo.png");
	}

	public static File getMapImagesDir(Context context) {
		return new File(context.getFilesDir(), "map_images");
	}

	public static File getPoiImagesDir(Context context) {
		return new File(context.getFilesDir(), "poi_images");
	}

	public static File getMapInfoWindowImagesDir(Context context) {
		return new File(context.getFilesDir(), "map_info_window_images");
	}

	public static File getTabImagesDir(Context context) {
		return new File(context.getFilesDir(), "tab_images");
	}
}
