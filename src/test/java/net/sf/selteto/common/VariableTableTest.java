/*
 * Checks that VariableTable replaces #name# tokens in strings, in collection elements and in map
 * values, that null input of each kind gives null, and that a token which only appears after
 * another replacement still resolves.
 */
package net.sf.selteto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class VariableTableTest {

	/**
	 * Insertion order is kept, so each test decides which variable the table sees first.
	 */
	private final Map<String, String> variables = new LinkedHashMap<String, String>();

	@Test
	public void resolvesTokenInAnotherValueOnALaterPass() {
		// "host" is replaced before "url" brings its token in, so only a second pass resolves it.
		variables.put("host", "example.org");
		variables.put("url", "http://#host#/app");
		assertEquals("go to http://example.org/app",
				new VariableTable(variables).process("go to #url#"));
	}

	@Test
	public void nullInputsGiveNull() {
		VariableTable table = new VariableTable(variables);
		// Each cast picks one of the three process overloads, since a bare null would be ambiguous
		// among them.
		assertNull(table.process((String) null));
		assertNull(table.process((Collection<String>) null));
		assertNull(table.process((Map<String, String>) null));
	}

	@Test
	public void resolvesValuesOfMapsAndCollections() {
		variables.put("env", "dev");
		VariableTable table = new VariableTable(variables);
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Only the value is resolved: the expected map keeps the key "#env#.key" with its token
		// untouched.
		map.put("#env#.key", "#env#.value");
		Map<String, String> expectedMap = new LinkedHashMap<String, String>();
		expectedMap.put("#env#.key", "dev.value");
		assertEquals(expectedMap, table.process(map));

		// The expected list keeps the input order "z-", "a", then the bare token, so the result is
		// not sorted.
		List<String> values = Arrays.asList("z-#env#", "a", "#env#");
		assertEquals(Arrays.asList("z-dev", "a", "dev"), table.process(values));
	}
}
