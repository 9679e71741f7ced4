/*
 * Stand-in for MyTodo's sync server, which can't be had here: a small working replacement written
 * from the app's calls (OpenAPI.runAPI, checkException and getListMap; MyOpenAPI; MainActivity's
 * uploadData and fetchData), on the JDK alone. It keeps each key's upload in memory.
 *
 * Run it by itself with: java stubs/syncserver/SyncServer.java [port]
 * The port defaults to 39517, the one R.string.api_domain names.
 */
package syncserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncServer {

	public static final int PORT = 39517;

	private final HttpServer server;

	/** For each key, its last upload: the "category" and the "todo" records, fields in order. */
	private final Map<String, Map<String, List<Map<String, String>>>> uploads =
			new ConcurrentHashMap<>();

	public SyncServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/sync/put", ex -> reply(ex, put(form(ex))));
		server.createContext("/sync/get/category",
				ex -> reply(ex, get(form(ex), "categories", "category", "category_code")));
		server.createContext("/sync/get/todo", ex -> reply(ex, get(form(ex), "todolist", "todo", "id")));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new SyncServer(port);
		System.out.println("Sync server on http://localhost:" + port);
	}

	/** The form fields that OpenAPI.runAPI posts: _rest_type, usr_key, category, todo. */
	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return form;
	}

	String put(Map<String, String> form) {
		String key = form.getOrDefault("usr_key", "");
		if (key.isEmpty()) {
			return error("No OpenAPI key given.");
		}
		Map<String, List<Map<String, String>>> upload = new HashMap<>();
		try {
			upload.put("category", records(form.get("category"), "category"));
			upload.put("todo", records(form.get("todo"), "todo"));
		} catch (Exception e) {
			return error("Unreadable upload: " + e.getMessage());
		}
		uploads.put(key, upload);
		return success("Saved " + upload.get("category").size() + " categories and "
				+ upload.get("todo").size() + " todos.", "");
	}

	/** Each record's key element comes first, since getListMap drops the fields before it. */
	String get(Map<String, String> form, String root, String element, String keyField) {
		String key = form.getOrDefault("usr_key", "");
		if (key.isEmpty()) {
			return error("No OpenAPI key given.");
		}
		if (!uploads.containsKey(key)) {
			return error("Unknown OpenAPI key.");
		}
		StringBuilder sb = new StringBuilder("<" + root + ">");
		for (Map<String, String> record : uploads.get(key).get(element)) {
			sb.append("<" + element + ">" + field(keyField, record.get(keyField)));
			for (Map.Entry<String, String> e : record.entrySet()) {
				if (!keyField.equals(e.getKey())) {
					sb.append(field(e.getKey(), e.getValue()));
				}
			}
			sb.append("</" + element + ">");
		}
		return success("OK", sb.append("</" + root + ">").toString());
	}

	static List<Map<String, String>> records(String xml, String element) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(UTF_8))).getElementsByTagName(element);
		List<Map<String, String>> records = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Map<String, String> record = new LinkedHashMap<>();
			for (Node n = nodes.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					record.put(n.getNodeName(), n.getTextContent());
				}
			}
			records.add(record);
		}
		return records;
	}

	static String field(String name, String value) {
		String text = value == null ? ""
				: value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}

	static String error(String message) {
		return "<response><error>" + field("message", message) + "</error></response>";
	}

	static String success(String message, String body) {
		return "<response><success>" + field("message", message) + "</success>" + body + "</response>";
	}

	static void reply(HttpExchange ex, String xml) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
