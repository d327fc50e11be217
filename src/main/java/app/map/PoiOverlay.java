package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import app.config.AppConfig;

import app.evlevio.delegate.FileChooserHost;

import app.android.AsyncObjectLoader;

import app.gpx.CachedRoute;
import app.gpx.RouteCacheTask;
import app.gpx.RouteRequest;
import app.gpx.Track;
import app.gpx.TrackPoint;
import app.gpx.TrackSegment;
import app.gpx.Waypoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the remote config on the map: a marker per located POI, and for each route its track, its
 * waypoints when asked for, and its start and end. A tap on a POI's info window opens its URL.
 */
public class PoiOverlay {
    private final Context context;
    private final AppConfig config;
    private final FileChooserHost host;
    private final List<RouteCacheTask> tasks = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    /**
     * Set by destroy, so map and loader callbacks that arrive later draw nothing.
     */
    private boolean destroyed;

    public PoiOverlay(Context ctx, AppConfig appConfig, FileChooserHost host, final RemoteConfig remoteConfig,
                      MapView mapView) {
        this.context = ctx;
        this.config = appConfig;
        this.host = host;

        mapView.getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                if (destroyed)
                    return;
                map.setInfoWindowAdapter(new PoiInfoWindowAdapter());
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Waypoint markers carry no Poi; a POI without URL opens nothing.
                        if (marker.getData() instanceof Poi && ((Poi) marker.getData()).poiUrl != null)
                            host.handleUri(Uri.parse(((Poi) marker.getData()).poiUrl.toString()));
                    }
                });

                for (Poi poi : remoteConfig.pois) {
                    if (poi.hasLocation())
                        addPoi(map, poi, poi.location);
                }
                for (RouteRequest route : remoteConfig.routes) {
                    loadRoute(map, route);
                }
            }
        });
    }

    private void addPoi(GoogleMap map, Poi poi, LatLng position) {
        final Marker marker = map.addMarker(new MarkerOptions().position(position).title(poi.poiName).data(poi));
        markers.add(marker);
        // The default pin shows until the POI's icon is loaded; without an icon it stays.
        if (poi.poiImageFile != null) {
            poi.poiImageFile.fetchAsync(context, config, new Handler(new AsyncObjectLoader.ObjectCallback() {
                @Override
                public void onObject(Object bitmap) {
                    if (!destroyed && bitmap != null)
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap((Bitmap) bitmap));
                }
            }));
        }
    }

    /**
     * The GPX comes from files/gpx, downloaded again when the route's lastchange differs from the
     * stored one. The start and end points get their location from the track's ends.
     */
    private void loadRoute(final GoogleMap map, final RouteRequest route) {
        RouteCacheTask task = new RouteCacheTask(route);
        tasks.add(task);
        task.fetchAsync(context, config, new Handler(new AsyncObjectLoader.ObjectCallback() {
            @Override
            public void onObject(Object object) {
                // null when the GPX could neither be read from the cache nor downloaded
                if (destroyed || object == null)
                    return;
                CachedRoute cachedRoute = (CachedRoute) object;
                for (Track track : cachedRoute.tracks) {
                    for (TrackSegment segment : track.segments) {
                        PolylineOptions line = new PolylineOptions().color(route.routeColor);
                        for (TrackPoint point : segment.points) {
                            line.add(point.position);
                        }
                        polylines.add(map.addPolyline(line));
                    }
                }
                if (route.showWaypoints) {
                    for (Waypoint waypoint : cachedRoute.waypoints) {
                        markers.add(map.addMarker(new MarkerOptions().position(waypoint.position).title(waypoint.name)));
                    }
                }
                if (route.start != null && route.start.hasLocation())
                    addPoi(map, route.start, route.start.trackLocation);
                if (route.end != null && route.end.hasLocation())
                    addPoi(map, route.end, route.end.trackLocation);
            }
        }));
    }

    public void destroy() {
        destroyed = true;
        for (RouteCacheTask task : tasks) {
            task.stop();
        }
        for (Marker marker : markers) {
            marker.remove();
        }
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
    }

    /**
     * Shows a POI's name, description and image; the image is loaded on first show and the window
     * is shown again once it arrives. Other markers get the default window with their title.
     */
    private class PoiInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            if (!(marker.getData() instanceof Poi))
                return null;
            Poi poi = marker.getData();

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(context);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setText(poi.poiName);
            layout.addView(name);
            TextView description = new TextView(context);
            description.setText(poi.poiDescription);
            layout.addView(description);

            if (poi.imageFile != null) {
                Bitmap image = (Bitmap) poi.imageFile.getObject();
                if (image != null) {
                    ImageView imageView = new ImageView(context);
                    imageView.setImageBitmap(image);
                    layout.addView(imageView);
                } else {
                    poi.imageFile.fetchAsync(context, config, new Handler(new AsyncObjectLoader.ObjectCallback() {
                        @Override
                        public void onObject(Object bitmap) {
                            if (!destroyed && bitmap != null && marker.isInfoWindowShown())
                                marker.showInfoWindow();
                        }
                    }));
                }
            }
            return layout;
        }
    }
}
