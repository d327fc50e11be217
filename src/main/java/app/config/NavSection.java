/*
 * A named group of NavItems, built either from JSON that has a required name and items array, or
 * from a name and a prepared list.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import app.collections.CollectionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NavSection {
	private String		name;
	private List	items;

	public List<NavItem> getItems() {
		return items;
	}

	public String getName() {
		return name;
	}

	public NavSection(JSONObject json) throws JSONException {
		name = json.getString("name");
		JSONArray jsonItems = json.getJSONArray("items");
		List mutableItems =
				new ArrayList();
		int length = jsonItems.length();
		for (int i = 0; i < length; i++)
			mutableItems.add(new NavItem(jsonItems.getJSONObject(i)));

		items = CollectionUtils.toList(mutableItems);
	}

	/**
	 * The list is stored as given, with no copy.
	 */
	public NavSection(String name, List items) {
		this.name = name;
		this.items = items;
	}

	/**
	 * Leaves name and items null.
	 */
	public NavSection() {
	}
}
