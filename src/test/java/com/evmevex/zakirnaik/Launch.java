package com.evmevex.zakirnaik;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the app in Robolectric against the content server's stand-in and prints its list. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Network.online();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Network.idleUntil(() -> activity.mAdapter.getCount() > 0 && !activity.mProgressDialog.isShowing());
		ListView list = activity.getListView();
		for (int row = 1; row < list.getChildCount(); row++) {
			System.out.println(ScreensTest.text(list, row, R.id.titleTV) + ": " + ScreensTest.text(list, row, R.id.descTV));
		}
	}
}
