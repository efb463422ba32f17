/*
 * Tests the app's start end to end. Each test gets a fresh AppHost, which serves stubs/data; it
 * launches the splash through the launcher intent and follows started activities with idle, and
 * tearDown stops the server. The tests check the first sync, a later start without a sync, the
 * failure dialog with close and retry, the landscape background, and which user actions one sync
 * sends. find and click locate a visible TextView by its exact text and tap it; AppControllerTest
 * and BackgroundTest reuse them.
 */
package de.mivalin.bewussttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.mivalin.bewussttv.fragment.CategoriesFragment;
import de.mivalin.bewussttv.sync.QueuedWork;
import de.mivalin.bewussttv.sync.SyncReceiver;
import de.mivalin.bewussttv.theme.ElementItem;

import java.nio.file.Paths;
import java.util.ArrayList;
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
		// An invisible view hides its whole subtree, so no text inside a gone or invisible group
		// is matched.
		if (root.getVisibility() != View.VISIBLE) return null;
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				// The search is depth-first in child order, so when several views show the same
				// text the first one drawn wins.
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Clicks the view showing the text, or its nearest clickable parent, as a tap would. */
	public static void click(View root, String text) {
		// The text must be on screen: with no match, view is null. The loop climbs the parents
		// until one is clickable, so a label inside a button or row passes the tap to it.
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

		// A manual sync, as the drawer's "Sync now" starts it, keeps this screen; the splash is gone.
		SyncReceiver.requestSync(main, false);
		assertSame(main, host.idle());
		assertTrue(splash.isDestroyed());
		// Counts the recorded actions whose third comma-separated field is 1000. Exactly one is
		// expected after both the first sync and the manual sync.
		assertEquals(1, host.server.getActions().stream().filter(a -> a.split(",")[2].equals("1000")).count());

		// A later start opens the main screen at once, without a sync.
		host.launch();
		assertTrue(host.idle() instanceof ActivityMain);
		// Both requests come from the two earlier syncs; the later start added none.
		assertEquals(2, host.server.getSyncRequests().size());
	}

	@Test
	public void rotationShowsTheLandscapeBackground() {
		// Runs AsyncTasks inline, so their work is done before the assertions that follow.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host.launch();
		ActivityMain main = (ActivityMain) host.idle();
		ImageView background = (ImageView) main.findViewById(R.id.imageview_main);
		// The portrait theme image is 160 high. After the rotation the landscape image, 90 high,
		// must replace it.
		assertEquals(160, ((BitmapDrawable) background.getDrawable()).getBitmap().getHeight());
		// "+land" adds landscape to the current qualifiers, and configurationChange passes the new
		// configuration to the running activity.
		RuntimeEnvironment.setQualifiers("+land");
		host.current.configurationChange(main.getResources().getConfiguration());
		host.idle();
		assertEquals(90, ((BitmapDrawable) background.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void failedFirstSyncOffersCloseAndRetry() throws Exception {
		host.server.stop();
		Activity splash = host.launch();
		// With the server stopped the sync fails, no ActivityMain starts, and idle returns the
		// splash itself.
		assertEquals(splash, host.idle());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog.getWindow().getDecorView();
		assertTrue(AppHost.texts(root).contains(splash.getString(R.string.title_empty_app)));
		click(root, splash.getString(R.string.title_close_app));
		host.idle();
		assertTrue(splash.isDestroyed());

		splash = host.launch();
		host.idle();
		// The server is back before Retry is tapped, so the retried sync reaches page 9.
		host.server.start(SyncServer.DEFAULT_PORT, Paths.get("stubs/data"));
		root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		click(root, splash.getString(R.string.title_retry));
		Activity main = host.idle();
		assertTrue(main instanceof ActivityMain);
		assertEquals(9, ((ActivityMain) main).manager.getCurrentPage());
	}

	@Test
	public void whatTheUserDidGoesWithTheNextSyncOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host.launch();
		ActivityMain main = (ActivityMain) host.idle();
		// A content opened from its category list, its audio tile tapped, then back until the app is left.
		Fragment categories = main.getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment);
		ListView contents = categories.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.list_listview);
		// Taps the third row, passing 8 as its item id. Content 8 then shows up in the fourth
		// field of the actions.
		contents.performItemClick(contents.getChildAt(2), 2, 8);
		host.idle();
		ListView elements = main.findViewById(R.id.list_listview);
		for (int i = 0; i < elements.getCount(); i++) {
			if (((ElementItem) elements.getItemAtPosition(i)).id == -8) {
				elements.getAdapter().getView(i, null, elements).findViewById(R.id.element_player_overlay_audio).performClick();
			}
		}
		// The two back presses leave the content and then the app, so the actions wait for the
		// next sync.
		main.onBackPressed();
		main.onBackPressed();
		host.idle();
		assertTrue(main.isDestroyed());

		SyncReceiver.requestSync(TestApp.context(), false);
		host.idle();
		List<String> sent = new ArrayList<>();
		// Keeps fields 2, 3 and 5 of each action, in the order the server received them.
		for (String action : host.server.getActions()) sent.add(action.split(",")[2] + "," + action.split(",")[3] + "," + action.split(",")[5]);
		assertEquals(List.of("1000,0,0", "1011,8,0", "1020,8,-8", "1001,0,0"), sent);
		SyncReceiver.requestSync(TestApp.context(), false);
		host.idle();
		// A second sync adds nothing: the count stays at four, so each action is sent with one
		// sync only.
		assertEquals(4, host.server.getActions().size());
	}
}
