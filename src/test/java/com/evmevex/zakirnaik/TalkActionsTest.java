/*
 * Exercises the popup that a tap on a talk opens in SubCategoryActivity, whose buttons are Play,
 * Save and Share, each checked offline and online, and the Downloader service that Save starts.
 * open builds the activity with one talk in one category, tap clicks that row and returns the
 * newest popup, and press clicks a button in a freshly shown popup. Saved talks are expected under
 * a folder per category in external storage, and the notification manager's posted notifications
 * show how downloads ended.
 */
package com.evmevex.zakirnaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TalkActionsTest {

	/**
	 * The link ScreensTest.talk derives from the title "Concept of God".
	 */
	static final String LINK = "http://maker.example/talks/concept_of_god.mp3";

	/**
	 * The category title with spaces turned into underscores is the folder the app is expected to
	 * save into.
	 */
	static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "ZakirNaik/Comparative_Religion");
	}

	/**
	 * The expected saved name is the talk title with underscores and an .mp3 ending.
	 */
	static File saved() {
		return new File(folder(), "Concept_of_God.mp3");
	}

	static SubCategoryActivity open() {
		ArrayList<Program> talks = new ArrayList<Program>();
		talks.add(ScreensTest.talk("Concept of God", "What the scriptures say"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubCategoryActivity.class)
				.putParcelableArrayListExtra("program", talks)
				.putExtra("title", "Comparative Religion");
		return Robolectric.buildActivity(SubCategoryActivity.class, intent).setup().get();
	}

	/**
	 * Every call clicks the row again, so each press works on a newly shown popup, the latest one
	 * the application showed.
	 */
	static PopupWindow tap(SubCategoryActivity activity) {
		ListView list = activity.getListView();
		list.performItemClick(list.getChildAt(1), 1, 1);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void press(SubCategoryActivity activity, int button) {
		tap(activity).getContentView().findViewById(button).performClick();
	}

	/**
	 * String.valueOf turns a missing toast into "null", so the check can run before any toast
	 * exists.
	 */
	static void toastSays(String text) throws Exception {
		Network.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text));
	}

	static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	@Test
	public void tapShowsPopupWithPlaySaveShare() {
		PopupWindow popup = tap(open());
		assertTrue(popup.isShowing());
		assertEquals("Play", ((Button) popup.getContentView().findViewById(R.id.Play)).getText().toString());
		assertEquals("Save", ((Button) popup.getContentView().findViewById(R.id.save)).getText().toString());
		assertEquals("Share", ((Button) popup.getContentView().findViewById(R.id.share)).getText().toString());
	}

	@Test
	public void playUsesSavedCopyElseStreamsOnlineElseRefuses() throws Exception {
		SubCategoryActivity activity = open();
		// Offline with no saved copy, Play must refuse with a toast.
		Network.offline();
		press(activity, R.id.Play);
		toastSays("Can't play");

		folder().mkdirs();
		// A single byte is enough: the test expects Play to prefer any saved copy, whatever it
		// holds.
		Files.write(saved().toPath(), new byte[] { 1 });
		press(activity, R.id.Play);
		// await keeps the looper running until an activity has started, which gives background
		// work time to finish.
		Intent local = Network.await(shadowOf(activity)::getNextStartedActivity);
		assertEquals(Intent.ACTION_VIEW, local.getAction());
		assertEquals("file:///" + saved().getPath(), local.getDataString());

		saved().delete();
		Network.online();
		press(activity, R.id.Play);
		Intent stream = Network.await(shadowOf(activity)::getNextStartedActivity);
		assertEquals(Intent.ACTION_VIEW, stream.getAction());
		// Online, with the copy deleted, the talk is streamed from its link as audio/mpeg.
		assertEquals(Uri.parse(LINK), stream.getData());
		assertEquals("audio/mpeg", stream.getType());
	}

	@Test
	public void saveStartsDownloaderWhichWritesTheTalk() throws Exception {
		SubCategoryActivity activity = open();
		Network.offline();
		press(activity, R.id.save);
		toastSays("Can't save.");
		// A refusal while offline must not start the service at all.
		assertNull(shadowOf(activity).getNextStartedService());

		Network.online();
		press(activity, R.id.save);
		Intent intent = Network.await(shadowOf(activity)::getNextStartedService);
		assertEquals(Downloader.class.getName(), intent.getComponent().getClassName());
		assertEquals(LINK, intent.getStringExtra("url"));
		assertEquals("Concept_of_God.mp3", intent.getStringExtra("title"));
		assertEquals("Comparative Religion", intent.getStringExtra("mainTitle"));

		// startCommand(0, 1) delivers the intent with start id 1; the second talk is delivered
		// below through onStart with id 2.
		Downloader service = Robolectric.buildService(Downloader.class, intent).create().startCommand(0, 1).get();
		// A second talk is saved before the first is done.
		File second = new File(folder(), "Quran.mp3");
		// new Intent(intent) copies the extras, so mainTitle stays and only url and title change.
		service.onStart(new Intent(intent).putExtra("url", "http://maker.example/talks/quran_gods_word.mp3")
				.putExtra("title", second.getName()), 2);
		// Both notifications must read "Download completed", so two overlapping downloads each
		// finish instead of one cutting the other short.
		Network.idleUntil(() -> notifications().size() == 2 && notifications().stream().allMatch(
				n -> "Download completed".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE))));
		assertArrayEquals(Files.readAllBytes(new File("stubs/site/talks/concept_of_god.mp3").toPath()),
				Files.readAllBytes(saved().toPath()));
		assertArrayEquals(Files.readAllBytes(new File("stubs/site/talks/quran_gods_word.mp3").toPath()),
				Files.readAllBytes(second.toPath()));
		// Each notification's tap intent opens its own file; a set is compared because the order
		// of completion is not fixed.
		assertEquals(Set.of("file:///" + saved().getPath(), "file:///" + second.getPath()), notifications().stream()
				.map(n -> shadowOf(n.contentIntent).getSavedIntent().getDataString()).collect(Collectors.toSet()));
	}

	@Test
	public void saveOverExistingFileAsksToDownloadAgain() throws Exception {
		SubCategoryActivity activity = open();
		folder().mkdirs();
		// An existing file makes Save ask before downloading.
		Files.write(saved().toPath(), new byte[] { 1 });
		Network.online();

		press(activity, R.id.save);
		Network.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The negative button keeps the file and starts nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// idle runs the work the click posted before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(saved().exists());
		assertNull(shadowOf(activity).getNextStartedService());

		press(activity, R.id.save);
		AlertDialog[] again = new AlertDialog[1];
		// The dismissed first dialog stays the latest until the new one appears, so the wait also
		// requires isShowing.
		Network.idleUntil(() -> (again[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && again[0].isShowing());
		again[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming deletes the old copy and then starts Downloader for the same talk.
		assertFalse(saved().exists());
		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals(Downloader.class.getName(), intent.getComponent().getClassName());
		assertEquals("Concept_of_God.mp3", intent.getStringExtra("title"));
		assertEquals(LINK, intent.getStringExtra("url"));
	}

	@Test
	public void shareSendsTitleAndLink() throws Exception {
		SubCategoryActivity activity = open();
		press(activity, R.id.share);
		// Share starts a chooser that wraps an ACTION_SEND intent, with the title in the subject
		// and the link in the text.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Concept of God"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(LINK));
	}

	@Test
	public void downloaderRefusesMissingUrlAndNamesOutsideItsFolderAndReportsNoFailedDownload() throws Exception {
		Network.online();
		// A restart with no intent, and a start with no mainTitle, are refused without a crash.
		Robolectric.buildService(Downloader.class).create().get().onStart(null, 1);
		Intent noUrl = new Intent().putExtra("title", "a.mp3");
		// The server has no such path, so this request is answered with 404.
		Intent missing = new Intent().putExtra("url", "http://maker.example/talks/missing.mp3").putExtra("title", "missing.mp3")
				.putExtra("mainTitle", "Comparative Religion");
		Intent outOfFolder = new Intent().putExtra("url", LINK).putExtra("title", "../escape.mp3")
				.putExtra("mainTitle", "Comparative Religion");
		Intent outOfBase = new Intent().putExtra("url", LINK).putExtra("title", "escape.mp3")
				.putExtra("mainTitle", "../..");
		for (Intent intent : new Intent[] { noUrl, outOfFolder, outOfBase, missing }) {
			Robolectric.buildService(Downloader.class, intent).create().startCommand(0, 1);
		}
		// A failure leaves no event to wait for, so the looper runs for one second to let any
		// background download end.
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		File base = Environment.getExternalStorageDirectory();
		// The category folder must be empty: neither the 404 talk nor a refused name may leave a
		// file.
		assertEquals(0, folder().list().length);
		// "../escape.mp3" would land in the app folder one level up, and "../.." as a category
		// would reach two levels up, beside external storage; neither file may exist.
		assertFalse(new File(base, "ZakirNaik/escape.mp3").exists());
		assertFalse(new File(base.getParentFile(), "escape.mp3").exists());
		// No notification at all, so the 404 download is reported neither as completed nor in any
		// other way.
		assertTrue(notifications().isEmpty());
	}
}
