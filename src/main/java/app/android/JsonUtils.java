/*
 * Static helpers that read colors, URLs and URIs out of JSONObject fields with lenient fallbacks,
 * and load or save a JSONObject as a UTF-8 file. Stream handling is delegated to StreamUtils,
 * whose close helpers run in finally blocks.
 */
package app.android;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

import app.io.StreamUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hilfsklasse für den Umgang mit JsonObjekten
 */
public abstract class JsonUtils
{

	/**
	 * Liest einen Farbwert formatiert wie bei einer CSS-Datei aus einem JsonObject
	 */
	public static int getColor(JSONObject json, String name, int defaultColor)
	{
		try
		{
			String value = json.optString(name);
			// Only values of 6 or 8 characters are tried; any other length, or a value that
			// Color.parseColor rejects, returns defaultColor.
			if (!TextUtils.isEmpty(value) && (value.length() == 6 || value.length() == 8))
			{
				// An 8-character value moves its last two characters to the front: "11223380"
				// becomes "80112233", which parseColor reads as alpha 80 with RGB 112233.
				if (value.length() == 8)
				{
					// stored format (rgb opacity) != internal format (opacity rgb)
					value = value.substring(value.length() - 2, value.length()) + value.substring(0, value.length() - 2);
				}

				if (!value.startsWith("#"))
				{
					value = "#" + value;
				}

				return Color.parseColor(value);
			}
		}
		catch (IllegalArgumentException iae)
		{
		}

		return defaultColor;
	}

	/**
	 * Throws MalformedURLException when the field is missing, because optString then returns an
	 * empty string.
	 */
	public static URL getUrl(JSONObject json, String name) throws MalformedURLException
	{
		return new URL(json.optString(name));
	}

	/**
	 * A missing field passes null to Uri.parse; the resulting NullPointerException is caught and
	 * null is returned.
	 */
	public static Uri getUri(JSONObject json, String name)
	{
		Uri uri = null;

		try
		{
			uri = Uri.parse(json.optString(name, null));
		}
		catch (NullPointerException e)
		{

		}

		return uri;
	}

	/**
	 * Behaves like getUrl but returns null instead of throwing for a missing or malformed value.
	 */
	public static URL optUrl(JSONObject json, String name)
	{
		URL url = null;

		try
		{
			url = new URL(json.optString(name));
		}
		catch (MalformedURLException e)
		{

		}

		return url;
	}

	/**
	 * Throws if the file cannot be opened, read or parsed; once opened, the reader is closed
	 * either way.
	 */
	public static JSONObject readJson(File file) throws IOException, JSONException
	{
		InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "utf-8");
		String txt;
		JSONObject json;
		try
		{
			txt = StreamUtils.readString(reader);
			json = new JSONObject(txt);
		}
		finally
		{
			StreamUtils.closeReader(reader);
		}
		return json;
	}

	public static void writeJson(JSONObject json, File file) throws IOException
	{
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
		try
		{
			StreamUtils.writeString(json.toString(), writer);
		}
		finally
		{
			StreamUtils.closeWriter(writer);
		}
	}
}
