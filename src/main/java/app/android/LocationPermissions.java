/*
 * Requests location and notification runtime permissions and reacts to the results.
 * requestLocationPermission chooses between a direct request and an explanatory dialog, and both
 * paths end in requestFineAndCoarse with request code 1; requestNotificationPermission uses code
 * 6. The host must pass its permission results to handlePermissionResult, which switches on those
 * two codes.
 */
package app.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.evlevio.delegate.FileChooserHost;
import org.jallator.android.evlevio2.webview.WebViewFragment;

public abstract class LocationPermissions
{
	private static final String logTag = LocationPermissions.class.getName();

	// INFO: You must call this method from an Activity
	static void requestLocation(final Activity activity)
	{
		requestFineAndCoarse(activity);
	}

	/**
	 * Nachbereitung eines {@link android.app.Activity#onRequestPermissionsResult(int, String[], int[])}
	 */
	public static void handlePermissionResult(FileChooserHost activity, int requestCode, String permission, int grantResult)
	{
		// Code 1 comes from requestFineAndCoarse; on a grant, location updates are stopped and the
		// web view is told that permissions changed, while a denial does nothing. Code 6, from
		// requestNotificationPermission, needs no follow-up.
		switch (requestCode)
		{
			case 1:
				if (grantResult == PackageManager.PERMISSION_GRANTED)
				{
					activity.stopLocationUpdates();
					activity.performWebAction(WebViewFragment.WebAction.PermissionsChanged);
				}
				break;

			case 6:
				break;

			default:
				Log.w(logTag, "handlePermissionResult: Unknown requestCode: " + requestCode);
				break;
		}
	}

	/**
	 * Requests Location permissions, fires up a dialog if previously the denied
	 *
	 * @param activity activity which fires up
	 */
	public static void requestLocationPermission(final Activity activity)
	{
		// Acts only when neither fine nor coarse location is granted; if either is already
		// granted, it just logs a warning.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale for either permission, a dialog explains it
			// first, and the request is made only from its OK button; dismissing the dialog makes
			// no request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Zugriff auf aktuellen Standort erlauben?")
						.setMessage("Inhalte rund um den aktuellen Standort können dargestellt und mit Distanzangabe angezeigt werden.");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						requestLocation(activity);
					}
				});

				builder.show();
			}
			else
			{
				requestFineAndCoarse(activity);
			}
		}
		else
		{
			Log.w(logTag, "requestLocationPermission called with granted ACCESS_(FINE|COARSE)_LOCATION permission");
		}
	}

	private static void requestFineAndCoarse(Activity activity)
	{
		// Request code 1 must stay in step with the matching case in handlePermissionResult.
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				1);
	}

	public static void requestNotificationPermission(final Activity activity)
	{
		// Request code 6 must stay in step with the case in handlePermissionResult that ignores
		// this result.
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 6);
	}
}
