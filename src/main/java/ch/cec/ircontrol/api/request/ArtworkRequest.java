/*
 * Downloads one image over HTTP and decodes it into an Android Bitmap held by the request. open
 * replaces the inherited XML handling: it stores the decoded bitmap and returns null. As a result
 * no parse runs, onLoaded is not called and isLoaded stays false. Callers read the result through
 * getBitmap after open or load.
 */
package ch.cec.ircontrol.api.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.net.NetworkManager;

public class ArtworkRequest extends BluesoundRequest implements BitmapSource {

	private String imageUrl;
	private Bitmap bitmap;

	public ArtworkRequest(String url) {
		super (url);
		this.imageUrl = url;
	}

	/**
	 * Loads the bitmap, available through getBitmap(); never returns a stream
	 */
	@Override
	public InputStream open() {
		
		if (imageUrl == null) {
			return null;
		}
		
		InputStream result = null;

		try {
			String url2 = this.imageUrl;
			// Text without an http or https scheme goes through NetworkManager.encodeUrl and is
			// then resolved against getUrl(); an absolute URL ignores that base.
			if (!url2.startsWith("http://") && !url2.startsWith("https://")) {
				url2 = NetworkManager.getInstance().encodeUrl(url2);
			}

			URL url = new URL (getUrl(), url2);				
			String caption = url.toString();

			Log.log ("HTTP " + caption, LogCategory.NETWORK);

			URLConnection conn;		

			conn = url.openConnection();
			// Reads time out after 5000 ms; gzip is requested and unwrapped only when the server
			// reports that encoding.
			conn.setReadTimeout(5000);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			result = conn.getInputStream();
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				result = new GZIPInputStream(result);
			}

			// decodeStream yields null for data it cannot decode, so getBitmap can return null
			// even after a completed download.
			bitmap = BitmapFactory.decodeStream(result);

			result.close();
		} catch (Exception e) {
			Log.logThrowable("Error while sending HTTP request " + e.toString(), LogCategory.NETWORK, e);
		} finally {
			try {
				if (result != null) {
					result.close();
				}
			} catch (Exception e2) {
				//ignore
			}
		}

		return null;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Loads the bitmap from an absolute URL, without a gateway.
	 */
	public void load() {
		open();
	}

	public String getImageUrl() {
		return imageUrl;
	}

}
