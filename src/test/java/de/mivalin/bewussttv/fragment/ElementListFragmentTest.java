/*
 * Tests the element list that shows the parts of a content, through Pages, which runs the app. It
 * covers the order of element types, how an image's sign and text show, which media elements the
 * app's options select, and what link buttons do: send intents, open in-app pages and dialogs, and
 * download a file behind the storage permission. typesWithOptions rewrites app 1's options before
 * showing content 8. click opens content 9 and presses the button of the element with a given
 * title. started takes the next activity the main activity started.
 */
package de.mivalin.bewussttv.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;

import de.mivalin.bewussttv.AppHost;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.TestApp;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.sync.QueuedWork;
import de.mivalin.bewussttv.theme.AppItem;
import de.mivalin.bewussttv.theme.ElementItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class ElementListFragmentTest {
	private Pages pages;

	@Before
	public void setUp() throws Exception {
		pages = new Pages();
	}

	@After
	public void tearDown() {
		pages.host.stop();
	}

	private static List<Integer> types(ListView list) {
		List<Integer> types = new ArrayList<>();
		// Goes up to getCount, so rows that are off screen are read too.
		for (int i = 0; i < list.getCount(); i++) types.add(((ElementItem) list.getItemAtPosition(i)).type);
		return types;
	}

	private List<Integer> typesWithOptions(String options) {
		ContentValues values = new ContentValues();
		values.put("_id", 1);
		values.put("options", options);
		new StreamDatabase(TestApp.context()).updateById("app", values);
		// appData is rebuilt from the updated row; without this, the fragment would not see the
		// options just written.
		AppConfig.appData = new AppItem(TestApp.context(), 1);
		return types(((ElementListFragment) pages.show(10, "content", 8)).listView);
	}

	/** Opens the links content and clicks the button of the element with this title. */
	private Fragment click(String title) {
		ListView list = ((ElementListFragment) pages.show(10, "content", 9)).listView;
		for (int i = 0; i < list.getCount(); i++) {
			if (((ElementItem) list.getItemAtPosition(i)).title.equals(title)) {
				// Builds the row through the adapter instead of taking an on-screen child, so
				// elements scrolled out of view can still be clicked.
				list.getAdapter().getView(i, null, list).findViewById(R.id.element_button).performClick();
				return pages.idle();
			}
		}
		// fail throws, so the return after it is never reached.
		fail("no element " + title);
		return null;
	}

	private Intent started() {
		// Each call removes the intent it returns, so the next call sees the following start.
		return shadowOf(pages.main).getNextStartedActivity();
	}

	@Test
	public void aContentOpenedFromItsCategoryListsTitleAuthorTextAndElementsInOrder() {
		Fragment categories = pages.idle();
		// The first child fragment is the list of the first category.
		ContentListFragment page = (ContentListFragment) categories.getChildFragmentManager().getFragments().get(0);
		// Row 0 with id 1 opens content 1.
		page.listView.performItemClick(page.listView.getChildAt(0), 0, 1);
		ListView list = ((ElementListFragment) pages.idle()).listView;

		assertEquals(List.of(400, 413, 411, 401, 411, 420, 490, 402, 412, 455, 413, 499), types(list));
		assertEquals("Willkommen im Demo-Kanal", ((ElementItem) list.getItemAtPosition(0)).title);
		assertTrue(((ElementItem) list.getItemAtPosition(1)).contents.endsWith("by Die Redaktion"));
		assertEquals(8, ((ElementItem) list.getItemAtPosition(9)).image);
	}

	@Test
	public void anImageContentsSignAnUnlistedTypeAndARecycledListAreShown() {
		// Content 7 is the image content.
		ListView image = ((ElementListFragment) pages.show(10, "content", 7)).listView;
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < image.getCount(); i++) {
			ElementItem element = (ElementItem) image.getItemAtPosition(i);
			shown.add(element.contents);
			shown.add(element.sign);
		}
		// the sign and the text each show once
		assertEquals(1, shown.stream().filter("Foto: Demo-Redaktion"::equals).count());
		assertEquals(1, shown.stream().filter("Aufgenommen kurz nach fünf Uhr morgens."::equals).count());

		StreamDatabase db = new StreamDatabase(TestApp.context());
		ContentValues values = new ContentValues();
		values.put("_id", 4);
		values.put("type", 491);
		// Element 4 gets type 491, a type not among those the list knows.
		db.updateById("element", values);
		values = new ContentValues();
		values.put("_id", 8);
		values.put("type", 420);
		// Element 8 becomes a list-type element that has no items.
		db.updateById("element", values);
		ListView list = ((ElementListFragment) pages.show(10, "content", 1)).listView;
		List<Integer> types = types(list);
		// A row is still built for the unknown type instead of throwing.
		assertNotNull(list.getAdapter().getView(types.indexOf(491), null, list));
		// a list row hidden for an element without items shows the next element's items
		View row = list.getAdapter().getView(types.lastIndexOf(420), null, list);
		assertEquals(View.GONE, row.findViewById(R.id.element_list).getVisibility());
		// The hidden row is passed back as the convertView for the other 420 element, whose list
		// must show again.
		row = list.getAdapter().getView(types.indexOf(420), row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.element_list).getVisibility());
	}

	@Test
	public void mediaElementsFollowTheAppsOptions() {
		// The first three types stay the same; only the last two follow the options.
		assertEquals(List.of(400, 450, 411, 451, 452), typesWithOptions("t,x,l,c"));
		assertEquals(List.of(400, 450, 411, 453, 454), typesWithOptions("t,x,y,g"));
	}

	@Test
	public void linksSendTheirIntents() {
		// Set before the clicks, so these links leave the app as activity starts that started can
		// read.
		AppConfig.appData.useBrowser = false;
		click("Website");
		assertEquals(Uri.parse("https://www.example.org/"), started().getData());
		click("Spenden mit PayPal");
		assertEquals(Uri.parse("https://paypal.me/demokanal"), started().getData());
		click("Auf YouTube ansehen");
		assertEquals(Uri.parse("vnd.youtube:Xq3bTv7LmN0"), started().getData());

		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Write");
		ShadowPackageManager packages = shadowOf(pages.main.getPackageManager());
		packages.addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("mailto");
		// Registers a mail activity that accepts SENDTO mailto intents, so the email link has an
		// app to resolve to.
		packages.addIntentFilterForActivity(mail, filter);
		click("E-Mail an die Redaktion");
		Intent email = started();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertArrayEquals(new String[] {"kontakt@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Frage zum Demo-Kanal", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void linksOpenPagesAndDialogsInTheApp() {
		Fragment page = click("Zur Website");
		assertTrue(page instanceof WebViewFragment);
		// The page receives its address under the "web" argument.
		assertEquals("https://www.example.org/", page.getArguments().getString("web"));
		// the page takes no plain content into a secure page, and a popup that closes itself goes
		WebView web = page.getView().findViewById(R.id.webview);
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
		WebView.WebViewTransport transport = web.new WebViewTransport();
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// Delivers the transport in a message the way WebView requests a popup, letting the page
		// add the popup's view.
		chrome.onCreateWindow(web, false, true, new Handler(Looper.getMainLooper()).obtainMessage(0, transport));
		assertEquals(2, ((ViewGroup) page.getView()).getChildCount());
		chrome.onCloseWindow(transport.getWebView());
		assertEquals(1, ((ViewGroup) page.getView()).getChildCount());

		ListView list = ((ElementListFragment) pages.show(10, "content", 9)).listView;
		// Scrolls so that, after idling, row 18 is the first child.
		list.setSelection(18);
		pages.idle();
		list.getChildAt(0).findViewById(R.id.element_button).performClick();
		page = pages.idle();
		assertEquals("Live: Die Freitagsrunde", ((ElementItem) ((ElementListFragment) page).listView.getItemAtPosition(0)).title);
		// Back shows the links again where they were left.
		pages.main.onBackPressed();
		list = ((ElementListFragment) pages.idle()).listView;
		// The list comes back scrolled to the same first row.
		assertEquals(18, list.getFirstVisiblePosition());

		click("Über diese App");
		// The latest dialog is the one the about link opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(List.of("Über diese App", "Demo-Kanal ist eine Beispiel-App. Alle Inhalte sind erfunden.", "OK"),
				AppHost.texts(dialog.getWindow().getDecorView()));
	}

	@Test
	public void aFileDownloadsAfterThePermissionAndOpensInAViewer() throws Exception {
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		click("Datei herunterladen");
		ShadowActivity.PermissionsRequest asked = shadowOf(pages.main).getLastRequestedPermission();
		assertEquals(777, asked.requestCode);
		// -1 is PackageManager.PERMISSION_DENIED; the answer for request code 777 is denied.
		pages.main.onRequestPermissionsResult(777, storage, new int[] {-1});
		// the system ends the request as it hands on the answer
		ReflectionHelpers.setField(pages.main, "mHasCurrentPermissionsRequest", false);
		assertEquals(pages.main.getString(R.string.toast_storage_access_denied), ShadowToast.getTextOfLatestToast());
		// once denied, the next tap says why and asks again
		shadowOf(pages.main.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
		click("Datei herunterladen");
		assertEquals(pages.main.getString(R.string.toast_storage_access_rationale), ShadowToast.getTextOfLatestToast());
		// A new request object shows that the permission was asked for again.
		assertNotSame(asked, shadowOf(pages.main).getLastRequestedPermission());
		// Granted before the result arrives, so any later permission check agrees with the answer.
		shadowOf(pages.main.getApplication()).grantPermissions(storage);
		// 0 is PackageManager.PERMISSION_GRANTED.
		pages.main.onRequestPermissionsResult(777, storage, new int[] {0});
		// The download and the viewer start run during this idle.
		pages.idle();

		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals("content://de.mivalin.bewussttv.provider/downloads/Demo-Kanal/info.txt", view.getData().toString());
		// The viewer gets read access to the content URI only through this flag.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The bytes served through the content URI must match the stub file the download came
		// from.
		assertEquals(Files.readString(new File("stubs/data/files/13.txt").toPath()),
				new String(pages.main.getContentResolver().openInputStream(view.getData()).readAllBytes(), "UTF-8"));
	}
}
