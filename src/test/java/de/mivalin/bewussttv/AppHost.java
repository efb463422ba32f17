package de.mivalin.bewussttv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.mivalin.bewussttv.sync.QueuedWork;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.SyncServer;

/**
 * The host's part, for the tests and the launcher: the server stand-in on stubs/data, a device id,
 * the launcher intent for ActivitySplash, queued syncs handed to SyncService, and the activity that
 * the app opens followed.
 */
public final class AppHost {
	public final SyncServer server;
	public ActivityController<? extends Activity> current;

	public AppHost() throws Exception {
		server = new SyncServer().start(SyncServer.DEFAULT_PORT, Paths.get("stubs/data"));
		QueuedWork.clear();
		TestApp.resetConfig();
	}

	/** Starts the app as its launcher icon does. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		current = Robolectric.buildActivity(ActivitySplash.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return current.get();
	}

	/**
	 * Runs queued syncs and the main thread until nothing is left, then follows a started activity.
	 * A finished activity is ended as the system does: paused before the next one starts, then
	 * stopped and destroyed.
	 */
	public Activity idle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (QueuedWork.run() > 0);
		ActivityController<? extends Activity> last = current;
		boolean finished = last.get().isFinishing() && !last.get().isDestroyed();
		if (finished) last.pause();
		Intent next = shadowOf(last.get()).getNextStartedActivity();
		if (next != null && next.getComponent() != null
				&& next.getComponent().getClassName().equals(ActivityMain.class.getName())) {
			current = Robolectric.buildActivity(ActivityMain.class, next).setup();
		}
		if (finished) last.stop().destroy();
		return current != last ? idle() : current.get();
	}

	public void stop() {
		server.stop();
	}

	/** The visible texts of a view tree, in drawing order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void savePng(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
