package de.mivalin.bewussttv;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import de.mivalin.bewussttv.sync.QueuedWork;

/**
 * The start (see README): runs the app in Robolectric against the server stand-in, from the
 * launcher intent to the main screen, printing what each screen shows and saving it as a PNG in
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class, qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		try {
			Activity splash = host.launch();
			show(splash, "1-splash");
			Activity main = host.idle();
			if (main != splash) show(main, "2-main");
		} finally {
			host.stop();
		}
	}

	private static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
		for (String text : AppHost.texts(activity.getWindow().getDecorView())) System.out.println("   " + text);
		File png = new File("target/screens/" + name + ".png");
		AppHost.savePng(activity, png);
		System.out.println("   saved " + png);
	}
}
