package ch.cec.ircontrol.api;

import ch.cec.ircontrol.gateway.HttpMethods;
import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;

import java.util.ArrayList;

public class TypeListRequest extends ControlTowerRequest {

	/** The json root object of the decoded response */
	private JsonDocument response;
	private String brand;


	/**
	 * Constructor of the Request, constructing the object and setting the appropriate target gateway
	 * 
	 * @param gateway
	 *            ControlTowerClient, the client which shall deal with the execution of this request
	 * @param brand
	 *            String, the brand whose device types are requested
	 */
	public TypeListRequest(ControlTowerClient gateway, String brand) {
		super(gateway);
		this.brand = brand;
	}


	/**
	 * Implements the base class abstract method to return Content String
	 */
	@Override
	public String getBody() {
		return null;
	}


	/**
	 * Implements the base class abstract method; reads the JsonProperty from
	 * the contained Json object but always returns null
	 */
	@Override
	public String getProperty(String Name) {
		if (response != null) {
			JsonObject jsonObject = response.getFirstObject();
			if (jsonObject != null) jsonObject.getProperty(Name);
		}
		return null;
	}


	/** Overrides the base class event method to process the decoded Json Root object */
	@Override
	public void onResponse(JsonDocument root) {
		super.onResponse(root);
		this.response = root;
	}


	@Override
	public HttpMethods.Method getMethod() {
		return HttpMethods.Method.GET;
	}


	@Override
	public Object getState() {
		return null;
	}


	/** Overrides the base class abstract method to return the target URI */
	@Override
	public String getPath() {
		// encodeParam turns spaces into "%20" and reserved characters into text tokens, so the
		// brand stays a single path segment.
		return getBaseUrl() + "api/brands/" + encodeParam(brand) + "/types";
	}


	/**
	 * Returns the "Type" property of each object child of the first root child, in response order
	 * and unsorted.
	 */
	public String[] getTypes() {
		ArrayList<String> types = new ArrayList<String>();
		if (response != null) {
			// Assumes the document has a first child once a response exists; the type objects are
			// read from its children.
			JsonNode modelNode = response.getChild(0);
			for (JsonNode node : modelNode.getChildren()) {
				if (node instanceof JsonObject) {
					// A child object without a "Type" property contributes a null entry.
					types.add(((JsonObject) node).getProperty("Type"));
				}
			}
		}
		return types.toArray(new String[types.size()]);
	}

}
