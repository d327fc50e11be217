/*
 * Holds the id of the standalone web view's menu resource.
 */
package res;

import org.jallator.android.evlevio2.R;

public final class MenuIds {
	public static final int standalone_web_view = R.menu.standalone_web_view;
}
