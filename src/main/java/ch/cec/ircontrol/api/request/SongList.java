/*
 * Requests the songs of an album and reads the songs, album and song elements of the reply.
 * parseDocument takes the total duration from the album element's time attribute. It then builds
 * one SongEntry per song child, in document order. getSongs copies the list into a new array, and
 * getDuration returns the stored total.
 */
package ch.cec.ircontrol.api.request;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;

public class SongList extends BluesoundRequest {

	public class SongEntry {
		
		private String title, fileName;
		private int time, track;

		
		/**
		 * track and time fall back to 0 through the default passed to getIntChild; if a lookup
		 * throws, the error is logged and the fields not yet read stay unset.
		 */
		public SongEntry(Node songNode) {
			try {
				track = XmlUtils.getIntChild(songNode, "track", 0);
				title = XmlUtils.getChildText(songNode, "title");
				String art = XmlUtils.getChildText(songNode, "art");
				String alb = XmlUtils.getChildText(songNode, "alb");
				fileName = XmlUtils.getChildText(songNode, "fn");
				time = XmlUtils.getIntChild(songNode, "time", 0);
				String quality = XmlUtils.getChildText(songNode, "quality");
			} catch (Exception e) {
				Log.logWithoutThrowable("Error while Loading Album: " + e.toString(), LogCategory.GATEWAYCOMM);
			}
		}
		
		public String getFileName() {
			return fileName;
		}

		public int getTime() {
			return time;
		}

		public String getTitle() {
			return title;
		}

		public int getTrack() {
			return track;
		}

	}
	
	private ArrayList<SongEntry> songs = new ArrayList<SongEntry>();
	private int duration;

	public SongList() {
		super ("Songs");
	}
	
	@Override
	protected Document parseDocument(InputStream inStream) {
		Document doc = super.parseDocument(inStream);
		
		try {
			Node songsNode = XmlUtils.findChild(doc, "songs");
			if (songsNode != null) {
				Node albumNode = XmlUtils.findChild(songsNode, "album");
				if (albumNode != null) {
					String quality = XmlUtils.getAttribute(albumNode, "quality");
					// A time attribute that is not an integer makes parseInt throw before any song
					// is read, so on a first load duration stays 0 and songs stays empty.
					duration = Integer.parseInt(XmlUtils.getAttribute(albumNode, "time"));
					
					Node[] songNodes = XmlUtils.getChildNodesByName(albumNode, "song");
					for (Node songNode : songNodes) {
						if (songNode != null) {
							SongEntry song = new SongEntry(songNode);
							songs.add(song);
						}
					}
				}
			}
		
		} catch (Exception e) {
			Log.logWithoutThrowable("Error while Loading Songlist: " + e.toString(), LogCategory.CONFIGURATION);
		}
			
		return doc;
	}

	@Override
	protected String getNodeName() {
		return "Songs";
	}

	public SongEntry[] getSongs() {
		return songs.toArray(new SongEntry[songs.size()]);
	}

	public int getDuration() {
		return duration;
	}

}
