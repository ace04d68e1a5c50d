package ch.cec.ircontrol.api;

import ch.cec.ircontrol.harmony.json.JsonObject;

public class CodeEntry {

	private String function;
	private String code;
	private String hexCode;


	/**
	 * Reads the function name and the codes from a code set entry
	 */
	public CodeEntry(JsonObject node) {
		this.function = node.getProperty("Function");
		this.code = node.getProperty("Code1");
		// Code2 and HexCode2 are read but not kept; only the first variant of each code is stored.
		node.getProperty("Code2");
		this.hexCode = node.getProperty("HexCode1");
		node.getProperty("HexCode2");
	}


	/**
	 * The given code is stored as the hex code, so getCode returns null for entries built this
	 * way.
	 */
	public CodeEntry(String function, String code) {
		this.function = function;
		this.hexCode = code;
	}


	public String getCode() {
		return code;
	}


	public String getFunction() {
		return function;
	}


	/**
	 * @return the hexCode
	 */
	public String getHexCode() {
		return hexCode;
	}

}
