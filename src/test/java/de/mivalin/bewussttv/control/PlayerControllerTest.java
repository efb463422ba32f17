/*
 * Tests the media player as the user meets it: audio, video and YouTube tiles, the resume and
 * mobile-data dialogs, the gallery's timed steps, stop, back, and leaving and returning to the
 * app. Each test starts the app, sets Wi-Fi as the active network and opens content 8 with
 * showMode 10. idle runs only the main looper, and later moves its clock on, so playback time
 * passes without waiting. Stored positions are read back through MediaPositionModel for each
 * element id.
 */
package de.mivalin.bewussttv.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.AppHost;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.fragment.GalleryFragment;
import de.mivalin.bewussttv.fragment.PlayerFragment;
import de.mivalin.bewussttv.sync.QueuedWork;
import de.mivalin.bewussttv.theme.ElementItem;
import de.mivalin.bewussttv.theme.MediaPositionModel;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Content 8 ("Alles in einem") holds media element -8 (audio, video, YouTube) and elements 10-13. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class, qualifiers = "w411dp-h731dp-xhdpi")
public class PlayerControllerTest {
	private AppHost host;
	private ActivityMain main;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.launch();
		main = (ActivityMain) host.idle();
		network(ConnectivityManager.TYPE_WIFI);
		Bundle args = new Bundle();
		args.putLong("content", 8);
		main.manager.showMode(10, args, 0);
		// Runs only the main looper; host.idle would also run queued syncs and follow activities.
		idle();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected network of the given type, Wi-Fi or mobile, as the active one.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void later(int seconds) {
		// Moves the looper clock on by the given seconds, running every message that falls due in
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	private boolean visible(int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Fragment player() {
		return main.getSupportFragmentManager().findFragmentById(R.id.framelayout_player);
	}

	private int position(long element) {
		// A new model on each call reads the position stored at that moment.
		return new MediaPositionModel(main, element).position;
	}

	/** Taps a player tile of the list, as ElementListFragment hands it to the player. */
	private void tap(int id, long element) {
		tile(main.findViewById(R.id.list_listview), id, element).performClick();
	}

	private static View tile(View v, int id, long element) {
		// Both the view id and the tagged element id must match, since several rows can hold
		// overlays with the same view id.
		if (v.getId() == id && v.getTag() instanceof ElementItem && ((ElementItem) v.getTag()).id == element) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = tile(((ViewGroup) v).getChildAt(i), id, element);
			if (found != null) return found;
		}
		return null;
	}

	/** An element of the list, also one scrolled out of sight, for playMedia as the list calls it. */
	private ElementItem element(long id) {
		ListView list = (ListView) main.findViewById(R.id.list_listview);
		// getItemAtPosition also reaches rows that were never laid out, whereas tile searches only
		// views that exist.
		for (int i = 0; i < list.getCount(); i++) {
			if (((ElementItem) list.getItemAtPosition(i)).id == id) return (ElementItem) list.getItemAtPosition(i);
		}
		return null;
	}

	/** The title of the dialog on screen, or null. */
	private static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog stays the latest one, so isShowing decides whether null is returned.
		return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.dialog_title)).getText().toString() : null;
	}

	private static void answer(int button, boolean dontAskAgain) {
		Dialog d = ShadowDialog.getLatestDialog();
		// The checkbox is ticked before the button, so the answer is stored along with it.
		if (dontAskAgain) d.findViewById(R.id.dialog_checkbox).performClick();
		d.findViewById(button).performClick();
		idle();
	}

	@Test
	public void audioVideoAndYoutubeShowThePlayerAndAPauseStoresThePosition() {
		tap(R.id.element_player_overlay_audio, -8);
		idle();
		assertTrue(visible(R.id.framelayout_player));
		PlayerFragment audio = (PlayerFragment) player();
		assertTrue(audio.isAdded() && audio.isPlaying());
		later(5);
		click(R.id.imageview_player_pause);
		assertFalse(audio.isPlaying());
		// After 5 seconds of audio the pause stored at least 5000 ms for element -8.
		assertTrue(position(-8) >= 5000);

		main.manager.player.playMedia(element(11), "Nur Video", 452, true);
		idle();
		PlayerFragment video = (PlayerFragment) player();
		// Starting another medium removes the previous player fragment.
		assertFalse(audio.isAdded());
		assertTrue(video.isPlaying());
		// a video starts in fullscreen: the main layout gives way to the player
		assertEquals(View.GONE, main.findViewById(R.id.coordinaterlayout_main).getVisibility());
		later(3);
		// Tapping player_control pauses the video, which stores its position.
		click(R.id.player_control);
		assertTrue(position(11) >= 3000);

		click(R.id.player_fullscreen);
		main.manager.player.playMedia(element(12), "Nur YouTube", 453, true);
		idle();
		// Fullscreen was left before the YouTube start, so the main layout is visible again.
		assertTrue(visible(R.id.coordinaterlayout_main));
		assertTrue(player() instanceof com.google.android.youtube.player.YouTubePlayerSupportFragment && main.manager.player.isPlaying());
		later(2);
		click(R.id.imageview_player_pause);
		assertTrue(position(12) >= 2000);
	}

	@Test
	public void aStoredPositionAsksWhereToGoOn() {
		// A stored 7000 ms makes the next start ask first, and no player exists until the answer.
		new MediaPositionModel(main, -8).setPosition(main, 7000);
		tap(R.id.element_player_overlay_audio, -8);
		idle();
		assertEquals("Resume playback", dialog());
		assertNull(player());
		answer(R.id.dialog_positive, false);
		// Yes resumes from the stored position.
		assertTrue(((PlayerFragment) player()).getCurrentPosition() >= 7000);
		click(R.id.imageview_player_stop);

		main.manager.player.playMedia(element(-8), "A", 451, true);
		idle();
		// No with the box ticked starts from the beginning, clears the stored position and stores
		// the answer.
		answer(R.id.dialog_negative, true);
		assertEquals(0, position(-8));
		assertTrue(((PlayerFragment) player()).getCurrentPosition() < 7000);
		click(R.id.imageview_player_stop);

		// the stored answer starts from the beginning without asking
		new MediaPositionModel(main, -8).setPosition(main, 7000);
		main.manager.player.playMedia(element(-8), "A", 451, true);
		idle();
		// The stored no skips the question and clears the position again.
		assertNull(dialog());
		assertEquals(0, position(-8));
		assertTrue(main.manager.player.isPlaying());
	}

	@Test
	public void onMobileDataTheWifiDialogAsksAndKeepsAStoredAnswer() {
		network(ConnectivityManager.TYPE_MOBILE);
		tap(R.id.element_player_overlay_audio, -8);
		idle();
		// On mobile data the first start asks before playing.
		assertEquals("Use mobile data?", dialog());
		answer(R.id.dialog_negative, true);
		// No with "Don't ask again" leaves the player inactive.
		assertFalse(main.manager.player.isActive());

		tap(R.id.element_player_overlay_audio, -8);
		idle();
		assertNull(dialog());
		// The stored no now skips the dialog and only shows a toast.
		assertEquals(main.getString(R.string.message_no_wifi_connection), ShadowToast.getTextOfLatestToast());
		assertFalse(main.manager.player.isActive());

		// the settings' "Don't ask again" box cleared: it asks again, and a stored yes plays on
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("wifi_store_set", false).commit();
		tap(R.id.element_player_overlay_audio, -8);
		idle();
		answer(R.id.dialog_positive, true);
		assertTrue(main.manager.player.isPlaying());
		// The stored yes plays the next medium without asking.
		main.manager.player.playMedia(element(10), "Nur Audio", 451, true);
		idle();
		assertNull(dialog());
		assertTrue(main.manager.player.isPlaying());
	}

	@Test
	public void theGalleryPlayerStepsThroughItsElements() {
		main.manager.player.playMedia(element(13), "Die Galerie", 454, true);
		idle();
		GalleryFragment gallery = (GalleryFragment) player();
		TextView title = (TextView) main.findViewById(R.id.gallery_title);
		// The gallery opens on its first element and moves on after 4 seconds.
		assertEquals("Frühling", title.getText().toString());
		later(4);
		assertEquals("Sommer", title.getText().toString());
		// Tapping the control pauses and stores index 1 as the position.
		click(R.id.gallery_control);
		assertEquals(1, position(13));
		later(4);
		// While paused, the index stays at 1 after 4 more seconds.
		assertEquals(1, gallery.getCurrentIndex());
		click(R.id.gallery_control);
		later(4);
		// The second tap resumes, and 4 seconds later the next element shows.
		assertEquals("Herbst", title.getText().toString());
		// after the last element the player leaves fullscreen and closes
		later(4);
		assertNull(player());
		assertFalse(visible(R.id.framelayout_player));
		assertTrue(visible(R.id.coordinaterlayout_main));
		// Reaching the end resets the stored position to 0.
		assertEquals(0, position(13));
	}

	@Test
	public void stopHidesThePlayerAndTheActionBarButtonsFollowIt() {
		tap(R.id.element_player_overlay_audio, -8);
		idle();
		// While playing, stop and pause show and play is hidden; pause and play swap places.
		assertTrue(visible(R.id.imageview_player_stop) && visible(R.id.imageview_player_pause));
		assertFalse(visible(R.id.imageview_player_play));
		click(R.id.imageview_player_pause);
		assertTrue(visible(R.id.imageview_player_play));
		assertFalse(visible(R.id.imageview_player_pause));
		click(R.id.imageview_player_play);
		assertTrue(visible(R.id.imageview_player_pause) && main.manager.player.isPlaying());

		// a stop while the next medium is still buffering leaves nothing behind to play on
		tap(R.id.element_player_overlay_audio, 10);
		// Stop comes right after the tap, before idle lets the new medium load.
		click(R.id.imageview_player_stop);
		assertNull(player());
		assertFalse(visible(R.id.framelayout_player));
		assertFalse(visible(R.id.imageview_player_stop) || visible(R.id.imageview_player_pause) || visible(R.id.imageview_player_play));
	}

	@Test
	public void aPausedFullscreenVideoComesBackPausedWhenTheAppReturns() {
		main.manager.player.playMedia(element(11), "Nur Video", 452, true);
		idle();
		later(3);
		click(R.id.player_control);
		// Pauses and stops the activity, as when the app goes to the background.
		host.current.pause().stop();
		idle();
		// the player is closed while the app is away, and the main layout with it
		assertNull(player());
		assertTrue(visible(R.id.coordinaterlayout_main));

		host.current.restart().start().resume();
		idle();
		// Returning brings up the resume dialog. Yes restores the video paused, at its position,
		// in fullscreen.
		answer(R.id.dialog_positive, false);
		PlayerFragment video = (PlayerFragment) player();
		assertFalse(video.isPlaying());
		assertTrue(video.getCurrentPosition() >= 3000);
		assertEquals(View.GONE, main.findViewById(R.id.coordinaterlayout_main).getVisibility());
	}

	@Test
	public void backLeavesAPausedFullscreenPlayerAndPassesASmallOneBy() {
		main.manager.player.playMedia(element(11), "Nur Video", 452, true);
		idle();
		click(R.id.player_control);
		main.onBackPressed();
		idle();
		assertTrue(visible(R.id.coordinaterlayout_main));
		// Back from a paused fullscreen video only leaves fullscreen; page 10 stays.
		assertEquals(10, main.manager.getCurrentPage());

		tap(R.id.element_player_overlay_audio, -8);
		idle();
		main.onBackPressed();
		idle();
		// With a small player shown, back passes to the page history, and the audio keeps playing.
		assertEquals(9, main.manager.getCurrentPage());
		assertTrue(main.manager.player.isPlaying());

		// the audio playing on is released when the app is left by back
		PlayerFragment audio = (PlayerFragment) player();
		while (!main.isFinishing()) main.onBackPressed();
		host.idle();
		assertTrue(main.isDestroyed());
		// Leaving the app by back ends the playback.
		assertFalse(audio.isPlaying());
	}

	@Test
	public void aPlayingGalleryShownAgainKeepsOneImage() {
		main.manager.player.playMedia(element(13), "Die Galerie", 454, true);
		idle();
		host.current.pause().stop();
		// Pauses, stops and resumes the activity while the gallery is playing.
		host.current.restart().start().resume();
		idle();
		assertTrue(main.manager.player.isPlaying());
		// gallery_frame holds one image, not one more for each return.
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.gallery_frame)).getChildCount());
	}
}
