/*
 * Parses one JSON object into a settings object: header and menu colors, menu font, logo URLs,
 * navigation sections, apps to check for, header-name regexes, a start tab, a reload interval and
 * PDF prompt types. The constructor reads everything once, and all fields are final except
 * resolvedSections and overrideTabs. setOverrideTabs merges override NavItems into copies of the
 * parsed sections and replaces resolvedSections. load and configFile tie the object to config.json
 * in the app's files directory. ConfigDownloader writes that same file. As an
 * AsyncObjectLoader.ObjectValidator, isValid compares lastChange values.
 */
package app.config;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import app.android.AsyncObjectLoader;
import app.android.DisplayUtils;
import app.android.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig implements AsyncObjectLoader.ObjectValidator {
	private final URL									logo3xUrl;
	private final URL									logoBigUrl;
	private final URL									logoSmallUrl;
	/**
	 * Rebuilt by each setOverrideTabs call. Until then it holds copies of navSections with every
	 * item unchanged.
	 */
	public List<NavSection> resolvedSections;
	public final List<String>								checkPresenceApps;
	public final int									bgColor;
	public final String								productName;
	public final Uri										uriActionHeader;
	public final int									headButtonsColor;
	public final int									headColor;
	public final int									menuBgColor;
	public final int									menuFontSize;
	public final int									menuListBgColor;
	public final int									menuSelectionBgColor;
	public final int									menuSelectionTextColor;
	public final int									menuSeparatorColor;
	public final int									menuTextColor;
	public final Typeface					menuTypeface;
	public final long									lastChange;
	private final long								imagesLastChange;
	/**
	 * Unmodifiable list of the sections exactly as parsed. Overrides are always merged against
	 * this list, so successive overrides do not stack on earlier merge results.
	 */
	private final List								navSections;
	public final List<Pattern>				httpHeaderWhitelist;
	public final String								startTabId;
	public final int									reloadInterval;
	public final Set<String>	pdfPromptTypes;
	public Iterable					overrideTabs;

	public AppConfig(JSONObject json) throws JSONException {
		// The JSON value is multiplied by 60 here, and ConfigDownloader multiplies by 1000 again.
		// For example, config_reloadtime 5 gives 300 here and a 300000 ms threshold there. A
		// missing key throws JSONException, like every other required getInt/getJSONArray in this
		// constructor.
		reloadInterval = 60 * json.getInt("config_reloadtime");
		lastChange = json.getInt("lastchange");
		imagesLastChange = json.getInt("images_lastchange");
		// A default of 0 is how hasHeadColor and hasHeadButtonsColor detect "not set". A
		// configured value that is exactly 0 reads as unset too.
		headColor = JsonUtils.getColor(json, "color_head", 0);
		bgColor = JsonUtils.getColor(json, "color_bg", 0);
		headButtonsColor = JsonUtils.getColor(json, "color_head_buttons", 0);
		menuBgColor =
				JsonUtils.getColor(json, "color_menu_bg", Color.parseColor("#dddddd"));
		menuListBgColor =
				JsonUtils.getColor(json, "color_menu_list_bg",
						Color.parseColor("#dddddd"));
		menuSelectionBgColor =
				JsonUtils.getColor(json, "color_menu_selection_background",
						Color.parseColor("#0000ff"));
		menuTextColor =
				JsonUtils.getColor(json, "color_menu_text", Color.BLACK);
		menuSelectionTextColor =
				JsonUtils.getColor(json, "color_menu_selection_text",
						Color.WHITE);
		menuSeparatorColor =
				JsonUtils.getColor(json, "color_menu_separator",
						Color.BLACK);
		// optString yields an empty string for a missing key, so an absent font name leaves
		// menuTypeface null.
		String menuTypefaceName = json.optString("font_name_menu");
		menuTypeface =
				!TextUtils.isEmpty(menuTypefaceName) ? Typeface
						.create(menuTypefaceName, Typeface.NORMAL) : null;
		// A non-numeric value makes Integer.parseInt throw NumberFormatException out of the
		// constructor. An absent value gives 0.
		String menuFontSizeString = json.optString("font_size_menu");
		if (!TextUtils.isEmpty(menuFontSizeString))
			menuFontSize = Integer.parseInt(menuFontSizeString);
		else
			menuFontSize = 0;
		logoSmallUrl = JsonUtils.optUrl(json, "logo_small");
		logoBigUrl = JsonUtils.optUrl(json, "logo_big");
		logo3xUrl = JsonUtils.optUrl(json, "logo_3x");
		// The sections must be parsed before resolveSections can copy them. The empty override set
		// means each item passes through unchanged.
		navSections = parseNavSections(json);
		overrideTabs = Collections.emptySet();
		resolvedSections = resolveSections(navSections, overrideTabs);
		checkPresenceApps = parseCheckPresenceApps(json);
		productName = json.optString("product_name");
		// A missing array gives an empty whitelist rather than an error.
		httpHeaderWhitelist =
				parseHttpHeaderWhitelist(json
						.optJSONArray("http_header_transmission_whitelist"));
		startTabId = json.optString("starttab_id");
		uriActionHeader = JsonUtils.getUri(json, "uri_action_header");
		// pdf_prompt is required. allowsDownload and allowsInline only test membership in this
		// set.
		pdfPromptTypes = parsePdfPromptTypes(json);
	}

	/**
	 * Builds new NavSection objects with new item lists and leaves the input sections untouched.
	 * Each item is replaced by item.mergeWith(override) when an override with the same id exists.
	 * For example, an item with id "a" and an override with id "a" yields a merged item, while an
	 * item with id "b" is kept as is. The work is one linear search of the overrides per item.
	 */
	private List resolveSections(List sections,
			Iterable overridingTabSettings) {
		List resolvedSections =
				new ArrayList();
    for (NavSection section : (List<NavSection>) sections) {
			List items =
					new ArrayList();
      for (NavItem item : (List<NavItem>) section.getItems()) {
				NavItem overridingTabSetting =
						findTab(item.id, overridingTabSettings);
				if (overridingTabSetting != null)
					items.add(item.mergeWith(overridingTabSetting));
				else
					items.add(item);
			}
			resolvedSections.add(new NavSection(section
					.getName(), items));
		}

		return resolvedSections;
	}

	/**
	 * Returns the first override whose id has the same characters as the given id, or null when
	 * none matches. Later duplicates are ignored.
	 */
	private static NavItem findTab(String id,
			Iterable overridingTabSettings) {
		Iterator iter = overridingTabSettings.iterator();
		while (iter.hasNext()) {
      NavItem override = (NavItem) iter.next();
			if (override.id.contentEquals(id))
				return override;
		}
		return null;
	}

	/**
	 * At or below DENSITY_DEFAULT the small logo is used, and at or above DENSITY_XXHIGH the 3x
	 * logo. Anything between gets the big logo, so a 320 dpi screen returns logoBigUrl. Each URL
	 * is optional, so the result can be null.
	 */
	public URL getLogoUrl(Context context) {
		int densityDpi =
				DisplayUtils.getDisplayMetrics(context).densityDpi;
		if (densityDpi <= DisplayMetrics.DENSITY_DEFAULT)
			return logoSmallUrl;
		if (densityDpi >= DisplayMetrics.DENSITY_XXHIGH)
			return logo3xUrl;
		else
			return logoBigUrl;
	}

	public boolean allowsDownload() {
		return pdfPromptTypes.contains("download");
	}

	public boolean allowsInline() {
		return pdfPromptTypes.contains("inline");
	}

	public boolean hasUriAction() {
		return uriActionHeader != null;
	}

	public boolean hasHeadButtonsColor() {
		return headButtonsColor != 0;
	}

	public boolean hasHeadColor() {
		return headColor != 0;
	}

	/**
	 * Only lastChange is compared, and the context plays no part. oldConfig must be non-null.
	 */
	public boolean isChangedFrom(Context context, AppConfig oldConfig) {
		return lastChange != oldConfig.lastChange;
	}

	public boolean isChangedSince(long timestamp) {
		return lastChange != timestamp;
	}

	/**
	 * Returns true exactly when this config's lastChange differs from the old object's. old must
	 * be a non-null AppConfig, or the cast or the field access fails.
	 */
	@Override
	public boolean isValid(Context context, Object old) {
		return isChangedFrom(context, (AppConfig) old);
	}

	/**
	 * The sections are recomputed from the original navSections, not from the current
	 * resolvedSections, so only the latest override set applies.
	 */
	public void setOverrideTabs(Iterable tabs) {
		if (tabs == null) {
			throw new IllegalArgumentException(
					"Overridden TabSettings must not be null");
		}
		overrideTabs = tabs;
		resolvedSections = resolveSections(navSections, tabs);
	}

	/**
	 * The one location shared by load, ConfigDownloader's write after a download, and its cache
	 * deletion.
	 */
	static File configFile(Context context) {
		File dir = context.getFilesDir();
		return new File(dir, "config.json");
	}

	/**
	 * Read and parse failures both propagate to the caller.
	 */
	public static AppConfig load(Context context) throws IOException, JSONException {
		JSONObject json = JsonUtils.readJson(configFile(context));
		return new AppConfig(json);
	}

	/**
	 * Each array element is cast to String, so a non-string entry throws ClassCastException. A
	 * missing array yields an empty unmodifiable list.
	 */
	private List parseCheckPresenceApps(JSONObject json) throws JSONException {
		List checkPresenceApps =
				new ArrayList();
		JSONArray checkPresenceJson = json.optJSONArray("check_presence_of_apps");
		if (checkPresenceJson != null) {
			for (int i = 0; i < checkPresenceJson.length(); i++)
				checkPresenceApps.add((String) checkPresenceJson.get(i));

		}
		return Collections.unmodifiableList(new ArrayList(
				checkPresenceApps));
	}

	/**
	 * Entries that fail to compile are dropped without notice, so the whitelist can be shorter
	 * than the array. A null array gives an empty list.
	 */
	private List parseHttpHeaderWhitelist(JSONArray patternJsonArray)
			throws JSONException {
		List patterns = new ArrayList();
		if (patternJsonArray != null) {
			for (int i = 0; i < patternJsonArray.length(); i++) {
				String patternString = (String) patternJsonArray.get(i);
				try {
					patterns.add(Pattern.compile(patternString));
				} catch (PatternSyntaxException e) {
				}
			}

		}
		return patterns;
	}

	/**
	 * navsections is required, and each element must be a JSON object, or getJSONObject throws.
	 */
	private List parseNavSections(JSONObject json) throws JSONException {
		List sections = new ArrayList();
		JSONArray navSections = json.getJSONArray("navsections");
		for (int i = 0; i < navSections.length(); i++) {
			JSONObject sectionJson = navSections.getJSONObject(i);
			sections.add(new NavSection(sectionJson));
		}

		return Collections.unmodifiableList(new ArrayList(sections));
	}

	/**
	 * Duplicate prompt strings collapse into one entry in the set.
	 */
	private static Set parsePdfPromptTypes(JSONObject json) throws JSONException {
		Set promptTypes = new HashSet();
		JSONArray promptsJson = json.getJSONArray("pdf_prompt");
		for (int i = 0; i < promptsJson.length(); i++) {
			String prompt = promptsJson.getString(i);
			promptTypes.add(prompt);
		}

		return Collections.unmodifiableSet(promptTypes);
	}
}
