/*
 * Drives the search page, opened as mode 12, by typing into the search_tags field and clicking
 * search_start, then reads the results as content ids. Because Pages runs AsyncTasks in place,
 * each click has its results in the adapter before the click returns. The test covers a single
 * word, an OR of two words, the kept last search and the disabled button for short input.
 */
package de.mivalin.bewussttv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.sync.QueuedWork;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class SearchFragmentTest {
	private Pages pages;
	private SearchFragment page;

	@Before
	public void setUp() throws Exception {
		pages = new Pages();
		page = (SearchFragment) pages.show(12, null, 0);
	}

	@After
	public void tearDown() {
		pages.host.stop();
	}

	private List<Long> search(String words) {
		((EditText) page.getView().findViewById(R.id.search_tags)).setText(words);
		// The search runs during this click, so the adapter read on the next line already holds
		// its rows.
		page.getView().findViewById(R.id.search_start).performClick();
		return Pages.ids(page.listView.getAdapter());
	}

	@Test
	public void wordsFindContentsByTheirTagsNewestFirst() {
		assertEquals(List.of(2L, 8L), search("audio"));
		// Two words joined by OR give the contents tagged with either word.
		assertEquals(List.of(3L, 7L), search("wald OR see"));

		// The last search is kept and shown again; fewer than three letters search nothing.
		page = (SearchFragment) pages.show(12, null, 0);
		assertEquals(List.of(3L, 7L), Pages.ids(page.listView.getAdapter()));
		View button = page.getView().findViewById(R.id.search_start);
		((EditText) page.getView().findViewById(R.id.search_tags)).setText("au");
		// The button checks the typed length, so two letters disable it without any search being
		// run.
		assertFalse(button.isEnabled());
	}
}
