/*
 * Builds JSON array text from either quoted strings or nested object builders, with each item
 * after the first preceded by a line break and a comma.
 */
package ch.cec.ircontrol.util;

import java.util.ArrayList;

public class JsonArrayBuilder {

	ArrayList<String> stringItems = new ArrayList<String>() ;
	ArrayList<JsonObjectBuilder> objectItems = new ArrayList<JsonObjectBuilder>() ;
	
	public String toJson() {
		String s = "";
		// Once any object is added, the string items are not written at all. Example: adding only
		// strings a and b gives an opening bracket, "a", a break, a comma, "b", and a closing
		// bracket.
		if (objectItems.size() > 0) {
			for (JsonObjectBuilder builder : objectItems) {
				if (s.length() > 0) s += "\n\r,";
				s += builder.toJson();
			}
		} else {
			for (String item : stringItems) {
				if (s.length() > 0) s += "\n\r,";
				s += item;
			}
		}
		s = "[\n\r" + s + "\n\r" + "]";
		return s;
	}

	public void addObject(JsonObjectBuilder builder) {
		objectItems.add(builder);
	}

	public void addString(String string) {
		stringItems.add("\"" + string + "\"");
	}

	
}
