package app.gpx;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import app.map.Poi;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stays without a location until CachedRoute copies the first track point into trackLocation, because
 * the JSON coordinates are removed first.
 */
public class StartPoint extends Poi {

    public LatLng trackLocation;

    public StartPoint(Context context, JSONObject json) throws MalformedURLException, JSONException {
        super(context, json);
    }

    @Override
    public boolean hasLocation() {
        return trackLocation != null;
    }

}
