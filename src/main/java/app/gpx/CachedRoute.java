package app.gpx;

import android.content.Context;

import app.android.AsyncObjectLoader;
import app.android.CacheDirectories;
import app.android.UrlHasher;

import g4.a0_2;
import g4.a_2;
import g4.b0_2;
import g4.p_2;
import g4.r_2;
import g4.x_2;
import g4.y_2;

import app.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A parsed GPX route holds waypoints and tracks as unmodifiable lists. The request's start and end
 * points get their locations from the ends of the track.
 */
public class CachedRoute implements AsyncObjectLoader.ObjectValidator {

    public final RouteRequest request;
    public final List<Waypoint> waypoints;
    public final List<Track> tracks;

    public CachedRoute(RouteRequest request, y_2 parser) throws a0_2, b0_2, p_2 {
        this.request = request;

        a_2 nav = new a_2(parser);
        nav.c("gpx", "http://www.topografix.com/GPX/1/1");

        waypoints = readWaypoints(parser, nav);
        tracks = readTracks(parser, nav);

        // Set actual locations.
        if (request.start != null && tracks.size() > 0) {
            Track t = tracks.get(0);
            if (t.segments.size() > 0) {
                TrackSegment s = t.segments.get(0);
                if (s.points.size() > 0) {
                    TrackPoint p = s.points.get(0);
                    request.start.location2 = p.position;
                }
            }
        }
        // End mirrors start, using the last track, last segment and last point.
        if (request.end != null && tracks.size() > 0) {
            Track t = tracks.get(tracks.size() - 1);
            if (t.segments.size() > 0) {
                TrackSegment s = t.segments.get(t.segments.size() - 1);
                if (s.points.size() > 0) {
                    TrackPoint p = s.points.get(s.points.size() - 1);
                    request.end.location2 = p.position;
                    request.end.location2.toString();
                }
            }
        }
    }

    /**
     * The file is named by the URL hash, so requests with the same URL share one cache file and
     * one timestamp file.
     */
    public static File cacheFile(Context context, RouteRequest request) {
        return new File(CacheDirectories.getGpxDir(context), UrlHasher.hash(request.url.toString()));
    }

    /* package */ static long readLastChanged(Context context, RouteRequest request) throws IOException {
        File f = timestampFile(context, request);
        if (!f.exists())
            return 0;

        InputStreamReader reader = new InputStreamReader(new FileInputStream(f), "utf-8");
        try {
            return Long.parseLong(StreamUtils.readString(reader), 10);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        } finally {
            StreamUtils.closeReader(reader);
        }
    }

    public static File timestampFile(Context context, RouteRequest request) {
        // The timestamp file sits next to the cache file, so a file named by the hash gets a
        // sibling with ".lastchanged" appended.
        return new File(cacheFile(context, request) + ".lastchanged");
    }

    public static CachedRoute load(Context context, RouteRequest request) throws a0_2, b0_2, p_2, r_2, IOException {
        InputStreamReader in = new InputStreamReader(new FileInputStream(cacheFile(context, request)), "utf-8");
        try {
            byte[] data = StreamUtils.readEncodedBytes(in, "utf-8");
            return new CachedRoute(request, parseGpx(data));
        } finally {
            StreamUtils.closeReader(in);
        }
    }

    /* package */ static y_2 parseGpx(byte[] data) throws r_2 {
        x_2 factory = new x_2();
        factory.U(data);
        factory.B(true);
        return factory.q();
    }

    private List readTracks(y_2 parser, a_2 nav) throws a0_2, b0_2, p_2 {
        ArrayList<Track> tracks = new ArrayList<Track>();
        nav.i();
        nav.y("/gpx:gpx/gpx:trk");
        while (nav.d() != -1) {
            parser.k0();
            tracks.add(new Track(parser));
            parser.i0();
        }
        return Collections.unmodifiableList(tracks);
    }

    private List readWaypoints(y_2 parser, a_2 nav) throws a0_2, b0_2, p_2 {
        ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
        nav.i();
        nav.y("/gpx:gpx/gpx:wpt");
        while (nav.d() != -1) {
            parser.k0();
            Waypoint wpt = new Waypoint(parser);
            waypoints.add(wpt);
            parser.i0();
        }
        return Collections.unmodifiableList(waypoints);
    }

    /* package */ static void writeTimestamp(Context context, RouteRequest request) throws IOException {
        File f = timestampFile(context, request);
        f.createNewFile();
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(f), "utf-8");
        try {
            StreamUtils.writeString("" + request.lastChange, out);
        } finally {
            StreamUtils.closeWriter(out);
        }
    }

    @Override
    public boolean isValid(Context context, Object data) {
        return differsFrom(context, (CachedRoute) data);
    }

    /**
     * An I/O error while reading either timestamp counts as a difference.
     */
    public boolean differsFrom(Context context, CachedRoute other) {
        try {
            return readLastChanged(context, request) != readLastChanged(context, other.request);
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        }
    }

}
