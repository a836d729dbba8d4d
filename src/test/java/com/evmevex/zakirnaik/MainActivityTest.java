/*
 * Drives MainActivity under Robolectric with the network pointed online, offline or at a server
 * that lacks the catalogue. The tests check what the activity lists, what it saves to external
 * storage, which toasts it shows, the intent a category click starts, the help dialog on first
 * launch and the options menu. launchAndList is the shared path: it builds the activity, then runs
 * the main looper until the adapter holds the expected number of categories and the progress
 * dialog has closed.
 */
package com.evmevex.zakirnaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The catalogue file the server serves; saved copies are compared with it byte for byte.
	 */
	static final File CATALOGUE = new File("stubs/site/zakirnaik/getzakir.xml");

	/**
	 * The hidden file under the app's folder in external storage, where the app is expected to
	 * keep its last catalogue.
	 */
	static File saved() {
		return new File(Environment.getExternalStorageDirectory(), "ZakirNaik/.programs");
	}

	/**
	 * categories is the exact adapter count to wait for; a wrong number makes idleUntil time out
	 * after 15 seconds rather than fail at once.
	 */
	static MainActivity launchAndList(int categories) throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// The list reads mPrograms on the main thread, so the parsers may add to it only there.
		Thread main = Thread.currentThread();
		boolean[] addedElsewhere = { false };
		// Swapped in before setup() runs onCreate, so the activity loads into this instrumented
		// list in place of its own.
		controller.get().mPrograms = new ArrayList<Programs>() {
			@Override
			public boolean add(Programs programs) {
				// With |=, the flag stays set once any add comes from another thread; a later
				// main-thread add cannot clear it.
				addedElsewhere[0] |= Thread.currentThread() != main;
				return super.add(programs);
			}
		};
		MainActivity activity = controller.setup().get();
		// Waiting for the progress dialog to close as well means loading has finished, not just
		// that the categories have arrived.
		Network.idleUntil(() -> activity.mAdapter.getCount() == categories && !activity.mProgressDialog.isShowing());
		assertFalse(addedElsewhere[0]);
		return activity;
	}

	@Test
	public void onlineFirstLaunchListsAndSavesCatalogue() throws Exception {
		Network.online();
		// Row 0 is the list header, so category rows start at 1; the two categories are the ones
		// the served catalogue defines.
		MainActivity activity = launchAndList(2);
		ListView list = activity.getListView();
		assertEquals("Comparative Religion", ScreensTest.text(list, 1, R.id.titleTV));
		assertEquals("Sessions of questions from the audience.", ScreensTest.text(list, 2, R.id.descTV));
		byte[] expected = Files.readAllBytes(CATALOGUE.toPath());
		// The file is written in the background, so the test waits until its length matches before
		// comparing content.
		Network.idleUntil(() -> saved().length() == expected.length);
		assertArrayEquals(expected, Files.readAllBytes(saved().toPath()));
	}

	@Test
	public void savedCatalogueIsListedOfflineWithItsTypes() throws Exception {
		// The catalogue is saved beforehand and the network is offline, so the saved copy alone
		// must fill the list.
		saved().getParentFile().mkdirs();
		Files.copy(CATALOGUE.toPath(), saved().toPath());
		Network.offline();
		MainActivity activity = launchAndList(2);
		Network.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Only saved talks can be played"));
		ListView list = activity.getListView();
		assertEquals("Question and Answer", ScreensTest.text(list, 2, R.id.titleTV));
		ImageView audio = (ImageView) list.getChildAt(1).findViewById(R.id.type);
		// The first category row must show the platform drawable the app uses for an audio type.
		assertEquals(android.R.drawable.ic_lock_silent_mode_off, shadowOf(audio.getDrawable()).getCreatedFromResId());
		assertEquals("audio", activity.mPrograms.get(0).getProgramList().get(1).getType());
	}

	@Test
	public void savedCatalogueIsRefreshedOnline() throws Exception {
		saved().getParentFile().mkdirs();
		// A one-category catalogue that differs from the served one, so the listing shows which
		// copy was read first.
		String stale = "<zakir><programs title=\"Old\" type=\"audio\"><description>Old list</description></programs></zakir>";
		Files.write(saved().toPath(), stale.getBytes("UTF-8"));
		Network.online();
		MainActivity activity = launchAndList(1);
		// The stale title shows that the saved copy is listed first; the wait on the file length
		// then shows that the download replaced it afterwards.
		assertEquals("Old", activity.mPrograms.get(0).getTitle());
		Network.idleUntil(() -> saved().length() == CATALOGUE.length());
	}

	@Test
	public void savedCatalogueIsKeptWhenTheServerFailsToSendIt() throws Exception {
		saved().getParentFile().mkdirs();
		Files.copy(CATALOGUE.toPath(), saved().toPath());
		// The server answers, but it has no catalogue.
		Network.serving(new File("stubs/site/talks"));
		launchAndList(2);
		// When nothing should change there is no event to wait for, so the looper runs for one
		// second before the saved file is compared.
		long end = System.currentTimeMillis() + 1000;
		Network.idleUntil(() -> System.currentTimeMillis() > end);
		assertArrayEquals(Files.readAllBytes(CATALOGUE.toPath()), Files.readAllBytes(saved().toPath()));
	}

	@Test
	public void offlineWithNothingSavedAsksToVerify() throws Exception {
		Network.offline();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Network.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Please verify and try again"));
		assertEquals(0, activity.mAdapter.getCount());
		assertFalse(activity.mProgressDialog.isShowing());
		// Nothing was fetched, so nothing may be written, not even an empty file.
		assertFalse(saved().exists());
	}

	@Test
	public void categoryClickOpensItsTalks() throws Exception {
		Network.online();
		MainActivity activity = launchAndList(2);
		ListView list = activity.getListView();
		// Position 1 is the first category because the header takes position 0.
		list.performItemClick(list.getChildAt(1), 1, 1);

		// The system hands the intent on in a parcel.
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Writing the intent to a Parcel and reading it back sends each Program through
		// writeToParcel and CREATOR, as the system does between activities.
		Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		// Without Program's class loader, the extras bundle cannot rebuild Program objects when
		// they are read.
		received.setExtrasClassLoader(Program.class.getClassLoader());

		assertEquals(SubCategoryActivity.class.getName(), received.getComponent().getClassName());
		assertEquals("Comparative Religion", received.getStringExtra("title"));
		ArrayList<Program> talks = received.getParcelableArrayListExtra("program");
		assertEquals(2, talks.size());
		assertEquals("Similarities between Islam and Christianity", talks.get(1).getTitle());
		assertEquals("http://maker.example/talks/islam_and_christianity.mp3", talks.get(1).getLink());
		assertEquals("The common ground of two faiths.", talks.get(1).getDesc());
	}

	/** The pages that the WebView dialogs shown so far have loaded, in order. */
	static List<String> pagesShown() {
		// Dialogs without a webView child, such as the progress dialog, are dropped; the order is
		// the order in which the dialogs were shown.
		return ShadowDialog.getShownDialogs().stream()
				.map(dialog -> (WebView) dialog.findViewById(R.id.webView))
				.filter(web -> web != null)
				.map(web -> shadowOf(web).getLastLoadedUrl())
				.collect(Collectors.toList());
	}

	@Test
	public void helpIsShownOnFirstLaunchOnly() throws Exception {
		Network.offline();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(List.of("file:///android_asset/help.htm"), pagesShown());
		// A second launch in the same test must not show help again, so the count of pages shown
		// stays at one.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, pagesShown().size());
	}

	@Test
	public void menuItemsShowTheirPagesAndExitFinishes() throws Exception {
		Network.offline();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Each pair is a menu title and the asset page it should load.
		String[][] pages = { { "Zakir Naik", "zakir.html" }, { "Help", "help.htm" }, { "Contact us", "contactus.htm" } };
		for (String[] page : pages) {
			activity.onOptionsItemSelected(item(menu, page[0]));
			List<String> shown = pagesShown();
			assertEquals("file:///android_asset/" + page[1], shown.get(shown.size() - 1));
			// Opening the asset also shows that the file exists and holds paragraph markup.
			assertTrue(new String(activity.getAssets().open(page[1]).readAllBytes(), "UTF-8").contains("<p>"));
		}
		activity.onOptionsItemSelected(item(menu, "Exit"));
		assertTrue(activity.isFinishing());
	}

	/**
	 * Matches by visible title, so a changed title text breaks the test; an absent title fails
	 * with an AssertionError.
	 */
	static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}
}
