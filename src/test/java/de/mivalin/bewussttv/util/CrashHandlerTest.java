/*
 * Checks that a crash on a plain thread, one without a Looper, still sends one log to the host's
 * server and is passed to the previous default handler.
 */
package de.mivalin.bewussttv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import de.mivalin.bewussttv.AppHost;
import de.mivalin.bewussttv.sync.QueuedWork;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class CrashHandlerTest {
	private AppHost host;
	/**
	 * The default handler at construction is put back in tearDown, so the one this test installs
	 * does not reach other tests.
	 */
	private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(previous);
		host.stop();
	}

	@Test
	public void aCrashOnAThreadWithoutLooperIsReportedAndHandedOn() throws Exception {
		host = new AppHost();
		host.launch();
		Activity main = host.idle();
		AtomicReference<Throwable> handed = new AtomicReference<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed.set(error));
		CrashHandler handler = new CrashHandler(main);
		RuntimeException crash = new RuntimeException("worker failed");
		// The crash is handled on a new thread, which has no Looper of its own.
		Thread worker = new Thread(() -> handler.uncaughtException(Thread.currentThread(), crash));
		worker.start();
		// join waits until the handler returns, so the checks see its report.
		worker.join();
		assertEquals(1, host.server.getLogs().size());
		assertSame(crash, handed.get());
	}
}
