package net.sf.selteto.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariableTable {

	private final Map<String, String> replacementVariables;

	public VariableTable(Map<String, String> replacementVariables) {
		this.replacementVariables = replacementVariables;
	}

	/**
	 * Replaces every "#name#" token with that variable's value and keeps making passes until a
	 * whole pass changes nothing. This lets one variable's value contain another "#other#" token.
	 * Values that refer to themselves or to each other never settle and throw an
	 * IllegalArgumentException. A null input returns null.
	 */
	public String process(String value) {
		if (value == null)
			return null;
		String result = value;
		boolean processed = true;
		// Without such a cycle, one pass more than there are variables is enough.
		int passes = 0;
		while (processed) {
			if (passes++ > replacementVariables.size())
				throw new IllegalArgumentException("Variables refer to each other in " + value);
			processed = false;
			for (Map.Entry<String, String> variableEntry : replacementVariables
					.entrySet()) {
				// Snapshot of the text before this replacement, used to tell whether the pass
				// changed anything.
				String originalResult = result;
				result = result.replace("#" + variableEntry.getKey() + "#",
						variableEntry.getValue());
				if (!originalResult.equals(result))
					processed = true;
			}
		}
		return result;
	}

	/**
	 * Resolves each element in iteration order into a new list. A null collection returns null.
	 */
	public Collection<String> process(Collection<? extends String> values) {
		if (values == null)
			return null;
		List<String> processedCollection = new ArrayList<String>();
		for (String value : values) {
			processedCollection.add(process(value));
		}
		return processedCollection;
	}

	/**
	 * Resolves only the values. Keys are copied as they are into a new HashMap, so the input order
	 * is not kept. A null map returns null.
	 */
	public Map<String, String> process(Map<? extends String, ? extends String> map) {
		if (map == null) return null;
		Map<String, String> processedMap = new HashMap<String, String>();
		for (Map.Entry<? extends String, ? extends String> entryMap : map.entrySet()) {
			processedMap.put(entryMap.getKey(), process(entryMap.getValue()));
		}
		return processedMap;
	}

}
