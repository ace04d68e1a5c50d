/*
 * Builds an Add request for one file of the LocalMusic service, with playnow -1 and where last;
 * the file name is URL-encoded as UTF-8 first.
 */
package ch.cec.ircontrol.api.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

public class AddSong extends BluesoundRequest {

	public AddSong(String fileName) {
		super("Add");
		
		// On an encoding failure the raw name is used and the error is logged.
		try {
			fileName = URLEncoder.encode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.logWithoutThrowable("Error while encoding for URL: " + e.toString(), LogCategory.GATEWAYCOMM);
		}
		
		addParam("playnow", "-1");
		addParam("where", "last");
		addParam("service", "LocalMusic");
		addParam("file", fileName);
	}
	

}
