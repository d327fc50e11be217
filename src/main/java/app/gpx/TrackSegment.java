package app.gpx;

import g4.p_2;
import g4.y_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackSegment {

    public final List<TrackPoint> points;

    public TrackSegment(y_2 parser) throws p_2 {
        ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
        parser.k0();
        parser.y0(2, "http://www.topografix.com/GPX/1/1", "trkpt");
        // The body runs before the loop test, so every segment holds at least one point. The list
        // is unmodifiable.
        do {
            parser.k0();
            points.add(new TrackPoint(parser));
            parser.i0();
        } while (parser.y0(4, "http://www.topografix.com/GPX/1/1", "trkpt"));
        parser.i0();
        this.points = Collections.unmodifiableList(points);
    }

}
