/*
 * Builds an Add request with where set to last, service LocalMusic and the given album and artist,
 * both URL-encoded as UTF-8 before they become parameters.
 */
package ch.cec.ircontrol.api.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

public class AddAlbum extends BluesoundRequest {

	public AddAlbum(String album, String artist) {
		super ("Add");
		
		// If encoding throws, the failure is logged and the unencoded text is still passed on as
		// the parameter value.
		try {
			album = URLEncoder.encode(album, "UTF-8");
			artist = URLEncoder.encode(artist, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.logWithoutThrowable("Error while encoding for URL: " + e.toString(), LogCategory.GATEWAYCOMM);
		}
		
		addParam("where", "last");
		addParam("service", "LocalMusic");
		addParam("album", album);
		addParam("artist", artist);
	}
	

}
