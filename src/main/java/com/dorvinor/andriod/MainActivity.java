package com.dorvinor.andriod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.alnotro.mytodo.database.BackgroundJob;
import org.alnotro.mytodo.database.DbAdapter;
import org.alnotro.mytodo.openapi.MyOpenAPI;
import org.alnotro.tools.Util;
import org.alnotro.tools.openapi.OpenAPIException;
import org.alnotro.tools.view.DndListView;

public class MainActivity extends ListActivity implements
		DndListView.DragListener, DndListView.DropListener {

	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching dialog once per id until
	 * removeDialog drops it.
	 */
	private static final int DIALOG_DELETE_ID = 0;
	private static final int DIALOG_TODO_ID = 1;
	private static final int DIALOG_SYNC_ID = 2;
	private static final int DIALOG_SYNC_UPDATE_ID = 3;
	/**
	 * Building this dialog also starts the sync thread, so handlerSync removes it after each sync
	 * and the next showDialog builds it again.
	 */
	private static final int DIALOG_PROGRESS_SYNC_ID = 100;

	private static final int MENU_SETUP_ID = Menu.FIRST;
	private static final int MENU_CATEGORY_ID = Menu.FIRST + 1;
	private static final int MENU_HELP_ID = Menu.FIRST + 2;
	private static final int MENU_SYNC_ID = Menu.FIRST + 3;

	private static final int ACTIVITY_SETUP = 0;
	private static final int ACTIVITY_TODO_CREATE = 1;
	private static final int ACTIVITY_TODO_UPDATE = 2;
	private static final int ACTIVITY_CATEGORY = 3;

	private static final int ACTIVITY_HELP = 4;

	/**
	 * _sync acts only on the first two values; for any other value it returns an empty bundle.
	 */
	public static final int SYNC_TYPE_ANDROID_TO_WEB = 0;
	public static final int SYNC_TYPE_WEB_TO_ANDROID = 1;
	public static final int SYNC_TYPE_AUTO = 2;

	/**
	 * Read by _sync on the sync thread, so it must be set before
	 * showDialog(DIALOG_PROGRESS_SYNC_ID) starts that thread.
	 */
	public int currentSyncType = SYNC_TYPE_ANDROID_TO_WEB;

	public DbAdapter db;

	public static final String PREFS_NAME = "MyPrefsFile";
	public static boolean CATEGORY_UPDATE = false;
	public static boolean IS_START_ACTIVITY = true;

	public static int NEED_WEB_UPDATE = 0;

	private Button btnTodo;
	private DndListView listView;

	/**
	 * Category rows with category_code and category_name; an index here matches the spinner
	 * position and the categoryAdapter index.
	 */
	private List<Map> categoryList;

	private TodoAdapter todoAdapter;

	private Map<String, List> todoListHolder;

	private Map<String, String> currentTodo;

	private SharedPreferences settings;
	/**
	 * Index into categoryList for the shown category, and the value saved to preferences on
	 * finish.
	 */
	private int currentCategoryPosition = 0;

	private Spinner spinner;
	private ArrayAdapter categoryAdapter;

	/**
	 * Set by the first drag report; drop ignores drops that come with no earlier drag.
	 */
	private boolean isDnd = false;

	ProgressDialog progressSyncDialog;
	ProgressSyncThread progressSyncThread;

	public void toastAlert(String msg) {
		Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
	}

	// 익명 inner 클래스 패턴!!!
	final Handler handlerSync = new Handler() {
		// Runs on the UI thread, since the handler is built with the activity, and gets the bundle
		// that ProgressSyncThread sends with msg and success.
		public void handleMessage(Message msg) {
			// Dismiss and then remove, so the next sync gets a new dialog and a new thread from
			// onCreateDialog.
			dismissDialog(DIALOG_PROGRESS_SYNC_ID);
			removeDialog(DIALOG_PROGRESS_SYNC_ID);
			Bundle data = msg.getData();
			if (data.getBoolean("success")) {
				refreshAll();
			}
			toastAlert(data.getString("msg"));
		}
	};

	@Override
	public void onDestroy() {

		// isFinishing is false when the activity is destroyed only to be recreated, for example on
		// a change of language (the manifest keeps it through a turn of the device). In that case
		// the database stays open, the position is not saved, and IS_START_ACTIVITY records that
		// the next onCreate is a restart.
		if (isFinishing()) {

			if (db != null) {
				db.close();
			}
			saveCategoryPosition();
			IS_START_ACTIVITY = true;
		} else {
			IS_START_ACTIVITY = false;
		}

		super.onDestroy();
	}

	public void saveCategoryPosition() {
		// commit writes at once, so the position is on disk before the activity is gone.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("category.position", currentCategoryPosition);
		editor.commit();
	}

	public int getSavedCategoryPosition() {
		return settings.getInt("category.position", 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		int currentTodoPosition = getCurrentTodoList().indexOf(currentTodo);
		savedInstanceState.putInt("currentCategoryPosition",
				currentCategoryPosition);
		savedInstanceState.putInt("currentTodoPosition", currentTodoPosition);

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Preferences must be loaded before refreshCategoryList, which reads the OpenAPI key from
		// them.
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		{
			db = new DbAdapter(this);
			// The database must be open before refreshCategoryList reads categories; onDestroy
			// closes it only when finishing.
			db.open();
			setContentView(R.layout.main_activity);
		}

		this.todoListHolder = new HashMap<String, List>();

		categoryAdapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item);
		categoryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Fills categoryList and categoryAdapter, and on an empty table may download from the web
		// on this thread before the screen shows.
		this.refreshCategoryList();

		spinner = (Spinner) findViewById(R.id.main_spinner);
		spinner.setAdapter(categoryAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				currentCategoryPosition = position;
				todoAdapter.clear();
				todoAdapter.notifyDataSetChanged();
				refreshTodoList();
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		todoAdapter = new TodoAdapter(this, R.layout.todo,
				new ArrayList<Map>());
		// android.R.id.list is the id ListActivity needs, and the layout makes it a DndListView so
		// drag and drop reports reach this class.
		listView = (DndListView) findViewById(android.R.id.list);
		listView.setAdapter(todoAdapter);
		listView.setItemsCanFocus(true);

		btnTodo = (Button) findViewById(R.id.main_button_todo);
		btnTodo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				createTodo();
			}
		});

		registerForContextMenu(getListView());

		listView.setDragListener(this);
		listView.setDropListener(this);

		// Selects the position saved at the last finish; the selection listener then sets
		// currentCategoryPosition and loads the list.
		spinner.setSelection(getSavedCategoryPosition());

		// Restore previous state (selected category and todo)
		if (savedInstanceState != null) {
			// The bundle from onSaveInstanceState wins over the saved preference for the position
			// used here.
			currentCategoryPosition = savedInstanceState.getInt("currentCategoryPosition", 0);
			int currentTodoPosition = savedInstanceState.getInt("currentTodoPosition",-1);

			// The list must be cached before currentTodo can be taken from it by the saved index.
			this.refreshTodoList();
			if (currentTodoPosition != -1) {
				currentTodo = getCurrentTodoList().get(currentTodoPosition);
			}
		}

	}

	void createTodo() {
		Intent i = new Intent(this, TodoActivity.class);
		i.putExtra("dummy", "");
		// The result comes back as ACTIVITY_TODO_CREATE with content and alarm_time extras.
		startActivityForResult(i, ACTIVITY_TODO_CREATE);
	}

	void setup() {
		Intent i = new Intent(this, SetupActivity.class);
		startActivityForResult(i, ACTIVITY_SETUP);
	}

	void category() {
		Intent i = new Intent(this, CategoryActivity.class);
		startActivityForResult(i, ACTIVITY_CATEGORY);
	}

	void help() {
		Intent i = new Intent(this, HelpActivity.class);
		startActivityForResult(i, ACTIVITY_HELP);
	}

	/**
	 * Reads the database only on a cache miss; to force a fresh read, call refreshHolder first, as
	 * the create path does.
	 */
	private void refreshTodoList() {
		String categoryCode = (String) categoryList.get(currentCategoryPosition)
				.get("category_code");
		if (!todoListHolder.containsKey(categoryCode)) {
			todoListHolder.put(categoryCode, db.getTodoList(categoryCode));
		}

		refreshTodoListLocal();

	}

	private void refreshHolder() {
		// Drops every cached list, so each category is read from the database again the next time
		// it is shown.
		todoListHolder.clear();
	}

	private void refreshHolder(String categoryCode) {
		todoListHolder.remove(categoryCode);
	}

	/**
	 * Returns the cached list itself, so removing or moving items in it changes the cache; it is
	 * null if the category was never loaded.
	 */
	private List<Map> getCurrentTodoList() {
		Map cat = categoryList.get(currentCategoryPosition);
		return todoListHolder.get(cat.get("category_code"));
	}

	/**
	 * Rebuilds the rows from the cache without a database read; it needs the current category's
	 * list already cached.
	 */
	void refreshTodoListLocal() {
		todoAdapter.clear();
		String categoryCode = (String) categoryList.get(currentCategoryPosition)
				.get("category_code");

		List todoList = todoListHolder.get(categoryCode);

		for (int i = 0; i < todoList.size(); i++) {
			Map<String, String> m = (Map) todoList.get(i);
			// ArrayAdapter.add notifies the list view by default, so each add redraws.
			todoAdapter.add(m);
		}

	}

	/**
	 * An empty category table is never left empty. If an OpenAPI key is set, a download from the
	 * web is tried first; when it throws or brings no category, or when no key is set, a single
	 * "Category1" is added. The list is then read again.
	 */
	void refreshCategoryList() {

		try {

			categoryList = db.getCategoryList();

			if (categoryList == null || categoryList.size() == 0) {
				String openAPIKey = Util.nvl(getOpenAPIKey());
				if (!"".equals(openAPIKey)) {
					try {
						// This runs _sync on the UI thread, as a download.
						currentSyncType = SYNC_TYPE_WEB_TO_ANDROID;
						this._sync();
						if (db.getCategoryList().size() == 0) {
							db.addCategory("Category1");
						}
					} catch (Exception e) {
						db.addCategory("Category1");
					}
				} else {
					db.addCategory("Category1");
				}

				// Read again so the list holds the downloaded or newly added rows with their
				// codes.
				categoryList = db.getCategoryList();
			}

			categoryAdapter.clear();

			for (int i = 0; i < categoryList.size(); i++) {
				Map<String, String> m = categoryList.get(i);
				String categoryName = m.get("category_name");
				categoryAdapter.add(categoryName);
			}

			// Reset because the new list may be shorter; refreshAll moves the spinner to match.
			currentCategoryPosition = 0;

		} catch (Exception e) {
			// On an error the list keeps whatever was read last and the screen still starts.
			e.printStackTrace();
		}

	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A result with no intent, such as a cancel with no data, is ignored.
		if (intent == null) {
			return;
		}

		Bundle extras = intent.getExtras();
		switch (requestCode) {
		case ACTIVITY_SETUP:
			if (resultCode == RESULT_OK) {
				// Stored before sync because the sync thread reads currentSyncType; both
				// directions start the same progress dialog.
				int syncType = extras.getInt("SYNC_TYPE");
				currentSyncType = syncType;
				if (syncType == SYNC_TYPE_ANDROID_TO_WEB) {
					this.sync();
				} else if (syncType == SYNC_TYPE_WEB_TO_ANDROID) {
					this.sync();
				}
			}

			break;

		case ACTIVITY_TODO_CREATE:
			if (resultCode == RESULT_OK) {
				String content = extras.getString("content");
				String alarmTime = extras.getString("alarm_time");
				String mark = "N";
				String categoryCode = (String) categoryList.get(
						currentCategoryPosition).get("category_code");

				try {
					db.addTodo(categoryCode, content, alarmTime, mark);
				} catch (Exception e) {
					toastAlert("Exception :" + e.toString());
				}

				// The cached list is dropped so the new row is read back from the database with
				// its stored fields.
				this.refreshHolder(categoryCode);
				this.refreshTodoList();

			}
			break;

		case ACTIVITY_TODO_UPDATE:
			if (resultCode == RESULT_OK) {
				String id = extras.getString("id");
				String content = extras.getString("content");
				String alarmTime = extras.getString("alarm_time");

				try {
					currentTodo.put("id", id);
					currentTodo.put("content", content);
					currentTodo.put("alarm_time", alarmTime);
					updateTodoByBackground();
					this.refreshTodoListLocal();
				} catch (Exception e) {
					toastAlert("ACTIVITY_TODO_UPDATE:" + e.toString());
				}

			}
			break;

		}

	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position matches the cached list because refreshTodoListLocal copies it into the adapter
		// in order.
		currentTodo = getCurrentTodoList().get(position);
		showDialog(DIALOG_TODO_ID);
	}

	public void refreshAll() {

		this.refreshHolder();
		this.refreshCategoryList();
		this.refreshTodoList();

		spinner.setSelection(0);
		currentCategoryPosition = 0;
	}

	@Override
	protected void onResume() {
		// The flag is cleared before the reload, so each setting causes one reload.
		if (CATEGORY_UPDATE) {
			CATEGORY_UPDATE = false;
			this.refreshAll();
		}

		super.onResume();
	}

	@SuppressWarnings("unchecked")
	void modifyTodo(Map todo) {
		Intent i = new Intent(this, TodoActivity.class);

		for (Iterator<String> keys = todo.keySet().iterator(); keys.hasNext();) {
			String key = keys.next();
			String value = (String) todo.get(key);
			i.putExtra(key, value);
		}

		this.startActivityForResult(i, ACTIVITY_TODO_UPDATE);
	}

	/**
	 * 옵션 메뉴를 구성한다.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_CATEGORY_ID, 0, R.string.menu_category).setIcon(
				android.R.drawable.ic_menu_add);
		menu.add(0, MENU_SETUP_ID, 0, R.string.menu_setup).setIcon(
				android.R.drawable.ic_menu_rotate);
		menu.add(0, MENU_HELP_ID, 0, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);
		return true;
	}

	/**
	 * 옵션 메뉴 항목이 선택되었을 때 호출된다.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// MENU_SYNC_ID shows a confirm dialog whose Yes starts the sync; the other items open
		// activities whose results come back in onActivityResult.
		switch (item.getItemId()) {
		case MENU_SETUP_ID:
			this.setup();
			return true;
		case MENU_CATEGORY_ID:
			this.category();
			return true;
		case MENU_HELP_ID:
			this.help();
			return true;
		case MENU_SYNC_ID:
			showDialog(DIALOG_SYNC_ID);
			return true;

		}

		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * mark is R, B, G or N; getView turns R, B and G into red, blue and green bold text, and any
	 * other value into plain text.
	 */
	private boolean updateColor(String color) {

		currentTodo.put("mark", color);

		updateTodoByBackground();
		this.refreshTodoListLocal();

		return true;

	}

	/**
	 * The delete and update jobs run in turn on one background thread and return at once. Each
	 * takes its own copy of currentTodo, so a later edit reaches only a later job.
	 */
	private static final ExecutorService jobs = Executors.newSingleThreadExecutor();

	/**
	 * The delete dialog has already removed currentTodo from the cache, so only the database row
	 * is left for the job.
	 */
	private void deleteTodoByBackground() {
		BackgroundJob bj = new BackgroundJob(db);
		bj.setTodo(currentTodo);
		bj.setMethod("todo_delete");
		jobs.execute(bj);
	}

	private void updateTodoByBackground() {
		BackgroundJob bj = new BackgroundJob(db);
		bj.setTodo(currentTodo);
		bj.setMethod("todo_update");
		jobs.execute(bj);
	}

	private void doneTodo(int position) {
		List<Map> todoList = this.getCurrentTodoList();
		currentTodo = todoList.get(position);

		String doneDate = Util.nvl(currentTodo.get("done_date"))
				.trim();
		if ("".equals(doneDate)) {
			currentTodo.put("done_date",
					Util.getUTCDate("yyyyMMddHHmmss"));
			currentTodo.put("status", "D");
			currentTodo.put("mark", "N");
		} else {
			currentTodo.put("done_date", "");
			currentTodo.put("status", "T");
		}

		updateTodoByBackground();

		this.refreshTodoListLocal();

	}

	/**
	 * A dialog is built once per id and reused until removeDialog, which is why the actions below
	 * remove their dialog before the next show.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_DELETE_ID:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(R.string.dialog_delete_todo)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// remove matches by map equality, then the database row is
									// deleted in the background and the rows are redrawn from the
									// cache.
									List currentTodoList = getCurrentTodoList();
									currentTodoList.remove(currentTodo);
									deleteTodoByBackground();
									refreshTodoListLocal();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder1.create();
			break;
		case DIALOG_TODO_ID:
			dialog = new TodoDialog(this);
			break;
		case DIALOG_SYNC_ID:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setMessage(R.string.dialog_sync)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Removed so a later Yes shows a freshly built confirm dialog.
									removeDialog(DIALOG_SYNC_ID);
									sync();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder2.create();
			break;

		case DIALOG_SYNC_UPDATE_ID:
			AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
			builder3.setMessage(R.string.dialog_sync_update)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									removeDialog(DIALOG_SYNC_UPDATE_ID);
									sync();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder3.create();
			break;
		case DIALOG_PROGRESS_SYNC_ID:
			// The thread starts as soon as the dialog is built, not when it shows; the result
			// returns through handlerSync.
			progressSyncDialog = new ProgressDialog(this);
			progressSyncDialog.setMessage(getString(R.string.wait_msg));
			new ProgressSyncThread(handlerSync).start();
			dialog = progressSyncDialog;
			break;

		}

		return dialog;
	}

	@Override
	public void drag(int from, int to) {
		// Only records that a drag began; the move itself happens in drop.
		if (!isDnd) {
			isDnd = true;
		}
	}

	@Override
	public void drop(int from, int to) {
		// from and to are positions in the shown list, which matches the cached list.
		if (isDnd) {

			List<Map> todoList = this.getCurrentTodoList();
			currentTodo = todoList.get(from);

			// A drop on the same position changes nothing and writes nothing.
			if (from != to) {
				String categoryCode = (String) categoryList.get(
						currentCategoryPosition).get("category_code");

				// The move keys fr, to and category go on the map that is passed to the background
				// job.
				currentTodo.put("fr", from + "");
				currentTodo.put("to", to + "");
				currentTodo.put("category", categoryCode);

				List<Map> currentTodoList = this.getCurrentTodoList();
				// Removing first and then inserting at to gives the final order; for example [a,
				// b, c] with from 0 and to 2 becomes [b, c] and then [b, c, a].
				currentTodoList.remove(from);
				currentTodoList.add(to, currentTodo);

				updateTodoByBackground();
				// The job holds its own copy, so the move keys come off before a later edit.
				currentTodo.remove("fr");
				currentTodo.remove("to");
				currentTodo.remove("category");

				this.refreshTodoListLocal();
			}

		}

	}

	// background sync start region

	private class ProgressSyncThread extends Thread {
		// Class constructor
		ProgressSyncThread(Handler h) {
			// The handler belongs to the UI thread, so the result is handled there.
			mHandler = h;
		}

		// This is where the run() method goes
		public void run() {
			Bundle b;
			try {
				// Any exception becomes a failure bundle, so the handler always gets a message and
				// always closes the progress dialog.
				b = _sync();
			} catch (Exception e) {
				b = new Bundle();
				b.putString("msg", e.toString());
				b.putBoolean("success", false);
			}

			Message msg = mHandler.obtainMessage();
			msg.setData(b);
			mHandler.sendMessage(msg);

		}

		// Handler for the main thread
		private Handler mHandler;
	}

	public String getOpenAPIKey() {

		// Returns an empty string when no key is stored.
		return settings.getString("openapi.key", "");
	}

	/**
	 * Runs on ProgressSyncThread, or on the UI thread from refreshCategoryList. Upload errors are
	 * caught into the bundle, while fetchData errors are thrown to the caller.
	 */
	public Bundle _sync() throws Exception {

		Bundle b = new Bundle();

		if (currentSyncType == SYNC_TYPE_ANDROID_TO_WEB) {

			try {
				this.uploadData();
				b.putString("msg", getString(R.string.sync_success_msg));
				b.putBoolean("success", true);
			} catch (Exception e) {
				b.putString("msg", e.toString());
				b.putBoolean("success", false);
			}

		} else if (currentSyncType == SYNC_TYPE_WEB_TO_ANDROID) {

			if (this.fetchData()) {
				b.putString("msg", getString(R.string.sync_success_msg));
				b.putBoolean("success", true);
			} else {
				b.putString("msg", "Sync failed.");
				b.putBoolean("success", false);
			}

		}

		return b;

	}

	// background sync end region

	public void sync() {

		this.showDialog(DIALOG_PROGRESS_SYNC_ID);

	}

	public void uploadData() throws Exception {
		List<Map> categories = db.getCategoryList();
		List todolist = db.getTodoList();

		String categoryXML = getXML(categories, "categories", "category");
		String todoXML = getXML(todolist, "todolist", "todo");

		MyOpenAPI api = new MyOpenAPI(getString(R.string.api_domain));
		Map params = new HashMap<String, String>();
		params.put("usr_key", getOpenAPIKey());
		params.put("category", categoryXML);
		params.put("todo", todoXML);
		api.putSync(params);
	}

	@SuppressWarnings("unchecked")
	public String getXML(List list, String rootName, String elementName) {

		StringBuffer sb = new StringBuffer();

		sb.append("<" + rootName + ">");
		for (int i = 0; i < list.size(); i++) {
			sb.append("<" + elementName + ">");
			Map element = (Map) list.get(i);

			for (Iterator itr = element.keySet().iterator(); itr.hasNext();) {
				String key = (String) itr.next();
				String value = Util.nvl((String) element.get(key)).trim();
				// A "]]>" in the value is split across two CDATA sections, which a reader joins.
				sb.append("<" + key + "><![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>")
						+ "]]></" + key + ">");
			}
			sb.append("</" + elementName + ">");
		}

		sb.append("</" + rootName + ">");
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	public boolean fetchData() throws Exception {

		MyOpenAPI api = new MyOpenAPI(getString(R.string.api_domain));
		Map params = new HashMap<String, String>();
		try {

			String openapi_key = Util.nvl(getOpenAPIKey());
			// An empty key stops the fetch before any request is made.
			if ("".equals(openapi_key)) {
				throw new OpenAPIException("-1", "Setup OpenAPI key first.");
			}
			params.put("usr_key", openapi_key);
			List<Map> categories = api.getCategorySync(params);
			List<Map> todolist = api.getTodoSync(params);

			db.clearCategory();
			db.clearTodo();
			db.insertCategory(categories);
			db.insertTodo(todolist);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown so the caller turns it into a failure message.
			throw e;
		}

	}

	private class TodoAdapter extends ArrayAdapter {

		private ArrayList<Map> items;
		private Context context;

		public TodoAdapter(Context context, int textViewResourceId,
				ArrayList<Map> items) {
			super(context, textViewResourceId, items);
			this.context = context;
			// items is the same list given to ArrayAdapter, so adds and clears through the adapter
			// show up in items.get.
			this.items = items;
		}

		/**
		 * Takes the first 12 characters of a yyyyMMddHHmmss string and gives yyyy/MM/dd HH:mm,
		 * dropping the seconds; it needs at least 12 characters.
		 */
		private String prettyDate(String d) {
			// yyyymmddhhmmss

			String year = d.substring(0, 4);
			String month = d.substring(4, 6);
			String day = d.substring(6, 8);
			String hour = d.substring(8, 10);
			String min = d.substring(10, 12);

			return year + "/" + month + "/" + day + " " + hour + ":" + min;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Map<String, String> todo = items.get(position);
			if (todo != null) {
				ViewHolder vh = null;
				// A new row looks up its child views once and keeps them in a ViewHolder stored as
				// the row's tag.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.todo, null);

					vh = new ViewHolder();
					v.setTag(vh);

					vh.tvTopText = (TextView) v.findViewById(R.id.toptext);
					vh.tvBottomText = (TextView) v
							.findViewById(R.id.bottomtext);

					vh.ivAlarm = (ImageView) v.findViewById(R.id.alarm);

					vh.tvIcon = (TextView) v.findViewById(R.id.dragicon);

					vh.colorDiv = (LinearLayout) v.findViewById(R.id.colordiv);
				} else {
					vh = (ViewHolder) v.getTag();
				}

				if (vh.ivAlarm != null) {
					// The alarm icon shows only for a non-empty alarm_time.
					vh.ivAlarm.setVisibility(View.INVISIBLE);
					String alarmTime = todo.get("alarm_time");
					if (alarmTime != null && !"".equals(alarmTime)) {
						vh.ivAlarm.setVisibility(View.VISIBLE);
					}
				} else {
					vh.ivAlarm.setVisibility(View.INVISIBLE);
				}

				// The number is position plus one, so it follows the current drag order.
				vh.tvIcon.setText((position + 1) + ".");

				if (vh.tvTopText != null) {

					String mark = todo.get("mark");
					vh.tvTopText.setPaintFlags(vh.tvTopText.getPaintFlags()
							& ~Paint.STRIKE_THRU_TEXT_FLAG
							& ~Paint.FAKE_BOLD_TEXT_FLAG);
					vh.tvTopText.setTextColor(Color.LTGRAY);
					vh.tvTopText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
					vh.tvBottomText.setTextColor(Color.LTGRAY);
					vh.tvBottomText.setTypeface(Typeface.DEFAULT,
							Typeface.NORMAL);

					vh.tvIcon.setPaintFlags(vh.tvIcon.getPaintFlags()
							& ~Paint.STRIKE_THRU_TEXT_FLAG
							& ~Paint.FAKE_BOLD_TEXT_FLAG);
					vh.tvIcon.setTextColor(Color.LTGRAY);
					vh.tvIcon.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

					vh.colorDiv.setBackgroundColor(Color.TRANSPARENT);

					// R, B and G give red, blue and green bold text; "N" and any other value keep
					// the plain gray.
					if ("R".equals(mark)) {
						vh.tvTopText.setTextColor(Color.rgb(0xFF, 0, 0));
						vh.tvTopText.setPaintFlags(vh.tvTopText
								.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
					} else if ("B".equals(mark)) {
						vh.tvTopText.setTextColor(Color.rgb(0x0, 0x72, 0xBB));
						vh.tvTopText.setPaintFlags(vh.tvTopText
								.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
					} else if ("G".equals(mark)) {
						vh.tvTopText.setTextColor(Color.rgb(0x4A, 0xA6, 0x29));
						vh.tvTopText.setPaintFlags(vh.tvTopText
								.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
					}

					vh.tvTopText.setText(todo.get("content"));

					// Takes the first nonzero value of elapsed[0..3], labelled days, hours,
					// minutes or seconds. More than 30 in the first value, or all four zero, shows
					// the absolute start date. For example, {0, 5, 12, 3} gives "5 hours ago".
					String startDate = todo.get("start_date");
					String strDate = "";
					if (!"".equals(Util.nvl(startDate))) {
						long[] elapsed = Util.elapsed(startDate);
						if (elapsed[0] > 0) {

							if (elapsed[0] > 30) {
								strDate = "from : " + prettyDate(startDate)
										+ " utc.";
							} else {
								strDate = elapsed[0] + " days ago";
							}
						} else if (elapsed[1] > 0) {
							strDate = elapsed[1] + " hours ago";
						} else if (elapsed[2] > 0) {
							strDate = elapsed[2] + " minutes ago";
						} else if (elapsed[3] > 0) {
							strDate = elapsed[3] + " seconds ago";
						} else {
							strDate = "from : " + prettyDate(startDate)
									+ " utc.";
						}
					}

					vh.tvBottomText.setText(strDate);

					if ("D".equals(todo
							.get("status"))) {
						vh.tvTopText.setPaintFlags(vh.tvTopText
								.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						vh.tvTopText.setTextColor(Color.DKGRAY);
						vh.tvBottomText.setTextColor(Color.DKGRAY);
						vh.tvIcon.setTextColor(Color.DKGRAY);
					}

				}

			}
			return v;
		}

	}

	/**
	 * Holds a row's child views so a rebind skips the findViewById calls.
	 */
	public static class ViewHolder {
		TextView tvTopText;
		TextView tvBottomText;
		ImageView ivAlarm;
		TextView tvIcon;
		LinearLayout colorDiv;
	}

	private class TodoDialogAdapter extends ArrayAdapter {

		private String[] items;
		private Context context;

		public TodoDialogAdapter(Context context, int textViewResourceId,
				String[] items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is built on each call, so the listeners below are attached fresh every
			// time.
			View v = vi.inflate(R.layout.todo_dialog_item, null);

			ImageView iv = (ImageView) v
					.findViewById(R.id.todo_dialog_item_image);
			TextView tv = (TextView) v.findViewById(R.id.todo_dialog_item_text);
			LinearLayout color = (LinearLayout) v
					.findViewById(R.id.todo_dialog_item_color);

			String name = items[position];

			// The color row shows four color buttons instead of a label.
			if (!name.equals(getString(R.string.todo_dialog_color)))
				tv.setText(name);

			if (!name.equals(getString(R.string.todo_dialog_color))) {
				color.setVisibility(View.INVISIBLE);
			} else {
				ImageButton btnRed = (ImageButton) v.findViewById(R.id.color_red);
				ImageButton btnBlue = (ImageButton) v.findViewById(R.id.color_blue);
				ImageButton btnGreen = (ImageButton) v.findViewById(R.id.color_green);
				ImageButton btnNone = (ImageButton) v.findViewById(R.id.color_none);

				btnRed.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						updateColor("R");
						MainActivity.this.removeDialog(DIALOG_TODO_ID);
					}
				});
				
				btnBlue.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						updateColor("B");
						MainActivity.this.removeDialog(DIALOG_TODO_ID);
					}
				});
				
				btnGreen.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						updateColor("G");
						MainActivity.this.removeDialog(DIALOG_TODO_ID);
					}
				});
				btnNone.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						updateColor("N");
						MainActivity.this.removeDialog(DIALOG_TODO_ID);
					}
				});
			}

			// The icon is picked by label: modify, done, color, delete and share each have their
			// own drawable.
			if (name.equals(getString(R.string.todo_dialog_modify))) {
				iv.setBackgroundResource(R.drawable.category_rename);
			} else if (name.equals(getString(R.string.todo_dialog_done))) {
				iv.setBackgroundResource(R.drawable.category_ok);
			} else if (name.equals(getString(R.string.todo_dialog_color))) {
				iv.setBackgroundResource(R.drawable.star);
			} else if (name.equals(getString(R.string.todo_dialog_delete))) {
				iv.setBackgroundResource(R.drawable.trash);
			} else if (name.equals(getString(R.string.todo_dialog_share))) {
				iv.setBackgroundResource(R.drawable.email);
			}

			return v;
		}

	}

	private class TodoDialog extends Dialog {
		Context context;

		public TodoDialog(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.todo_dialog);
			setTitle(R.string.todo_dialog_name);

			// The order here is the order of the actions in the dialog.
			String[] items = { getString(R.string.todo_dialog_done),
					getString(R.string.todo_dialog_color),
					getString(R.string.todo_dialog_modify),
					getString(R.string.todo_dialog_share),

					getString(R.string.todo_dialog_delete) };
			ListView dialogListView = (ListView) findViewById(R.id.todo_dialog_listview);
			TodoDialogAdapter adapter = new TodoDialogAdapter(context,
					R.layout.todo_dialog_item, items);

			dialogListView.setAdapter(adapter);
			dialogListView.setItemsCanFocus(true);
			dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView parent, View view,
						int index, long id) {
					List<Map> todoList = getCurrentTodoList();
					// indexOf matches by map equality and gives the index doneTodo needs.
					int position = todoList.indexOf(currentTodo);

					TextView tv = (TextView) view
							.findViewById(R.id.todo_dialog_item_text);
					String name = tv.getText().toString();

					if (name.equals(getString(R.string.todo_dialog_modify))) {
						modifyTodo(currentTodo);
					} else if (name.equals(getString(R.string.todo_dialog_done))) {
						doneTodo(position);
					}
					else if (name
							.equals(getString(R.string.todo_dialog_delete))) {
						removeDialog(DIALOG_DELETE_ID);
						showDialog(DIALOG_DELETE_ID);
					}

					else if (name.equals(getString(R.string.todo_dialog_share))) {
						String content = currentTodo.get("content");

						Intent i = new Intent("android.intent.action.SEND");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(Intent.EXTRA_SUBJECT,
								getString(R.string.share_subject));
						i.putExtra(Intent.EXTRA_TEXT, content);
						i.putExtra(Intent.EXTRA_TITLE, "");
						i.setType("text/plain");

						startActivity(Intent.createChooser(i,
								getString(R.string.share_title)));

					}

					removeDialog(DIALOG_TODO_ID);
				}

			});
		}

		@Override
		protected void onStop() {
		}

	}

}
