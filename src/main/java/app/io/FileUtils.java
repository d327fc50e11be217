package app.io;

import java.io.File;

public final class FileUtils {
	/** Deletes a file, or a folder with all it holds; false when something stayed. */
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete() || !file.exists();
	}
}
