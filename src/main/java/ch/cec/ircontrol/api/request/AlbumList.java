/*
 * Requests the album list and turns the reply into AlbumEntry objects. After the inherited parse
 * has stored the document and filled the base maps, parseDocument walks the albums element. When
 * it has a sections child, albums are read inside each section; otherwise they are read straight
 * from albums. Entries are appended in document order, and getAlbums copies them into a new array.
 */
package ch.cec.ircontrol.api.request;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;

public class AlbumList extends BluesoundRequest {

	/**
	 * Inner, non-static class, so each instance needs an enclosing AlbumList.
	 */
	public class AlbumEntry {
		
		private String title, art;
		
		public AlbumEntry(String titleArg, String artArg) {
			title = titleArg;
			art = artArg;
		}
		
		/**
		 * If a child lookup throws, the error is logged and the fields not yet read stay null; the
		 * entry is still added by the caller.
		 */
		public AlbumEntry(Node albumNode, SectionEntry sectionEntry) {
			try { //section is only set if the response is divided into sections
				title = XmlUtils.getChildText(albumNode, "title");
				art = XmlUtils.getChildText(albumNode, "art");

			} catch (Exception e) {
				Log.logWithoutThrowable("Error while Loading Album: " + e.toString(), LogCategory.GATEWAYCOMM);
			}			
		}
		
		public String getArt() {
			return art;
		}
		
		public String getTitle() {
			return title;
		}
	}
	
	public class SectionEntry {

		public SectionEntry(Node sectionNode) {
			String name = XmlUtils.getAttribute(sectionNode, "name");
		}

	}
	
	private ArrayList<AlbumEntry> albums = new ArrayList<AlbumEntry>();
	private ArrayList<SectionEntry> sections = new ArrayList<SectionEntry>();

	public AlbumList() {
		super("Albums");
	}
	
	/**
	 * Creates a throwaway AlbumList only because AlbumEntry needs an enclosing instance; the
	 * playlist song's album becomes the title and its artist the art text.
	 */
	public static AlbumEntry albumEntry(PlaylistRequest.PlaylistSong playlistSong) {
		return new AlbumList().toEntry(playlistSong);
	}
	
	private AlbumEntry toEntry(PlaylistRequest.PlaylistSong playlistSong) {
		return new AlbumEntry(playlistSong.getAlbum(), playlistSong.getArtist());
	}

	@Override
	protected Document parseDocument(InputStream inStream) {
		Document document = super.parseDocument(inStream);
		
		try {
			Node albumNode = XmlUtils.findChild(document, "albums");
			// Without an albums element, no entries are added.
			if (albumNode != null) {
				Node sectionsNode = XmlUtils.findChild(albumNode, "sections");
				if (sectionsNode != null) {
					Node[] sectionNodes = XmlUtils.getChildNodesByName(sectionsNode, "section");
					for (Node sectionNode : sectionNodes) {
						if (sectionNode != null) {
							SectionEntry sectionEntry = new SectionEntry(sectionNode);
							sections.add(sectionEntry);
							
							Node[] albumXmllNodes = XmlUtils.getChildNodesByName(sectionNode, "album");
							for (Node albumXmlNode : albumXmllNodes) {
								if (albumXmlNode != null) {
									AlbumEntry albumEntry = new AlbumEntry(albumXmlNode, sectionEntry);
									albums.add(albumEntry);
								}
							}
						}
					}
					
				} else {
					// Flat reply: albums are direct children of albums and are built with no
					// section.
					Node[] albumXmllNodes = XmlUtils.getChildNodesByName(albumNode, "album");
					for (Node albumXmlNode : albumXmllNodes) {
						if (albumXmlNode != null) {
							AlbumEntry albumEntry = new AlbumEntry(albumXmlNode, null);
							albums.add(albumEntry);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.logThrowable("Error while Loading Albumlist: " + e.toString(), LogCategory.GATEWAYCOMM, e);
		}
		
		return document;
	}

	@Override
	protected String getNodeName() {
		return "albums";
	}

	public AlbumEntry[] getAlbums() {
		return albums.toArray(new AlbumEntry[albums.size()]);
	}

}
