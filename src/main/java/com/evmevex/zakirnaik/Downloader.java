/*
 * Downloads a file from a URL passed in the starting intent into a named subfolder of a fixed
 * folder on external storage, showing a progress notification and then a completion notification
 * that opens the file. onStart cleans the folder and file names, checks that both resolve inside
 * the base folder, creates the folder and starts a DownloadAsync task. The task snapshots the
 * request fields, streams the response in 1 KB chunks on a background thread, and reports
 * whole-percent progress on the UI thread. When it finishes, it cancels the progress notification
 * and stops the service for its own start id. createNotification sets the shared
 * mNotificationManager, which onProgressUpdate and onPostExecute later read.
 */
package com.evmevex.zakirnaik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class Downloader extends Service {

	private NotificationManager mNotificationManager = null;
	/**
	 * Leading and trailing slashes are needed because paths are built by plain concatenation, e.g.
	 * root + "/ZakirNaik/" + "Talks" + "/".
	 */
	private String mSDCardFolder = "/ZakirNaik/";
	private String mUrl = null;
	private String mTitle = null;
	private String mMainTitle = "";
	/**
	 * Holds the id of the latest start, which each task copies for its own stopSelf(int) call.
	 */
	private int mStartId = 0;
	Context mContext = this;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns null, so clients can only start the service.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The system restarts the service with no intent; there is nothing to download then.
		if (intent == null) {
			stopSelf();
			return;
		}
		mStartId = startId;
		mMainTitle = intent.getStringExtra("mainTitle");
		// Spaces become underscores and apostrophes are dropped. The same cleaning is applied to
		// the file title below. A missing mainTitle is empty, which is the base folder.
		if (mMainTitle == null) {
			mMainTitle = "";
		}
		mMainTitle = mMainTitle.replaceAll(" ", "_");
		mMainTitle = mMainTitle.replaceAll("'", "");

		// Create MainTitle Folder.
		File baseFolder = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ mSDCardFolder);
		File createMainTitle = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ mSDCardFolder + mMainTitle + "/");

		// allowBase is true so that an empty folder name, which resolves to the base folder
		// itself, is accepted. A name like ".." resolves above the base folder and is rejected.
		if (!isInside(baseFolder, createMainTitle, true)) {
			stopSelf();
			onDestroy();
			return;
		}

		// mkdirs also creates the base folder if it is missing. Its result is not checked, so a
		// failure surfaces only when the task opens its output stream.
		if (!createMainTitle.exists()) {
			createMainTitle.mkdirs();
		}

		mUrl = intent.getStringExtra("url");
		if (mUrl == null) {
			stopSelf();
			onDestroy();
			return;
		}
		mTitle = intent.getStringExtra("title");
		if (mTitle == null) {
			// Uses the last path segment of the URL as the name, e.g. "/media/talk 1.mp3" gives
			// "talk 1.mp3", which the cleaning below turns into "talk_1.mp3".
			try {
				URL url = new URL(mUrl);
				String filepath = url.getFile();
				filepath = filepath.substring(filepath.lastIndexOf("/") + 1);
				mTitle = filepath;
			} catch (Exception e) {
				e.printStackTrace();
				mTitle = "zakir1.mp3";
			}
		}
		mTitle = mTitle.replaceAll(" ", "_");
		mTitle = mTitle.replaceAll("'", "");
		// allowBase is false, so the file must lie strictly inside the folder. An empty title,
		// such as one from a URL ending in "/", resolves to the folder itself and is rejected.
		if (!isInside(createMainTitle, new File(createMainTitle, mTitle), false)) {
			stopSelf();
			onDestroy();
			return;
		}
		// The task reads the cleaned folder name back as strings[0].
		new DownloadAsync().execute(mMainTitle);
	}

	/**
	 * Canonical paths resolve ".", ".." and symlinks before comparing. The separator is appended
	 * so that "/x/ZakirNaik2" does not count as inside "/x/ZakirNaik". Any IOException counts as
	 * outside.
	 */
	private boolean isInside(File base, File target, boolean allowBase) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return (allowBase && targetPath.equals(basePath))
					|| targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	class DownloadAsync extends AsyncTask<String, Integer, Void> {
		/**
		 * Set from Content-Length, which is -1 when the server sends no length.
		 */
		int mFileLength = 0;
		int ID = 134475;
		private Notification mNotification = null;

		private String mMainMainTitle = "";
		/**
		 * Set in the catch block and read in onPostExecute after the background work ends.
		 */
		private boolean mFailed = false;

		// Each task keeps the request it was started for, since the next start changes the
		// service's fields while this one is still queued or running.
		private final String mUrl = Downloader.this.mUrl;
		private final String mTitle = Downloader.this.mTitle;
		private final int mStartId = Downloader.this.mStartId;

		@Override
		protected Void doInBackground(String... strings) {
			try {
				mMainMainTitle = strings[0];

				// A fresh id per task lets each download's progress and completion notifications
				// replace only that download's own.
				ID = (new Random()).nextInt();

				URL url = new URL(mUrl);

				String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				path += mSDCardFolder + mMainMainTitle + "/";

				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				c.setDoInput(true);
				c.connect();

				// Opening the stream truncates any existing file of the same name in the folder.
				FileOutputStream fos = new FileOutputStream(new File(path,
						mTitle));
				InputStream inStream = c.getInputStream();

				mFileLength = c.getContentLength();
				// Must run before the loop, because onProgressUpdate dereferences mNotification
				// and mNotificationManager.
				createNotification();
				byte[] buffer = new byte[1024];
				int len = 0;
				int received = 0;

				int prev = 0;
				while ((len = inStream.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					received += len;

					// e.g. 51200 of 102400 bytes received gives 50.
					int progress = (int) ((double) received / mFileLength * 100);

					// Publishes only when the whole percent changes, which limits notification
					// updates to about 100 per file. An unknown length (-1) publishes none.
					if (mFileLength > 0 && prev != progress) {
						publishProgress(progress);
						prev = progress;
					}
				}
				fos.close();
				inStream.close();
				c.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				mFailed = true;
				// An empty or partial file would pass for a saved talk.
				new File(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ mSDCardFolder + mMainMainTitle + "/", mTitle).delete();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			mNotification.contentView.setProgressBar(R.id.progress, 100,
					progress[0], false);
			mNotification.contentView.setTextViewText(R.id.text, progress[0]
					+ "% " + mTitle);
			mNotificationManager.notify(ID, mNotification);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mNotificationManager != null) {
				// The manager is still null if the failure happened before createNotification ran,
				// e.g. when connect throws on the first download.
				mNotificationManager.cancel(ID);
			}
			// A failed download is not reported as completed.
			if (!mFailed) {
				showNotification(false);
			}
			// stopSelf(int) stops the service only if no later start has arrived, so a newer
			// download keeps running.
			stopSelf(mStartId);
		}

		/**
		 * Replaces the progress notification under the same ID with one that opens the file
		 * through ACTION_VIEW. onPostExecute passes false, which gives the completed texts.
		 */
		public void showNotification(boolean abort) {
			String ns = Context.NOTIFICATION_SERVICE;
			// This local manager shadows the service field and is fetched fresh.
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

			int icon = R.drawable.icon;
			CharSequence tickerText = mTitle + " download completed.";
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);

			CharSequence contentTitle = "Download completed";
			CharSequence contentText = mTitle;

			// Aborted download
			if (abort) {
				contentTitle = "Download aborted";
				contentText = "File Already Present. Clik to play.";
			}

			// The extension is taken from the URL, not the saved name. An unknown extension yields
			// a null MIME type.
			String extension = MimeTypeMap.getFileExtensionFromUrl(mUrl);
			String mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension);

			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			path += mSDCardFolder + mMainMainTitle + "/";

			Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
			Uri raw_uri = Uri.parse("file:///" + path + mTitle);
			mediaIntent.setDataAndType(raw_uri, mimeType);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					0, mediaIntent, 0);

			notification.setLatestEventInfo(mContext, contentTitle,
					contentText, contentIntent);
			mNotificationManager.notify(ID, notification);
		}

		public void createNotification() {
			String ns = Context.NOTIFICATION_SERVICE;
			mNotificationManager = (NotificationManager) getSystemService(ns);

			// Uses the system download icon, with the app name as the ticker.
			int icon = android.R.drawable.stat_sys_download;
			CharSequence tickerText = getString(R.string.app_name);
			long when = System.currentTimeMillis();

			mNotification = new Notification(icon, tickerText, when);

			// Builds the custom progress layout starting at 0%, which onProgressUpdate then
			// updates in place.
			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.progress_noti);
			contentView.setProgressBar(R.id.progress, 100, 0, false);
			contentView.setTextViewText(R.id.text, 0 + "% " + mTitle);
			mNotification.contentView = contentView;

			String extension = MimeTypeMap.getFileExtensionFromUrl(mUrl);
			String mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension);

			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			path += mSDCardFolder + mMainMainTitle + "/";

			Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
			Uri raw_uri = Uri.parse("file:///" + path + mTitle);
			mediaIntent.setDataAndType(raw_uri, mimeType);

			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					0, mediaIntent, 0);

			mNotification.contentIntent = contentIntent;

			mNotificationManager.notify(ID, mNotification);
		}
	}
}
