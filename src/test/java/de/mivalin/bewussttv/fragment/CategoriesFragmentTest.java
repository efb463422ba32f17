/*
 * Tests the categories page that Pages brings up: tabs over a pager of content lists on a normal
 * screen, and a category list beside the pager on a large landscape screen. page picks, from the
 * fragment's child fragments, the resumed page whose category argument matches; filtering on
 * isResumed skips pages that are attached but not resumed. contents reads that page's list ids
 * through Pages.ids.
 */
package de.mivalin.bewussttv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.sync.QueuedWork;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class CategoriesFragmentTest {
	private Pages pages;

	@Before
	public void setUp() throws Exception {
		pages = new Pages();
	}

	@After
	public void tearDown() {
		pages.host.stop();
	}

	private static Fragment page(Fragment categories, long category) {
		for (Fragment page : categories.getChildFragmentManager().getFragments()) {
			// A missing page gives null, which makes contents fail with a NullPointerException.
			if (page.getArguments().getLong("category") == category && page.isResumed()) return page;
		}
		return null;
	}

	/** The content list that the pager shows for a category. */
	private static List<Long> contents(Fragment categories, long category) {
		return Pages.ids(((ContentListFragment) page(categories, category)).listView.getAdapter());
	}

	@Test
	public void theTabsShowTheCategoriesAndTheSelectedOnesContents() {
		// idle returns the fragment the app currently shows.
		Fragment fragment = pages.idle();
		TabLayout tabs = fragment.getView().findViewById(R.id.fragment_tab);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
		assertEquals(List.of("Aktuelles", "Medien", "Wissen", "Sonderaktion"), titles);
		// Sorted by the category's own sorting: newest first, then by teaser title.
		assertEquals(List.of(1L, 7L, 8L, 9L), contents(fragment, 1));

		((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
		pages.idle();
		assertEquals(1, tabs.getSelectedTabPosition());
		assertEquals(List.of(8L, 6L, 4L, 2L, 5L, 3L), contents(fragment, 2));

		// Back from a content shows its tab again.
		ListView list = ((ContentListFragment) page(fragment, 2)).listView;
		// Position 2 with id 4 is the third row in the list above, content 4.
		list.performItemClick(list.getChildAt(2), 2, 4);
		pages.idle();
		pages.main.onBackPressed();
		// Back recreates the page, so the fragment and its tab layout are looked up again.
		fragment = pages.idle();
		tabs = fragment.getView().findViewById(R.id.fragment_tab);
		assertEquals(1, tabs.getSelectedTabPosition());
		assertEquals(List.of(8L, 6L, 4L, 2L, 5L, 3L), contents(fragment, 2));
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-xlarge-land")
	public void aLargeLandscapeScreenListsTheCategoriesBesideThePager() {
		Fragment fragment = pages.idle();
		View view = fragment.getView();
		assertEquals(View.GONE, view.findViewById(R.id.fragment_tab).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.linearlayout_categories).getVisibility());
		ListView list = view.findViewById(R.id.list_listview);
		// The list rows carry the category ids in tab order.
		assertEquals(List.of(1L, 2L, 3L, 4L), Pages.ids(list.getAdapter()));

		// Position 2 with id 3 selects the third category.
		list.performItemClick(list.getChildAt(2), 2, 3);
		pages.idle();
		assertEquals(List.of(1L, 9L), contents(fragment, 3));
		// The chosen row stays marked as selected.
		assertTrue(list.getChildAt(2).isSelected());

		// Turned upright, the tabs come back.
		RuntimeEnvironment.setQualifiers("+port");
		// The change has to be pushed to the running activity before it takes effect.
		pages.host.current.configurationChange();
		pages.idle();
		assertEquals(View.VISIBLE, view.findViewById(R.id.fragment_tab).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.linearlayout_categories).getVisibility());
	}
}
