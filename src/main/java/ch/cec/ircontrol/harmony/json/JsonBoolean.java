/*
 * Reads and discards one boolean value so that the parent's parsing moves past it.
 */
package ch.cec.ircontrol.harmony.json;

import android.util.JsonReader;

import java.io.IOException;

public class JsonBoolean extends JsonNode {

	public JsonBoolean(JsonReader reader) {
		super(reader);
	}
	
	@Override
	protected void parse(JsonReader reader) throws IOException {
		reader.nextBoolean();
	}
}
