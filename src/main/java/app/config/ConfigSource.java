package app.config;

import android.os.Handler;

public interface ConfigSource {
	AppConfig currentConfig();
	
	void connect(Handler handler);
}
