/*
 * Shows a list of program entries passed in through the launching intent, under a header image,
 * and lets the user play, save or share each one from a popup of buttons. onCreate reads the
 * "program" list and the "title", and both the adapter and the network task read them later.
 * Tapping a row opens DemoPopupWindow for that entry. Its Play and Save buttons run
 * InternetChecker, which checks connectivity off the UI thread and then, back on the UI thread,
 * either plays a local copy or the link, or starts the Downloader service. Local files are looked
 * up under external storage, in a folder named after the main title with spaces turned into
 * underscores and apostrophes removed.
 */
package com.evmevex.zakirnaik;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class SubCategoryActivity extends ListActivity {

	/**
	 * Replaced in onCreate by the intent's "program" extra; the adapter and the click handler both
	 * index into this list, so it is shared state for them.
	 */
	ArrayList<Program> mProgramParts = new ArrayList<Program>();
	private String mSDCardFolder = "/ZakirNaik/";
	private String mMainTitle = "";
	Context mContext = this;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mProgramParts = getIntent().getParcelableArrayListExtra("program");
		// Appending "" turns a missing extra into the text "null" rather than a null reference, so
		// the later replaceAll calls on mMainTitle do not throw.
		mMainTitle = getIntent().getStringExtra("title") + "";
		setTitle(mMainTitle);

		ListView thisList = getListView();
		thisList.setFastScrollEnabled(true);
		thisList.setBackgroundColor(Color.WHITE);
		thisList.setCacheColorHint(Color.WHITE);

		// The divider fades from transparent at both ends to blue in the middle.
		thisList.setDivider(new GradientDrawable(
				Orientation.RIGHT_LEFT, new int[] {
						Color.parseColor("#00FFFFFF"), Color.parseColor("#558AD8"),
						Color.parseColor("#00FFFFFF") }));
		thisList.setDividerHeight(2);
		
		thisList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the header image
				if (position > 0) {
					// Subtract one to undo the header's shift; for example, tapping the first data
					// row gives position 1 and selects mProgramParts.get(0).
					DemoPopupWindow menu = new DemoPopupWindow(view, mProgramParts.get(position - 1));
					menu.showLikeQuickAction();
				}
			}
		});
		
		ImageView headerIV = new ImageView(this);
		headerIV.setBackgroundResource(R.drawable.head);
		// The header is added before setAdapter, which older ListView versions require.
		thisList.addHeaderView(headerIV);
		thisList.setHeaderDividersEnabled(false);
		
		MyProgramListAdapter adapter = new MyProgramListAdapter();
		thisList.setAdapter(adapter);
	}

	protected void displayToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Derives a MIME type from the URL's extension, so "talk.mp3" gives "mp3" and then an audio
	 * type, and asks another app to view the URI with that type; if no app can handle it,
	 * startActivity throws and the catch shows "unable to play".
	 */
	private void playSpeech(String url) {
		try {
			String exten = MimeTypeMap.getFileExtensionFromUrl(url);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(exten);
			Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
			Uri raw_uri = Uri.parse(url);
			mediaIntent.setDataAndType(raw_uri, mimeType);
			startActivity(mediaIntent);
		} catch (Exception e) {
			e.printStackTrace();
			displayToast("unable to play");
		}
	}

	/**
	 * Builds a plain-text share intent holding the title and link, then lets the user pick an app
	 * from a chooser; the body is the message followed by a fixed footer.
	 */
	private void shareSpeech(String title, String link) {
		
		String xtraMsg = "\n\n\nsend via Dr Zakir Naik Android App.";
		String msg = "Here is an interesting talk by Dr Zakir Naik.\n\n";
		msg += "Title :- " + title + "\n";
		msg += "Link :- " + link;		
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "" });
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Zakir Naik talk "
				+ title);
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg + xtraMsg);
		startActivity(Intent.createChooser(sendIntent, "Send mail..."));
	}

	/**
	 * Runs only the network check in doInBackground and does the file work, playback or download
	 * start in onPostExecute on the UI thread. It expects exactly three string params: action,
	 * title and link.
	 */
	class InternetChecker extends AsyncTask<String, Integer, Boolean> {
		String which = "play";
		String mTitle = "";
		String mLink = "";

		@Override
		protected Boolean doInBackground(String... params) {
			which = params[0];
			mTitle = params[1];
			mLink = params[2];
			return isNetworkAvailable();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Any action other than "play", case-insensitively, takes the save branch.
			if (which.equalsIgnoreCase("play")) {
				// Filename example: the title "Peace in Islam's Age" becomes
				// "Peace_in_Islams_Age.mp3".
				String name = mTitle;
				name = name.replaceAll(" ", "_");
				name = name.replaceAll("'", "");
				name += ".mp3";

				String folder = mMainTitle;
				folder = folder.replaceAll(" ", "_");
				folder = folder.replaceAll("'", "");

				String extStorage = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				String destinationFolder = extStorage + mSDCardFolder + folder
						+ "/";

				// mkdir creates only the last folder; if its parent is missing it fails, and the
				// lookup below then finds no file.
				File mp3Path = new File(destinationFolder);
				if (!mp3Path.exists()) {
					mp3Path.mkdir();
				}				
				
				File localFile = new File(destinationFolder, name);
				// A saved copy plays even without a connection; the network result matters only
				// when there is no local file.
				if (localFile.exists()) {
					playSpeech("file:///" + destinationFolder + name);
				} else {
					if (result) {
						playSpeech(mLink);
					} else {
						displayToast("Subahana Allah, No Internet Connection! Can't play");
					}
				}

			} else {
				// Saving needs the connection check to pass; otherwise only a toast is shown.
				if (result) {
					String url = mLink;
					String filename = mTitle;

					String folder = mMainTitle;
					folder = folder.replaceAll(" ", "_");
					folder = folder.replaceAll("'", "");
					filename = filename.replaceAll(" ", "_");
					filename = filename.replaceAll("'", "");

					String extStorage = Environment
							.getExternalStorageDirectory().getAbsolutePath();
					String destinationFolder = extStorage + mSDCardFolder + folder
							+ "/";
					String name = filename;
					if (name == null) {
						try {
							URL u = new URL(url);
							String outputFile = u.getFile();
							outputFile = outputFile.substring(outputFile
									.lastIndexOf("/") + 1);
							name = outputFile;
						} catch (Exception e) {
							e.printStackTrace();
							name = "zakir1.mp3";
						}
					}
					// The same naming rule as the play branch, so a file saved here is found by
					// Play later.
					name += ".mp3";
					
					File localFile = new File(destinationFolder, name);
					// An existing file opens a confirmation dialog instead of starting the service
					// straight away.
					if (localFile.exists()) {
						displayDownloadAgain(name, url);						
					} else {
						// Downloader gets the link, the file name with ".mp3", and the raw main
						// title rather than the underscored folder name.
						Intent intent = new Intent(mContext, Downloader.class);
						intent.putExtra("url", url + "");
						intent.putExtra("title", name + "");
						intent.putExtra("mainTitle", mMainTitle);
						startService(intent);
						displayToast("Masha Allah , Saving..please wait..");
					}

				} else {
					displayToast("Subahana Allah, No Internet Connection! Can't save.");
				}
			}
		}
	}

	private boolean isNetworkAvailableOld() {
		ConnectivityManager mConnMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnMan.getActiveNetworkInfo();
		return info == null ? false : info.isConnected();
	}

	/**
	 * Counts the device as online only if a connection to the fixed URL returns HTTP 200.
	 * Redirects and other codes count as offline, and the connect step has a 5-second timeout.
	 * This is network I/O, so it must run off the UI thread, as InternetChecker does.
	 */
	public boolean isNetworkAvailable() {
		boolean connected = false;
		try {
			URL url = new URL("http://www.appmaker.example");
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.setConnectTimeout(5000);
			urlc.connect();
			connected = (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
			urlc.disconnect();
		} catch (MalformedURLException e1) {
			connected = false;
		} catch (IOException e) {
			connected = false;
		}
		return connected;
	}

	/**
	 * Asks whether to replace an existing file. Yes deletes it and sends the same Downloader
	 * request as the save branch, while No only closes the dialog. Because the dialog is not
	 * cancelable, the user must pick one.
	 */
	private void displayDownloadAgain(final String filename, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("File exits, Do you want download it again?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// delete file and download again

						String folder = mMainTitle;
						folder = folder.replaceAll(" ", "_");
						folder = folder.replaceAll("'", "");

						String extStorage = Environment
								.getExternalStorageDirectory().getAbsolutePath();
						String destinationFolder = extStorage + mSDCardFolder + folder
								+ "/";

						File f = new File(destinationFolder, filename);
						f.delete();

						Intent intent = new Intent(getApplicationContext(), Downloader.class);
						intent.putExtra("url", url + "");
						intent.putExtra("title", filename + "");
						intent.putExtra("mainTitle", mMainTitle);
						startService(intent);
						displayToast("Masha Allah , Saving..please wait..");
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Adapter over mProgramParts; the ListView adds the header itself, so positions here start at
	 * 0 for the first program.
	 */
	class MyProgramListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mProgramParts.size();
		}

		@Override
		public Program getItem(int position) {
			return mProgramParts.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout listItemView;

			// A recycled view is reused as is and only a new LinearLayout gets list_row inflated
			// into it; every field below is reset on each call, so reuse shows no stale data.
			if (convertView == null) {
				listItemView = new LinearLayout(getApplicationContext());
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(R.layout.list_row, listItemView, true);
			} else {
				listItemView = (LinearLayout) convertView;
			}

			Program program = mProgramParts.get(position);

			TextView title = listItemView.findViewById(R.id.titleTV);
			TextView desc = listItemView.findViewById(R.id.descTV);
			ImageView icon = listItemView.findViewById(R.id.type);
			title.setBackgroundDrawable(new GradientDrawable(
					Orientation.TOP_BOTTOM, new int[] {
							Color.parseColor("#558AD8"), Color.parseColor("#00FFFFFF"),
							Color.parseColor("#558AD8") }));
			title.setTextColor(Color.parseColor("#558AD8"));
			title.setGravity(Gravity.LEFT);
			title.setPadding(10, 0, 0, 0);
			title.setText(Html.fromHtml("<B>" + program.getTitle() + "</B>"));

			// Appending "" shows the text "null" for a missing description.
			desc.setText(program.getDesc() + "");

			// A type of "audio" in any case gets the speaker icon, and any other value gets the
			// gallery icon.
			if (program.getType().equalsIgnoreCase("audio")) {
				icon.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
			} else {
				icon.setImageResource(android.R.drawable.ic_menu_gallery);
			}

			return listItemView;
		}

	}

	/**
	 * Popup anchored on the tapped row and tied to one Program; its onCreate wires buttons in the
	 * layout to this listener.
	 */
	class DemoPopupWindow extends BetterPopupWindow implements OnClickListener {

		private Program selectedProgram = null;

		public DemoPopupWindow(View anchor, Program which) {
			super(anchor);
			this.selectedProgram = which;
		}

		@Override
		protected void onCreate() {
			// inflate layout
			LayoutInflater inflater = (LayoutInflater) this.anchor.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ViewGroup root = (ViewGroup) inflater.inflate(
					R.layout.popup_grid_layout, null);

			// setup button events
			int icount = root.getChildCount();
			// Only buttons that are direct children of top-level TableRows get the listener;
			// buttons nested deeper stay unwired.
			for (int i = 0; i < icount; i++) {
				View v = root.getChildAt(i);

				if (v instanceof TableRow) {
					TableRow row = (TableRow) v;
					int jcount = row.getChildCount();

					for (int j = 0; j < jcount; j++) {
						View item = row.getChildAt(j);
						if (item instanceof Button) {
							Button b = (Button) item;
							b.setOnClickListener(this);
						}
					}
				}
			}

			// set the inflated view as what we want to display
			this.setContentView(root);
		}

		@Override
		public void onClick(View v) {

			// The action is chosen by the button's label, case-insensitively: "Play", "Save", and
			// any other label shares.
			Button b = (Button) v;
			// Dismisses first, so the popup is gone before a toast, dialog or another app appears.
			dismiss();
			String which = b.getText() + "";

			if (which.equalsIgnoreCase("Play")) {
				Toast.makeText(mContext, "playing..", Toast.LENGTH_LONG).show();
				new InternetChecker().execute("play", selectedProgram.getTitle(), selectedProgram.getLink());
			} else if (which.equalsIgnoreCase("Save")) {
				new InternetChecker().execute("save", selectedProgram.getTitle(), selectedProgram.getLink());
			} else {
				shareSpeech(selectedProgram.getTitle(), selectedProgram.getLink());
			}			
		}
	}

}
