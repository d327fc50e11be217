package app.gpx;

import g4.p_2;
import g4.y_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Track {

    public final List<TrackSegment> segments;

    public Track(y_2 parser) throws p_2 {
        segments = readSegments(parser);
    }

    /**
     * The returned list is unmodifiable.
     */
    private List<TrackSegment> readSegments(y_2 parser) throws p_2 {
        ArrayList<TrackSegment> segments = new ArrayList<>();
        parser.k0();
        parser.y0(2, "http://www.topografix.com/GPX/1/1", "trkseg");
        // The body runs before the loop test, so every Track holds at least one segment.
        do {
            parser.k0();
            segments.add(new TrackSegment(parser));
            parser.i0();
        } while (parser.y0(4, "http://www.topografix.com/GPX/1/1", "trkseg"));
        parser.i0();
        return Collections.unmodifiableList(segments);
    }

}
