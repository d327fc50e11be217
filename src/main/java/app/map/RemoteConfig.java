package app.map;

import android.content.Context;

import app.android.ParsedUri;
import app.gpx.RouteRequest;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map config fetched from the mode's URL: its POIs ("pois") and GPX routes ("routes"). A
 * missing array gives an empty list; one bad entry fails the whole config.
 */
public class RemoteConfig {
    public final List<Poi> pois;
    public final List<RouteRequest> routes;

    public RemoteConfig(Context ctx, JSONObject json, ParsedUri parsedUri) throws MalformedURLException, JSONException {
        ArrayList<Poi> pois = new ArrayList<>();
        JSONArray poisJson = json.optJSONArray("pois");
        for (int i = 0; poisJson != null && i < poisJson.length(); i++) {
            pois.add(new Poi(ctx, poisJson.getJSONObject(i)));
        }
        this.pois = Collections.unmodifiableList(pois);

        ArrayList<RouteRequest> routes = new ArrayList<>();
        JSONArray routesJson = json.optJSONArray("routes");
        for (int i = 0; routesJson != null && i < routesJson.length(); i++) {
            routes.add(new RouteRequest(ctx, routesJson.getJSONObject(i)));
        }
        this.routes = Collections.unmodifiableList(routes);
    }
}
