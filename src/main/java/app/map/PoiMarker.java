/*
 * Adds a pulsing pin at the center of the map view for picking a spot. A tap reads the camera
 * target beneath the pin. Without a postUrl in the ExtendedMode, it fills the URI template with
 * the coordinates and hands the URI to the host. With a postUrl, it first POSTs the coordinates on
 * a background thread behind a progress dialog and launches the URI afterwards. The static
 * accessors let the anonymous listener and task classes reach the marker's fields.
 */
package app.map;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.androidmapsextensions.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import app.config.AppConfig;

import app.evlevio.delegate.FileChooserHost;

import app.io.StreamUtils;

import res.DrawableIds;

import app.android.RequestHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class PoiMarker {
    private final MapView mapView;
    private final Context context;
    private final FileChooserHost host;
    private final AppConfig config;
    private final ExtendedMode mode;

    public PoiMarker(final Context context, final AppConfig config,
                     FileChooserHost host, MapView mapView, ExtendedMode mode) {
        this.context = context;
        this.config = config;
        this.host = host;
        this.mapView = mapView;
        this.mode = mode;

        // The pin is added and animated as soon as the marker is constructed.
        setupMarker();
    }

    static FileChooserHost getHost(PoiMarker marker) {
        return marker.host;
    }

    static Context getContext(PoiMarker marker) {
        return marker.context;
    }

    static ExtendedMode getMode(PoiMarker marker) {
        return marker.mode;
    }

    static AppConfig getConfig(PoiMarker marker) {
        return marker.config;
    }

    static void launchUriFor(PoiMarker marker, LatLng location) {
        marker.launchUri(location);
    }

    private void setupMarker() {
        // Centered in the map view, so the pin sits over the point that onTap reads as the camera
        // target.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        final ImageView marker = new ImageView(context);
        marker.setImageResource(DrawableIds.marker);
        // CENTER draws the drawable at its own size instead of scaling it to the view.
        marker.setScaleType(ImageView.ScaleType.CENTER);
        mapView.addView(marker, params);

        animateMarker(marker);
    }

    static void postLocationFor(PoiMarker marker, URL url, LatLng location) {
        marker.postLocation(url, location);
    }

    private void animateMarker(final ImageView marker) {
        // Entry animation: shrinks from 15 times to 0.6 times the size around the view's center
        // while fading in over 1000 ms, so the pin appears to drop onto the map.
        ScaleAnimation scale = new ScaleAnimation(15.0f, 0.6f, 15.0f, 0.6f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);

        // true makes both child animations use the set's interpolator.
        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(1000);
        set.addAnimation(scale);
        set.addAnimation(fade);

        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Starts at 0.6, where the entry scale ended, then grows to full size and back in
                // 1400 ms legs, repeating indefinitely.
                ScaleAnimation pulse = new ScaleAnimation(0.6f, 1.0f, 0.6f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                pulse.setDuration(1400);
                pulse.setInterpolator(new AccelerateDecelerateInterpolator());
                pulse.setRepeatCount(Animation.INFINITE);
                pulse.setRepeatMode(Animation.REVERSE);

                marker.startAnimation(pulse);
            }
        });

        marker.startAnimation(set);
    }

    public void release() {
    }

    public void onTap() {
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                final LatLng location = map.getCameraPosition().target;

                // Without a postUrl the URI is launched at once; with one, it is launched from
                // onPostExecute after the POST.
                if (getMode(PoiMarker.this).postUrl == null) {
                    launchUriFor(PoiMarker.this, location);
                } else {
                    postLocationFor(PoiMarker.this, getMode(PoiMarker.this).postUrl, location);
                }
            }
        });
    }

    private void launchUri(LatLng location) {
        // Every occurrence of each placeholder is replaced. Locale.US keeps a dot as decimal
        // separator and %f prints six decimals, so :latitude:,:longitude: with 52.5 and 13.4
        // becomes 52.500000,13.400000.
        String uriTemplate = mode.uriTemplate.toString();
        // fill the coordinate placeholders of the template
        uriTemplate = uriTemplate
                .replace(":latitude:", String.format(Locale.US, "%f", location.latitude))
                .replace(":longitude:", String.format(Locale.US, "%f", location.longitude));

        Uri uri = Uri.parse(uriTemplate);
        getHost(this).handleUri(uri);
    }

    private void postLocation(final URL url, final LatLng location) {
        // The dialog opened here is closed in onPostExecute, whatever the request's outcome.
        getHost(this).showProgressDialog();
        new AsyncTask<Void, Object, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    HttpURLConnection conn = RequestHelper.openConnection(getContext(PoiMarker.this), getConfig(PoiMarker.this), null, url, new RequestHelper.ConnectionConfigurer() {
                        @Override
                        public void configure(HttpURLConnection conn) throws IOException {
                            conn.setDoOutput(true);
                            String body = String.format(Locale.US, "latitude=%f&longitude=%f", location.latitude, location.longitude);
                            // Streaming mode has to be set before getOutputStream, and the length
                            // counts bytes in the default charset:
                            // latitude=52.500000&longitude=13.400000 gives 38.
                            conn.setFixedLengthStreamingMode(body.getBytes().length);
                            conn.setRequestMethod("POST");
                            OutputStream os = conn.getOutputStream();
                            InputStream is = StreamUtils.toStream(body);
                            try {
                                StreamUtils.copy(is, os);
                            } finally {
                                // Both streams are closed even if the copy throws.
                                StreamUtils.closeOutput(os);
                                StreamUtils.closeInput(is);
                            }
                        }
                    });
                    // onPostExecute still runs after this early return, so the URI is launched
                    // without a request.
                    if (conn == null)
                        return null;

                    conn.disconnect();
                } catch (IOException e) {
                    // A failed request is only logged; onPostExecute still launches the URI.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                getHost(PoiMarker.this).hideProgressDialog();
                // Runs on the main thread after the background work, whether it succeeded or not.
                launchUriFor(PoiMarker.this, location);
            }
        }.execute();
    }
}
