/*
 * Loads one object in the background and keeps it, looking first in a soft in-memory reference,
 * then on disk, and otherwise downloading it, and delivers the result as a Message on a caller's
 * Handler. fetchAsync hands a task to runTask; the task calls loadFromDisk and then resolveObject,
 * which downloads through loadObject and keeps the chosen object through storeAndNotify.
 * Subclasses supply the disk, download, revalidation and message steps through the abstract
 * methods. An optional status Handler receives LoadStatus messages around each download and when a
 * newer object or no object results; LoadStatusHandler, ObjectCallback and NonNullObjectCallback
 * decode these messages on the receiving side.
 */
package app.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.config.AppConfig;

import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.IOException;
import java.lang.ref.SoftReference;

import org.json.JSONException;

public abstract class AsyncObjectLoader extends SingleThreadWorker {

	/**
	 * Used only for the log line in purge.
	 */
	private final String logTag;
	/**
	 * Held softly, so the garbage collector may drop the object under memory pressure; getObject
	 * then returns null and the next fetchAsync goes back to disk. Set by storeAndNotify and
	 * cleared by purge.
	 */
	private SoftReference cachedObject;
	/**
	 * Status handler; may be null, and then no LoadStatus message is sent at all.
	 */
	private final Handler handler;

	public AsyncObjectLoader(String logTag, Handler handler) {
		this.logTag = logTag;
		this.handler = handler;
	}

	/**
	 * Sends DOWNLOAD_STARTED before createObject and DOWNLOAD_SUCCEEDED_OR_FAILED after it; the
	 * second is sent in finally, so it arrives even when createObject throws, and the exception
	 * still reaches the caller. oldObject is null for a first load and the disk object when
	 * revalidating.
	 */
	private Object loadObject(Context context, AppConfig config, Object oldObject) throws XPathEvalException, XPathParseException, NavException, ParseException, IOException, JSONException {
		if (handler != null) {
			handler.sendMessage(LoadStatusHandler.messageFor(LoadStatusHandler.LoadStatus.DOWNLOAD_STARTED));
		}

		try {
			return createObject(context, config, oldObject);
		} finally {
			if (handler != null) {
				handler.sendMessage(LoadStatusHandler.messageFor(LoadStatusHandler.LoadStatus.DOWNLOAD_SUCCEEDED_OR_FAILED));
			}
		}
	}

	protected abstract boolean deleteCachedFile(Context context);

	protected abstract Object createObject(Context context, AppConfig config, Object oldObject) throws XPathEvalException, XPathParseException, NavException, ParseException, IOException, JSONException;

	/**
	 * Returning true makes resolveObject download again even though a disk copy exists.
	 */
	protected abstract boolean shouldRevalidate(Context context, Object object);

	/**
	 * Builds the message for the callback handler; fetchAsync can pass null here when nothing
	 * could be loaded.
	 */
	protected abstract Message createMessage(Object object);

	/**
	 * With no disk object it downloads and keeps the result. With one, it downloads only if
	 * shouldRevalidate says so, and keeps the download only when its isValid accepts the disk
	 * object; otherwise the disk object is kept. The downloaded object must implement
	 * ObjectValidator, or the cast throws ClassCastException, which fetchAsync catches before
	 * sending the disk object.
	 */
	private void resolveObject(Context context, AppConfig config, Object fileObject, Handler callbackHandler) throws XPathEvalException, XPathParseException, NavException, ParseException, IOException, JSONException {

		if (fileObject == null) {

			Object object = loadObject(context, config, null);
			storeAndNotify(object, false, callbackHandler);

		} else {

			if (shouldRevalidate(context, fileObject)) {
				Object serverObject = loadObject(context, config, fileObject);

				if (((ObjectValidator)serverObject).isValid(context, fileObject)) {
					storeAndNotify(serverObject, true, callbackHandler);
					return;
				}
			}

			storeAndNotify(fileObject, false, callbackHandler);
		}
	}

	/**
	 * Stores the object in memory, sends it to the callback handler, and only for a downloaded
	 * replacement then tells the status handler. callbackHandler must be non-null.
	 */
	private void storeAndNotify(Object object, boolean newerObject, Handler callbackHandler) {
		this.cachedObject = new SoftReference(object);

		callbackHandler.sendMessage(createMessage(object));

		if (newerObject && handler != null) {
			handler.sendMessage(LoadStatusHandler.messageFor(LoadStatusHandler.LoadStatus.DOWNLOADED_NEWER_OBJECT));
		}
	}

