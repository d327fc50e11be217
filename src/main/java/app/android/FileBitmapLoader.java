/*
 * Caches one bitmap in a local file: loadFromDisk decodes the file if it exists, and otherwise
 * download fetches the URL, writes the body to the file and decodes it from there. It plugs into
 * AsyncObjectLoader without a status handler, so no LoadStatus messages are sent. isOutdated
 * returns false, so an existing file is not downloaded again unless a subclass overrides it.
 */
package app.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import app.config.AppConfig;
import app.io.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *
 * Loads a bitmap from file or downloads it if not existent
 *
 */
public class FileBitmapLoader extends AsyncObjectLoader {

	private static final String tag = FileBitmapLoader.class.getName();

	private final URL url;
	private final File file;

	public FileBitmapLoader(URL url, File file) {
		this(url, file, null);
	}

	public FileBitmapLoader(URL url, File file, LoaderOptions options) {
		super(tag, null);
		this.url = url;
		this.file = file;
	}

	@Override
	protected boolean deleteCachedFile(Context context) {
		// Counts an absent file as deleted, so purge succeeds when nothing was cached.
		return !this.file.exists() || this.file.delete();
	}

	@Override
	protected Object createObject(Context context, AppConfig config, Object oldObject) throws IOException {
		return download(context, config, (Bitmap)oldObject);
	}

	@Override
	protected boolean shouldRevalidate(Context context, Object object) {
		return isOutdated(context, (Bitmap)object);
	}

	@Override
	protected Message createMessage(Object object) {
		return toMessage((Bitmap)object);
	}

	private Bitmap decodeFile() {
		return BitmapFactory.decodeFile(this.file.getAbsolutePath());
	}

	/**
	 * Decodes from the written file rather than the stream, so the result matches what later disk
	 * loads will see. BitmapFactory returns null for data it cannot decode, and the file is kept
	 * in that case. The connection is disconnected on every path.
	 */
	protected Bitmap download(Context context, AppConfig config, Bitmap oldBitmap) throws IOException {
		HttpURLConnection con = null;
		try {
			con = RequestHelper.openConnection(context, config, null, url, null);
			writeStream(con.getInputStream());
			return decodeFile();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private void writeStream(InputStream inputStream) throws IOException {
		FileOutputStream out = null;
		try {
			// Creates missing parent directories so that the first write into a new cache
			// directory succeeds.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			StreamUtils.copy(inputStream, out);
		} catch (IOException e) {
			// A partly written file would be taken from disk on later loads; it is removed.
			file.delete();
			throw e;
		} finally {
			StreamUtils.closeQuietly(out);
		}
	}

	@Override
	protected Bitmap loadFromDisk(Context context) {
		if (this.file.exists()) {
			return decodeFile();
		}
		return null;
	}

	protected boolean isOutdated(Context context, Bitmap oldObject) {
		return false;
	}

	/**
	 * Wraps the bitmap for an ObjectCallback receiver; a subclass may override this to use another
	 * message form.
	 */
	protected Message toMessage(Bitmap object) {
		return AsyncObjectLoader.ObjectCallback.messageFor(object);
	}

	public interface LoaderOptions {

	}
}
