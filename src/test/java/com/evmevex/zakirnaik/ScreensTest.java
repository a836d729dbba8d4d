/*
 * Checks both list screens right after setup: MainActivity starts with only its image header and
 * an empty adapter, and SubCategoryActivity titles itself and lists the talks from its intent
 * extras. talk and text are helpers that the other tests reuse.
 */
package com.evmevex.zakirnaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void mainActivityOpensWithHeaderAndEmptyList() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.getListView();
		// The header is counted apart from the adapter, which is why data rows start at index 1
		// throughout the tests.
		assertEquals(1, list.getHeaderViewsCount());
		assertTrue(list.getChildAt(0) instanceof ImageView);
		assertEquals(0, activity.mAdapter.getCount());
	}

	@Test
	public void subCategoryActivityShowsTitleAndTalks() {
		ArrayList<Program> talks = new ArrayList<Program>();
		talks.add(talk("First talk", "About the first"));
		talks.add(talk("Second talk", "About the second"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubCategoryActivity.class)
				.putParcelableArrayListExtra("program", talks)
				.putExtra("title", "Lectures");

		SubCategoryActivity activity = Robolectric.buildActivity(SubCategoryActivity.class, intent).setup().get();
		assertEquals("Lectures", activity.getTitle().toString());
		ListView list = activity.getListView();
		// Three children: the header plus the two talks.
		assertEquals(3, list.getChildCount());
		for (int i = 0; i < 2; i++) {
			assertEquals(talks.get(i).getTitle(), text(list, i + 1, R.id.titleTV));
			assertEquals(talks.get(i).getDesc(), text(list, i + 1, R.id.descTV));
		}
	}

	static Program talk(String title, String desc) {
		Program program = new Program();
		program.setTitle(title);
		// The link is derived from the title, with letters in lower case and spaces turned into
		// underscores, so "First talk" ends in first_talk.mp3.
		program.setLink("http://maker.example/talks/" + title.toLowerCase().replace(' ', '_') + ".mp3");
		program.setType("audio");
		program.setDesc(desc);
		return program;
	}

	/**
	 * getChildAt sees only views that are laid out; a row or id that is not present fails with a
	 * NullPointerException.
	 */
	static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}
}
