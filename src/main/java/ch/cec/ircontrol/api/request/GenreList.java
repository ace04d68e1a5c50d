/*
 * Requests the genre list and adds the text of each genre element under genres, in document order,
 * to a list that getGenres copies into a new array.
 */
package ch.cec.ircontrol.api.request;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ch.cec.ircontrol.util.XmlUtils;

public class GenreList extends BluesoundRequest {
	
	private ArrayList<String> genres = new ArrayList<String>();

	public GenreList() {
		super("Genres");
	}
	
	@Override
	protected Document parseDocument(InputStream inStream) {
		Document doc = super.parseDocument(inStream);
		
		// Runs after the inherited parse, so doc is the document this request has just stored;
		// each open appends to genres.
		Node root = XmlUtils.findChild(doc, "genres");
		Node[] genresNodes = XmlUtils.getChildNodesByName(root, "genre");
		for (Node genreNode : genresNodes) {
			String genreName = XmlUtils.getNodeText(genreNode);
			genres.add(genreName);
		}
		
		return doc;
	}

	public String[] getGenres() {
		return genres.toArray(new String[genres.size()]);
	}	
}
