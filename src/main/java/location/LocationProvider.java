package location;

import android.content.Context;
import android.os.Handler;

/** What the activity offers its fragments for the device location. */
public interface LocationProvider {
	/** Answers exactly once on the handler with a Message whose obj is a Location, or null. */
	void requestLocation(Context context, Handler handler);

	void stopLocationUpdates();

	void requestLocationPermission();
}
