package ch.cec.ircontrol.harmony;

import android.util.JsonReader;

import java.io.StringReader;

import ch.cec.ircontrol.harmony.json.JsonDocument;

/**
 * Hub request for device configurations.
 *
 */
public class ConfigRequest extends HubRequest
{
	private JsonDocument config;
	private String requestTemplate = "<iq id=\"%%messageid%%\" from=\"%%login%%\" type=\"get\"><oa xmlns=\"connect.logitech.com\" mime=\"vnd.logitech.harmony/vnd.logitech.harmony.engine?config\"/></iq>";
	private String responseBuffer = "";
	private String login;

	/**
	 * Creates a new config request.
	 * @param gateway
	 * @param login
	 */
	public ConfigRequest(HarmonyGateway gateway, String login)
	{
		super(gateway);
		this.login = login;
	}

	/**
	 * Completes if a response of the config request has been read completely.
	 */
	@Override
	public boolean matches(String response)
	{
		// At first, skip an empty '<iq/>' response.
		if(responseBuffer.length() == 0 && "<iq/>".equals(response))
		{
			return false;
		}
		else
		{
			responseBuffer += response;
		}
		
		// The added 9 is the length of the CDATA opener, so the index points at the first JSON
		// character.
		int startIndex = responseBuffer.indexOf("<![CDATA[") + 9;
		// Looks for the first "]]"; the JSON is taken up to there, so the buffer must hold the
		// whole CDATA section.
		int endIndex = responseBuffer.indexOf("]]");
		
		// Not a complete response, continue to receive.
		if(startIndex == -1 || endIndex == -1)
		{
			return false;
		}
		
		// If we have not yet reached the end tag, continue to receive.
		if(!responseBuffer.endsWith("</iq>"))
		{
			return false;
		}
			
		String json = responseBuffer.substring(startIndex, endIndex);
		JsonReader reader = new JsonReader(new StringReader(json));
		// Setting config is what stops the loop in sendConfigRequest, so it stays null until a
		// full response is parsed.
		config = new JsonDocument(reader);
		
		
		return true;
	}
	
	/**
	 * Sends the config request and returns after the request has been answered or after 5 tries.
	 */
	public void sendConfigRequest()
	{
		// Try it 5 times.
		int counter = 0;
		// The loop exits once config is set or after five sends, whichever comes first.
		while(config == null & counter < 5)
		{
			// A fresh message id is used for each try.
			String request = requestTemplate.replaceAll("%%login%%", login).replaceAll("%%messageid%%", nextId());
			getHub().sendAndAwait(this, request);
			counter++;
		}
	}
	
	/**
	 * Returns the config extracted from the config response.
	 * @return
	 */
	public JsonDocument getConfig()
	{
		return config;
	}
}
