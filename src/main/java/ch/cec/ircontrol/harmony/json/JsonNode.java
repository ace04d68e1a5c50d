/*
 * Builds a tree from an Android JsonReader stream, with each node parsing its content in its
 * constructor. parseToken turns each token into a child, and nested objects and arrays recurse
 * through their own constructors. A key read as a JsonProperty waits in pendingProperty until the
 * next object or array takes it as its name.
 */
package ch.cec.ircontrol.harmony.json;

import android.util.JsonReader;
import android.util.JsonToken;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

public class JsonNode {

	protected JsonProperty pendingProperty;
	protected ArrayList<JsonNode> children = new ArrayList<JsonNode>();

	/**
	 * parse runs before any subclass field initializers, so subclass fields that parse sets must
	 * not have an initializer. Early end of input keeps the children read so far, and other errors
	 * are logged and also keep the partial tree.
	 */
	public JsonNode(JsonReader reader) {
		try {
			parse(reader);
		} catch (EOFException e) {
			// end of input, keep what was read so far
		} catch(Exception e){
			Log.logWithoutThrowable("Error while reading Json Response", LogCategory.CORE);
		}
	}

	
	
	public JsonNode getChild(int index) {
		if(index < children.size()){
			return children.get(index);
		}
		return null;
	}

	protected void parseToken(JsonReader reader) throws IOException {
		JsonToken nextToken = reader.peek();
		if(JsonToken.BEGIN_OBJECT.equals(nextToken)){
			reader.beginObject();
			JsonObject child = new JsonObject(reader, pendingProperty);
			pendingProperty = null;
			children.add(child);
			// The child's parse stops at the closing brace, and the brace is consumed here so that
			// the parent continues after it.
			reader.endObject();
		} else if(JsonToken.END_OBJECT.equals(nextToken)){
			//Nothing to do
		} else if(JsonToken.BEGIN_ARRAY.equals(nextToken)){
			reader.beginArray();
			JsonArray child = new JsonArray(reader, pendingProperty);
			pendingProperty = null;
			children.add(child);
			reader.endArray();
		} else if(JsonToken.END_ARRAY.equals(nextToken)){
			//Nothing to do
		} else if(JsonToken.NAME.equals(nextToken)){
			pendingProperty = new JsonProperty(reader);
		} else if(JsonToken.STRING.equals(nextToken)){
			JsonString child = new JsonString(reader);
			children.add(child);
		} else if(JsonToken.BOOLEAN.equals(nextToken)){
			JsonBoolean child = new JsonBoolean(reader);
			children.add(child);
		} else if(JsonToken.END_DOCUMENT.equals(nextToken)){
			return;
		} else{
			// Numbers and nulls that appear as values, such as array elements, are skipped and
			// leave no child.
			reader.skipValue();
			return;
		}
		
	}

	public JsonNode[] getChildren() {
		return children.toArray(new JsonNode[children.size()]);
	}

	protected void parse(JsonReader reader) throws IOException {
		while (reader.hasNext()) {
			JsonToken peek = reader.peek();
			// Android's hasNext stays true at the top level after the last value, so END_DOCUMENT
			// has to end this loop.
			if(JsonToken.END_DOCUMENT.equals(peek)){
				break;
			}else{
				parseToken(reader);
			}
		}
	}
	
}
