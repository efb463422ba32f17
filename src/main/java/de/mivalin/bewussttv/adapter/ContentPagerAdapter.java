package de.mivalin.bewussttv.adapter;

import android.os.Bundle;
import android.support.v4.a.h;
import android.support.v4.a.m;
import android.support.v4.a.r;
import android.support.v4.a.s;

import de.mivalin.bewussttv.fragment.ContentListFragment;
import de.mivalin.bewussttv.theme.CategoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ContentPagerAdapter extends r {

	/**
	 * Static, so these bundles outlive this adapter and are shared by every instance. Entries are
	 * keyed by category id and never removed.
	 */
	private static HashMap<Long, Bundle> fragmentBundles = new HashMap<>();

	private List<CategoryItem> categories;
	private m fragmentManager;

	public ContentPagerAdapter(m fragmentManager, List<CategoryItem> categories) {
		super(fragmentManager);
		this.fragmentManager = fragmentManager;
		if (categories != null)
			this.categories = categories;
		else
			this.categories = new ArrayList<>();
		createBundles();
	}

	/**
	 * Adds a bundle only for ids not yet present, so an existing bundle for an id is reused and
	 * never replaced.
	 */
	private void createBundles() {
		if (categories.size() > 0) {
			for (CategoryItem category : categories) {
				if (!fragmentBundles.containsKey(category.id)) {
					Bundle bundle = new Bundle();
					bundle.putLong("category", category.id);
					fragmentBundles.put(Long.valueOf(category.id), bundle);
				}
			}
		}
	}

	@Override
	public int a(Object object) {
		// POSITION_NONE: pages are always recreated
		return -2;
	}

	@Override
	public h a(int position) {
		// Every page for the same category id gets the same Bundle object from the shared map.
		CategoryItem category = categories.get(position);
		h fragment = new ContentListFragment();
		fragment.b(fragmentBundles.get(Long.valueOf(category.id)));
		return fragment;
	}

	public void setCategories(List<CategoryItem> categories) {
		// Runs before the list changes. createBundles then runs before c(), so each new category
		// id has a bundle by the time c() is called.
		removeContentFragments();
		if (categories != null)
			this.categories = categories;
		else
			this.categories.clear();
		createBundles();
		c();
	}

	@Override
	public int b() {
		return categories.size();
	}

	@Override
	public CharSequence b(int position) {
		return categories.get(position).title;
	}

	/**
	 * Only ContentListFragment instances go into the transaction; other fragments are left out.
	 * When the list is null, no transaction is made.
	 */
	public void removeContentFragments() {
		List<h> registered = fragmentManager.c();
		if (registered != null) {
			s transaction = fragmentManager.a();
			for (h fragment : registered) {
				if (fragment instanceof ContentListFragment)
					transaction.a(fragment);
			}
			transaction.d();
		}
	}

}
