/*
 * Top UPnP menu: when built, it looks up the gateway named gw.UPnP and adds a UpnpServer for each
 * device offering the ContentDirectory:1 service; with no such gateway it stays empty.
 */
package ch.cec.ircontrol.browse;

import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpGateway;

public class UpnpRoot extends MenuNode {

	public UpnpRoot(BluesoundSystem device, MenuNode parent)
	{
		super(parent);
		UpnpGateway gw = (UpnpGateway) DeviceStore.getInstance().findGateway("gw.UPnP");
		if (gw != null) {
			for (UpnpDevice d : gw.findDevicesWithService("urn:schemas-upnp-org:service:ContentDirectory:1")) {
				addChild(new UpnpServer(d));
			}
		}
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public Kind getKind() {
		return Kind.DIRECTORY;
	}

}
