/*
 * Tests that marking a map location first POSTs the coordinates to the mark URL and then passes
 * the redirect URL to the host, with the coordinates filled in. A loopback server records each
 * request as its method plus body. The FileChooserHost is a dynamic proxy that logs the URI
 * argument of handleUri, or the name of any other method called. The main looper is idled until
 * three host calls arrive, and then both logs are compared in order.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import app.evlevio.delegate.FileChooserHost;

import com.androidmapsextensions.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PoiMarkerTest {

    @Test
    public void postsTheCameraTargetThenOpensTheRedirect() throws Exception {
        final List<String> posts = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mark", exchange -> {
            posts.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        final List<Object> calls = new ArrayList<>();
        FileChooserHost host = (FileChooserHost) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{FileChooserHost.class}, (proxy, method, args) -> {
                    // Keeping handleUri's argument but only the names of other methods lets one
                    // list show both the call order and the redirect target.
                    calls.add(method.getName().equals("handleUri") ? args[0] : method.getName());
                    return null;
                });
        try {
            Context context = RuntimeEnvironment.getApplication();
            URL markUrl = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/mark");
            // The redirect template carries :latitude: and :longitude: placeholders; the test
            // expects each to become a six-decimal value, so 48.1 turns into 48.100000.
            ExtendedMode mode = new ExtendedMode(null, markUrl, new URL("http://h/done?lat=:latitude:&lng=:longitude:"));
            PoiMarker marker = new PoiMarker(context, null, host, new MapView(context), mode);

            PoiMarker.postLocationFor(marker, markUrl, new LatLng(48.1, 11.5));
            // Polls up to 2000 times with a 10 ms sleep, about 20 s, and stops once three host
            // calls are seen: progress shown, progress hidden, redirect.
            for (int i = 0; i < 2000 && calls.size() < 3; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            // Exactly one POST, with form-style fields formatted to six decimals.
            assertEquals(List.of("POST latitude=48.100000&longitude=11.500000"), posts);
            assertEquals(List.of("showProgressDialog", "hideProgressDialog",
                    Uri.parse("http://h/done?lat=48.100000&lng=11.500000")), calls);
        } finally {
            server.stop(0);
        }
    }
}
