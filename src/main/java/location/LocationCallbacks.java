package location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import app.android.AsyncObjectLoader;
import app.android.LocationPermissions;
import app.android.PlayServicesResolver;

/**
 * Keeps a GoogleApiClient for the location services connected while the activity is started and
 * answers location requests with the last known location.
 */
public class LocationCallbacks extends PlayServicesResolver {

	private final GoogleApiClient client;

	public LocationCallbacks(Activity activity, int requestCode) {
		super(activity, requestCode);
		ConnectionCallbacks callbacks = new ConnectionCallbacks();
		client = new GoogleApiClient.Builder(activity)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(callbacks)
				.addOnConnectionFailedListener(callbacks)
				.build();
	}

	/**
	 * Answers exactly once, at once: with the last known location, or with null when the
	 * permission is missing (it is then asked for) or the client is not connected.
	 */
	public void requestLocation(Context context, Handler handler) {
		Location location = null;
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			LocationPermissions.requestLocationPermission(activity);
		} else if (client.isConnected()) {
			location = LocationServices.FusedLocationApi.getLastLocation(client);
		}
		handler.sendMessage(LocationCallback.messageFor(location));
	}

	/**
	 * No updates are requested: each request reads the last known location.
	 */
	public void stopLocationUpdates() {
	}

	@Override
	protected void connect() {
		client.connect();
	}

	@Override
	protected boolean isConnecting() {
		return client.isConnecting();
	}

	@Override
	protected void disconnect() {
		client.disconnect();
	}

	@Override
	protected boolean isConnected() {
		return client.isConnected();
	}

	@Override
	protected void onConnectionSuspended(int cause) {
	}

	@Override
	protected void onConnected(Bundle connectionHint) {
	}


	public static abstract class LocationCallback extends AsyncObjectLoader.ObjectCallback {

		public final void onObject(Object location) {
			onLocation((Location) location);
		}

		public abstract void onLocation(Location location);
	}
}
