/*
 * Serializable map mode with three URLs: the remote-config source, an optional POST target for the
 * map center, and the URI template.
 */
package app.map;

import java.io.Serializable;
import java.net.URL;

public class ExtendedMode implements Serializable {
    public final URL url;
    public final URL postUrl;
    public final URL uriTemplate;

    public ExtendedMode(URL url, URL postUrl, URL uriTemplate) {
        this.url = url;
        this.postUrl = postUrl;
        this.uriTemplate = uriTemplate;
    }
}
