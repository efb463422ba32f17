/*
 * Checks how many slides the slider at the top of a page shows, and when it is hidden, for the
 * default tile, for the second tile, and with the app's slide mode set to content. slides moves to
 * a page, idles the host and reads the pager adapter's count, counting a hidden pager as zero.
 */
package de.mivalin.bewussttv.control;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.AppHost;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.StartTest;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.sync.QueuedWork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class SlideTest {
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

	/** Slides shown on the page, or 0 when the slider is hidden there. */
	private int slides(int page) {
		if (page == 10) main.sendContentRequest(1);
		else main.manager.showPage(page, 0);
		host.idle();
		ViewPager pager = (ViewPager) main.findViewById(R.id.slider_viewpager);
		return pager.getVisibility() == View.VISIBLE ? pager.getAdapter().getCount() : 0;
	}

	@Test
	public void sliderShowsByTheTilesModeAndPage() {
		assertEquals(3, slides(9));
		assertEquals(3, slides(11));
		assertEquals(3, slides(10));
		// Back from the content page returns to page 11, the page shown just before it.
		main.onBackPressed();
		host.idle();
		assertEquals(11, main.manager.getCurrentPage());
		// Clicking the slide with this text opens page 10.
		StartTest.click(main.findViewById(R.id.slider_viewpager), "Jeden Freitag live");
		host.idle();
		assertEquals(10, main.manager.getCurrentPage());

		// The second tile shows its one slide on the main page only.
		AppConfig.changeMultiApp(2);
		// The tile change only shows after the manager reloads.
		main.manager.reload();
		assertEquals(1, slides(9));
		assertEquals(0, slides(11));
		assertEquals(0, slides(10));

		// Takes effect without a reload, as the checks that follow show.
		AppConfig.appState.useSlide = "content";
		assertEquals(0, slides(9));
		assertEquals(1, slides(10));
		// Page 12 shows no slides in this mode either.
		assertEquals(0, slides(12));
	}
}
