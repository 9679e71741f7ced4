/*
 * Starts MainActivity the way the launcher does and checks its first screen against a fresh
 * database. It also follows the help menu item into HelpActivity. Menu holds the item ids that
 * these tests and the other screen tests click.
 */
package com.dorvinor.andriod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start and the help screen, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchShowsCategory1AndAnEmptyList() {
		// setupActivity runs the activity through create, start and resume, so the first screen is
		// fully built before it is checked.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Spinner spinner = main.findViewById(R.id.main_spinner);
		assertEquals(1, spinner.getCount());
		assertEquals("Category1", spinner.getSelectedItem());
		assertEquals(0, main.getListView().getCount());
	}

	@Test
	public void helpShowsTheHelpPageAndConfirmCloses() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(Menu.HELP);
		// The menu click only records the intent; the test builds HelpActivity from it to check
		// the target class.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());

		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
		WebView web = help.findViewById(R.id.help_webview);
		// Robolectric's WebView shadow records the last URL instead of fetching it, so no network
		// is needed.
		assertEquals(help.getString(R.string.help_url), shadowOf(web).getLastLoadedUrl());
		help.findViewById(R.id.help_button_confirm).performClick();
		assertTrue(help.isFinishing());
	}

	/** MainActivity's option menu item ids (Menu.FIRST and on). */
	static class Menu {
		/**
		 * These ids must match the ones MainActivity gives its option items, because clickMenuItem
		 * finds an item by its id.
		 */
		static final int SETUP = android.view.Menu.FIRST;
		static final int CATEGORY = android.view.Menu.FIRST + 1;
		static final int HELP = android.view.Menu.FIRST + 2;
	}
}
