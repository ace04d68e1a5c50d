/*
 * Menu node for a UPnP media container that lists its contents on the first getKind call. It
 * browses the device for its container, or from object "0" when it has no container info, and
 * turns each result into a UpnpContainer or UpnpItem child.
 */
package ch.cec.ircontrol.browse;

import ch.cec.ircontrol.upnp.MediaContainer;
import ch.cec.ircontrol.upnp.MediaItem;
import ch.cec.ircontrol.upnp.MediaObject;
import ch.cec.ircontrol.upnp.UpnpDevice;

public class UpnpContainer extends ContainerNode {

	private UpnpDevice device;
	private MediaContainer info;

	public UpnpContainer(UpnpDevice device, MenuNode parent, MediaContainer info)
	{
		super(parent);
		this.device = device;
		this.info = info;
	}

	@Override
	public String getImage() {
		return info.getAlbumArtUri();
	}

	@Override
	public String getTitle() {
		return info.getTitle();
	}

	@Override
	public Kind getKind() {
		// A container that came back empty is browsed again on every call, because only existing
		// children end the call early.
		if (getChildren().length > 0) {
			return Kind.DIRECTORY;
		}
		MediaObject[] mo;
		if (info == null) {
			mo = device.browseChildren("0");
		}
		else {
			mo = device.browseContainer( info );
		}
		for (MediaObject m : mo) {
			if (m instanceof MediaContainer) {
				addChild(new UpnpContainer(device, this, (MediaContainer) m));
			}
			if (m instanceof MediaItem) {
				addChild(new UpnpItem(device, this, (MediaItem) m));
			}
		}
		return Kind.DIRECTORY;
	}
}
