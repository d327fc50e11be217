package app.gpx;

import com.google.android.gms.maps.model.LatLng;

import g4.p_2;
import g4.y_2;

public class TrackPoint {

    public final LatLng position;

    public TrackPoint(y_2 parser) throws p_2 {
        double lat = parser.h0(parser.n("lat"));
        double lng = parser.h0(parser.n("lon"));
        // LatLng clamps latitude to [-90, 90] and wraps longitude into [-180, 180).
        position = new LatLng(lat, lng);
    }

}
