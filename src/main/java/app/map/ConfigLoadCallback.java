package app.map;

import android.os.Handler;

import app.config.AppConfig;

import app.android.AsyncObjectLoader;
import app.android.ParsedUri;

/**
 * Carries the arguments of loadMap through the asynchronous config load and asks for a location
 * once the AppConfig arrives.
 */
class ConfigLoadCallback extends AsyncObjectLoader.NonNullObjectCallback {
    final MapFragment fragment;
    final boolean restored;
    final Object mode;
    final ParsedUri parsedUri;

    ConfigLoadCallback(MapFragment fragment, boolean restored, Object mode, ParsedUri parsedUri) {
        this.fragment = fragment;
        this.restored = restored;
        this.mode = mode;
        this.parsedUri = parsedUri;
    }

    @Override
    public void onObject(Object o) {
        loadConfig((AppConfig) o);
    }

    public void loadConfig(final AppConfig appConfig) {
        // If getActivity() is null or the location provider was cleared in onDetach, no location is
        // requested and the chain ends here.
        if (fragment.getActivity() != null && MapFragment.getLocationProvider(fragment) != null)
            MapFragment.getLocationProvider(fragment).requestLocation(fragment.getActivity(),
                    new Handler(new LocationHandler(this, appConfig)));
    }

}
