/*
 * Requests the current playlist and turns each song element of the reply into a PlaylistSong.
 * Because getNodeName is playlist, the inherited parse also copies that element's attributes, such
 * as id and length, into attributes. parseDocument then reads the song children in order, and
 * getSongs copies them into a new array.
 */
package ch.cec.ircontrol.api.request;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;

public class PlaylistRequest extends BluesoundRequest {

	public class PlaylistSong {
		
		String id, songId, title, album, artist, fileName;

		public PlaylistSong(Node songNode) {
			// Reads the attributes id and songid and the child texts title, alb, art and fn; if a
			// lookup throws, the error is logged and the song keeps the fields read so far.
			try {
				id = XmlUtils.getAttribute(songNode, "id");
				songId = XmlUtils.getAttribute(songNode, "songid");
				String service = XmlUtils.getAttribute(songNode, "service");
				title = XmlUtils.getChildText(songNode, "title");
				album = XmlUtils.getChildText(songNode, "alb");
				artist = XmlUtils.getChildText(songNode, "art");
				fileName = XmlUtils.getChildText(songNode, "fn");
				String quality = XmlUtils.getChildText(songNode, "quality");
					
			} catch (Exception e) {
				Log.logThrowable("Error while Loading Playlist: " + e.toString(), LogCategory.GATEWAYCOMM, e);
			}
		}

		public String getAlbum() {
			return album;
		}

		/**
		 * Changes only id; equality rests on songId, so setting id does not affect it.
		 */
		public void setId(String id) {
			this.id = id;
		}

		public String getArtist() {
			return artist;
		}

		public String getTitle() {
			return title;
		}

		public String getId() {
			return id;
		}

		public String getSongId() {
			return songId;
		}

		public String getFileName() {
			return fileName;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof PlaylistSong) {
				PlaylistSong p = (PlaylistSong) o;
				return p.getSongId().equals(getSongId());
			}
			return super.equals(o);
		}
		
	}
	
	private ArrayList<PlaylistSong> songs = new ArrayList<PlaylistSong>();

	public PlaylistRequest() {
		super("Playlist");
	}
	
	@Override
	protected Document parseDocument(InputStream inStream) {
		Document doc = super.parseDocument(inStream);
		
		try {
			Node playlistNode = XmlUtils.findChild(doc, "playlist");
			String id = XmlUtils.getAttribute(playlistNode, "id");
			String lengthStr = XmlUtils.getAttribute(playlistNode, "length");
			// A length attribute that is not an integer makes parseInt throw, so the catch below
			// is reached before any song is read.
			int length = Integer.parseInt(lengthStr);
			
			Node[] songNodes = XmlUtils.getChildNodesByName(playlistNode, "song");
			for (Node songNode : songNodes) {
				if (songNode != null) {
					PlaylistSong song = new PlaylistSong(songNode);
					songs.add(song);
				}
			}
		} catch (Exception e) {
			Log.logThrowable("Error while Loading Playlist: " + e.toString(), LogCategory.GATEWAYCOMM, e);
		}
		
		return doc;
	}

	@Override
	protected String getNodeName() {
		return "playlist";
	}

	public PlaylistSong[] getSongs() {
		return songs.toArray(new PlaylistSong[songs.size()]);
	}
}
