/*
 * Reads the lat and lon attributes of the trkpt element under the cursor into a LatLng.
 */
package app.gpx;

import com.google.android.gms.maps.model.LatLng;

import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

public class TrackPoint {

    public final LatLng position;

    public TrackPoint(VTDNav parser) throws NavException {
        double lat = parser.parseDouble(parser.getAttrVal("lat"));
        double lng = parser.parseDouble(parser.getAttrVal("lon"));
        position = new LatLng(lat, lng);
    }

}
