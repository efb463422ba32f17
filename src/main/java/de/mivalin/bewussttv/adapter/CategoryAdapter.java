/*
 * Feeds a list widget with one row per category, and each row shows only the category title. A row
 * is inflated and styled with the theme's "select" background and text colour only when no
 * recycled view is passed in; recycled rows only get their title replaced. The category list is
 * held by reference, not copied. setCategories swaps that list or empties it, and findPosition
 * turns a category id back into a row index.
 */
package de.mivalin.bewussttv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.theme.CategoryItem;
import de.mivalin.bewussttv.theme.ThemeItem;

import java.util.ArrayList;
import java.util.List;

public final class CategoryAdapter extends BaseAdapter {

	/**
	 * Set to the category row layout in the constructor and read in getView whenever a new row is
	 * inflated.
	 */
	private int layoutResId;
	private List<CategoryItem> categories = new ArrayList<>();

	/**
	 * A null list keeps the empty default list, so getCount returns 0 instead of failing.
	 */
	public CategoryAdapter(List<CategoryItem> categories) {
		if (categories != null)
			this.categories = categories;
		layoutResId = R.layout.list_item_category;
	}

	/**
	 * Returns the index of the first category whose id equals categoryId. It returns 0 when none
	 * matches or the list is empty, so an unknown id selects the first row.
	 */
	public int findPosition(long categoryId) {
		for (CategoryItem category : categories) {
			if (category.id == categoryId)
				return categories.indexOf(category);
		}
		return 0;
	}

	/**
	 * Passing null clears the held list in place rather than replacing it, so the adapter keeps
	 * the same list object.
	 */
	public void setCategories(List<CategoryItem> categories) {
		if (categories != null)
			this.categories = categories;
		else
			this.categories.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the category id, the same value findPosition searches for.
		return categories.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThemeItem themeSettings = AppConfig.settings;
		Context context = parent.getContext();
		CategoryItem category = (CategoryItem) getItem(position);
		CategoryViewHolder holder;
		// Theme styling happens only on inflation, since a recycled view already carries it;
		// below, only the title changes per position.
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(layoutResId, null);
			holder = new CategoryViewHolder();
			holder.layout = (LinearLayout)convertView.findViewById(R.id.linearlayout_group);
			holder.title = (TextView)convertView.findViewById(R.id.textview_title);
			themeSettings.applyBackgroundStyle(holder.layout, "select");
			themeSettings.applyTextColor(holder.title, "select");
			convertView.setTag(holder);
		} else {
			holder = (CategoryViewHolder)convertView.getTag();
		}
		holder.title.setText(category.title);
		return convertView;
	}

	private static final class CategoryViewHolder {
		LinearLayout layout;
		TextView title;
	}

}
