/*
 * Guides a Play services client connection through failures inside an Activity. The owner forwards
 * lifecycle calls (onStart, onStop, onActivityResult, state save and restore) and routes the
 * client's callbacks through ConnectionCallbacks. A failed connection goes to resolve, which
 * starts the system resolution or shows an error dialog. resolvingError keeps a second resolution
 * from starting while one is open, and it is kept across activity recreation in the Bundle.
 */
package app.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

public abstract class PlayServicesResolver {

	protected final Activity activity;
	private final int requestCode;

	/**
	 * Boolean flag indicating whether a resolution by gplay services has been started.
	 */
	private boolean resolvingError;

	/**
	 * Prefixed with the class name so that the key stays distinct from other entries in the same
	 * state Bundle.
	 */
	private static final String resolvingErrorKey = PlayServicesResolver.class.getName() + ".resolving_google_api_error";

	public PlayServicesResolver(Activity activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
	}

	/**
	 * While a resolution is open, later failures are ignored. A started resolution ends through
	 * onActivityResult with this requestCode; the dialog path instead clears the flag when the
	 * dialog is dismissed.
	 */
	public void resolve(ConnectionResult result) {

		if (resolvingError) {
			return;
		}

		if (result.hasResolution()) {
			try {
				resolvingError = true;
				result.startResolutionForResult(this.activity, this.requestCode);
			} catch (IntentSender.SendIntentException e) {
				resolvingError = false;
				connect();
			}
		} else {
			resolvingError = true;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this.activity, this.requestCode);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					resolvingError = false;
				}
			});
			dialog.show();
		}

	}


	public void onActivityResult(int requestCode, int resultCode) {

		if (requestCode == this.requestCode) {
			// Any result for this request code ends the resolution. After RESULT_OK,
			// connect runs only if neither connecting nor connected.
			resolvingError = false;
			if (resultCode == Activity.RESULT_OK) {
				if (!isConnecting() && !isConnected()) {
					connect();
				}
			}
		}

	}

	public void onRestoreInstanceState(Bundle savedInstance) {
		// A null Bundle, as on a first start, means no resolution is open.
		resolvingError = savedInstance != null && savedInstance.getBoolean(resolvingErrorKey, false);
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(resolvingErrorKey, resolvingError);
	}

	public void onStart() {
		// connect is called on start unless a resolution is still open.
		if (!resolvingError)  {
			connect();
		}
	}

	/**
	 * Disconnects on every stop, even during a resolution; onStart reconnects only after the
	 * resolution has ended.
	 */
	public void onStop() {
		disconnect();
	}

	protected abstract void connect();

	protected abstract boolean isConnecting();

	protected abstract void disconnect();

	protected abstract boolean isConnected();


	/**
	 * An inner class, so each instance is bound to its resolver; one instance serves as both the
	 * connection listener and the failure listener.
	 */
	public class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

		@Override
		public void onConnectionSuspended(int cause) {
			PlayServicesResolver.this.onConnectionSuspended(cause);
		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			resolve(result);
		}

		@Override
		public void onConnected(Bundle connectionHint) {
			PlayServicesResolver.this.onConnected(connectionHint);
		}
	}


	protected abstract void onConnectionSuspended(int cause);

	protected abstract void onConnected(Bundle connectionHint);
}
