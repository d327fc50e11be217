/*
 * Runs on each location fix. It either fetches the remote configuration from the mode's URL and
 * hands the response to ConfigResponseHandler, or, with no URL or an already stored configuration,
 * shows the map right away through MapFragment.showMap.
 */
package app.map;

import android.location.Location;
import android.os.Handler;

import app.config.AppConfig;

import location.LocationCallbacks;

import app.android.JsonFetcher;

import java.net.URL;

class LocationHandler extends LocationCallbacks.LocationCallback {
    final ConfigLoadCallback callback;
    final AppConfig config;

    LocationHandler(ConfigLoadCallback callback, AppConfig config) {
        this.callback = callback;
        this.config = config;
    }

    @Override
    public void onLocation(final Location location) {
        // the remote configuration is fetched once and reused afterwards
        if (MapFragment.getRemoteConfig(callback.fragment) == null) {
            // getUrl throws IllegalArgumentException for any mode that is neither SimpleMode nor
            // ExtendedMode, null included.
            URL url = getUrl();
            if (url != null) {
                JsonFetcher.fetchJsonAsync(callback.fragment.getActivity(), config, location, url,
                        new Handler(new ConfigResponseHandler(this, location)));
            } else {
                // The stored configuration stays null, so the map shows without an overlay and
                // every later fix takes this branch again.
                MapFragment.setRemoteConfig(callback.fragment, null);
                MapFragment.showMap(callback.fragment, callback.fragment.getActivity(), config,
                        MapFragment.getHost(callback.fragment),
                        MapFragment.getRemoteConfig(callback.fragment), location,
                        MapFragment.getMapView(callback.fragment),
                        callback.restored, callback.mode);
            }
        } else {
            // A stored configuration is passed on without a new request.
            MapFragment.showMap(callback.fragment, callback.fragment.getActivity(), config,
                    MapFragment.getHost(callback.fragment),
                    MapFragment.getRemoteConfig(callback.fragment), location,
                    MapFragment.getMapView(callback.fragment),
                    callback.restored, callback.mode);
        }
    }

    /**
     * Reads the URL field of whichever mode class was passed; that field itself may be null.
     */
    private URL getUrl() {
        if (callback.mode instanceof SimpleMode)
            return ((SimpleMode) callback.mode).url;
        else if (callback.mode instanceof ExtendedMode)
            return ((ExtendedMode) callback.mode).url;
        throw new IllegalArgumentException("Invalid mode");
    }
}