	public Object getObject() {
		return cachedObject != null ? cachedObject.get() : null;
	}

	/**
	 * On success resolveObject has already sent the message, so the task returns early. If the
	 * first download fails, NO_OBJECT_AVAILABLE goes to the status handler and control falls
	 * through to the final send with a null object; if a revalidation fails, the existing object
	 * is sent instead.
	 */
	public void fetchAsync(final Context context, final AppConfig config, final Handler callbackHandler) {

		runTask(new Runnable() {
			@Override
			public void run() {
				Object object = getObject();

				if (object == null) {
					object = loadFromDisk(context);
				}

				if (object == null) {
					try {
						resolveObject(context, config, null, callbackHandler);
						return;
					} catch (Exception e) {
						e.printStackTrace();

						if (handler != null) {
							handler.sendMessage(LoadStatusHandler.messageFor(LoadStatusHandler.LoadStatus.NO_OBJECT_AVAILABLE));
						}
					}
				} else {
					try {
						resolveObject(context, config, object, callbackHandler);
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Reached only after a caught exception.
				callbackHandler.sendMessage(createMessage(object));
			}
		});
	}

	protected abstract Object loadFromDisk(Context context);

	/**
	 * The memory reference is cleared before the file is deleted, so getObject returns null even
	 * when deletion fails and IOException is thrown.
	 */
	public void purge(Context context) throws IOException {
		cachedObject = null;

		Log.i(logTag, "Purging memory and file object");
		if (!deleteCachedFile(context)) {
			throw new IOException("File object could not be deleted");
		}
	}

	/**
	 * Implemented by the object a revalidating createObject returns; isValid receives the disk
	 * object and decides whether the new object replaces it.
	 */
	public interface ObjectValidator {

		boolean isValid(Context context, Object object);
	}


	public static abstract class LoadStatusHandler implements Handler.Callback {

		/**
		 * Encodes the status only as its ordinal in what; handleMessage compares against the same
		 * ordinals, so the order of the constants is the code both sides share.
		 */
		public static Message messageFor(LoadStatus status) {
			Message message = new Message();
			message.what = status.ordinal();
			return message;
		}

		/**
		 * Always returns true, marking the message handled; a what that matches no status is
		 * ignored.
		 */
		public boolean handleMessage(Message msg) {
			if (msg.what == LoadStatus.DOWNLOAD_STARTED.ordinal()) {
				onDownloadStarted();
			} else if (msg.what == LoadStatus.DOWNLOAD_SUCCEEDED_OR_FAILED.ordinal()) {
				onDownloadSucceededOrFailed();
			} else if (msg.what == LoadStatus.NO_OBJECT_AVAILABLE.ordinal()) {
				onNoObjectAvailable();
			} else if (msg.what == LoadStatus.DOWNLOADED_NEWER_OBJECT.ordinal()) {
				onDownloadedNewerObject();
			}
			return true;
		}

		public abstract void onDownloadStarted();

		public abstract void onDownloadSucceededOrFailed();

		public abstract void onNoObjectAvailable();

		public abstract void onDownloadedNewerObject();

		public enum LoadStatus {
			DOWNLOAD_STARTED,
			DOWNLOAD_SUCCEEDED_OR_FAILED,
			NO_OBJECT_AVAILABLE,
			DOWNLOADED_NEWER_OBJECT;
		}
	}


	public static abstract class ObjectCallback implements Handler.Callback {

		public static Message messageFor(Object object) {
			Message message = new Message();
			message.obj = object;
			return message;
		}

		public final boolean handleMessage(Message msg) {
			onObject(msg.obj);
			return true;
		}

		public abstract void onObject(Object object);

	}

	public static abstract class NonNullObjectCallback implements Handler.Callback {

		public static Message messageFor(Object object) {
			Message message = new Message();
			message.obj = object;
			return message;
		}

		/**
		 * Throws when fetchAsync found no object in memory or on disk and the first download
		 * failed, since that path sends null.
		 */
		public final boolean handleMessage(Message msg) {
			if (msg.obj == null) {
				throw new RuntimeException("Object is null");
			}
			onObject(msg.obj);
			return true;
		}

		public abstract void onObject(Object object);

	}
}
