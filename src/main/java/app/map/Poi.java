/*
 * Builds one point of interest from a JSON object: text fields, an optional link, two optional
 * images backed by cache files, and an optional position. Missing or empty URLs become null.
 */
package app.map;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;

import app.android.CacheDirectories;
import app.android.DisplayUtils;
import app.android.FileBitmapLoader;
import app.android.UrlHasher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Poi {
    public final String poiId;
    public final String poiName;
    public final FileBitmapLoader imageFile;
    public final String poiDescription;
    public final URL poiUrl;
    public final FileBitmapLoader poiImageFile;
    public final LatLng location;

    public Poi(Context ctx, JSONObject poi) throws MalformedURLException, JSONException {
        // optString yields an empty string for a missing key, so these three fields are never
        // null.
        this.poiId = poi.optString("id");
        this.poiName = poi.optString("name");
        this.poiDescription = poi.optString("description");
        this.poiUrl = parseUrl(poi, "url");
        URL url = parseUrl(poi, "imgurl");
        // Each image file lives in its own cache directory and is named by the hash of the URL
        // string.
        this.imageFile = (url == null ? null :
                new FileBitmapLoader(url,
                        new File(CacheDirectories.getMapInfoWindowImagesDir(ctx),
                                UrlHasher.hash(url.toString()))));

        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(ctx);
        // Screens denser than DENSITY_DEFAULT (160 dpi) get the big variant: 320 dpi picks
        // imgurlpoi_big, while exactly 160 picks imgurlpoi_small.
        String imgUrlPoi = (metrics.densityDpi > DisplayMetrics.DENSITY_DEFAULT ? "imgurlpoi_big" : "imgurlpoi_small");
        url = parseUrl(poi, imgUrlPoi);
        this.poiImageFile = (url == null ? null :
                new FileBitmapLoader(url,
                        new File(CacheDirectories.getPoiImagesDir(ctx),
                                UrlHasher.hash(url.toString()))));

        // Both keys are required; with only one of them, location is null. getDouble throws
        // JSONException for a value it cannot read as a number.
        this.location = (poi.has("latitude") && poi.has("longitude") ? new LatLng(poi.getDouble("latitude"), poi.getDouble("longitude")) : null);
    }

    /**
     * A present, non-empty but malformed value raises MalformedURLException, which aborts the
     * whole constructor.
     */
    private URL parseUrl(JSONObject poi, String key) throws MalformedURLException {
        String url = poi.optString(key);
        if (!TextUtils.isEmpty(url))
            return new URL(url);
        else
            return null;
    }

    public boolean hasLocation() {
        return location != null;
    }
}
