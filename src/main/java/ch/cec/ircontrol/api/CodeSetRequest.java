package ch.cec.ircontrol.api;

import android.util.JsonReader;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.gateway2.AuthenticatedServiceRequest;
import ch.cec.ircontrol.api.service.ServiceClient;
import ch.cec.ircontrol.gateway.HttpMethods;
import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CodeSetRequest extends ControlTowerRequest {

	/** The json root object of the decoded response */
	private JsonDocument response;
	private String codeSetId;


	public CodeSetRequest(ControlTowerClient gateway, String codeSetId) {
		super(gateway);
		this.codeSetId = codeSetId;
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
		// The "<key>" token is replaced by the session key in ControlTowerClient.runOperation; without
		// a login it is sent literally.
		return getBaseUrl() + "api/codesets/" + codeSetId + "?output=email&format=hex&apikey=<key>";
	}


	/**
	 * Builds one CodeEntry per object child of the first root child; empty when no response has
	 * arrived.
	 */
	public CodeEntry[] getEntries() {
		ArrayList<CodeEntry> codes = new ArrayList<CodeEntry>();
		if (response != null) {
			JsonNode modelNode = response.getChild(0);
			for (JsonNode node : modelNode.getChildren()) {
				if (node instanceof JsonObject) {
					codes.add(new CodeEntry((JsonObject) node));
				}
			}
		}
		return codes.toArray(new CodeEntry[codes.size()]);
	}


	/**
	 * In direct mode the code set is fetched through a ServiceClient and parsed here, otherwise
	 * the request goes through the ControlTowerClient.
	 */
	public void fetchCodeSet() {
		if (getClient().isDirectMode()) {
			ServiceClient client = ServiceClient.create();
			String url = IRControlApplication.getSetting("CodeServiceUrl");
			client.setServiceUrl(url != null ? url : "https://codes.example/");
			client.setScriptName("ControlTower");
			client.login("<user>", "<password>");
			AuthenticatedServiceRequest request = client.newRequest();
			request.addParam("command", "GetCodeSet");
			request.addParam("data", "<data><id>" + codeSetId + "</id></data>");
			request.execute();
			// The response string is parsed directly, so a null response would throw inside the
			// try and be reported through setError.
			String responseString = request.getResponse();
			try {
				// getBytes uses the platform default charset, so non-ASCII text relies on it
				// matching the response encoding.
				JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(responseString.getBytes())));
				onResponse(new JsonDocument(reader));

			} catch (Exception ex) {
				Log.logThrowable("Error while processing Rest operation", LogCategory.GATEWAYCOMM, ex);
				setError(ex.getLocalizedMessage());
			}
		} else {
			getClient().runOperation(this);
		}
	}

}
