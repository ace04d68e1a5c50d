package ch.cec.ircontrol.api;

import ch.cec.ircontrol.gateway.HttpMethods;
import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.util.JsonObjectBuilder;

public class LoginRequest extends ControlTowerRequest {

	/** The json root object of the decoded response */
	private JsonDocument response;
	private String email;
	private String password;


	public LoginRequest(ControlTowerClient client, String email, String password) {
		super(client);
		this.email = email;
		this.password = password;
	}


	/**
	 * Implements the base class abstract method to return Content String
	 */
	@Override
	public String getBody() {
		JsonObjectBuilder jsonBuilder = new JsonObjectBuilder();
		jsonBuilder.putString("Email", email);
		jsonBuilder.putString("Password", password);
		// The credentials are sent in the POST body as JSON, not in the url.
		return jsonBuilder.toJson();
	}


	/**
	 * Implements the base class abstract method to return the JsonProperty value from
	 * the contained Json object
	 */
	@Override
	public String getProperty(String Name) {
		if (response != null) {
			JsonObject jsonObject = response.getFirstObject();
			if (jsonObject != null) return jsonObject.getProperty(Name);
		}
		return null;
	}


	/**
	 * Overrides the base class event method to process the decoded Json Root object
	 */
	@Override
	public void onResponse(JsonDocument root) {
		super.onResponse(root);
		// The response has to be stored before getProperty is called below, since getProperty
		// reads from it.
		this.response = root;
		//set the error event
		setError("success".equals(getProperty("Status")) ? null : (getProperty("message") != null ? getProperty("message") : "Unknown"));
	}


	@Override
	public HttpMethods.Method getMethod() {
		return HttpMethods.Method.POST;
	}


	@Override
	public Object getState() {
		return null;
	}


	@Override
	public String getPath() {
		return getBaseUrl() + "api/account/login";
	}


	/**
	 * Reads Account.ApiKey from the first object of the response; null if any level is missing.
	 */
	public String getApiKey() {
		if (response != null) {
			JsonObject jsonObject = response.getFirstObject();
			if (jsonObject != null) {
				JsonObject accountNode = jsonObject.getObject("Account");
				if (accountNode != null) return accountNode.getProperty("ApiKey");
			}
		}
		return null;
	}

}
