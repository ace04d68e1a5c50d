package ch.cec.ircontrol.api;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.gateway.BaseGateway;
import ch.cec.ircontrol.gateway.HttpMethods;

import java.net.URL;

/**
 * The service gateway implementation for Control Tower Client
 */
public class ControlTowerClient extends BaseGateway {

	/** The singleton instance of the service */
	private static ControlTowerClient instance;
	private String sessionKey;
	private boolean directMode = false;
	private String baseUrl = "https://irdb.globalcache.com:8081/";


	/**
	 * The default constructor which sets the message exchange content type
	 */
	private ControlTowerClient() {
		setContentType("application/json");
	}


	/**
	 * Static Method to retrieve the Service Instance
	 * 
	 * @return the singleton instance of the service
	 */
	public static ControlTowerClient getInstance() {
		if (instance == null) instance = new ControlTowerClient();
		return instance;
	}


	/*
	 * Executes the login request
	 */
	public LoginRequest login(String Email, String Password) {
		LoginRequest login = new LoginRequest(this, Email, Password);
		// The 30-second timeout is set on the shared client and stays in force for later requests.
		setTimeout(30000);
		runOperation(login);
		if (login.getError() == null) {
			sessionKey = login.getApiKey();
			// A login is only counted as successful when it both has no error and returns an api
			// key.
			if (sessionKey != null) return login;
		}
		//otherwise, log error
		Log.logWithoutThrowable("Error while prccessing Control Tower Login " + login.getError(), LogCategory.GATEWAYCOMM);
		return login;
	}


	/** Executes a REST request operation, inserting the session key into the url */
	@Override
	public void runOperation(HttpMethods operation) {
		try {
			String url = operation.getPath();
			if (sessionKey != null) {
				// Every "<key>" occurrence in the url gets the session key; before login the url
				// is sent unchanged.
				url = url.replace("<key>", sessionKey);
			}
			httpRequest(operation, new URL(url), false);
		} catch (Exception ex) {
			Log.logThrowable("Error while processing Control Tower Operation", LogCategory.GATEWAYCOMM, ex);
			// Any failure, including a malformed url, is reported to the operation as a generic
			// error instead of being thrown.
			operation.setError("Unkown Error");
		}
	}


	/**
	 * @param directMode
	 *            the directMode to set
	 */
	public void setDirectMode(boolean directMode) {
		this.directMode = directMode;
	}


	/**
	 * @return The base url
	 */
	public String getBaseUrl() {
		String url = IRControlApplication.getSetting("ControlTowerUrl");
		return url != null ? url : baseUrl;
	}


	/**
	 * @return the directMode
	 */
	public boolean isDirectMode() {
		return directMode;
	}


	/** 
	 * @return true, if there is an active session key in the gateway
	 */
	public boolean isLoggedIn() {
		return sessionKey != null;	
	}

}
