package app.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.Bundle;

public abstract class PlayServicesResolver {

	protected final Activity activity;
	private final int requestCode;

	/**
	 * Boolean flag indicating whether a resolution by gplay services has been started.
	 */
	private boolean resolvingError;

	/**
	 * Prefixing the key with the class name keeps it from clashing with other entries in the same
	 * Bundle.
	 */
	private static final String resolvingErrorKey = PlayServicesResolver.class.getName() + ".resolving_google_api_error";

	public PlayServicesResolver(Activity activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
	}

	public void resolve(i1.b_2 connectionResult) {

		// Only one resolution runs at a time. Further results are ignored until the flag is
		// cleared.
		if (resolvingError) {
			return;
		}

		final i1.b_2 result = connectionResult;

		if (result.o()) {
			try {
				// The flag is set before the call, so a failure reported while the resolution is
				// open is ignored.
				resolvingError = true;
				result.s(this.activity, this.requestCode);
			} catch (IntentSender.SendIntentException e) {
				onConnectionFailed();
			}
		} else {
			resolvingError = true;
			Dialog dialog = i1.m_2.m(result.j(), this.activity, this.requestCode);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// In the dialog branch the flag is cleared only when the dialog is dismissed.
					resolvingError = false;
				}
			});
			dialog.show();
		}

	}


	public void onActivityResult(int requestCode, int resultCode) {

		if (requestCode == this.requestCode) {
			// Any result for this request code ends the resolution. After RESULT_OK,
			// onConnectionFailed runs only if neither connecting nor connected.
			resolvingError = false;
			if (resultCode == Activity.RESULT_OK) {
				if (!isConnecting() && !isConnected()) {
					onConnectionFailed();
				}
			}
		}

	}

	public void onRestoreInstanceState(Bundle savedInstance) {
		// Restoring the flag stops a resolution that was open before recreation from starting
		// twice. A null bundle means none was open.
		resolvingError = savedInstance != null && savedInstance.getBoolean(resolvingErrorKey, false);
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(resolvingErrorKey, resolvingError);
	}

	public void onStart() {
		// onConnectionFailed is called on start unless a resolution is still open.
		if (!resolvingError)  {
			onConnectionFailed();
		}
	}

	public void onStop() {
		disconnect();
	}

	protected abstract void onConnectionFailed();

	protected abstract boolean isConnecting();

	protected abstract void disconnect();

	protected abstract boolean isConnected();


	/**
	 * Forwards the three callbacks to onConnectionSuspended, resolve and onConnected.
	 */
	public class ConnectionCallbacks implements j1.e_2.b_2, j1.e_2.c_2 {

		@Override
		public void u(int cause) {
			onConnectionSuspended(cause);
		}

		@Override
		public void q(i1.b_2 result) {
			resolve(result);
		}

		@Override
		public void C(Bundle connectionHint) {
			onConnected(connectionHint);
		}
	}


	protected abstract void onConnectionSuspended(int cause);

	protected abstract void onConnected(Bundle connectionHint);
}
