/*
 * Drives the side drawer of the launched main activity under Robolectric and checks what it lists
 * and what its entries do. Each test starts the app through an AppHost in setUp and stops it in
 * tearDown. open clicks the toolbar icon and then draws frames so the drawer's slide can advance.
 * choose opens the drawer, clicks an entry by its text, idles the host and draws frames again so
 * the drawer can slide shut. The qualifier fixes a 411 by 1000 dp window, and native graphics mode
 * lets the decor view really draw.
 */
package de.mivalin.bewussttv.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.AppHost;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.StartTest;
import de.mivalin.bewussttv.sync.QueuedWork;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class, qualifiers = "w411dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SideBarTest {
	private AppHost host;
	private ActivityMain main;
	/**
	 * The drawer's navigation view, looked up once per test; entries are found inside it by their
	 * visible text.
	 */
	private View drawer;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.launch();
		main = (ActivityMain) host.idle();
		drawer = main.findViewById(R.id.navigationview_sidebar);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Draws frames for a second, so that the drawer slides. */
	private void frames() {
		// A 1x1 bitmap is enough because the picture itself is never read; each draw pass only has
		// to run over the decor view.
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// Twenty steps of 50 ms give one second of looper time, with a draw after each step.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			main.getWindow().getDecorView().draw(new Canvas(bitmap));
		}
	}

	/** Opens the drawer with the action bar's icon. */
	private void open() {
		main.findViewById(R.id.imageview_icon).performClick();
		frames();
		// Fails the calling test right here if the drawer has not finished opening.
		assertTrue(main.manager.sideBar.isDrawerOpen());
	}

	private void choose(String entry) {
		open();
		StartTest.click(drawer, entry);
		// Idling first runs the work the entry posted; the frames after it let the drawer slide
		// away.
		host.idle();
		frames();
	}

	@Test
	public void drawerListsLinksOtherTilesAndFixedEntries() {
		open();
		List<String> texts = AppHost.texts(drawer);
		// Tile entries come before the fixed entries; the current tile is left out, as the last
		// test shows when Kompakt is swapped for Alles.
		assertEquals(List.of("Website", "Kontakt", "Unterstützen", "Zur Freitagsrunde", "Kompakt",
				"Impressum", "Sync now", "Settings", "Über diese App"), texts);
	}

	@Test
	public void chosenEntriesSyncOpenSettingsAndSwitchTheTile() {
		// A sync that brings new data rebuilds the category page.
		host.server.setSyncVersion(1751328001);
		// Kept only to compare by identity once the sync has run.
		Object page = main.getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment);
		choose("Sync now");
		assertFalse(main.manager.sideBar.isDrawerOpen());
		// Counts every sync request the server has seen since launch, not only the one from this
		// entry.
		assertEquals(2, host.server.getSyncRequests().size());
		// A different fragment instance shows that the category page was rebuilt rather than
		// reused.
		assertNotSame(page, main.getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment));

		choose("Settings");
		assertEquals(11, main.manager.getCurrentPage());

		choose("Impressum");
		// The latest dialog is the one the Impressum entry opened.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Impressum", AppHost.texts(dialog).get(0));
		// the whole message shows: its lines fit in the height the dialog gives it
		TextView message = (TextView) dialog.findViewById(R.id.dialog_message);
		assertTrue(message.getLayout().getHeight() <= message.getHeight() - message.getTotalPaddingTop() - message.getTotalPaddingBottom());
		StartTest.click(dialog, "OK");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		choose("Kompakt");
		assertEquals(9, main.manager.getCurrentPage());
		// The first two texts in the fragment frame are the categories of the newly chosen tile.
		assertEquals(List.of("Medien", "Wissen"), AppHost.texts(main.findViewById(R.id.framelayout_fragment)).subList(0, 2));
		assertTrue(AppHost.texts(main.findViewById(R.id.toolbar_main)).contains("Kompakt"));
		// Reopened so the drawer's list can be checked after the tile switch.
		open();
		assertTrue(AppHost.texts(drawer).contains("Alles"));
		assertFalse(AppHost.texts(drawer).contains("Kompakt"));
	}
}
