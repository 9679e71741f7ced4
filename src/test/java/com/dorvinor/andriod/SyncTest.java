/*
 * Each test runs against a SyncServer that listens on the port of the app's API URL and is stopped
 * afterwards. A MyOpenAPI client talks to that server directly, to seed data under a key or to
 * read back what an upload stored. The sync helpers type the key in Setup, press a sync button and
 * hand Setup's result back to main. They then wait for the toast that ends the sync, which runs on
 * another thread.
 */
package com.dorvinor.andriod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alnotro.mytodo.openapi.MyOpenAPI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import syncserver.SyncServer;

/** Setup's upload and download, and a first launch with a key, against the server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Uses the same base URL as the app, so the test and the app reach one server.
	 */
	private final MyOpenAPI api = new MyOpenAPI(app.getString(R.string.api_domain));
	private SyncServer server;
	private ActivityController<MainActivity> screen;
	private MainActivity main;

	@Before
	public void startServer() throws Exception {
		// The port comes from the app's own API URL, so the app's calls land on this server.
		server = new SyncServer(URI.create(app.getString(R.string.api_domain)).getPort());
	}

	@After
	public void stopServer() {
		// Stopping after each test frees the port for the next test's server.
		server.stop();
	}

	private void launch() {
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		main = screen.get();
	}

	private void key(String key) {
		// Writes the key under the preference file MainActivity reads, before launch, so the first
		// launch already sees it; commit writes synchronously.
		app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("openapi.key", key).commit();
	}

	private Map<String, String> params(String key) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("usr_key", key);
		return params;
	}

	/** Uploads one category "Remote" holding the todo "from web" for the key. */
	private void onServer(String key) throws Exception {
		Map<String, String> params = params(key);
		params.put("category", "<categories><category><usr>web</usr><category_code>1</category_code>"
				+ "<category_name>Remote</category_name><status>N</status></category></categories>");
		params.put("todo", "<todolist><todo><usr>web</usr><id>1</id><seq>1</seq><content>from web</content>"
				+ "<category_code>1</category_code><status>T</status><mark>R</mark>"
				+ "<start_date>20260101000000</start_date><memo></memo></todo></todolist>");
		api.putSync(params);
	}

	/** Types the key in Setup and presses a sync button; the sync runs behind the progress dialog. */
	private void startSync(String key, int button) {
		shadowOf(main).clickMenuItem(MainActivityTest.Menu.SETUP);
		SetupActivity setup = Drive.child(main, SetupActivity.class);
		((EditText) setup.findViewById(R.id.setup_edittext_openapikey)).setText(key);
		setup.findViewById(button).performClick();
		// Once Setup's result reaches main, a progress dialog must be showing while the sync runs.
		Drive.finish(main, setup);
		assertTrue(Drive.dialog() instanceof ProgressDialog && Drive.dialog().isShowing());
	}

	/** Starts a sync as startSync does and waits for the toast; returns its text. */
	private String sync(String key, int button) {
		// Counting toasts first lets the wait tell this sync's toast apart from earlier ones.
		int toasts = ShadowToast.shownToastCount();
		startSync(key, button);
		// until() keeps running the main looper, so the toast the sync posts back can appear.
		Drive.until(() -> ShadowToast.shownToastCount() > toasts);
		// Main keeps the key typed in Setup even when the sync fails.
		assertEquals(key, main.getOpenAPIKey());
		return ShadowToast.getTextOfLatestToast();
	}

	private String category(int position) {
		return (String) ((Spinner) main.findViewById(R.id.main_spinner)).getItemAtPosition(position);
	}

	private String todo(int position) {
		return (String) ((Map) main.getListView().getItemAtPosition(position)).get("content");
	}

	@Test
	public void androidToWebUploadsEveryCategoryAndTodo() throws Exception {
		launch();
		main.db.addTodo("1", "milk", "", "N");
		assertEquals(app.getString(R.string.sync_success_msg), sync("k1", R.id.setup_btn_android2web));
		List<Map> categories = api.getCategorySync(params("k1"));
		assertEquals("Category1", categories.get(0).get("category_name"));
		List<Map> todos = api.getTodoSync(params("k1"));
		assertEquals(1, todos.size());
		assertEquals("milk", todos.get(0).get("content"));
	}

	@Test
	public void webToAndroidReplacesTheLocalData() throws Exception {
		onServer("k2");
		launch();
		main.db.addTodo("1", "local", "", "N");
		assertEquals(app.getString(R.string.sync_success_msg), sync("k2", R.id.setup_btn_web2android));
		assertEquals("Remote", category(0));
		assertEquals(1, main.getListView().getCount());
		assertEquals("from web", todo(0));
		assertEquals("R", main.db.getTodo("1").get("mark"));
		assertEquals(1, main.db.getTodoList().size());
	}

	@Test
	public void syncErrorsAreToastedAndLeaveLocalDataAlone() throws Exception {
		onServer("known");
		launch();
		main.db.addTodo("1", "local", "", "N");
		// Four failures in turn: an empty key on download, an empty key on upload, a key the
		// server has no data for, and no server at all.
		assertTrue(sync("", R.id.setup_btn_web2android).contains("Setup OpenAPI key first."));
		assertTrue(sync("", R.id.setup_btn_android2web).contains("No OpenAPI key given."));
		assertTrue(sync("unknown", R.id.setup_btn_web2android).contains("Unknown OpenAPI key."));
		server.stop();
		// With the server stopped the connection is refused, and the toast carries the exception's
		// class name.
		assertTrue(sync("known", R.id.setup_btn_web2android).contains("ConnectException"));
		assertEquals("Category1", main.db.getCategoryList().get(0).get("category_name"));
		assertEquals("local", main.db.getTodo("1").get("content"));
	}

	@Test
	public void firstLaunchWithAKeyTakesTheServersData() throws Exception {
		onServer("k3");
		// The key is stored before the first launch, so the launch itself downloads the server's
		// data.
		key("k3");
		launch();
		assertEquals("Remote", category(0));
		assertEquals("from web", todo(0));
		// The launch did not upload its local Category1 over the server's data.
		assertEquals("Remote", api.getCategorySync(params("k3")).get(0).get("category_name"));
	}

	@Test
	public void firstLaunchWithAKeyTheServerLacksOrHoldsNothingForGivesCategory1() throws Exception {
		// A key the server holds nothing for leaves the default Category1 and an empty list.
		key("nobody");
		launch();
		assertEquals("Category1", category(0));
		assertEquals(0, main.getListView().getCount());

		Map<String, String> params = params("empty");
		params.put("category", "<categories></categories>");
		params.put("todo", "<todolist></todolist>");
		api.putSync(params);
		// Clearing the categories left by the previous launch lets the next launch start as a
		// first launch again.
		main.db.clearCategory();
		key("empty");
		launch();
		assertEquals("Category1", category(0));
		assertEquals(0, main.getListView().getCount());
	}

	@Test
	public void turningTheDeviceDuringASyncKeepsTheScreenAndItsSync() throws Exception {
		launch();
		// With the server stopped, the socket below can take its port.
		server.stop();
		int toasts = ShadowToast.shownToastCount();
		// The server takes the sync's connection and holds it, unanswered, while the device turns.
		try (ServerSocket held = new ServerSocket(SyncServer.PORT, 1, InetAddress.getLoopbackAddress())) {
			startSync("k4", R.id.setup_btn_android2web);
			RuntimeEnvironment.setQualifiers("+land");
			// The configuration change must not recreate the activity: the controller still holds
			// the same MainActivity.
			screen.configurationChange();
			assertSame(main, screen.get());
		}
		// After the held socket closes, the sync ends with a toast, and its progress dialog must
		// no longer be showing.
		Drive.until(() -> ShadowToast.shownToastCount() > toasts);
		assertFalse(Drive.dialog().isShowing());
	}
}
