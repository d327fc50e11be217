/*
 * Tests that a route task downloads a GPX file from a local HTTP server, parses its waypoints and
 * tracks, caches the result under the app's files directory, and reuses that cache until the
 * request's lastchange value grows. setUp starts a loopback server whose handler counts hits in
 * downloads and serves whatever the gpx field holds at that moment. fetch builds a request that
 * points at this server and blocks until the task's callback answers on a background
 * HandlerThread. The test changes gpx between fetches, so the download count and the first parsed
 * latitude show whether the server or the cache answered.
 */
package app.gpx;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import app.android.AsyncObjectLoader;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteCacheTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written by the server's handler thread and read by the test thread, so it must be an atomic
     * counter.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    /**
     * Volatile because the test thread replaces it between fetches while the server thread reads
     * it.
     */
    private volatile String gpx;
    private HttpServer server;
    private HandlerThread thread;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port, which fetch reads back through
        // getAddress; a backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/route.gpx", exchange -> {
            downloads.incrementAndGet();
            byte[] body = gpx.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The task's callback is delivered on this thread's looper, which leaves the test thread
        // free to block in fetch while it waits.
        thread = new HandlerThread("route");
        thread.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        thread.quit();
    }

    /**
     * Produces one waypoint and one track with two segments of two points each; firstLat changes
     * only the very first track point. For example, gpx("48.1") runs from 48.1 to 48.5.
     */
    private static String gpx(String firstLat) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"48.2\" lon=\"11.6\"><name>Hut</name><sym>Lodge</sym></wpt>"
                + "<trk><name>T</name><trkseg><trkpt lat=\"" + firstLat + "\" lon=\"11.1\"/><trkpt lat=\"48.3\" lon=\"11.3\"/></trkseg>"
                + "<trkseg><trkpt lat=\"48.4\" lon=\"11.4\"/><trkpt lat=\"48.5\" lon=\"11.5\"/></trkseg></trk></gpx>";
    }

    /**
     * The start and end objects are empty, and the test expects them to take their latitudes from
     * the track: start from the first point and end from the last point.
     */
    private CachedRoute fetch(long lastChange) throws Exception {
        JSONObject json = new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/route.gpx")
                .put("lastchange", lastChange).put("start", new JSONObject()).put("end", new JSONObject());
        // ArrayBlockingQueue refuses null, so a null answer is queued as the string "null"; the
        // cast below then throws ClassCastException instead of returning null.
        final BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        new RouteCacheTask(new RouteRequest(context, json)).fetchAsync(context, null,
                new Handler(thread.getLooper(), new AsyncObjectLoader.ObjectCallback() {
                    @Override
                    public void onObject(Object object) {
                        result.add(object == null ? "null" : object);
                    }
                }));
        // Waits at most 20 s; on a timeout, poll returns null.
        return (CachedRoute) result.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void downloadsOnceParsesAndReloadsOnNewLastChange() throws Exception {
        gpx = gpx("48.1");
        CachedRoute route = fetch(1);
        assertEquals(1, downloads.get());
        assertEquals(1, route.waypoints.size());
        assertEquals("Hut", route.waypoints.get(0).name);
        assertEquals("Lodge", route.waypoints.get(0).symbol);
        assertEquals(2, route.tracks.get(0).segments.size());
        assertEquals(48.1, route.request.start.trackLocation.latitude, 1e-9);
        assertEquals(48.5, route.request.end.trackLocation.latitude, 1e-9);
        File dir = new File(context.getFilesDir(), "gpx");
        // The cache file must sit directly in files/gpx.
        assertEquals(dir, CachedRoute.cacheFile(context, route.request).getParentFile());
        assertEquals(1, CachedRoute.readLastChanged(context, route.request));

        // Same lastchange (1), new server content: downloads must stay 1, and the first point must
        // still read 48.1 from the cache.
        gpx = gpx("47.0");
        route = fetch(1);
        assertEquals(1, downloads.get());
        assertEquals(48.1, route.tracks.get(0).segments.get(0).points.get(0).position.latitude, 1e-9);

        // lastchange 2 is newer than the stored 1, so the task downloads again: the counter
        // reaches 2, the first point becomes 47.0 and the stored value becomes 2.
        route = fetch(2);
        assertEquals(2, downloads.get());
        assertEquals(47.0, route.tracks.get(0).segments.get(0).points.get(0).position.latitude, 1e-9);
        assertEquals(2, CachedRoute.readLastChanged(context, route.request));
    }
}
