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

	/** Asks for the settings page; returns the dialog page shown instead, with its title. */
	private String openSettings() {
		main.manager.showPage(11, 0);
		host.idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment) instanceof DialogFragment);
		return main.manager.getCurrentPage() + " " + AppHost.texts(page()).get(0);
	}

	@Test
	public void statesShowTheirDialogs() {
		String[][] states = {{"expired", "7", "App expired"}, {"locked", "6", "App locked"},
				{"deleted", "5", "App deleted"}, {"error", "4", "No content available"}, {"no data", "17", "No content yet"}};
		for (String[] state : states) {
			host.server.setState(state[0]);
			SyncReceiver.requestSync(main, false);
			host.idle();
			assertEquals(state[0], state[1] + " " + state[2], openSettings());
		}
	}

	@Test
	public void pendingTermsInterceptAndBackFollowsTheHistory() {
		AppConfig.appData.useTerms = true;
		assertEquals("8 Nutzungsbedingungen", openSettings());
		StartTest.click(page(), main.getString(R.string.title_accept));
		host.idle();
		assertEquals(11, main.manager.getCurrentPage());

		main.onBackPressed();
		host.idle();
		assertEquals(9, main.manager.getCurrentPage());

		// A long tap on the title returns to the categories and starts the history anew.
		main.manager.showPage(12, 0);
		main.manager.showPage(13, 0);
		main.findViewById(R.id.textview_logo).performLongClick();
		host.idle();
		assertEquals(9, main.manager.getCurrentPage());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
