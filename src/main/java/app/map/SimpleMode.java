/*
 * Serializable map mode carrying only the URL the remote configuration is fetched from.
 */
package app.map;

import java.io.Serializable;
import java.net.URL;

public class SimpleMode implements Serializable {
    public final URL url;

    public SimpleMode(URL url) {
        this.url = url;
    }
}
