package de.mivalin.bewussttv.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Adapter;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.AppHost;
import de.mivalin.bewussttv.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The synced sample app on its main screen, with AsyncTasks run in place so the pages load without timing. */
public final class Pages {
	public final AppHost host;
	public final ActivityMain main;

	public Pages() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host = new AppHost();
		host.launch();
		main = (ActivityMain) host.idle();
	}

	/** Shows a mode as the app's callers do, with one long argument (or none for a null key). */
	public Fragment show(int mode, String key, long value) {
		Bundle args = new Bundle();
		if (key != null) args.putLong(key, value);
		main.manager.showMode(mode, args, 0);
		return idle();
	}

	public Fragment idle() {
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment);
	}

	/** The ids of an adapter's rows. */
	public static List<Long> ids(Adapter adapter) {
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) ids.add(adapter.getItemId(i));
		return ids;
	}
}
