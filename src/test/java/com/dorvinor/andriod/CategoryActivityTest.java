/*
 * Each test gets a fresh MainActivity and opens the categories screen from its menu. The helpers
 * press the plus button, fill in the name dialog, or tap a row and pick an action from its popup.
 * They then compare the names the list shows with the names the database holds. Background work is
 * not awaited, so these checks rely on category changes being visible as soon as the dialog's
 * button has been handled.
 */
package com.dorvinor.andriod;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The categories screen, opened from MainActivity's options menu. */
@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

	private final ActivityController<MainActivity> controller =
			Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity main = controller.get();
	/**
	 * Field initializers run in declaration order, so main exists before open() uses it and the
	 * screen exists before list reads it.
	 */
	private final CategoryActivity screen = open();
	private final ListView list = screen.getListView();

	private CategoryActivity open() {
		shadowOf(main).clickMenuItem(MainActivityTest.Menu.CATEGORY);
		// The menu click only records the request to start the screen; Drive.child checks that it
		// is a CategoryActivity and builds it from that intent.
		return Drive.child(main, CategoryActivity.class);
	}

	private List<String> shown() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add((String) list.getItemAtPosition(i));
		}
		return names;
	}

	private List<String> stored() {
		List<String> names = new ArrayList<String>();
		for (Map category : screen.db.getCategoryList()) {
			names.add((String) category.get("category_name"));
		}
		return names;
	}

	/** Types a name into the name dialog shown last and confirms it. */
	private void name(String name, String shownBefore) {
		EditText text = Drive.dialog().findViewById(R.id.category_create_dialog_edittext_categoryname);
		// The dialog comes prefilled: empty for a new category, the current name when renaming.
		assertEquals(shownBefore, text.getText().toString());
		text.setText(name);
		Drive.press(AlertDialog.BUTTON_POSITIVE);
	}

	private void add(String name) {
		screen.findViewById(R.id.category_button_plus).performClick();
		name(name, "");
	}

	/** Taps a category and picks 0 up, 1 down, 2 rename or 3 delete in its popup. */
	private void act(int position, int action) {
		list.performItemClick(null, position, position);
		Drive.pick(R.id.category_dialog_listview, action);
	}

	@Test
	public void plusAddsAtTheEndAndTheMainScreenReloads() {
		add("Work");
		assertEquals(List.of("Category1", "Work"), shown());
		assertEquals(List.of("Category1", "Work"), stored());

		screen.finish();
		// Pausing and resuming the main screen makes its spinner pick up the category added
		// meanwhile, so two entries are expected.
		controller.pause().resume();
		Spinner spinner = main.findViewById(R.id.main_spinner);
		assertEquals(2, spinner.getCount());
		assertEquals("Work", spinner.getItemAtPosition(1));
	}

	@Test
	public void renameSavesTheNewName() {
		act(0, 2);
		name("Home", "Category1");
		assertEquals(List.of("Home"), shown());
		assertEquals(List.of("Home"), stored());
	}

	@Test
	public void deleteAsksThenRemovesTheCategoryAndItsTodos() throws Exception {
		add("Work");
		screen.db.addTodo("2", "report", "", "N");
		act(1, 3);
		// The negative button cancels the delete, leaving both categories shown.
		Drive.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of("Category1", "Work"), shown());

		act(1, 3);
		Drive.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Category1"), shown());
		assertEquals(List.of("Category1"), stored());
		assertEquals(0, screen.db.getTodoList("2").size());
	}

	@Test
	public void upAndDownSwapWithTheNeighbourButNotPastTheEnds() {
		add("Work");
		add("Home");
		// Up on the first row and down on the last row do nothing, so the order stays as it was
		// added.
		act(0, 0);
		act(2, 1);
		assertEquals(List.of("Category1", "Work", "Home"), shown());

		// Up on Home at position 2 swaps it with Work, and down on the first row then swaps it
		// with Category1.
		act(2, 0);
		assertEquals(List.of("Category1", "Home", "Work"), shown());
		act(0, 1);
		assertEquals(List.of("Home", "Category1", "Work"), shown());
		assertEquals(List.of("Home", "Category1", "Work"), stored());
	}
}
