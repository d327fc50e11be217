/*
 * Copies layout resource ids from the app's R class into constants of this package. The constants
 * mix camel-case names with the resources' own underscore names, and each holds the id named on
 * its right.
 */
package res;

import org.jallator.android.evlevio2.R;

public final class LayoutIds {
	public static final int mainActivity = R.layout.main_activity;
	public static final int fragmentWebView = R.layout.fragment_web_view;
	public static final int pdfPromptDialog = R.layout.pdf_prompt_dialog;
	public static final int nav_item = R.layout.nav_item;
	public static final int nav_section = R.layout.nav_section;
	public static final int nav_disclaimer = R.layout.nav_disclaimer;
	public static final int fragmentMap = R.layout.fragment_map;
	public static final int activity_standalone_web_view = R.layout.activity_standalone_web_view;
}
