/*
 * Holds one GPX trk element as its trkseg children in document order, each one parsed by
 * TrackSegment while the parser cursor sits on it.
 */
package app.gpx;

import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Track {

    public final List<TrackSegment> segments;

    public Track(VTDNav parser) throws NavException {
        segments = readSegments(parser);
    }

    private List<TrackSegment> readSegments(VTDNav parser) throws NavException {
        ArrayList<TrackSegment> segments = new ArrayList<>();
        // The outer push and pop put the cursor back on the trk element for the caller's XPath
        // loop; the inner pair keeps each segment's navigation from moving the sibling iteration.
        parser.push();
        parser.toElementNS(VTDNav.FIRST_CHILD, "http://www.topografix.com/GPX/1/1", "trkseg");
        do {
            parser.push();
            segments.add(new TrackSegment(parser));
            parser.pop();
        } while (parser.toElementNS(VTDNav.NEXT_SIBLING, "http://www.topografix.com/GPX/1/1", "trkseg"));
        parser.pop();
        return Collections.unmodifiableList(segments);
    }

}
