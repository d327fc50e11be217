/*
 * Checks that without location permission, requestLocation answers its callback exactly once with
 * null. It also checks that the activity is asked for fine location using the request code passed
 * to the constructor, here 1.
 */
package location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationCallbacksTest {

    @Test
    public void answersNullOnceAndAsksForPermissionWithoutIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Location> answers = new ArrayList<>();

        new LocationCallbacks(activity, 1).requestLocation(activity, new Handler(Looper.getMainLooper(),
                new LocationCallbacks.LocationCallback() {
                    @Override
                    public void onLocation(Location location) {
                        answers.add(location);
                    }
                }));
        // Runs pending main-looper work, so the handler has delivered its answer before the
        // answers are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        // Robolectric records the last permission request, which gives its code and the
        // permissions asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    }
}
