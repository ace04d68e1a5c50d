package ch.cec.ircontrol.api;

import ch.cec.ircontrol.gateway.HttpMethods;
import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BrandListRequest extends ControlTowerRequest {


	/** The json root object of the decoded response */
	private JsonDocument response;


	public BrandListRequest(ControlTowerClient gateway) {
		super(gateway);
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


	/**
	 * Overrides the base class event method to process the decoded Json Root object
	 */
	@Override
	public void onResponse(JsonDocument root) {
		super.onResponse(root);
		response = root;
	}


	@Override
	public HttpMethods.Method getMethod() {
		return HttpMethods.Method.GET;

	}


	@Override
	public Object getState() {
		return null;
	}


	/**
	 * Overrides the base class abstract method to return the target URI
	 */
	@Override
	public String getPath() {
		return getBaseUrl() + "api/brands";
	}


	/**
	 * Returns the "Name" property of each object child of the first root child, sorted
	 * case-insensitively. Without a response the result is an empty array.
	 */
	public String[] getBrandNames() {
		ArrayList<String> brands = new ArrayList<String>();
		if (response != null) {
			// Assumes the document has a first child once a response exists; the brand objects are
			// read from its children.
			JsonNode modelNode = response.getChild(0);
			for (JsonNode node : modelNode.getChildren()) {
				if (node instanceof JsonObject) {
					brands.add(((JsonObject) node).getProperty("Name"));
				}
			}
		}
		// Case-insensitive order puts "acme" and "Acme" next to each other rather than grouping
		// all upper-case names first.
		Collections.sort(brands, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				// A child without a "Name" property would add null and make this comparison throw.
				return lhs.compareToIgnoreCase(rhs);
			}
		});
		return brands.toArray(new String[brands.size()]);
	}
}
