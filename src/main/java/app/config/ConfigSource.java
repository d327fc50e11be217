/*
 * A contract for whatever supplies the current AppConfig and connects it to a Handler.
 */
package app.config;

import android.os.Handler;

public interface ConfigSource {
	AppConfig getConfig();
	
	void connect(Handler handler);
}
