package app.gpx;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import app.map.Poi;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stays without a location until CachedRoute copies the last track point into location2, because
 * the JSON coordinates are removed first.
 */
public class EndPoint extends Poi {

    public LatLng location2;

    public EndPoint(Context context, JSONObject json) throws MalformedURLException, JSONException {
        super(context, json);
    }

    @Override
    public boolean hasLocation() {
        return location2 != null;
    }

}
