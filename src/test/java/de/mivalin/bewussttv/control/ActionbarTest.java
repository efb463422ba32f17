/*
 * Tests the action bar against the stub server. The menu button's popup offers Search and History
 * according to the AppConfig.appData flags, leaving out the page already shown. update must still
 * show the icon in a layout without logo and menu views. menu stores the popup's ListView in list,
 * so choose works only after a call to menu.
 */
package de.mivalin.bewussttv.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.AppHost;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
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
public class ActionbarTest {
	private AppHost host;
	private ActivityMain main;
	private ListView list;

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

	/** Taps the menu button and returns the offered entries. */
	private List<String> menu() {
		main.findViewById(R.id.imageview_menu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View content = popup.getContentView();
		// The popup content is either the ListView itself or a group holding it as
		// android.R.id.list.
		list = content instanceof ListView ? (ListView) content : (ListView) content.findViewById(android.R.id.list);
		List<String> titles = new ArrayList<>();
		// Each adapter item is a MenuItem, so its title is the text the user sees.
		for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
		return titles;
	}

	private int choose(int position) {
		// Clicks the row as the popup does, with the adapter's item id, then returns the page
		// reached.
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		host.idle();
		return main.manager.getCurrentPage();
	}

	@Test
	public void menuOffersSearchAndHistoryByTheAppFlags() {
		assertEquals(List.of("Search", "History"), menu());
		assertEquals(12, choose(0));
		assertEquals(List.of("History"), menu());
		assertEquals(13, choose(0));

		// The flags are read each time the menu is built, so History is gone at once after two
		// backs.
		AppConfig.appData.useHistory = false;
		main.onBackPressed();
		main.onBackPressed();
		host.idle();
		assertEquals(List.of("Search"), menu());

		AppConfig.appData.useSearch = false;
		main.manager.showPage(11, 0);
		host.idle();
		// With both flags off, the menu button is no longer shown on page 11.
		assertFalse(main.findViewById(R.id.imageview_menu).isShown());
	}

	@Test
	public void aLayoutWithoutLogoAndMenuViewsIsDrawn() {
		for (int id : new int[]{R.id.imageview_logo, R.id.textview_logo, R.id.imageview_menu}) {
			// Taking the views out of the layout makes findViewById return null for them inside
			// update.
			View view = main.findViewById(id);
			((ViewGroup) view.getParent()).removeView(view);
		}
		new ActionbarController(main).update();
		assertTrue(main.findViewById(R.id.imageview_icon).isShown());
	}
}
