/*
 * Turns a GPX 1.1 document into unmodifiable lists of waypoints and tracks, and keeps each route's
 * cached GPX bytes and a companion ".lastchanged" timestamp file, both named from a hash of the
 * request URL. The constructor reads the wpt elements, then the trk elements, through one
 * AutoPilot. It then writes the first and last track points into the request's start and end
 * points, so those points are mutated on the request object the caller shares. load rebuilds a
 * route from the cache file and replaces its lastChange with the stored timestamp, which
 * writeTimestamp wrote and readLastChanged reads back.
 */
package app.gpx;

import android.content.Context;

import app.android.AsyncObjectLoader;
import app.android.CacheDirectories;
import app.android.UrlHasher;

import com.ximpleware.XPathEvalException;
import com.ximpleware.AutoPilot;
import com.ximpleware.XPathParseException;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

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

public class CachedRoute implements AsyncObjectLoader.ObjectValidator {

    public final RouteRequest request;
    public final List<Waypoint> waypoints;
    public final List<Track> tracks;
    /**
     * The lastchange of the data this route was parsed from: the request's for a download, the
     * stored one for a route read from the cache.
     */
    private long lastChange;

    /**
     * lastChange starts as the request's value; load overwrites it after construction, so a cached
     * route ends up with the stored value.
     */
    public CachedRoute(RouteRequest request, VTDNav parser) throws XPathEvalException, XPathParseException, NavException {
        this.request = request;
        this.lastChange = request.lastChange;

        AutoPilot autoPilot = new AutoPilot(parser);
        // Every XPath below uses the gpx prefix, so only elements in this namespace match;
        // elements in another namespace are not read.
        autoPilot.declareXPathNameSpace("gpx", "http://www.topografix.com/GPX/1/1");

        waypoints = readWaypoints(parser, autoPilot);
        tracks = readTracks(parser, autoPilot);

        // Set actual locations.
        if (request.start != null && tracks.size() > 0) {
            Track t = tracks.get(0);
            if (t.segments.size() > 0) {
                TrackSegment s = t.segments.get(0);
                if (s.points.size() > 0) {
                    TrackPoint p = s.points.get(0);
                    request.start.trackLocation = p.position;
                }
            }
        }
        if (request.end != null && tracks.size() > 0) {
            Track t = tracks.get(tracks.size() - 1);
            if (t.segments.size() > 0) {
                TrackSegment s = t.segments.get(t.segments.size() - 1);
                if (s.points.size() > 0) {
                    TrackPoint p = s.points.get(s.points.size() - 1);
                    request.end.trackLocation = p.position;
                }
            }
        }
    }

    /**
     * The name is the hash of the full URL string, so two requests with the same URL share one
     * cache file and one timestamp file.
     */
    public static File cacheFile(Context context, RouteRequest request) {
        return new File(CacheDirectories.getGpxDir(context), UrlHasher.hash(request.url.toString()));
    }

    /* package */ static long readLastChanged(Context context, RouteRequest request) throws IOException {
        // A missing timestamp file reads as 0, and so does content that is not a base-10 long,
        // such as text with a trailing newline.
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

    /**
     * The timestamp path is the full cache path plus ".lastchanged", which puts it in the same
     * directory as the GPX file.
     */
    public static File timestampFile(Context context, RouteRequest request) {
        return new File(cacheFile(context, request) + ".lastchanged");
    }

    /**
     * Throws FileNotFoundException, an IOException, when there is no cache file, so callers check
     * that it exists first.
     */
    public static CachedRoute load(Context context, RouteRequest request) throws XPathEvalException, XPathParseException, NavException, ParseException, IOException {
        InputStreamReader in = new InputStreamReader(new FileInputStream(cacheFile(context, request)), "utf-8");
        try {
            byte[] data = StreamUtils.readEncodedBytes(in, "utf-8");
            CachedRoute route = new CachedRoute(request, parseGpx(data));
            // The timestamp is read after parsing succeeds; a parse failure throws before the
            // timestamp file is touched.
            route.lastChange = readLastChanged(context, request);
            return route;
        } finally {
            StreamUtils.closeReader(in);
        }
    }

    /* package */ static VTDNav parseGpx(byte[] data) throws ParseException {
        // parse(true) makes the parser namespace-aware, which the gpx: XPaths and the toElementNS
        // lookups in Track, TrackSegment and Waypoint need.
        VTDGen factory = new VTDGen();
        factory.setDoc(data);
        factory.parse(true);
        return factory.getNav();
    }

    /**
     * push and pop around each Track keep the cursor on the matched trk element, so evalXPath goes
     * on from there to the next match.
     */
    private List readTracks(VTDNav parser, AutoPilot autoPilot) throws XPathEvalException, XPathParseException, NavException {
        ArrayList<Track> tracks = new ArrayList<Track>();
        autoPilot.resetXPath();
        autoPilot.selectXPath("/gpx:gpx/gpx:trk");
        while (autoPilot.evalXPath() != -1) {
            parser.push();
            tracks.add(new Track(parser));
            parser.pop();
        }
        return Collections.unmodifiableList(tracks);
    }

    private List readWaypoints(VTDNav parser, AutoPilot autoPilot) throws XPathEvalException, XPathParseException, NavException {
        ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
        autoPilot.resetXPath();
        autoPilot.selectXPath("/gpx:gpx/gpx:wpt");
        while (autoPilot.evalXPath() != -1) {
            parser.push();
            waypoints.add(new Waypoint(parser));
            parser.pop();
        }
        return Collections.unmodifiableList(waypoints);
    }

    /* package */ static void writeTimestamp(Context context, RouteRequest request) throws IOException {
        // Writes the decimal value with no newline, which is the exact form that readLastChanged
        // parses.
        File f = timestampFile(context, request);
        f.createNewFile();
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(f), "utf-8");
        try {
            StreamUtils.writeString("" + request.lastChange, out);
        } finally {
            StreamUtils.closeWriter(out);
        }
    }

    /**
     * Any data that is not a CachedRoute throws ClassCastException here.
     */
    @Override
    public boolean isValid(Context context, Object data) {
        return differsFrom(context, (CachedRoute) data);
    }

    /**
     * Compares the lastchange each route was parsed with. Both share one timestamp file, which a
     * download has already overwritten when this runs.
     */
    public boolean differsFrom(Context context, CachedRoute other) {
        return lastChange != other.lastChange;
    }

}
