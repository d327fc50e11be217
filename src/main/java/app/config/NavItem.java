/*
 * Holds one navigation entry read from JSON: id, action URI, display name, refresh flag and
 * optional small and big image URLs. It chooses an image by screen density, names its cache file
 * by a hash of that URL, and can merge with an override entry.
 */
package app.config;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

import app.android.CacheDirectories;
import app.android.DisplayUtils;
import app.android.JsonUtils;
import app.android.ParsedUri;
import app.android.UrlHasher;

import java.io.File;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NavItem {
	public final ParsedUri		action;
	private final URL					bigImageUrl;
	public final String				id;
	public final String				name;
	public final boolean			needsRefresh;
	private final URL					smallImageUrl;

	private NavItem(String id, ParsedUri action, String name,
			boolean needsRefresh, URL smallImage, URL bigImage) {
		this.id = id;
		this.action = action;
		this.name = name;
		this.needsRefresh = needsRefresh;
		smallImageUrl = smallImage;
		bigImageUrl = bigImage;
	}

	public NavItem(JSONObject json) throws JSONException {
		// id, action, name and refresh are required. Only a refresh value of exactly 1 sets
		// needsRefresh.
		this(json.getString("id"), new ParsedUri(Uri.parse(json
				.getString("action"))), json.getString("name"), json
				.getInt("refresh") == 1, JsonUtils.optUrl(json, "url_img_small"),
				JsonUtils.optUrl(json, "url_img_big"));
	}

	/**
	 * Returns null when the image chosen for this density has no URL.
	 */
	public File getCacheFile(Context context) {
		URL url = getImageUrl(context);
		if (url == null)
			return null;
		else
			return new File(CacheDirectories.getTabImagesDir(context),
					UrlHasher.hash(url.toString()));
	}

	/**
	 * There are only two tiers here: at or below DENSITY_DEFAULT the small image, otherwise the
	 * big one.
	 */
	public URL getImageUrl(Context context) {
		if (DisplayUtils.getDisplayMetrics(context).densityDpi <= DisplayMetrics.DENSITY_DEFAULT)
			return smallImageUrl;
		else
			return bigImageUrl;
	}

	/**
	 * Keeps this item's id, action and refresh flag, and takes the name and both image URLs from
	 * the override, including null URLs.
	 */
	public NavItem mergeWith(NavItem override) {
		return new NavItem(id, action, override.name, needsRefresh,
				override.smallImageUrl, override.bigImageUrl);
	}
}
