/*
 * Fills a list with one wide row per content item: its title, teaser, creation text and an image
 * loaded through ImageLoaderTask. Views are inflated and styled with the "theme" background and
 * text colours only when no recycled view is given. Reused rows keep that styling and only get
 * their texts and image rebound. The item list is held by reference, and setContents either swaps
 * it or clears it in place before asking the list to redraw.
 */
package de.mivalin.bewussttv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.image.ImageLoaderTask;
import de.mivalin.bewussttv.theme.CategoryItem;
import de.mivalin.bewussttv.theme.ContentItem;
import de.mivalin.bewussttv.theme.ThemeItem;
import de.mivalin.bewussttv.ui.ImageSize;

import java.util.ArrayList;
import java.util.List;

public final class CategoryContentAdapter extends BaseAdapter {

	private List<ContentItem> contents = new ArrayList<>();
	private CategoryItem category;

	/**
	 * Null contents keep the empty default list, so the list shows no rows instead of failing.
	 */
	public CategoryContentAdapter(CategoryItem category, List<ContentItem> contents) {
		if (contents != null)
			this.contents = contents;
		this.category = category;
	}

	/**
	 * Null clears the held list in place; otherwise the given list is taken as is, without a copy.
	 */
	public void setContents(List<ContentItem> contents) {
		if (contents != null)
			this.contents = contents;
		else
			this.contents.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return contents.size();
	}

	@Override
	public Object getItem(int position) {
		return contents.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the content item's id rather than its position.
		return contents.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		ThemeItem themeSettings = AppConfig.settings;
		ContentItem content = (ContentItem) getItem(position);
		// Computed on every call from the wide image dimension resources, converted to pixels; for
		// example 160dp on a screen with density 2.0 gives 320 pixels.
		ImageSize imageSize = new ImageSize(
				context.getResources().getDimensionPixelSize(R.dimen.image_size_wide_width),
				context.getResources().getDimensionPixelSize(R.dimen.image_size_wide_height)
		);
		ContentViewHolder holder;
		// Looking up child views and styling them are done once per inflated row, and the holder
		// stored in the tag carries them to later binds.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.list_item_content_wide, null);
			holder = new ContentViewHolder();
			holder.layout = (LinearLayout)convertView.findViewById(R.id.linearlayout_content);
			holder.image = (ImageView)convertView.findViewById(R.id.imageview_content);
			holder.date = (TextView)convertView.findViewById(R.id.textview_date);
			holder.title = (TextView)convertView.findViewById(R.id.textview_title);
			holder.content = (TextView)convertView.findViewById(R.id.textview_content);
			themeSettings.applyBackgroundStyle(holder.layout, "theme");
			themeSettings.applyTextColor(holder.date, "theme");
			themeSettings.applyTextColor(holder.title, "theme");
			themeSettings.applyTextColor(holder.content, "theme");
			convertView.setTag(holder);
		} else {
			holder = (ContentViewHolder)convertView.getTag();
		}
		holder.title.setText(content.title);
		holder.content.setText(content.teaser);
		holder.date.setText(content.getCreatedText(context));
		// A task is started on every bind, including recycled rows, so the image view is pointed
		// at the current item's image. It gets the wide size and the theme's list corner value.
		new ImageLoaderTask(holder.image, content.image, 0, imageSize, themeSettings.cornerImageList,true);
		return convertView;
	}

	/**
	 * Caches the row's child views; layout is only needed for styling at inflation time.
	 */
	private static final class ContentViewHolder {
		LinearLayout layout;
		ImageView image;
		TextView date;
		TextView title;
		TextView content;
	}

}
