package ch.cec.ircontrol.api;

import ch.cec.ircontrol.gateway.HttpMethods;
import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;

import java.util.ArrayList;

public class ModelListRequest extends ControlTowerRequest {

	/** The json root object of the decoded response */
	private JsonDocument response;
	private String brand;
	private String deviceType;


	public ModelListRequest(ControlTowerClient gateway, String brand, String deviceType) {
		super(gateway);
		this.brand = brand;
		this.deviceType = deviceType;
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
		// Both path segments go through encodeParam, so a brand like "A/B" becomes "AxfslxB" and
		// stays one segment.
		return getBaseUrl() + "api/brands/" + encodeParam(brand) + "/types/" + encodeParam(deviceType) + "/models/";
	}


	/**
	 * Builds one DeviceEntry per object child of the first root child; empty when no response has
	 * arrived.
	 */
	public DeviceEntry[] getModels() {
		ArrayList<DeviceEntry> models = new ArrayList<DeviceEntry>();
		if (response != null) {
			// Assumes the document has a first child once a response exists; the model objects are
			// read from its children.
			JsonNode modelNode = response.getChild(0);
			for (JsonNode node : modelNode.getChildren()) {
				if (node instanceof JsonObject) {
					models.add(new DeviceEntry((JsonObject) node));
				}
			}
		}
		return models.toArray(new DeviceEntry[models.size()]);
	}

}
