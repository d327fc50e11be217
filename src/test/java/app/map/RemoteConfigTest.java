/*
 * Checks that RemoteConfig turns the map JSON into a list of POIs and a list of route requests.
 * The input has one complete POI, one POI with only a name, and one route with colour, waypoint
 * flag, start and end. The test then checks each parsed field, and finally that an empty object
 * gives an empty POI list.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.gpx.RouteRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void parsesPoisAndRoutes() throws Exception {
        JSONObject json = new JSONObject("{\"pois\": ["
                + "{\"id\": \"1\", \"name\": \"Castle\", \"description\": \"Old\", \"url\": \"http://h/castle\","
                + " \"imgurl\": \"http://h/castle.png\", \"imgurlpoi_small\": \"http://h/i.png\", \"imgurlpoi_big\": \"http://h/i.png\","
                + " \"latitude\": 48.1, \"longitude\": 11.5},"
                + "{\"name\": \"Nowhere\"}],"
                + "\"routes\": [{\"url\": \"http://h/r.gpx\", \"lastchange\": 7, \"routecolor\": \"00ff00\", \"waypoints\": \"on\","
                + " \"start\": {\"name\": \"Start\", \"latitude\": 1, \"longitude\": 2}, \"end\": {\"name\": \"End\"}}]}");

        RemoteConfig config = new RemoteConfig(context, json, null);

        assertEquals(2, config.pois.size());
        Poi castle = config.pois.get(0);
        assertEquals("Castle", castle.poiName);
        assertEquals("Old", castle.poiDescription);
        assertEquals("http://h/castle", castle.poiUrl.toString());
        assertTrue(castle.hasLocation());
        assertEquals(11.5, castle.location.longitude, 1e-9);
        // Both image URLs lead to cache files, not only the plain URLs.
        assertTrue(castle.imageFile != null && castle.poiImageFile != null);
        assertFalse(config.pois.get(1).hasLocation());
        assertNull(config.pois.get(1).poiUrl);

        assertEquals(1, config.routes.size());
        RouteRequest route = config.routes.get(0);
        assertEquals("http://h/r.gpx", route.url.toString());
        assertEquals(7, route.lastChange);
        assertEquals(0xff00ff00, route.routeColor);
        assertTrue(route.showWaypoints);
        assertEquals("Start", route.start.poiName);
        // the start and end take their places from the track, not from the JSON
        assertFalse(route.start.hasLocation());
        assertEquals("End", route.end.poiName);

        // A config without a pois key yields an empty list rather than an error.
        assertTrue(new RemoteConfig(context, new JSONObject(), null).pois.isEmpty());
    }
}
