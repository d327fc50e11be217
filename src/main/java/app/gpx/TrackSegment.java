/*
 * Collects the trkpt children of the trkseg element under the cursor, in document order, as
 * unmodifiable TrackPoints.
 */
package app.gpx;

import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackSegment {

    public final List<TrackPoint> points;

    public TrackSegment(VTDNav parser) throws NavException {
        ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
        parser.push();
        // The do-while moves to each next trkpt sibling until none is left; push and pop around
        // each point keep this position in place.
        parser.toElementNS(VTDNav.FIRST_CHILD, "http://www.topografix.com/GPX/1/1", "trkpt");
        do {
            parser.push();
            points.add(new TrackPoint(parser));
            parser.pop();
        } while (parser.toElementNS(VTDNav.NEXT_SIBLING, "http://www.topografix.com/GPX/1/1", "trkpt"));
        parser.pop();
        this.points = Collections.unmodifiableList(points);
    }

}
