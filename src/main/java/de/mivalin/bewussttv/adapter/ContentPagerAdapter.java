/*
 * Supplies the pages of a swipeable pager: one ContentListFragment per category, titled with the
 * category title. Each page's arguments are a bundle holding the category id under the key
 * "category". These bundles sit in a static map shared by all adapter instances and are made once
 * per id. Because getItemPosition always answers POSITION_NONE, notifyDataSetChanged makes the
 * pager drop and rebuild every page. setCategories therefore removes existing content fragments
 * first, then swaps the list, adds bundles and notifies.
 */
package de.mivalin.bewussttv.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;

import de.mivalin.bewussttv.fragment.ContentListFragment;
import de.mivalin.bewussttv.theme.CategoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ContentPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Keyed by category id and static, so a page rebuilt for the same id, even by a new adapter,
	 * gets the same bundle object.
	 */
	private static HashMap<Long, Bundle> fragmentBundles = new HashMap<>();

	private List<CategoryItem> categories;
	private FragmentManager fragmentManager;

	public ContentPagerAdapter(FragmentManager fragmentManager, List<CategoryItem> categories) {
		super(fragmentManager);
		this.fragmentManager = fragmentManager;
		if (categories != null)
			this.categories = categories;
		else
			this.categories = new ArrayList<>();
		createBundles();
	}

	/**
	 * Ids already in the map keep their existing bundle, so a repeated id or a second adapter adds
	 * nothing new.
	 */
	private void createBundles() {
		if (categories.size() > 0) {
			for (CategoryItem category : categories) {
				if (!fragmentBundles.containsKey(category.id)) {
					Bundle bundle = new Bundle();
					bundle.putLong("category", category.id);
					fragmentBundles.put(category.id, bundle);
				}
			}
		}
	}

	@Override
	public int getItemPosition(Object object) {
		// Pages are always recreated.
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		// position must lie within 0 to getCount() - 1. The bundle lookup succeeds because
		// createBundles ran in the constructor and in setCategories for every category in the
		// list.
		CategoryItem category = categories.get(position);
		Fragment fragment = new ContentListFragment();
		fragment.setArguments(fragmentBundles.get(category.id));
		return fragment;
	}

	public void setCategories(List<CategoryItem> categories) {
		// Runs before the list changes. createBundles then runs before notifyDataSetChanged(), so each
		// new category id has a bundle by the time notifyDataSetChanged() is called.
		removeContentFragments();
		if (categories != null)
			this.categories = categories;
		else
			this.categories.clear();
		createBundles();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return categories.get(position).title;
	}

	/**
	 * Removes every ContentListFragment the fragment manager currently knows, in one transaction.
	 * commitAllowingStateLoss lets this run even after the host's state was saved, in which case
	 * the removal is not kept if that state is restored. When getFragments returns null, nothing
	 * is done.
	 */
	public void removeContentFragments() {
		List<Fragment> registered = fragmentManager.getFragments();
		if (registered != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			for (Fragment fragment : registered) {
				if (fragment instanceof ContentListFragment)
					transaction.remove(fragment);
			}
			transaction.commitAllowingStateLoss();
		}
	}

}
