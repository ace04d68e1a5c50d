package ch.cec.ircontrol.harmony.json;

import android.util.JsonReader;

import java.io.IOException;

/**
 * A bare string value, for example an array element. Keyed strings are held by JsonProperty
 * instead.
 */
public class JsonString extends JsonNode {

	private String value;

	public JsonString(JsonReader reader) {
		super(reader);
	}

	public String getValue() {
		return value;
	}

	@Override
	protected void parse(JsonReader reader) throws IOException {
		value = reader.nextString();
	}
}
