/*
 * Root container for one UPnP server: with no container info, browsing starts at object "0", and
 * the title and icon come from the device itself.
 */
package ch.cec.ircontrol.browse;

import ch.cec.ircontrol.upnp.UpnpDevice;

public class UpnpServer extends UpnpContainer {

	private UpnpDevice source;

	public UpnpServer(UpnpDevice source)
	{
		super(source, null, null);
		this.source = source;
	}

	@Override
	public String getImage()
	{
		return source.getIconUrl();
	}

	@Override
	public String getTitle()
	{
		return source.getDescriptionField("friendlyName");
	}
}
