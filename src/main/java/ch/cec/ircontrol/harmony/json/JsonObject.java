/*
 * Splits an object's content in two ways. Keys with a string, number or boolean value are stored
 * as text in a property map. Keys followed by an object or array become named children through the
 * inherited parseToken. Callers find children with getObject and getArray, and scalar values with
 * getProperty.
 */
package ch.cec.ircontrol.harmony.json;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.HashMap;

public class JsonObject extends JsonNode {

	private String name;
	
	private HashMap<String, String> properties;

	/**
	 * A key from the parent names the object unless that key is "name". An object with no key,
	 * such as an array element, takes its own "name" property instead, or null if it has none.
	 */
	public JsonObject(JsonReader reader, JsonProperty property) {
		super(reader);
		if (property != null) {
			if (!"name".equals(property.getName())) {
				this.name = property.getName();
			}
		}else{
			this.name = getProperties().get("name");
		}
	}
	
	private void putProperty(String name, String value){
		getProperties().put(name, value);
	}
	
	/**
	 * The map is created lazily and the field has no initializer because the JsonNode constructor
	 * fills it before this class's initializers run, and an initializer would discard the parsed
	 * values.
	 */
	private HashMap<String, String> getProperties(){
		if(properties == null){
			properties = new HashMap<String, String>();
		}
		return properties;
	}

	public JsonArray getArray(String propertyName) {
		for(JsonNode node : children){
			if(node instanceof JsonArray){
				JsonArray child = (JsonArray) node;
				if(child.getArrayName() == null){
					continue;
				}
				if(child.getArrayName().equals(propertyName)){
					return child;
				}
			}
		}
		return null;

	}

	@Override
	protected void parseToken(JsonReader reader) throws IOException {
		JsonToken nextToken = reader.peek();
		if(JsonToken.NAME.equals(nextToken)){
			pendingProperty = new JsonProperty(reader);
			//Property
			if(pendingProperty.getStringValue() != null){
				putProperty(pendingProperty.getName(), pendingProperty.getStringValue());
			} else if(pendingProperty.getIntValue() != null){
				putProperty(pendingProperty.getName(), Integer.toString(pendingProperty.getIntValue()));
			} else if(pendingProperty.getBoolValue() != null){
				putProperty(pendingProperty.getName(), pendingProperty.getBoolValue() ? "true" : "false");
			}
		}
		else{
			super.parseToken(reader);
		}
		
	}

	public JsonObject getObject(String propertyName) {
		for(JsonNode node : children){
			if(node instanceof JsonObject){
				JsonObject child = (JsonObject) node;
				if(child.getName() == null){
					continue;
				}
				if(child.getName().equals(propertyName)){
					return child;
				}
			}
		}
		return null;

	}

	public String[] getPropertyNames() {
		getProperties();
		return this.properties.keySet().toArray(new String[this.properties.size()]);
	}

	
	public String getName() {
		return name;
	}

	public String getProperty(String name) {
		return getProperties().get(name);
	}

}
