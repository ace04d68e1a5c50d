/*
 * Root of a parsed reply. getFirstObject returns the first top-level child when it is an object,
 * and otherwise null.
 */
package ch.cec.ircontrol.harmony.json;

import android.util.JsonReader;

public class JsonDocument extends JsonNode {

	public JsonDocument(JsonReader reader) {
		super(reader);
	}
	
	public JsonObject getFirstObject(){
		JsonNode node = getChild(0);
		if(node instanceof JsonObject){
			return (JsonObject) node;
		}
		return null;
	}

}
