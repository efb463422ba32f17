package de.mivalin.bewussttv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import de.mivalin.bewussttv.AppHost;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.TestApp;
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
public class DialogFragmentTest {
	private static final String NOTICE = "Fragen? Schreiben Sie an kontakt@example.org.";
	private Pages pages;

	@Before
	public void setUp() throws Exception {
		pages = new Pages();
	}

	@After
	public void tearDown() {
		pages.host.stop();
	}

	private View dialog(int mode, String... texts) {
		View view = pages.show(mode, null, 0).getView();
		assertEquals(List.of(texts), AppHost.texts(view));
		return view;
	}

	private String text(int id) {
		return pages.main.getString(id);
	}

	@Test
	public void eachStatusDialogShowsItsTextsAndClosesTheApp() {
		String close = text(R.string.title_close_app);
		dialog(4, text(R.string.title_empty_app), text(R.string.message_empty_app), close);
		dialog(6, text(R.string.title_locked), text(R.string.message_locked), NOTICE, close);
		dialog(7, text(R.string.title_expired), text(R.string.message_expired), NOTICE, close);
		dialog(17, text(R.string.title_empty_content), text(R.string.message_empty_content), close);
		View view = dialog(5, text(R.string.title_deleted), text(R.string.message_delete), NOTICE, close);
		assertFalse(pages.main.isFinishing());
		view.findViewById(R.id.dialog_positive).performClick();
		assertTrue(pages.main.isFinishing());
	}

	@Test
	public void acceptingTheTermsStoresThemAndReturnsToThePage() {
		View view = dialog(8, "Nutzungsbedingungen",
				"Diese App zeigt nur Beispielinhalte. Mit \"Annehmen\" bestätigen Sie, dass Sie das wissen.",
				text(R.string.title_decline), text(R.string.title_accept));
		view.findViewById(R.id.dialog_positive).performClick();
		assertTrue(pages.idle() instanceof CategoriesFragment);
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(TestApp.context()).getInt("device_termsAccepted", 0));

		dialog(8, "Nutzungsbedingungen",
				"Diese App zeigt nur Beispielinhalte. Mit \"Annehmen\" bestätigen Sie, dass Sie das wissen.",
				text(R.string.title_decline), text(R.string.title_accept)).findViewById(R.id.dialog_negative).performClick();
		assertTrue(pages.main.isFinishing());
	}
}
