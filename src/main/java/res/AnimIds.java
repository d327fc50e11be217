/*
 * Copies the app's enter, exit and pop animation resource ids into constants.
 */
package res;

import org.jallator.android.evlevio2.R;

public final class AnimIds {
	public static final int enter = R.anim.enter;
	public static final int exit = R.anim.exit;
	public static final int popEnter = R.anim.pop_enter;
	public static final int popExit = R.anim.pop_exit;
}
