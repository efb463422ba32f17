package de.mivalin.bewussttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.mivalin.bewussttv.fragment.CategoriesFragment;
import de.mivalin.bewussttv.sync.QueuedWork;

import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.SyncServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class StartTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The visible view (a TextView or a group holding one) whose text is the given one. */
	public static View find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) return null;
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Clicks the view showing the text, or its nearest clickable parent, as a tap would. */
	public static void click(View root, String text) {
		View view = find(root, text);
		while (!view.isClickable()) view = (View) view.getParent();
		view.performClick();
	}

	@Test
	public void firstSyncReachesTheCategoryPage() {
		Activity splash = host.launch();
		ActivityMain main = (ActivityMain) host.idle();
		assertTrue(splash.isFinishing());
		assertEquals(9, main.manager.getCurrentPage());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment) instanceof CategoriesFragment);
		List<String> texts = AppHost.texts(main.findViewById(R.id.framelayout_fragment));
		assertTrue(texts.toString(), texts.containsAll(List.of("Aktuelles", "Medien", "Wissen", "Sonderaktion")));
		assertFalse(texts.contains("Vorschau"));

		// A later start opens the main screen at once, without a sync.
		host.launch();
		assertTrue(host.idle() instanceof ActivityMain);
		assertEquals(1, host.server.getSyncRequests().size());
	}

	@Test
	public void rotationShowsTheLandscapeBackground() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host.launch();
		ActivityMain main = (ActivityMain) host.idle();
		ImageView background = (ImageView) main.findViewById(R.id.imageview_main);
		assertEquals(160, ((BitmapDrawable) background.getDrawable()).getBitmap().getHeight());
		RuntimeEnvironment.setQualifiers("+land");
		host.current.configurationChange(main.getResources().getConfiguration());
		host.idle();
		assertEquals(90, ((BitmapDrawable) background.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void failedFirstSyncOffersCloseAndRetry() throws Exception {
		host.server.stop();
		Activity splash = host.launch();
		assertEquals(splash, host.idle());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog.getWindow().getDecorView();
		assertTrue(AppHost.texts(root).contains(splash.getString(R.string.title_empty_app)));
		click(root, splash.getString(R.string.title_close_app));
		assertTrue(splash.isFinishing());

		splash = host.launch();
		host.idle();
		host.server.start(SyncServer.DEFAULT_PORT, Paths.get("stubs/data"));
		root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		click(root, splash.getString(R.string.title_retry));
		Activity main = host.idle();
		assertTrue(main instanceof ActivityMain);
		assertEquals(9, ((ActivityMain) main).manager.getCurrentPage());
	}
}
