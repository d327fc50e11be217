/*
 * Copies view ids from the app's generated R class into constants, so code in this package names
 * views such as the toolbar, drawer, web view and map by these fields.
 */
package res;

import org.jallator.android.evlevio2.R;

public final class ViewIds {
	public static final int toolbar = R.id.toolbar;
	public static final int logoButton = R.id.logoButton;
	public static final int titleText = R.id.titleText;
	public static final int drawerToggleButton = R.id.drawerToggleButton;
	public static final int progressBar = R.id.progressBar;
	public static final int drawerLayout = R.id.drawerLayout;
	public static final int fragmentContainer = R.id.fragmentContainer;
	public static final int drawerList = R.id.drawerList;
	public static final int drawerCloseButton = R.id.drawerCloseButton;
	public static final int loadingView = R.id.loadingView;
	public static final int pullToRefresh = R.id.pullToRefresh;
	/**
	 * webView and web_view are separate ids; CommandsTest finds a WebViewFragment's web view under
	 * webView.
	 */
	public static final int webView = R.id.webView;
	public static final int viewerButton = R.id.viewerButton;
	public static final int downloadButton = R.id.downloadButton;
	public static final int section_label = R.id.section_label;
	public static final int mapView = R.id.mapView;
	public static final int actionButton = R.id.actionButton;
	public static final int web_view = R.id.web_view;
	/**
	 * progress_bar is likewise its own id, distinct from progressBar.
	 */
	public static final int progress_bar = R.id.progress_bar;
	public static final int action_back = R.id.action_back;
	public static final int action_forward = R.id.action_forward;
	public static final int action_open_browser = R.id.action_open_browser;
}
