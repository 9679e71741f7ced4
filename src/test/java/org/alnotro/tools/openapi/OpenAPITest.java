/*
 * Tests how OpenAPI turns parsed XML replies into messages, exceptions and records, with no
 * network: replying() overrides runAPI so each call parses one fixed string into a DOM Document
 * for getListMap and getMap to read. The checkException test instead passes in documents that it
 * builds itself.
 */
package org.alnotro.tools.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/** How OpenAPI reads the server's XML replies. */
public class OpenAPITest {

	static Document xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** An OpenAPI whose every call gets the given reply. */
	static OpenAPI replying(final String reply) {
		// The override ignores uri, method and param and parses the same reply on every call.
		return new OpenAPI("unused") {
			@Override
			public Document runAPI(String uri, String method, Map param) throws Exception {
				return xml(reply);
			}
		};
	}

	@Test
	public void checkExceptionThrowsAnErrorAndReturnsASuccessMessage() throws Exception {
		// The reply text is never parsed here, since checkException is given its documents
		// directly.
		OpenAPI api = replying("");
		try {
			api.checkException(xml("<r><error><message>Key refused</message></error></r>"));
			fail();
		} catch (OpenAPIException e) {
			assertEquals("Key refused", e.getMessage());
		}
		assertEquals("Saved", api.checkException(xml("<r><success><message>Saved</message></success></r>")));
		// A reply with neither an error nor a success element gives an empty message, not an
		// exception.
		assertEquals("", api.checkException(xml("<r/>")));
	}

	@Test
	public void getListMapOpensAMapAtEachKeyAndReadsEmptyElementsAsEmpty() throws Exception {
		OpenAPI api = replying("<r><todo><usr>dropped</usr><id>1</id><content>a</content><memo/>"
				+ "<id>2</id><content>b</content></todo><todo><id>3</id></todo></r>");
		List<Map> todos = api.getListMap(new HashMap(), "/x", "todo", "id");
		assertEquals(3, todos.size());
		assertEquals(Map.of("id", "1", "content", "a", "memo", ""), todos.get(0));
		assertEquals(Map.of("id", "2", "content", "b"), todos.get(1));
		assertEquals(Map.of("id", "3"), todos.get(2));
	}

	@Test
	public void getMapGivesTheFirstRecordOrAnEmptyMap() throws Exception {
		// An empty reply gives an empty map, and of two records only the first, id 7, is returned.
		assertTrue(replying("<r/>").getMap(new HashMap(), "/x", "todo", "id").isEmpty());
		assertEquals(Map.of("id", "7"),
				replying("<r><todo><id>7</id></todo><todo><id>8</id></todo></r>").getMap(new HashMap(), "/x", "todo", "id"));
	}
}
