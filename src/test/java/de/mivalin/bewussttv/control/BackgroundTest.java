/*
 * Tests BackgroundController and the restart after a colour-schema change, against the stub
 * server. shown runs idle and reads the background image's size, so each image chosen by
 * setImageIds, reset or update is recognized by its size. syncSchema copies stubs/data to a
 * temporary folder and rewrites colorSchema in theme.json. It then serves the copy with a new sync
 * version and syncs, returning the dialog this shows.
 */
package de.mivalin.bewussttv.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.AppHost;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.StartTest;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.sync.QueuedWork;
import de.mivalin.bewussttv.sync.SyncReceiver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.SyncServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class BackgroundTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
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

	/** Syncs with the sample app served anew under another colour schema; returns the dialog shown. */
	private View syncSchema(String schema, int version) throws Exception {
		// Works on a copy, so stubs/data stays the same for other tests.
		Path data = folder.newFolder().toPath();
		try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Relativizing against the source root and resolving in the copy keeps the tree.
				// Files.walk yields each directory before its contents, so the directory exists
				// before its files are copied in.
				Path copy = data.resolve(Paths.get("stubs/data").relativize(file).toString());
				if (Files.isDirectory(file)) Files.createDirectories(copy);
				else Files.copy(file, copy);
			}
		}
		Path theme = data.resolve("theme.json");
		// Plain text replacement, so it only matches the exact spacing "colorSchema": "1".
		Files.writeString(theme, Files.readString(theme).replace("\"colorSchema\": \"1\"", "\"colorSchema\": \"" + schema + "\""));
		host.server.stop();
		host.server.start(SyncServer.DEFAULT_PORT, data);
		// The two calls pass different versions, 1751328001 and 1751328002.
		host.server.setSyncVersion(version);
		SyncReceiver.requestSync(main, false);
		host.idle();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** The size of the background image: the theme's portrait image 4 is 90x160, image 6 is 160x90. */
	private String shown() {
		host.idle();
		Drawable image = ((ImageView) main.findViewById(R.id.imageview_main)).getDrawable();
		assertNotNull(image);
		return image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight();
	}

	@Test
	public void overridesAndTheThemeImageAreDrawnAgain() {
		BackgroundController background = main.manager.background;
		background.setImageIds(6, 6);
		// Image 6 for both ids is the 160x90 landscape image.
		assertEquals("160x90", shown());
		// A sync resets the override without redraw; a category without override then draws the theme.
		background.reset(false);
		// The override is cleared with reset(false), so only this call draws; with ids 0 the
		// theme's 90x160 image shows.
		background.setImageIds(0, 0);
		assertEquals("90x160", shown());
		// The image turned off and on again.
		AppConfig.settings.useBackground = false;
		background.update();
		AppConfig.settings.useBackground = true;
		background.update();
		assertEquals("90x160", shown());
		// An override before the first update.
		new BackgroundController(main).setImageIds(6, 6);
		assertEquals("160x90", shown());
	}

	@Test
	public void anotherColourSchemaAsksToRestartIntoItsTheme() throws Exception {
		View dialog = syncSchema("3", 1751328001);
		// The restart title is the first visible text of the dialog.
		assertEquals(main.getString(R.string.title_restart_theme), AppHost.texts(dialog).get(0));
		StartTest.click(dialog, main.getString(R.string.title_close));
		// Close keeps the running activity: idle returns the same one.
		assertSame(main, host.idle());

		StartTest.click(syncSchema("2", 1751328002), main.getString(R.string.title_restart));
		// Restart finishes main and starts a new ActivityMain, which idle follows.
		ActivityMain restarted = (ActivityMain) host.idle();
		assertNotSame(main, restarted);
		assertTrue(main.isDestroyed());
		TypedValue accent = new TypedValue();
		// The new activity's colorAccent resolves to color2, the colour of schema "2".
		restarted.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
		assertEquals(restarted.getResources().getColor(R.color.color2), accent.data);
	}
}
