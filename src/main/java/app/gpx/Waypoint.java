package app.gpx;

import com.google.android.gms.maps.model.LatLng;

import g4.p_2;
import g4.y_2;

public class Waypoint {

    public final LatLng position;
    public final String name;
    public final String symbol;

    public Waypoint(y_2 parser) throws p_2 {
        double lat = parser.h0(parser.n("lat"));
        double lng = parser.h0(parser.n("lon"));
        position = new LatLng(lat, lng);

        // The name element is read before sym. Both are looked up in the GPX 1.1 namespace.
        parser.k0();
        parser.y0(2, "http://www.topografix.com/GPX/1/1", "name");
        name = parser.N0(parser.y());
        parser.i0();

        parser.k0();
        parser.y0(2, "http://www.topografix.com/GPX/1/1", "sym");
        symbol = parser.N0(parser.y());
        parser.i0();
    }

}
