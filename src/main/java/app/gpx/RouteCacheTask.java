/*
 * Loads the route for one RouteRequest through AsyncObjectLoader's hooks. loadFromDisk parses the
 * cached GPX, shouldRevalidate compares the request's lastchange with the stored timestamp, and
 * createObject downloads. A download reads the whole body and parses it before anything is saved,
 * so a body that fails to parse never reaches the cache. saveToCache writes the bytes first and
 * the timestamp after them.
 */
package app.gpx;

import android.content.Context;
import android.os.Message;

import app.android.AsyncObjectLoader;
import app.android.RequestHelper;

import app.config.AppConfig;

import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;

import app.io.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RouteCacheTask extends AsyncObjectLoader {
    private static final String TAG = RouteCacheTask.class.getName();

    private final RouteRequest request;

    public RouteCacheTask(RouteRequest request) {
        super(TAG, null);
        this.request = request;
    }

    @Override
    protected boolean deleteCachedFile(Context context) {
        // Returns true when there is no file to delete or when the delete succeeds.
        return (!CachedRoute.cacheFile(context, request).exists()) || CachedRoute.cacheFile(context, request).delete();
    }

    @Override
    protected Object createObject(Context context, AppConfig config, Object data) throws XPathEvalException, XPathParseException, NavException, ParseException, IOException {
        return download(context, config, (CachedRoute) data);
    }

    @Override
    protected boolean shouldRevalidate(Context context, Object data) {
        return isOutdated(context, (CachedRoute) data);
    }

    @Override
    protected Message createMessage(Object data) {
        return toMessage((CachedRoute) data);
    }

    /**
     * Opens the request's URL through RequestHelper and reads the whole body into memory before
     * parsing it.
     */
    protected CachedRoute download(Context context, AppConfig config, CachedRoute old) throws XPathEvalException, XPathParseException, NavException, ParseException, IOException {
        final URL url = request.url;
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = RequestHelper.openConnection(context, config, null, url, null);
            in = connection.getInputStream();
            byte[] data = StreamUtils.readBytes(in);
            // Parsing before saveToCache means bad bytes throw before the cache file or the
            // timestamp is written.
            VTDNav parser = CachedRoute.parseGpx(data);
            saveToCache(context, data);
            return new CachedRoute(request, parser);
        } finally {
            StreamUtils.closeInput(in);
            // The connection is disconnected only if opening it succeeded.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * With a request lastchange of 1700 and a stored 1650, this returns true. A missing timestamp
     * reads as 0, so the route counts as outdated unless the request's value is also 0. A read
     * error also returns true.
     */
    protected boolean isOutdated(Context context, CachedRoute data) {
        try {
            return request.lastChange != CachedRoute.readLastChanged(context, data.request);
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        }
    }

    protected Message toMessage(CachedRoute data) {
        return ObjectCallback.messageFor(data);
    }

    @Override
    protected CachedRoute loadFromDisk(Context context) {
        // Any parse or read failure is logged and returns null, the same result as having no cache
        // file.
        if (CachedRoute.cacheFile(context, request).exists()) {
            try {
                return CachedRoute.load(context, request);
            } catch (VTDException | IOException | ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void saveToCache(Context context, byte[] data) throws IOException {
        File f = CachedRoute.cacheFile(context, request);
        // Creates the gpx cache directory on the first save.
        f.getParentFile().mkdirs();
        f.createNewFile();
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            StreamUtils.closeOutput(out);
        }
        // The timestamp is written only after the data write finishes; if that write throws, the
        // old timestamp stays.
        CachedRoute.writeTimestamp(context, request);
    }

}
