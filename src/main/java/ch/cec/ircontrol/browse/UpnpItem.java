/*
 * Leaf menu entry for one UPnP media item: its title and image come from the item, getInfo returns
 * the artist, and getItem returns the item itself.
 */
package ch.cec.ircontrol.browse;

import ch.cec.ircontrol.upnp.MediaItem;
import ch.cec.ircontrol.upnp.UpnpDevice;

public class UpnpItem extends MenuNode {

	private MediaItem item;

	public UpnpItem(UpnpDevice device, MenuNode parent, MediaItem item)
	{
		super(parent);
		this.item = item;
	}

	@Override
	public String getImage() {
		return item.getAlbumArtUri();
	}

	@Override
	public String getTitle() {
		return item.getTitle();
	}

	@Override
	public Kind getKind() {
		return Kind.ELEMENT;
	}

	public String getInfo()
	{
		return item.getArtist();
	}

	public MediaItem getItem()
	{
		return item;
	}
}
