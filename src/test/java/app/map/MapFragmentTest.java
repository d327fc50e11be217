/*
 * Checks that the markwaypoint URI opens the map. After MainActivity shows its first fragment,
 * handleUri receives redirect, map-config and mark-waypoint URLs on the stub site. The test then
 * waits until a MapFragment with a visible action button appears. Finally it checks that the map
 * config was requested and that the button takes its colours from the site's tab settings.
 */
package app.map;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import org.jallator.android.evlevio2.R;
import org.jallator.android.evlevio2.TestSite;
import org.jallator.android.evlevio2.mainactivity.MainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
	@Rule public final TestSite site = new TestSite();

	@Test public void markWaypointOpensMapWithItsConfigAndActionButton() throws Exception {
		// org.json accepts single-quoted strings, so this reads as ordinary JSON; the POI has
		// coordinates and no routes are given.
		site.write("map.json", "{'pois':[{'id':'1','name':'Burg','latitude':48.1,'longitude':11.5}],'routes':[]}");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(TestSite.idleUntil(() -> activity.getCurrentFragment() != null));
		// Each URL is encoded so that its own ':', '/' and '?' stay inside its query value.
		activity.handleUri(Uri.parse("evlevio:markwaypoint?redirectURL=" + Uri.encode(site.server.url("/news.html"))
				+ "&mapconfigURL=" + Uri.encode(site.server.url("/map.json"))
				+ "&markwaypointURL=" + Uri.encode(site.server.url("/waypoint"))));
		assertTrue(TestSite.idleUntil(() -> activity.getCurrentFragment() instanceof MapFragment
				&& activity.getCurrentFragment().getView() != null
				&& activity.getCurrentFragment().getView().findViewById(R.id.actionButton).getVisibility() == View.VISIBLE));

		assertTrue(site.server.requests.stream().anyMatch(request -> request.path.equals("/map.json")));
		Button button = activity.getCurrentFragment().getView().findViewById(R.id.actionButton);
		// 0xFF112233 is the config's color_head '112233' with full alpha added; the text colour
		// comes from color_head_buttons 'FFFFFF'.
		assertEquals(0xFF112233, ((ColorDrawable) button.getBackground()).getColor());
		assertEquals(0xFFFFFFFF, button.getCurrentTextColor());
	}
}
