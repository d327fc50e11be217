/*
 * Builds a route request from JSON. It sets showWaypoints only when "waypoints" is exactly "on",
 * reads "lastchange" as a required int, reads the URL, and defaults routecolor to blue. The
 * optional start and end objects become StartPoint and EndPoint after their latitude and longitude
 * keys are removed.
 */
package app.gpx;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import app.android.JsonUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteRequest {

    public final long lastChange;
    public final URL url;
    public int routeColor;
    public final boolean showWaypoints;

    public final StartPoint start;
    public final EndPoint end;

    public RouteRequest(Context context, JSONObject json) throws MalformedURLException, JSONException {
        showWaypoints = TextUtils.equals(json.optString("waypoints"), "on");
        // Throws JSONException when lastchange is missing or not a number; the int is widened to
        // long.
        lastChange = json.getInt("lastchange");
        url = JsonUtils.getUrl(json, "url");
        routeColor = JsonUtils.getColor(json, "routecolor", Color.BLUE);

        JSONObject start = json.optJSONObject("start");
        if (start == null) {
            this.start = null;
        } else {
            // This edits the caller's JSON, so the point has no location until CachedRoute sets
            // trackLocation from the track.
            start.remove("latitude");
            start.remove("longitude");
            this.start = new StartPoint(context, start);
        }

        JSONObject end = json.optJSONObject("end");
        if (end == null) {
            this.end = null;
        } else {
            // This also edits the caller's JSON, the same as for start.
            end.remove("latitude");
            end.remove("longitude");
            this.end = new EndPoint(context, end);
        }

    }

}
