/*
 * Reads a wpt element's lat and lon attributes plus the normalized text of its name and sym
 * children.
 */
package app.gpx;

import com.google.android.gms.maps.model.LatLng;

import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

public class Waypoint {

    public final LatLng position;
    public final String name;
    public final String symbol;

    public Waypoint(VTDNav parser) throws NavException {
        double lat = parser.parseDouble(parser.getAttrVal("lat"));
        double lng = parser.parseDouble(parser.getAttrVal("lon"));
        position = new LatLng(lat, lng);

        parser.push();
        // Each child lookup sits inside push and pop, so the cursor returns to the wpt element
        // before the next lookup starts.
        parser.toElementNS(VTDNav.FIRST_CHILD, "http://www.topografix.com/GPX/1/1", "name");
        name = parser.toNormalizedString(parser.getText());
        parser.pop();

        parser.push();
        parser.toElementNS(VTDNav.FIRST_CHILD, "http://www.topografix.com/GPX/1/1", "sym");
        symbol = parser.toNormalizedString(parser.getText());
        parser.pop();
    }

}
