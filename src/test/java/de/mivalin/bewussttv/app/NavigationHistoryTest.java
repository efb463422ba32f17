/*
 * Unit test of NavigationHistory's push, pop and canPop; Robolectric is needed only for Bundle.
 */
package de.mivalin.bewussttv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationHistoryTest {

	@Test
	public void popReturnsThePreviousPageAndKeepsTheFirst() {
		NavigationHistory history = new NavigationHistory();
		Bundle args = new Bundle();
		// Pushing the same page again with null adds no entry, so one entry is left and canPop is
		// false.
		history.push(9, null);
		history.push(9, null);
		assertFalse(history.canPop());

		history.push(10, args);
		history.push(10, args);
		// Another Bundle object makes a new entry even for the same page; repeating the same args
		// object did not.
		history.push(10, new Bundle());
		assertTrue(history.canPop());

		// pop drops the top entry and returns the one now on top, here the page-10 entry holding
		// args.
		assertSame(args, history.pop().args);
		HistoryEntry first = history.pop();
		assertEquals(9, first.page);
		assertFalse(history.canPop());
		// The first entry is never removed, so pop gives null once only it remains.
		assertNull(history.pop());
	}
}
