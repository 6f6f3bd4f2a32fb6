package net.sf.selteto.mojoplugin;

import java.util.Map;

/**
 * One configured variable: its name and its value in each environment, keyed by environment name.
 * Maven fills it from a &lt;variable&gt; element of environmentVariables.
 */
public class Variable {

	private String name;

	/**
	 * Maven and the tests set this by field name, so keep the spelling.
	 */
	private Map<String, String> mapEnviroments;

	public String getName() {
		return name;
	}

	public Map<String, String> getMapEnviroments() {
		return mapEnviroments;
	}
}
