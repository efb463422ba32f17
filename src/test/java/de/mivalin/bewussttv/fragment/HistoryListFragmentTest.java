/*
 * Checks the history page on the synced sample app that Pages launches. Rows are written straight
 * into the "history" table, and the page is opened as mode 13. Content is opened as mode 10 with a
 * "content" argument. The first test checks the row order and that a row click opens that
 * content's element list. The second checks that a partly scrolled list comes back at the same row
 * and pixel offset after going back. It also checks that a page created without arguments still
 * gets a position through a pause and resume.
 */
package de.mivalin.bewussttv.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.widget.ListView;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.TestApp;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.sync.QueuedWork;
import de.mivalin.bewussttv.theme.ElementItem;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class HistoryListFragmentTest {
	private Pages pages;

	@Before
	public void setUp() throws Exception {
		pages = new Pages();
	}

	@After
	public void tearDown() {
		pages.host.stop();
	}

	/**
	 * Inserts a history row for the content with the given stamp. The row's _id is the content id,
	 * so the adapter ids read back in the tests are content ids. The app is always 1.
	 */
	private static void visited(long content, int stamp) {
		ContentValues values = new ContentValues();
		values.put("_id", content);
		values.put("app", 1);
		values.put("content", content);
		values.put("stamp", stamp);
		new StreamDatabase(TestApp.context()).insert("history", values);
	}

	@Test
	public void theHistoryListsTheNewestVisitFirstAndOpensIt() {
		visited(2, 1000);
		visited(5, 2000);
		// Opening content 1 as a page makes it the newest row. The expected order 1, 5, 2 shows
		// that this visit sorts ahead of both inserted stamps, 2000 and then 1000.
		pages.show(10, "content", 1);
		ListView list = ((HistoryListFragment) pages.show(13, null, 0)).listView;
		assertEquals(List.of(1L, 5L, 2L), Pages.ids(list.getAdapter()));

		// Position 1 holds content 5, as the order above shows, so this click passes id 5 and
		// opens that content's element list.
		list.performItemClick(list.getChildAt(1), 1, 5);
		ListView detail = ((ElementListFragment) pages.idle()).listView;
		assertEquals("Vortrag: Achtsam im Alltag", ((ElementItem) detail.getItemAtPosition(0)).title);
		assertEquals(413, ((ElementItem) detail.getItemAtPosition(1)).type);
	}

	@Test
	public void aPartlyScrolledHistoryIsShownAgainWhereItWasLeft() {
		// Nine rows with stamps 1000 to 9000, so newest first, position 2 holds content 7.
		for (int content = 1; content <= 9; content++) visited(content, content * 1000);
		ListView list = ((HistoryListFragment) pages.show(13, null, 0)).listView;
		// Puts row 2 thirty pixels above the list's top edge, leaving the list partly scrolled
		// rather than at a row boundary.
		list.setSelectionFromTop(2, -30);
		pages.idle();
		// The offset of the first visible row is recorded before leaving, so the return can be
		// compared to the pixel.
		int top = list.getChildAt(0).getTop();
		list.performItemClick(list.getChildAt(0), 2, list.getAdapter().getItemId(2));
		pages.idle();
		pages.main.onBackPressed();
		list = ((HistoryListFragment) pages.idle()).listView;
		// Moves the main looper's clock on 100 ms, so tasks posted with a delay also run before
		// the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A scroll offset of 0 shows the place comes back by first visible position and row
		// offset, not by scrolling the whole view.
		assertEquals(0, list.getScrollY());
		assertEquals(2, list.getFirstVisiblePosition());
		assertEquals(top, list.getChildAt(0).getTop());

		// a page made without arguments keeps its place through a pause too
		HistoryListFragment bare = new HistoryListFragment();
		// commitNow attaches the bare fragment at once, so the pause and resume below reach it.
		pages.main.getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_fragment, bare).commitNow();
		pages.host.current.pause().resume();
		// The default of -1 would show if no position were stored. Reading 0 also needs
		// getArguments to be non-null, though the fragment was built without any.
		assertEquals(0, bare.getArguments().getInt("position", -1));
	}
}
