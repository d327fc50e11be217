/*
 * Downloads a URL and parses the response body as a JSON object, either on the calling thread or
 * on a new thread that reports back through a Handler. Connections are opened by
 * RequestHelper.openConnection, so they carry the same cookies and device headers as other
 * requests. JsonCallback turns the Handler message back into a JSONObject for subclasses.
 */
package app.android;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.config.AppConfig;
import app.io.StreamUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonFetcher
{
	static JSONObject fetchJson(final Context context, AppConfig appConfig, final Location location, URL url) throws IOException, JSONException
	{
		return downloadJson(context, appConfig, location, url);
	}

	/**
	 * Any IO or parse failure is reported as a message whose obj is null, so the callback's onJson
	 * receives null instead of never being called.
	 */
	public static void fetchJsonAsync(final Context context, final AppConfig appConfig, final Location location, final URL url, final Handler handler)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject json = JsonFetcher.fetchJson(context, appConfig, location, url);
					handler.sendMessage(JsonFetcher.JsonCallback.toMessage(json));
				}
				catch (IOException | JSONException ae)
				{
					ae.printStackTrace();
					handler.sendMessage(JsonFetcher.JsonCallback.toMessage(null));
				}
			}
		}).start();
	}

	private static JSONObject downloadJson(Context context, AppConfig appConfig, Location location, URL urlTxt) throws IOException, JSONException
	{
		InputStream stream = null;
		HttpURLConnection connection = null;
		String result = null;
		JSONObject json;

		// The finally block closes the stream and disconnects even when reading or parsing throws;
		// the exception still propagates to the caller.
		try
		{
			connection = RequestHelper.openConnection(context, appConfig, location, urlTxt, null);

			stream = connection.getInputStream();
			result = StreamUtils.readString(stream);
			json = new JSONObject(result);
		}
		finally
		{
			StreamUtils.closeInput(stream);
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		return json;
	}

	public abstract static class JsonCallback implements Handler.Callback
	{
		public static Message toMessage(JSONObject json)
		{
			Message msg = new Message();
			msg.obj = json;
			return msg;
		}

		public abstract void onJson(JSONObject json);

		/**
		 * Returns true to mark the message as handled; the message's obj is expected to be a
		 * JSONObject or null.
		 */
		@Override
		public final boolean handleMessage(Message message)
		{
			JSONObject json = (JSONObject) message.obj;
			this.onJson(json);
			return true;
		}
	}
}
