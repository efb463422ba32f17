/*
 * Tests where AppFiles puts files for an app id, a file id and a type number, and what
 * deleteFromJson and clearFiles remove. As asserted, type 4 goes to files/<app>/preview, named
 * files to cache/<app>/preview, type 5 to cache/<app>, and type 2 has no file. Each test runs
 * TestApp.startConfig first so the folders are set.
 */
package de.mivalin.bewussttv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.mivalin.bewussttv.TestApp;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppFilesTest {

	@Test
	public void filesGoToTheirFoldersAndDeletesMatchTheWholeIdPrefix() throws Exception {
		TestApp.startConfig();
		File files = TestApp.context().getFilesDir();
		File cache = TestApp.context().getCacheDir();

		assertEquals(new File(files, "1/preview/12-"), AppFiles.getFile(1, 12, 4));
		assertEquals(new File(cache, "1/preview/12-big"), AppFiles.getNamedFile(1, 12, 4, "big"));
		File cached = AppFiles.getFile(1, 12, 5);
		assertEquals(new File(cache, "1/12-"), cached);
		assertNull(AppFiles.getFile(1, 12, 2));

		// File 123 starts with "12" too. It must survive the delete of 12, since names are matched
		// with the dash, "12-".
		File longer = AppFiles.getFile(1, 123, 5);
		File stored = new File(files, "1/12-x");
		File preview = AppFiles.getFile(1, 12, 4);
		File sized = AppFiles.getNamedFile(1, 12, 4, "big");
		assertTrue(cached.createNewFile() && longer.createNewFile() && stored.createNewFile());
		assertTrue(preview.createNewFile() && sized.createNewFile());

		// Deleting file 12 removes its files in both folders, together with its plain and named
		// previews.
		AppFiles.deleteFromJson(new JSONObject("{\"delete\": {\"file\": [12]}}"));
		assertFalse(cached.exists());
		assertFalse(stored.exists());
		assertFalse(preview.exists());
		assertFalse(sized.exists());
		assertTrue(longer.exists());
	}

	@Test
	public void clearingAnAppsFoldersWithTheirPreviewsSucceeds() throws Exception {
		TestApp.startConfig();
		File preview = AppFiles.getFile(1, 12, 4);
		assertTrue(preview.createNewFile() && AppFiles.getFile(1, 12, 5).createNewFile());

		// With these arguments clearFiles returns true and removes both the preview folder under
		// files/1 and all of cache/1.
		assertTrue(AppFiles.clearFiles(TestApp.context(), 1, true, true, false));
		assertFalse(preview.getParentFile().exists());
		assertFalse(new File(TestApp.context().getCacheDir(), "1").exists());
	}
}
