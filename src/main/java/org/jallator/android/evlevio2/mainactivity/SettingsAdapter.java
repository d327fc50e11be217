/*
 * Feeds a ListView menu from the config's resolved sections. The constructor flattens each section
 * and then its items into one list, and one disclaimer row is appended after it. getView picks a
 * row layout by the element's class and reuses recycled rows through view-holder tags. It colors
 * item rows with state lists and alternating backgrounds, and starts an asynchronous icon download
 * for each item row.
 */
package org.jallator.android.evlevio2.mainactivity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.android.AsyncObjectLoader;
import app.android.FileBitmapLoader;

import app.config.AppConfig;
import app.config.NavItem;
import app.config.NavSection;

import res.LayoutIds;
import res.ViewIds;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter {
	final private Context context;
	
	final private LayoutInflater inflater;

	private AppConfig settings;
	
	public SettingsAdapter(Context context, AppConfig settings) {
		this.context = context;

		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.settings = settings;

		// Example: section A with items a1, a2 and section B with b1 give [A, a1, a2, B, b1], so
		// the disclaimer sits at position 5.
		for(NavSection section : settings.resolvedSections) {
			items.add(section);
			items.addAll(section.getItems());
		}
	}
	
	/**
	 * A StateListDrawable uses the first entry whose states match. A pressed row gets the
	 * selection color and an unactivated row gets bgColor. The empty catch-all set is reached only
	 * by an activated row, which is shown as selected.
	 */
	private StateListDrawable createTabBackground(int bgColor) {
	    StateListDrawable background = new StateListDrawable();
	    background.addState(new int[]{
	            android.R.attr.state_pressed},
	    		new ColorDrawable(settings.menuSelectionBgColor));
	    background.addState(new int[]{
	            -android.R.attr.state_activated},
	    		new ColorDrawable(bgColor));
	    background.addState(new int[] {},
	    		new ColorDrawable(settings.menuSelectionBgColor));
	    return background;
	}
	
	/**
	 * Uses the same state order as createTabBackground, so text and background switch together.
	 */
	private ColorStateList createTextColors() {
		int[][] states = new int[][] {
	            new int[]{
    	        	android.R.attr.state_pressed
	            },
	            new int[] {
		            -android.R.attr.state_activated
	            },
	            new int[] {
	            }
	        };
	        int[] colors = new int[] {
	            settings.menuSelectionTextColor,
	            settings.menuTextColor,
	            settings.menuSelectionTextColor
		};
	    return new ColorStateList(states, colors);
	}
	
	/**
	 * The ordinal is the number getItemViewType reports, so reordering the constants changes the
	 * type numbers.
	 */
	enum ItemType {
		TAB_SETTING,
		SECTION,
		DISCLAIMER
	}		
	
	public int indexOfItem(Object obj) {
		return items.indexOf(obj);
	}
	
	
	@Override
	public int getCount() {
		return items.size() + 1;
	}
	@Override
	public Object getItem(int position) {
		// The disclaimer position equals items.size(), so it yields null here.
		if(position < 0 || position >= items.size()) {
			return null;
		}
		return items.get(position);
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public int getItemViewType(int position) {
		ItemType type = ItemType.DISCLAIMER;
		if(position < items.size()) {
			type = (items.get(position) instanceof NavItem) ? ItemType.TAB_SETTING : ItemType.SECTION;
		}
		return type.ordinal();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if(position < items.size()) {
			Object item = getItem(position);
			if (item instanceof NavItem) {
				TabViewHolder holder;
				// A recycled view is reused only if its tag is a TabViewHolder; otherwise a fresh
				// row is inflated.
				if (convertView != null &&
						(convertView.getTag() instanceof TabViewHolder)) {
					holder = (TabViewHolder)convertView.getTag();
				} else {
					view = inflater.inflate(LayoutIds.nav_item, parent, false);
					holder = new TabViewHolder(view.findViewById(android.R.id.text1),
							view.findViewById(android.R.id.icon));
					view.setTag(holder);
					convertView = view;
				}
				// The holder records the item before the icon request, so the async callback can
				// tell whether the row still shows it.
				holder.setTabItem((NavItem)item);
				// A recycled row drops the icon of the item it showed before.
				holder.icon.setImageDrawable(null);
				holder.label.setText(holder.getTabItem().name);
				holder.label.setTextColor(createTextColors());
				Typeface menuTypeface = settings.menuTypeface;
				if(menuTypeface != null) {
					holder.label.setTypeface(menuTypeface);
				}
				int menuFontSize = settings.menuFontSize;
				if(menuFontSize > 0) {
					holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, menuFontSize);
				}
				// Reset to transparent first, because a recycled row may still carry the colored
				// background of an earlier item.
				convertView.setBackground(createTabBackground(Color.TRANSPARENT));

				// Stripes alternate within each section. Indexes 0, 2 and 4 get menuBgColor, while
				// 1 and 3 stay transparent, counted in the first section whose list contains the
				// item.
				for(NavSection section : settings.resolvedSections) {
					int indexInSection = section.getItems().indexOf(item);
					if(indexInSection == -1)  {
						continue;
					}
					if(indexInSection % 2 == 0) {
						convertView.setBackground(createTabBackground(settings.menuBgColor));
					}
					break;
				}
								
				File cachefile = holder.getTabItem().getCacheFile(context);				
				URL tabImageUrl = holder.getTabItem().getImageUrl(context);				
				if(cachefile != null && tabImageUrl != null) {
					final View itemView = convertView;
					final NavItem tabItem = holder.getTabItem();
					(new FileBitmapLoader(tabImageUrl, cachefile)).fetchAsync(
						context,
						settings,
						new Handler(new AsyncObjectLoader.ObjectCallback() {
							@Override
							public void onObject(Object object) {
								showBitmap((Bitmap)object);
							}
						
							public void showBitmap(Bitmap bitmap) {
								// The row may have been rebound before the bitmap arrives. Only
								// the item captured at request time, compared by identity,
								// receives it.
								if(!(itemView.getTag() instanceof TabViewHolder)) {
									return;
								}
								TabViewHolder itemHolder = (TabViewHolder)itemView.getTag();
								if(itemHolder.getTabItem() != tabItem) {
									return;
								}
								itemHolder.icon.setImageBitmap(bitmap);
							}
						}));					
				}
			} else {
				// Section
				SectionViewHolder holder;
				if (convertView != null &&
						(convertView.getTag() instanceof SectionViewHolder)) {
					holder = (SectionViewHolder)convertView.getTag();
				} else {
					view = inflater.inflate(LayoutIds.nav_section, parent, false);
					holder = new SectionViewHolder(view.findViewById(ViewIds.section_label));
					view.setTag(holder);
					convertView = view;
				}
				NavSection section = (NavSection) item;
				holder.label.setText(section.getName());
				holder.label.setTextColor(settings.menuTextColor);
			}
		} else {
			// Item and section rows always carry a holder tag, so an untagged view can only be an
			// earlier disclaimer row and is reused as it is.
			if(convertView == null || convertView.getTag() != null) {
				view = inflater.inflate(LayoutIds.nav_disclaimer, parent, false);
				convertView = view;
			}
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only item rows are clickable; section headers and the disclaimer are disabled.
		return position < items.size() && (items.get(position) instanceof NavItem);
	}
	
	/**
	 * Holds NavSection and NavItem elements in display order; getView and isEnabled tell them
	 * apart with instanceof.
	 */
	final private List items = new ArrayList();
	
	public static class TabViewHolder {
		private TabViewHolder(TextView label, ImageView icon) {
			this.label = label;
			this.icon = icon;
		}
		final TextView label;
		final ImageView icon;
		private NavItem tabItem;
		
		public NavItem getTabItem() {
			return tabItem;
		}
		public void setTabItem(NavItem tabItem) {
			this.tabItem = tabItem;
		}
	}

	private static class SectionViewHolder {
		private SectionViewHolder(TextView label) {
			this.label = label;
		}
		final TextView label;
	}
}
