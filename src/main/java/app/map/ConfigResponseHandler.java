/*
 * Final step of the map load chain: turns the remote-configuration JSON fetched by LocationHandler
 * into a RemoteConfig, stores it on the fragment and shows the map. The fragment, parsed URI,
 * restored flag and mode come through the LocationHandler's ConfigLoadCallback, and the location
 * is the fix the fetch was made for.
 */
package app.map;

import android.location.Location;

import app.android.JsonFetcher;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigResponseHandler extends JsonFetcher.JsonCallback {
    final LocationHandler handler;
    final Location location;

    ConfigResponseHandler(LocationHandler handler, Location location) {
        this.handler = handler;
        this.location = location;
    }

    @Override
    public void onJson(JSONObject json) {
        // remoteConfig stays null when getActivity() is null, the JSON is null or parsing fails. The map is
        // still shown, only without an overlay.
        RemoteConfig remoteConfig = null;
        if (handler.callback.fragment.getActivity() != null && json != null) {
            try {
                remoteConfig = new RemoteConfig(handler.callback.fragment.getActivity(), json, handler.callback.parsedUri);
            } catch (MalformedURLException | JSONException e) {
                e.printStackTrace();
            }
        }
        // Storing it before showMap lets later fixes in LocationHandler reuse it; when it is null,
        // the next fix fetches again.
        MapFragment.setRemoteConfig(handler.callback.fragment, remoteConfig);
        MapFragment.showMap(handler.callback.fragment, handler.callback.fragment.getActivity(), handler.config,
                MapFragment.getHost(handler.callback.fragment),
                remoteConfig, location, MapFragment.getMapView(handler.callback.fragment),
                handler.callback.restored, handler.callback.mode);
    }
}
