/*
 * Tests page control in ActivityMain against the stub server, starting each test at the first
 * page. One test sets each server state, syncs, and checks that asking for page 11 shows a dialog
 * page instead, with its number, title, message and close button. The other checks that pending
 * terms come before the settings, and how back and a long tap on the title follow the history.
 */
package de.mivalin.bewussttv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.AppHost;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.StartTest;
import de.mivalin.bewussttv.fragment.DialogFragment;
import de.mivalin.bewussttv.sync.QueuedWork;
import de.mivalin.bewussttv.sync.SyncReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class AppControllerTest {
	private AppHost host;
	private ActivityMain main;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.launch();
		main = (ActivityMain) host.idle();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private View page() {
		return main.findViewById(R.id.framelayout_fragment);
	}

	/** Asks for the settings page; returns the dialog page shown instead, with its texts. */
	private List<String> openSettings() {
		main.manager.showPage(11, 0);
		host.idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment) instanceof DialogFragment);
		// The list starts with the number of the page actually shown, followed by the page's
		// visible texts. One assertEquals then checks both the page and what it shows.
		List<String> shown = new ArrayList<>(List.of(String.valueOf(main.manager.getCurrentPage())));
		shown.addAll(AppHost.texts(page()));
		return shown;
	}

	@Test
	public void statesShowTheirDialogsAndCloseTheApp() {
		String notice = "Fragen? Schreiben Sie an kontakt@example.org.";
		String[] states = {"expired", "locked", "deleted", "error", "no data"};
		// Each row holds the expected page number, the title string id and the message string id
		// for the state at the same index in states.
		int[][] dialogs = {{7, R.string.title_expired, R.string.message_expired}, {6, R.string.title_locked, R.string.message_locked},
				{5, R.string.title_deleted, R.string.message_delete}, {4, R.string.title_empty_app, R.string.message_empty_app},
				{17, R.string.title_empty_content, R.string.message_empty_content}};
		for (int i = 0; i < states.length; i++) {
			host.server.setState(states[i]);
			SyncReceiver.requestSync(main, false);
			host.idle();
			List<String> texts = new ArrayList<>(List.of(String.valueOf(dialogs[i][0]), main.getString(dialogs[i][1]), main.getString(dialogs[i][2])));
			// Only the app's own states name the user's contact.
			if (i < 3) texts.add(notice);
			texts.add(main.getString(R.string.title_close_app));
			// states[i] is the assertion message, so a failure names its state.
			assertEquals(states[i], texts, openSettings());
		}
		// This is the page of the last state, "no data", and its close button finishes the
		// activity.
		StartTest.click(page(), main.getString(R.string.title_close_app));
		assertTrue(main.isFinishing());
	}

	@Test
	public void pendingTermsInterceptAndBackFollowsTheHistory() {
		// With useTerms on, the settings request lands on page 8, the terms, instead.
		AppConfig.appData.useTerms = true;
		assertEquals(List.of("8", "Nutzungsbedingungen",
				"Diese App zeigt nur Beispielinhalte. Mit \"Annehmen\" bestätigen Sie, dass Sie das wissen.",
				main.getString(R.string.title_decline), main.getString(R.string.title_accept)), openSettings());
		StartTest.click(page(), main.getString(R.string.title_accept));
		host.idle();
		// Accepting goes on to page 11, the page first asked for.
		assertEquals(11, main.manager.getCurrentPage());

		main.onBackPressed();
		host.idle();
		// Back from the settings returns to page 9 without showing the terms page again.
		assertEquals(9, main.manager.getCurrentPage());
		// Accepted terms are not asked again.
		main.manager.showPage(11, 0);
		host.idle();
		assertEquals(11, main.manager.getCurrentPage());
		main.onBackPressed();
		host.idle();

		// A long tap on the title returns to the categories and starts the history anew.
		main.manager.showPage(12, 0);
		main.manager.showPage(13, 0);
		main.findViewById(R.id.textview_logo).performLongClick();
		host.idle();
		// After the long tap only page 9 is left in the history, so a single back finishes the
		// activity.
		assertEquals(9, main.manager.getCurrentPage());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
