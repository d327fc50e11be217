package app.map;

import android.location.Location;

import com.androidmapsextensions.MapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

/**
 * Centres the camera on the device location. Without a location the camera is left as it is.
 */
public class LocationMarker {
    /**
     * Street level, close enough to tell the POIs around the device apart.
     */
    private static final float ZOOM = 15.0f;

    private final MapView mapView;
    private final Location location;
    /**
     * Set by destroy, so a map that gets ready afterwards is not moved.
     */
    private boolean destroyed;

    public LocationMarker(RemoteConfig remoteConfig, MapView mapView, Location location) {
        this.mapView = mapView;
        this.location = location;
    }

    public void centerOnLocation() {
        if (location == null)
            return;
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                if (!destroyed)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()), ZOOM));
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
