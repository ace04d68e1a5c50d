package ch.cec.ircontrol.harmony;

import java.util.HashMap;

/**
 * Request for pairing the Harmony Hub.
 *
 */
public class PairRequest extends HubRequest
{
	
	private String requestTemplate = "<iq id=\"%%messageid%%\" from=\"guest\" type=\"get\"><oa xmlns=\"connect.logitech.com\" mime=\"vnd.logitech.connect/vnd.logitech.pair\">token=Chaos:name=foo#iOS6.0.1#iPhone</oa></iq>";
	private String responseBuffer = "";
	private HashMap<String, String> values = new HashMap<String, String>();
	
	/**
	 * Creates a new pair request for the given hub.
	 * @param hub
	 */
	public PairRequest(HarmonyGateway hub)
	{
		super(hub);
	}

	/**
	 * Completes if the response string contains an complete, valid response of a pair request.
	 */
	@Override
	public boolean matches(String response)
	{
		// Skip an empty '<iq/>' response.
		if(responseBuffer.length() == 1 && "<iq/>".equals(response))
		{
			return false;
		}
		else
		{
			responseBuffer += response;
		}
		
		// The added 9 skips the CDATA opener so the index lands on the first payload character.
		int startIndex = responseBuffer.indexOf("<![CDATA[") + 9;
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
		
		String content = responseBuffer.substring(startIndex, endIndex);
		// The payload is read as colon separated key=value pairs; a value may itself contain '='
		// since only the first one splits.
		String[] pairs = content.split(":");
		
		for(String pair : pairs)
		{
			int idx = pair.indexOf("=");
			// A pair without '=' gives an index of -1 here and the substring call throws.
			String key = pair.substring(0, idx);
			String value = pair.substring(idx + 1);
			// A repeated key keeps the last value seen.
			values.put(key, value);
		}
		
		// Disabling stops the retry loop in sendPairRequest.
		setEnabled(false);
		
		return true;
	}
	
	/**
	 * Extracts a value for the given key from the pairing response. Returns null if not set in the response.
	 * @param key
	 * @return
	 */
	public String getValue(String key)
	{
		return values.get(key);
	}
	
	/**
	 * Sends the pair requests to the hub and returns after the hub has returned a completed response.
	 * Aborts pairing after 5 failed requests.
	 */
	public void sendPairRequest()
	{
		int counter = 0;
		while(isEnabled() & counter < 5)
		{
			// A fresh message id is used for each of up to five tries.
			String request = requestTemplate.replaceAll("%%messageid%%", nextId());
			getHub().sendAndAwait(this, request);
			counter++;
		}
	}
}
