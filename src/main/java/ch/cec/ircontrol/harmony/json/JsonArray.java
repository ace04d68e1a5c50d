/*
 * Holds the elements of a JSON array and records the key it was found under, unless that key is
 * "name".
 */
package ch.cec.ircontrol.harmony.json;

import android.util.JsonReader;

public class JsonArray extends JsonNode {

	private String arrayName;

	public JsonArray(JsonReader reader, JsonProperty property) {
		super(reader);
		if (property != null) {
			if (!"name".equals(property.getName())) {
				this.arrayName = property.getName();
			}
		}
	}

	public String getArrayName() {
		return arrayName;
	}
}
