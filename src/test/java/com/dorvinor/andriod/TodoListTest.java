package com.dorvinor.andriod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Add, act on, reorder and switch the todos of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TodoListTest {

	/**
	 * Runs MainActivity through create, start and resume; the fields below are initialized in
	 * order from it.
	 */
	private final ActivityController<MainActivity> controller =
			Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity main = controller.get();
	private final ListView list = main.getListView();

	private TodoActivity openTodo() {
		main.findViewById(R.id.main_button_todo).performClick();
		return Drive.child(main, TodoActivity.class);
	}

	private void add(String content) {
		TodoActivity todo = openTodo();
		((EditText) todo.findViewById(R.id.todo_edittext_content)).setText(content);
		todo.findViewById(R.id.todo_button_confirm).performClick();
		Drive.finish(main, todo);
	}

	/** Ticks the alarm and picks, in the date and time pickers, now moved by amount of field. */
	private void alarm(TodoActivity todo, int field, int amount) {
		Calendar at = Calendar.getInstance();
		// Calendar.getInstance uses the default time zone, so the pickers get local wall-clock
		// time; e.g. an amount of 2 on HOUR_OF_DAY is two hours from now.
		at.add(field, amount);
		todo.findViewById(R.id.todo_checkbox_alarm).performClick();
		todo.findViewById(R.id.todo_button_date).performClick();
		((DatePickerDialog) Drive.dialog()).updateDate(at.get(Calendar.YEAR),
				at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		// Drive.press also runs the looper, so the date picker's listener has run before the time
		// picker opens.
		Drive.press(DialogInterface.BUTTON_POSITIVE);
		todo.findViewById(R.id.todo_button_time).performClick();
		((TimePickerDialog) Drive.dialog()).updateTime(at.get(Calendar.HOUR_OF_DAY),
				at.get(Calendar.MINUTE));
		Drive.press(DialogInterface.BUTTON_POSITIVE);
	}

	private List<Map> stored() {
		return main.db.getTodoList("1");
	}

	private View shown(int position) {
		// The looper runs first so that posted adapter changes reach the list; then the list is
		// measured and laid out at 480 by 800, because getChildAt returns rows only after layout.
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	private String text(int position, int id) {
		return ((TextView) shown(position).findViewById(id)).getText().toString();
	}

	/** Taps the todo and picks an action of the TodoDialog: 0 done, 2 modify, 3 share, 4 delete. */
	private void act(int position, int action) {
		// Lays the list out first, so that Drive.tap finds a row view to click.
		shown(position);
		Drive.tap(list, position);
		Drive.pick(R.id.todo_dialog_listview, action);
	}

	@Test
	public void addPutsTheTodoOnTopWithItsAlarm() {
		add("first");
		TodoActivity todo = openTodo();
		((EditText) todo.findViewById(R.id.todo_edittext_content)).setText("second");
		alarm(todo, Calendar.YEAR, 1);
		todo.findViewById(R.id.todo_button_confirm).performClick();
		Drive.finish(main, todo);

		assertEquals("second", text(0, R.id.toptext));
		assertEquals("first", text(1, R.id.toptext));
		// The line under the content may show either the relative form or the absolute UTC form.
		assertTrue(text(0, R.id.bottomtext).matches("\\d+ seconds ago|from : .* utc\\."));
		assertEquals(View.VISIBLE, shown(0).findViewById(R.id.alarm).getVisibility());
		assertEquals(View.INVISIBLE, shown(1).findViewById(R.id.alarm).getVisibility());
		// The database keeps the same order as the screen, newest first.
		assertEquals("second", stored().get(0).get("content"));
		assertEquals(12, ((String) stored().get(0).get("alarm_time")).length());
		assertEquals("first", stored().get(1).get("content"));
	}

	@Test
	public void addRefusesEmptyContent() {
		TodoActivity todo = openTodo();
		todo.findViewById(R.id.todo_button_confirm).performClick();
		// Confirming with no content shows an alert, and the screen stays open.
		assertEquals(todo.getString(R.string.todo_alert_content),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(todo.isFinishing());
	}

	/** The pickers give local time, so the alarm must be later than the local clock. */
	@Test
	public void theAlarmIsCheckedAgainstTheLocalClock() {
		// The default zone is saved here and restored in finally, so later tests keep theirs.
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			TodoActivity todo = openTodo();
			((EditText) todo.findViewById(R.id.todo_edittext_content)).setText("soon");
			// New York is four or five hours behind UTC, so now plus two hours local is still
			// earlier than UTC now; it is accepted only if the check uses the local clock.
			alarm(todo, Calendar.HOUR_OF_DAY, 2);
			todo.findViewById(R.id.todo_button_confirm).performClick();
			assertTrue(todo.isFinishing());
			Drive.finish(main, todo);
			assertEquals("soon", text(0, R.id.toptext));
			assertEquals(View.VISIBLE, shown(0).findViewById(R.id.alarm).getVisibility());

			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
			todo = openTodo();
			((EditText) todo.findViewById(R.id.todo_edittext_content)).setText("late");
			// Seoul is nine hours ahead of UTC, so now minus two hours local is still seven hours
			// after UTC now; a local check must reject it as past.
			alarm(todo, Calendar.HOUR_OF_DAY, -2);
			todo.findViewById(R.id.todo_button_confirm).performClick();
			assertEquals(todo.getString(R.string.todo_alarm_msg1),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertFalse(todo.isFinishing());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void doneStrikesThroughAndUndoes() {
		add("task");
		act(0, 0);
		// Done is saved in the background, so the test waits for status D before checking the
		// strike-through.
		Drive.until(() -> "D".equals(stored().get(0).get("status")));
		TextView top = shown(0).findViewById(R.id.toptext);
		assertTrue((top.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

		act(0, 0);
		// Picking done again restores status T and clears the strike-through.
		Drive.until(() -> "T".equals(stored().get(0).get("status")));
		top = shown(0).findViewById(R.id.toptext);
		assertEquals(0, top.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
	}

	@Test
	public void colourButtonsSaveTheMark() {
		add("task");
		shown(0);
		Drive.tap(list, 0);
		// Row 1 of the dialog holds the colour buttons, which are clicked directly instead of
		// through an item click.
		Drive.row(R.id.todo_dialog_listview, 1).findViewById(R.id.color_red).performClick();
		Drive.until(() -> "R".equals(stored().get(0).get("mark")));
		// Mark R shows the content in opaque red.
		assertEquals(0xFFFF0000, ((TextView) shown(0).findViewById(R.id.toptext)).getCurrentTextColor());

		Drive.tap(list, 0);
		Drive.row(R.id.todo_dialog_listview, 1).findViewById(R.id.color_none).performClick();
		Drive.until(() -> "N".equals(stored().get(0).get("mark")));
	}

	@Test
	public void modifyOpensTheTodoFilledInAndSavesIt() {
		add("old");
		act(0, 2);
		TodoActivity todo = Drive.child(main, TodoActivity.class);
		EditText content = todo.findViewById(R.id.todo_edittext_content);
		assertEquals("old", content.getText().toString());
		content.setText("new");
		alarm(todo, Calendar.YEAR, 1);
		todo.findViewById(R.id.todo_button_confirm).performClick();
		Drive.finish(main, todo);

		assertEquals("new", text(0, R.id.toptext));
		// The screen updates at once; the stored row is saved in the background, hence the wait.
		Drive.until(() -> "new".equals(stored().get(0).get("content")));
		assertEquals(12, ((String) stored().get(0).get("alarm_time")).length());
	}

	@Test
	public void shareSendsTheContentThroughAChooser() {
		add("milk");
		act(0, 3);
		// Share starts a chooser around an ACTION_SEND intent that carries the content as text.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("milk", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void deleteAsksAndRemoves() {
		add("keep");
		add("drop");
		act(0, 4);
		Drive.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, list.getCount());

		act(0, 4);
		Drive.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list.getCount());
		assertEquals("keep", text(0, R.id.toptext));
		// The list shrinks at once; the database delete is awaited.
		Drive.until(() -> stored().size() == 1);
	}

	private void touch(int action, int position) {
		View row = shown(position);
		long now = SystemClock.uptimeMillis();
		// The touch lands 10 pixels from the left edge at the row's middle height, where it must
		// hit the row's drag icon for DndListView to start a drag.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, row.getTop() + row.getHeight() / 2, 0));
	}

	private void drag(int from, int to) {
		// The press on the source row starts the drag, the move sets the target and the lift drops
		// it.
		touch(MotionEvent.ACTION_DOWN, from);
		touch(MotionEvent.ACTION_MOVE, to);
		touch(MotionEvent.ACTION_UP, to);
	}

	@Test
	public void dragByTheNumberReordersAndSaves() {
		add("c");
		add("b");
		add("a");
		// Moving a from position 0 to 2 shifts the rows in between up: a, b, c becomes b, c, a.
		drag(0, 2);
		assertEquals("b", text(0, R.id.toptext));
		assertEquals("a", text(2, R.id.toptext));
		Drive.until(() -> "a".equals(stored().get(2).get("content")));
		assertEquals("b", stored().get(0).get("content"));
		assertEquals("c", stored().get(1).get("content"));

		// Destroying the screen and launching again shows that the new order was saved, not only
		// shown.
		main.finish();
		controller.destroy();
		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		assertEquals("b", ((Map) again.getListView().getItemAtPosition(0)).get("content"));
		assertEquals("a", ((Map) again.getListView().getItemAtPosition(2)).get("content"));
	}

	@Test
	public void doneAfterADragIsSaved() {
		add("b");
		add("a");
		// Adding b then a gives a, b; the drag makes it b, a, and marking done at position 1 must
		// then save to a.
		drag(0, 1);
		Drive.until(() -> "a".equals(stored().get(1).get("content")));
		act(1, 0);
		Drive.until(() -> "D".equals(stored().get(1).get("status")));
		assertEquals("a", stored().get(1).get("content"));
	}

	@Test
	public void spinnerSwitchesCategoryAndIsRememberedAtTheNextLaunch() {
		add("in first");
		main.db.addCategory("Work");
		// refreshAll reloads the screen so the spinner includes the category just added to the
		// database.
		main.refreshAll();
		Spinner spinner = main.findViewById(R.id.main_spinner);
		spinner.setSelection(1);
		// Selecting the second category reloads the list, which is empty for Work.
		Drive.until(() -> list.getCount() == 0);
		add("in work");
		assertEquals("in work", text(0, R.id.toptext));
		// Work was the second category created, so its code is 2.
		assertEquals(1, main.db.getTodoList("2").size());

		main.finish();
		controller.destroy();
		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Work", ((Spinner) again.findViewById(R.id.main_spinner)).getSelectedItem());
		assertEquals("in work", ((Map) again.getListView().getItemAtPosition(0)).get("content"));
	}
}
