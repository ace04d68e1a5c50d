/*
 * Reads one key and, when the value is a string, number or boolean, that value too. For an object,
 * array or null value only the key is consumed, and the parent then reads the value.
 */
package ch.cec.ircontrol.harmony.json;

import android.util.JsonReader;
import android.util.JsonToken;

import ch.cec.ircontrol.util.StringUtils;

import java.io.IOException;

public class JsonProperty extends JsonNode {

	private String stringValue;
	private Integer intValue;
	private String name;
	private Boolean boolValue;

	public JsonProperty(JsonReader reader) {
		super(reader);
	}
	
	public Boolean getBoolValue() {
		return boolValue;
	}

	@Override
	protected void parse(JsonReader reader) throws IOException {
		name = reader.nextName();
		JsonToken nextToken = reader.peek();
		if(JsonToken.STRING.equals(nextToken)){
			String stringValue = reader.nextString();
			this.stringValue = stringValue;
		} else if(JsonToken.NUMBER.equals(nextToken)){
			// Number text becomes an Integer when StringUtils.isNumeric accepts it, and otherwise
			// the raw text is kept as the string value, so at most one getter returns a value.
			String numberString = reader.nextString();
			if (StringUtils.isNumeric(numberString)) {
				intValue = Integer.parseInt(numberString);
			} else {
				this.stringValue = numberString;
			}
		} else if(JsonToken.BOOLEAN.equals(nextToken)){
			boolValue = reader.nextBoolean();
		}
	}

	public Integer getIntValue() {
		return intValue;
	}

	public String getName() {
		return name;
	}

	public String getStringValue() {
		return stringValue;
	}
}
