package org.alnotro.mytodo.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ordering rules of todos and categories. */
@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * open() returns the adapter itself, so it is ready for use here.
	 */
	private final DbAdapter db = new DbAdapter(app).open();

	private List<String> contents(String categoryCode) {
		List<String> result = new ArrayList<String>();
		for (Object todo : db.getTodoList(categoryCode)) {
			result.add((String) ((Map) todo).get("content"));
		}
		return result;
	}

	private List<String> categoryNames() {
		List<String> result = new ArrayList<String>();
		for (Map category : db.getCategoryList()) {
			result.add(category.get("category_code") + ":" + category.get("category_name"));
		}
		return result;
	}

	/** Todos id 1 to n at seq 1 to n, contents "t1" to "tn", in category 1. */
	private void todos(int n) {
		for (int i = 1; i <= n; i++) {
			Map<String, String> todo = new HashMap<String, String>();
			todo.put("usr", "android");
			todo.put("id", "" + i);
			todo.put("seq", "" + i);
			todo.put("content", "t" + i);
			todo.put("status", "T");
			todo.put("category_code", "1");
			// Inserted with _createTodo, so id and seq are exactly as set above.
			db._createTodo(todo);
		}
	}

	@Test
	public void newTodoGoesOnTopOfItsCategoryOnly() throws Exception {
		assertEquals(1, db.getNextTodoId());
		db.addTodo("1", "a", "", "N");
		db.addTodo("2", "x", "", "N");
		db.addTodo("1", "b", "", "N");
		db.addTodo("2", "y", "", "N");
		db.addTodo("1", "c", "", "N");
		assertEquals(List.of("c", "b", "a"), contents("1"));
		assertEquals(List.of("y", "x"), contents("2"));
	}

	@Test
	public void moveTodoShiftsTheRowsInBetween() {
		todos(4);
		// Moves the first row to position 2: t1, t2, t3, t4 becomes t2, t3, t1, t4, with the rows
		// between shifting up one.
		db._moveTodo(0, 2, 1, 1, 3, 3);
		assertEquals(List.of("t2", "t3", "t1", "t4"), contents("1"));
		// Moves the last row to the top: t2, t3, t1, t4 becomes t4, t2, t3, t1.
		db._moveTodo(3, 0, 4, 4, 1, 2);
		assertEquals(List.of("t4", "t2", "t3", "t1"), contents("1"));
	}

	@Test
	public void updateTodoMovesOrEditsButNotBoth() {
		todos(3);
		Map<String, String> move = new HashMap<String, String>();
		move.put("id", "1");
		move.put("content", "edited");
		move.put("fr", "0");
		move.put("to", "2");
		move.put("category", "1");
		db.updateTodo(move);
		assertEquals(List.of("t2", "t3", "t1"), contents("1"));

		move.remove("fr");
		move.put("done_date", "20260101000000");
		db.updateTodo(move);
		assertEquals(List.of("t2", "t3", "edited"), contents("1"));
		assertEquals("D", db.getTodo("1").get("status"));
	}

	@Test
	public void categoryMovesStopAtTheEndsAndCarryTheirTodos() throws Exception {
		db.addCategory("A");
		db.addCategory("B");
		db.addTodo("1", "of A", "", "N");
		// Moving the first category up with -1 and the last one down with 1 both leave the order
		// unchanged.
		db.updateCategory("1", "A", "-1");
		db.updateCategory("2", "B", "1");
		assertEquals(List.of("1:A", "2:B"), categoryNames());

		db.updateCategory("1", "A", "1");
		assertEquals(List.of("1:B", "2:A"), categoryNames());
		assertEquals(List.of("of A"), contents("2"));
		assertEquals(List.of(), contents("1"));
	}

	@Test
	public void addCategoryNumbersFromTheHighestCode() {
		Map<String, String> category = new HashMap<String, String>();
		category.put("usr", "android");
		category.put("category_code", "5");
		category.put("category_name", "Five");
		db._createCategory(category);
		// The new category is numbered one past the highest code, so after 5 comes 6.
		db.addCategory("Next");
		assertEquals(List.of("5:Five", "6:Next"), categoryNames());
	}

	@Test
	public void anOlderDatabaseIsMadeAnew() {
		db.addCategory("Old");
		db.close();
		SQLiteDatabase older = app.openOrCreateDatabase("mytodo_data", Context.MODE_PRIVATE, null);
		// Marking the database file as version 1 makes the next open treat it as older; the
		// reopened adapter then has no categories.
		older.setVersion(1);
		older.close();
		DbAdapter upgraded = new DbAdapter(app).open();
		assertEquals(0, upgraded.getCategoryList().size());
		upgraded.addCategory("New");
		assertEquals("New", upgraded.getCategoryList().get(0).get("category_name"));
	}
}
