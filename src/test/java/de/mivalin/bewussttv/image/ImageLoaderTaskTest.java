/*
 * Checks image loading against the synced sample app. In each test the stored file is deleted
 * first; the assertTrue on delete proves it was present, so a non-empty file afterwards proves a
 * fresh download. The first test loads a thumbnail into a bare ImageView and checks both the
 * preview file and a size-named cached copy. The second opens a content page, clicks an element
 * image and checks that the image page shows the full-size picture and that its back button
 * returns.
 */
package de.mivalin.bewussttv.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppFiles;
import de.mivalin.bewussttv.fragment.ElementListFragment;
import de.mivalin.bewussttv.fragment.ImageFragment;
import de.mivalin.bewussttv.fragment.Pages;
import de.mivalin.bewussttv.sync.QueuedWork;
import de.mivalin.bewussttv.ui.ImageSize;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class ImageLoaderTaskTest {
	private Pages pages;

	@Before
	public void setUp() throws Exception {
		pages = new Pages();
	}

	@After
	public void tearDown() {
		pages.host.stop();
	}

	private static void assertSize(int width, int height, Drawable drawable) {
		assertEquals(width, drawable.getIntrinsicWidth());
		assertEquals(height, drawable.getIntrinsicHeight());
	}

	@Test
	public void aThumbnailLoadsFromTheServerAndIsCachedInItsSize() {
		File preview = AppFiles.getFile(1, 15, 4);
		assertTrue(preview.delete());
		ImageView view = new ImageView(pages.main);
		// Only the constructor is called, and the load still completes during the pages.idle call
		// that follows.
		new ImageLoaderTask(view, 15, 0, new ImageSize(80, 45), 4, true);
		pages.idle();
		assertTrue(preview.length() > 0);
		// Besides the preview, a copy is stored under the name "80x45-4", built from the requested
		// size and the last number passed to the loader.
		assertTrue(AppFiles.getNamedFile(1, 15, 4, "80x45-4").length() > 0);
		// The drawable has exactly the requested 80x45, so it is the scaled copy, not the
		// downloaded file.
		assertSize(80, 45, view.getDrawable());
	}

	@Test
	public void theImagePageLoadsTheFullImageOfAClickedContentImage() {
		File original = AppFiles.getFile(1, 8, 5);
		assertTrue(original.delete());
		ListView list = ((ElementListFragment) pages.show(10, "content", 7)).getView().findViewById(R.id.list_listview);
		// Builds row 1 of the content page's adapter directly and clicks its image, without the
		// list having to lay that row out.
		list.getAdapter().getView(1, null, list).findViewById(R.id.element_image).performClick();
		Fragment page = pages.idle();
		assertTrue(page instanceof ImageFragment);
		assertTrue(original.length() > 0);
		// 160x90 is the size of the full image as served, unscaled.
		assertSize(160, 90, ((ImageView) page.getView().findViewById(R.id.imageview_zoom)).getDrawable());
		page.getView().findViewById(R.id.imageview_back).performClick();
		assertTrue(pages.idle() instanceof ElementListFragment);
	}
}
