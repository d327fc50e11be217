/*
 * Takes the config delivered by a download handler and sends the push token with it from a new
 * thread, so the call doesn't run on the handler's thread.
 */
package org.jallator.android.evlevio2.mainactivity;

import app.config.AppConfig;

import app.android.AsyncObjectLoader;

import org.jallator.android.evlevio2.push.FcmMessagingService;

class PushSync extends AsyncObjectLoader.ObjectCallback {
    final MainActivity mainActivity;

    @Override
    public void onObject(Object object) {
        onConfigLoaded((AppConfig) object);
    }

    private void syncToPushService(AppConfig config) {
        FcmMessagingService.sendTokenToServer(mainActivity, config);
    }

    public void onConfigLoaded(AppConfig config) {
        // Starts a new thread for every config delivered, with no check for duplicate deliveries.
        new Thread(() -> syncToPushService(config)).start();
    }

    PushSync(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
