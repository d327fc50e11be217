package res;

import org.jallator.android.evlevio2.R;

public final class StringIds {
	public static final int open_with = R.string.open_with;
	/** A raw resource: the map style JSON used in night mode. */
	public static final int nightMapStyle = R.raw.night_map_style;
}
