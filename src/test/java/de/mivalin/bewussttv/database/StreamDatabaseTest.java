/*
 * Tests StreamDatabase queries against a fixture that TestApp.write loads from JSON before
 * TestApp.startConfig reads the app settings. Categories 11 to 14 each differ from a listed
 * category by one field that shuts them out: a visibility level above the app's, a start in the
 * future, a stop in the past, or being inactive. Category 16 has no assigned content, and category
 * 17 and file 32 belong to app 2. Times are set relative to now, so the time windows hold whenever
 * the test runs.
 */
package de.mivalin.bewussttv.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.TestApp;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.app.AppFiles;
import de.mivalin.bewussttv.theme.CategoryItem;
import de.mivalin.bewussttv.theme.ContentItem;
import de.mivalin.bewussttv.theme.FileModel;
import de.mivalin.bewussttv.theme.MultiAppModel;
import de.mivalin.bewussttv.theme.ThemeItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamDatabaseTest {
	private StreamDatabase db;

	@Before
	public void setUp() throws Exception {
		// Seconds since the epoch, the unit the start and stop fields use.
		long now = System.currentTimeMillis() / 1000;
		// App 1 (the app id the resources give) with timed entries (option t), visibility level 5
		// and an auto category of at most two contents, newest first.
		db = TestApp.write("{"
				+ "\"app\": [{\"id\": 1, \"state\": 20, \"visible\": 5, \"options\": \"t, n\", \"title\": \"Test\","
				+ " \"useAutoCat\": 1, \"autoCatCount\": 2, \"autoCatVisible\": 1, \"autoCatTitle\": \"Latest\","
				+ " \"autoCatSorting\": 4}],"
				+ "\"category\": ["
				+ " {\"id\": 10, \"app\": 1, \"active\": 1, \"visible\": 1, \"sort\": 2, \"title\": \"Ten\", \"sorting\": 1},"
				+ " {\"id\": 11, \"app\": 1, \"active\": 1, \"visible\": 9, \"sort\": 1, \"title\": \"Hidden level\"},"
				+ " {\"id\": 12, \"app\": 1, \"active\": 1, \"visible\": 1, \"sort\": 1, \"start\": " + (now + 3600) + "},"
				+ " {\"id\": 13, \"app\": 1, \"active\": 1, \"visible\": 1, \"sort\": 1, \"stop\": " + (now - 10) + "},"
				+ " {\"id\": 14, \"app\": 1, \"active\": 0, \"visible\": 1, \"sort\": 1},"
				+ " {\"id\": 15, \"app\": 1, \"active\": 1, \"visible\": 0, \"sort\": 0, \"title\": \"Timed\","
				+ "  \"start\": " + (now - 3600) + ", \"stop\": " + (now + 3600) + "},"
				+ " {\"id\": 16, \"app\": 1, \"active\": 1, \"visible\": 1, \"sort\": 0, \"title\": \"Empty\"},"
				+ " {\"id\": 17, \"app\": 2, \"active\": 1, \"visible\": 1, \"sort\": 0, \"title\": \"Other app\"}],"
				+ "\"content_assign\": ["
				+ " {\"id\": 1, \"app\": 1, \"category\": 10, \"content\": 1}, {\"id\": 2, \"app\": 1, \"category\": 10, \"content\": 2},"
				+ " {\"id\": 3, \"app\": 1, \"category\": 10, \"content\": 3}, {\"id\": 4, \"app\": 1, \"category\": 10, \"content\": 4},"
				+ " {\"id\": 5, \"app\": 1, \"category\": 11, \"content\": 1}, {\"id\": 6, \"app\": 1, \"category\": 12, \"content\": 1},"
				+ " {\"id\": 7, \"app\": 1, \"category\": 13, \"content\": 1}, {\"id\": 8, \"app\": 1, \"category\": 14, \"content\": 1},"
				+ " {\"id\": 9, \"app\": 1, \"category\": 15, \"content\": 1}, {\"id\": 10, \"app\": 2, \"category\": 17, \"content\": 1}],"
				+ "\"content\": ["
				+ " {\"id\": 1, \"app\": 1, \"active\": 1, \"visible\": 1, \"autoCat\": 1, \"teaserTitle\": \"Beta\", \"ownCreated\": 100, \"tags\": \"nature music\"},"
				+ " {\"id\": 2, \"app\": 1, \"active\": 1, \"visible\": 1, \"autoCat\": 1, \"teaserTitle\": \"Alpha\", \"ownCreated\": 300, \"tags\": \"music talk\"},"
				+ " {\"id\": 3, \"app\": 1, \"active\": 1, \"visible\": 1, \"autoCat\": 1, \"teaserTitle\": \"Gamma\", \"ownCreated\": 200, \"tags\": \"nature\"},"
				+ " {\"id\": 4, \"app\": 1, \"active\": 1, \"visible\": 1, \"autoCat\": 0, \"teaserTitle\": \"Expired\", \"ownCreated\": 400,"
				+ "  \"stop\": " + (now - 10) + ", \"tags\": \"nature\"}],"
				+ "\"file\": ["
				+ " {\"id\": 30, \"app\": 1, \"replaced\": 1, \"name\": \"one\", \"hash\": \"h30\"},"
				+ " {\"id\": 31, \"app\": 1, \"replaced\": 0, \"name\": \"two\", \"hash\": \"h31\"},"
				+ " {\"id\": 32, \"app\": 2, \"replaced\": 1, \"name\": \"other\", \"hash\": \"h32\"}]"
				+ "}");
		TestApp.startConfig();
	}

	/**
	 * Keeps the list order, so the assertions check order as well as membership.
	 */
	private static List<Long> ids(List<? extends de.mivalin.bewussttv.theme.Model> items) {
		List<Long> ids = new ArrayList<>();
		for (de.mivalin.bewussttv.theme.Model item : items) ids.add(item.id);
		return ids;
	}

	@Test
	public void categoriesFollowVisibilityTimeAndAssignsWithTheAutoCategoryFirst() {
		// Only true once startConfig has loaded app 1 from the fixture.
		assertTrue(AppConfig.appData.isValid);
		List<CategoryItem> categories = db.getCategories();
		// Auto category (id 0) first, then by sort: 15 is inside its time window, 10 has no bounds.
		assertEquals(List.of(0L, 15L, 10L), ids(categories));
		assertEquals("Latest", categories.get(0).title);
		assertEquals(2, categories.get(0).start);
	}

	@Test
	public void contentsOfACategoryFollowItsSortingAndTheAutoCategoryItsLimit() {
		// Loads category 10 by id; its sorting is then overwritten to try each order on the same
		// rows.
		CategoryItem ten = new CategoryItem(TestApp.context(), 10);
		// sorting 2: teaserTitle descending; the expired content 4 is left out.
		ten.sorting = 2;
		assertEquals(List.of(3L, 1L, 2L), ids(db.getContentsByCategory(ten)));
		ten.sorting = 3;
		// The order 1, 3, 2 matches ownCreated ascending: 100, 200, 300.
		assertEquals(List.of(1L, 3L, 2L), ids(db.getContentsByCategory(ten)));
		// The auto category: autoCat contents, newest first, at most autoCatCount.
		assertEquals(List.of(2L, 3L), ids(db.getContentsByCategory(new CategoryItem(null))));
	}

	@Test
	public void searchDropsQuotesAndAMalformedExpressionFindsNothing() {
		// With the quotes dropped, the term matches the tags of contents 2 and 1.
		assertEquals(List.of(2L, 1L), ids(db.searchContents(new String[]{"\"music\""})));
		// A malformed expression gives an empty result instead of an error.
		assertTrue(db.searchContents(new String[]{"OR"}).isEmpty());
	}

	@Test
	public void deletesRemoveRowsAndTheirSearchEntries() throws Exception {
		// Ids may be given as numbers or as strings, as the "15" here shows; content 4 is deleted
		// too.
		db.applyDeletes(new JSONObject("{\"delete\": {\"content\": [2, 4], \"category\": [\"15\"]}}"));
		// A deleted content no longer loads by its id.
		assertFalse(new ContentItem(TestApp.context(), 2).loaded);
		assertTrue(new ContentItem(TestApp.context(), 1).loaded);
		// Content 2's tags no longer match, so its search entry went along with the row.
		assertEquals(List.of(1L), ids(db.searchContents(new String[]{"music"})));
		// Category 15 is gone; the auto category still leads, followed by 10.
		assertEquals(List.of(0L, 10L), ids(db.getCategories()));
	}

	@Test
	public void aSlideAndAThemeLeftAtTheirColumnDefaultsLoad() throws Exception {
		// Adds rows to the same database: a slide without a link and a theme without a
		// colorSchema.
		TestApp.write("{\"slide\": [{\"id\": 5, \"app\": 1, \"active\": 1, \"title\": \"No link\"}],"
				+ " \"theme\": [{\"id\": 6, \"app\": 1}, {\"id\": 7, \"app\": 1, \"colorSchema\": \"12\"}]}");
		// The unset link column reads as 0.
		assertEquals(0, db.getSlides().get(0).link);
		ThemeItem theme = new ThemeItem(TestApp.context(), 6);
		// The unset colorSchema reads as its column default.
		assertEquals("s00", theme.colorSchema);
		int color0 = TestApp.context().getColor(R.color.color0);
		assertEquals(color0, theme.accentColor);
		// Schema 12 has no colour of its own (not that of schema 2) and takes colour 0.
		assertEquals(color0, new ThemeItem(TestApp.context(), 7).accentColor);
	}

	@Test
	public void replacedFilesAreListedOnceForTheirApp() {
		// Only file 30 qualifies: file 31 is not flagged and file 32 belongs to app 2.
		List<FileModel> replaced = db.getReplacedFiles(1);
		assertEquals(List.of(30L), ids(replaced));
		// toValues carries the stored hash under its column name.
		assertEquals("h30", replaced.get(0).toValues().getAsString("hash"));
		// The flag is cleared for every app once read.
		assertTrue(db.getReplacedFiles(1).isEmpty());
		// File 32 was flagged, yet it is gone after reading app 1, which shows the clear is not
		// limited to one app.
		assertTrue(db.getReplacedFiles(2).isEmpty());
	}

	@Test
	public void tilesWithTheSameSortAreAllListedInSortOrder() throws Exception {
		// Tiles 1 and 3 share both sort value and title, so a query that merged equal rows would
		// list one B.
		TestApp.write("{\"multiApp\": [{\"id\": 1, \"app\": 1, \"active\": 1, \"sort\": 2, \"title\": \"B\"},"
				+ " {\"id\": 2, \"app\": 1, \"active\": 1, \"sort\": 1, \"title\": \"A\"},"
				+ " {\"id\": 3, \"app\": 1, \"active\": 1, \"sort\": 2, \"title\": \"B\"}]}");
		List<String> titles = new ArrayList<>();
		for (MultiAppModel tile : db.getTiles()) titles.add(tile.title);
		// A comes first with sort 1; both tiles with sort 2 follow.
		assertEquals(List.of("A", "B", "B"), titles);
	}

	@Test
	public void anUpgradeFromVersionOneBuildsTheActionLog() {
		AppFiles.init(TestApp.context());
		// Closed so the file can be changed through a separate raw handle.
		db.close();
		// Opens the database file itself, named StreamApp, in the files directory.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(TestApp.context().getFilesDir(), "StreamApp"), null);
		old.execSQL("DROP TABLE action");
		// With the action table dropped and version 1 set, the file looks like a version-one
		// database to the next open.
		old.setVersion(1);
		old.close();
		// Building a new StreamDatabase runs the upgrade; an empty log shows the action table
		// exists again and can be read.
		assertTrue(new StreamDatabase(TestApp.context()).getLogEntries().isEmpty());
	}
}
