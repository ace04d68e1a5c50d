package ch.cec.ircontrol.harmony;

/**
 * HubRequst. Send stream header to hub and establish connection to hub.
 *
 */
public class StreamHeaderSender extends HubRequest
{
	private String streamHeader = "<stream:stream to=\"%%ip%%\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">";

	/**
	 * Creates a new StreamHeaderSender.
	 * @param gateway
	 */
	public StreamHeaderSender(HarmonyGateway gateway)
	{
		super(gateway);
	}

	/**
	 * Since headers have no match method, this message matches always but disables itself at the first non-null response.
	 */
	@Override
	public boolean matches(String response)
	{
		if(response != null)
		{
			// Disabling here is what ends the retry loop in sendHeader; a null response keeps it
			// enabled for another try.
			setEnabled(false);
		}
		
		return true;
	}
	
	/**
	 * Sends the stream header to the hub as long as this request is enabled, at most 5 times.
	 */
	public void sendHeader()
	{
		// We have 5 tries to send the header.
		int counter = 0;
		while(isEnabled() && counter < 5)
		{
			// Rebuilt on every pass, so a changed hub address is picked up between tries; the
			// marker is a plain token, not a regex group.
			String header = streamHeader.replaceAll("%%ip%%", getHub().getIp());
			getHub().sendAndAwait(this, header);
			counter++;
		}
	}

	
}
