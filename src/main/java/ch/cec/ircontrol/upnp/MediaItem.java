/*
 * Models a UPnP ContentDirectory item parsed from a DIDL-Lite item element, keeping its title,
 * artist, album art URI and its res entries as MediaResource objects whose URI is the element's
 * text.
 */
package ch.cec.ircontrol.upnp;

import static ch.cec.ircontrol.util.XmlUtils.getChildNodesByName;
import static ch.cec.ircontrol.util.XmlUtils.getChildText;
import static ch.cec.ircontrol.util.XmlUtils.getNodeText;
import static ch.cec.ircontrol.util.XmlUtils.isParsableAs;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Class describing a MediaItem by UPnP Service ContentDirectory
 *
 */
public class MediaItem extends MediaObject {

	/**
	 * One res element of an item; only the element's text content, the media URI, is kept.
	 */
	public class MediaResource {
		
		private String uri;
		
		public MediaResource(Node res) {
			
			if (isParsableAs(res, "duration",String.class)) {
				getChildText(res, "duration");
			}
			if (isParsableAs(res, "size",String.class)) {
				getChildText(res, "size");
			}
			if (isParsableAs(res, "bitrate",String.class)) {
				getChildText(res, "bitrate");
			}
			if (isParsableAs(res, "bitsPerSample",String.class)) {
				getChildText(res, "bitsPerSample");
			}
			if (isParsableAs(res, "sampleFrequency",String.class)) {
				getChildText(res, "sampleFrequency");
			}
			if (isParsableAs(res, "nrAudioChannels",String.class)) {
				getChildText(res, "nrAudioChannels");
			}
			if (isParsableAs(res, "protocolInfo",String.class)) {
				getChildText(res, "protocolInfo");
			}
			
			// The URI is the res element's text, not an attribute.
			uri = getNodeText(res);
		}
		
		public String getUri() {
			return uri;
		}
		
	}
	
	/**
	 * title, artist and albumArtUri stay null when the matching child element is missing.
	 */
	private String title;
	private String artist;
	private String albumArtUri;
	private ArrayList<MediaResource> resources;
	
	public MediaItem(Node item) {
		// The no-argument MediaObject constructor is used, so getId returns null for items built
		// here.
		super();
		resources = new ArrayList<MediaItem.MediaResource>();
		
		if (isParsableAs(item,"title",String.class)) {
			title = getChildText(item, "title");
		}
		if (isParsableAs(item,"creator",String.class)) {
			getChildText(item, "creator");
		}
		if (isParsableAs(item,"date",String.class)) {
			getChildText(item, "date");
		}
		if (isParsableAs(item,"album",String.class)) {
			getChildText(item, "album");
		}
		if (isParsableAs(item,"artist",String.class)) {
			artist = getChildText(item, "artist");
		}
		if (isParsableAs(item,"originalTrackNumber",String.class)) {
			getChildText(item, "originalTrackNumber");
		}
		if (isParsableAs(item,"albumArtURI",String.class)) {
			albumArtUri = getChildText(item, "albumArtURI");
		}
		if (isParsableAs(item,"icon",String.class)) {
			getChildText(item, "icon");
		}
		if (isParsableAs(item,"clazz",String.class)) {
			getChildText(item, "clazz");
		}
		if (isParsableAs(item,"director",String.class)) {
			getChildText(item, "director");
		}
		if (isParsableAs(item,"playbackCount",String.class)) {
			getChildText(item, "playbackCount");
		}
		
		// Resources keep the order of the res elements, so getFirstResource returns the first one
		// in the document.
		for (Node res : getChildNodesByName(item, "res")) {
			resources.add(new MediaResource(res));
		}
	}
	
	/**
	 * ArrayList.get throws IndexOutOfBoundsException when the item had no res element.
	 */
	public MediaResource getFirstResource() {
		return resources.get(0);
	}
	
	public String getArtist() {
		return artist;
	}
	
	public String getAlbumArtUri() {
		return albumArtUri;
	}

	public String getTitle() {
		return title;
	}



}
