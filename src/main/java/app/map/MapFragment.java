package app.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.androidmapsextensions.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MapStyleOptions;

import app.config.AppConfig;
import app.config.ConfigSource;

import app.evlevio.delegate.FileChooserHost;

import location.LocationProvider;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import app.android.ParsedUri;

import java.io.Serializable;

/**
 * Map screen. The activity passed to onAttach must implement FileChooserHost, LocationProvider and
 * ConfigSource, or the casts there throw ClassCastException.
 */
public class MapFragment extends Fragment {
    private static final String LOG_TAG = MapFragment.class.getName();

    /**
     * Argument keys are prefixed with the class name so they cannot clash with other keys in the
     * same bundle.
     */
    private static final String MODE_EXTRA = MapFragment.class.getName() + ".mode";
    private static final String CUSTOM_URI_ACTION_EXTRA = MapFragment.class.getName() + ".customuriaction";

    private MapView mapView;
    private LocationProvider locationProvider;
    private FileChooserHost host;
    private ConfigSource configProvider;
    private Bundle savedState;
    private Button actionButton;

    private RemoteConfig remoteConfig;

    private PoiMarker poiMarker;
    private PoiOverlay poiOverlay;
    private LocationMarker locationMarker;
    /**
     * Set in loadMap and cleared at the end of setupMap or in onDestroyView. While it is set,
     * onResume does not hide the progress bar, because setupMap hides it once loading completes.
     */
    boolean loading;

    public static MapFragment newInstance(Serializable mode, ParsedUri customUriAction) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(MODE_EXTRA, mode);
        bundle.putParcelable(CUSTOM_URI_ACTION_EXTRA, customUriAction);

        MapFragment fragment = new MapFragment();
        fragment.setRetainInstance(true);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (FileChooserHost) activity;
        locationProvider = (LocationProvider) activity;
        configProvider = (ConfigSource) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.fragmentMap, container, false);
        // savedState stays null until onDestroyView first fills it. So MapsInitializer.initialize
        // runs only on the first view creation, not when the view is recreated.
        if (savedState == null) {
            MapsInitializer.initialize(getActivity());
        }
        mapView = v.findViewById(ViewIds.mapView);
        mapView.onCreate(savedState);

        final AppConfig appConfig = configProvider.getConfig();
        if (appConfig != null) {
            v.setBackgroundColor(appConfig.bgColor);
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                final Context ctx = getContext();
                if (ctx != null) {
                    setMapStyle(ctx, map);

                    // Either fine or coarse location permission is enough to pass true to
                    // setMyLocationEnabled.
                    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        map.setMyLocationEnabled(true);
                }
            }

            private static void setMapStyle(Context ctx, GoogleMap map) {
                boolean night = (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
                // outside night mode the default style is restored
                if (!map.setMapStyle(night ? MapStyleOptions.loadRawResourceStyle(ctx, StringIds.nightMapStyle) : null))
                    Log.e(LOG_TAG, "Map style could not be set");
            }
        });
        actionButton = v.findViewById(ViewIds.actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // poiMarker exists only after setupMap ran with an ExtendedMode. Before that, or
                // in SimpleMode, a tap does nothing.
                if (poiMarker != null) {
                    poiMarker.onTap();
                }
            }
        });

        Serializable mode = getArguments().getSerializable(MODE_EXTRA);
        ParsedUri customUriAction = getArguments().getParcelable(CUSTOM_URI_ACTION_EXTRA);
        // restored is true when the view is recreated from the state saved in onDestroyView.
        // setupMap then keeps that camera instead of recentering.
        loadMap(savedState != null, mode, customUriAction);

        return v;
    }

    /**
     * Starts the chain: config, then location, then the optional remote config, then setupMap.
     * Progress is shown before the first asynchronous step.
     */
    private void loadMap(boolean restored, Object mode, ParsedUri customUriAction) {
        host.showProgress();
        loading = true;
        configProvider.connect(new Handler(new ConfigLoadCallback(this, restored, mode, customUriAction)));
    }

    private void setupMap(Context ctx, AppConfig appConfig, FileChooserHost host, RemoteConfig remoteConfig,
                          Location location, MapView mapView, boolean restored, Object mode) {
        // Callbacks can arrive after onDestroyView nulled mapView or onDetach nulled host. Then
        // nothing is built and loading keeps its value.
        if (ctx == null || host == null || mapView == null)
            return;

        // A later call for the same view replaces what the previous one drew.
        if (locationMarker != null)
            locationMarker.destroy();
        if (poiMarker != null)
            poiMarker.release();
        if (poiOverlay != null)
            poiOverlay.destroy();
        poiOverlay = null;

        locationMarker = new LocationMarker(remoteConfig, mapView, location);
        // A restored map keeps its saved camera position.
        if (!restored)
            locationMarker.centerOnLocation();

        // appConfig is dereferenced here without a check, so ExtendedMode needs a non-null config.
        if (mode instanceof ExtendedMode) {
            poiMarker = new PoiMarker(ctx, appConfig, host, mapView, (ExtendedMode) mode);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setBackgroundColor(appConfig.headColor);
            actionButton.setTextColor(appConfig.headButtonsColor);
        }

        // The POI overlay exists only when a remote config was loaded.
        if (remoteConfig != null) {
            poiOverlay = new PoiOverlay(ctx, appConfig, host, remoteConfig, mapView);
        }

        host.hideProgress();
        loading = false;
    }

    /**
     * Package accessors used by the asynchronous callback classes.
     */
    static FileChooserHost getHost(MapFragment fragment) {
        return fragment.host;
    }

    static LocationProvider getLocationProvider(MapFragment fragment) {
        return fragment.locationProvider;
    }

    static RemoteConfig getRemoteConfig(MapFragment fragment) {
        return fragment.remoteConfig;
    }

    static MapView getMapView(MapFragment fragment) {
        return fragment.mapView;
    }

    static PoiMarker getPoiMarker(MapFragment fragment) {
        return fragment.poiMarker;
    }

    static void setRemoteConfig(MapFragment fragment, RemoteConfig remoteConfig) {
        fragment.remoteConfig = remoteConfig;
    }

    static void showMap(MapFragment fragment, Context ctx, AppConfig appConfig, FileChooserHost host,
                        RemoteConfig remoteConfig, Location location,
                        MapView mapView, boolean restored, Object mode) {
        fragment.setupMap(ctx, appConfig, host, remoteConfig, location, mapView, restored, mode);
    }

    static String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
        // Keeps the progress bar while the load chain is still running.
        if (!loading) {
            host.hideProgress();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        loading = false;
        // The map state is captured before mapView.onDestroy() tears the map down. A later
        // onCreateView passes it back to mapView.onCreate.
        savedState = new Bundle();
        mapView.onSaveInstanceState(savedState);
        if (locationMarker != null) {
            locationMarker.destroy();
            locationMarker = null;
        }
        if (poiMarker != null) {
            poiMarker.release();
            poiMarker = null;
        }
        if (poiOverlay != null) {
            poiOverlay.destroy();
            poiOverlay = null;
        }
        mapView.onDestroy();
        // Nulling mapView makes the null checks in onPause, onResume, onSaveInstanceState and
        // onLowMemory skip the map until the view is recreated.
        mapView = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, pending callbacks find these null, and ConfigLoadCallback and setupMap
        // stop there.
        host = null;
        locationProvider = null;
        configProvider = null;
    }

}
