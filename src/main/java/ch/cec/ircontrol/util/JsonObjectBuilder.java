/*
 * Collects key/value pairs as already-rendered JSON text and writes them either as a JSON object
 * or as comma-separated key="value" attributes. Each put method converts its value at once, so
 * putArray and putObject store a snapshot of the nested builder, and later changes to that builder
 * are not seen. A second put with the same key replaces the earlier value.
 */
package ch.cec.ircontrol.util;

import java.util.HashMap;

public class JsonObjectBuilder {

	private HashMap<String, String> map = new HashMap<String, String>();

	public String toJson() {
		StringBuffer sb = new StringBuffer();

		boolean first = true;
		sb.append("{");
		// HashMap iteration order is unspecified, so the order of keys in the output is not fixed.
		for (String key : map.keySet()) {
			String value = map.get(key);
			if (first == false) {
				sb.append(",");
			}
			sb.append("\"");
			sb.append(key);
			sb.append("\":");
			sb.append(value);
			first = false;
		}

		sb.append("}");
		return sb.toString();
	}

	public void putDouble(String key, double value) {
		map.put(key, Double.toString(value));
	}

	public void putFloat(String key, float value) {
		map.put(key, Float.toString(value));
	}

	public void putInt(String key, int value) {
		map.put(key, Integer.toString(value));
	}

	public void putLong(String key, long value) {
		map.put(key, Long.toString(value));
	}

	public void putArray(String key, JsonArrayBuilder value) {
		map.put(key, value.toJson());
	}

	public void putObject(String key, JsonObjectBuilder value) {
		map.put(key, value.toJson());
	}

	public void putString(String key, String value) {
		map.put(key, "\"" + value + "\"");
	}

	public void putBoolean(String key, boolean value) {
		String s = value ? "true" : "false";
		map.put(key, s);
	}

	/**
	 * Example: after putInt("w", 3) this returns w="3".
	 */
	public String toAttributes() {

		StringBuffer sb = new StringBuffer();

		boolean first = true;
		for (String key : map.keySet()) {
			String value = map.get(key);
			if (first == false) {
				sb.append(",");
			}
			sb.append(key);
			sb.append("=");
			sb.append("\"");
			sb.append(value);
			sb.append("\"");
			first = false;
		}

		return sb.toString();
	}

}
