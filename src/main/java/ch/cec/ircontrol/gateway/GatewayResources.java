package ch.cec.ircontrol.gateway;

import android.graphics.Bitmap;

/**
 * Defines a Gateway providing resources like texts and icons
 * 
 * 
 */
public interface GatewayResources {

	/**
	 * Resolves a text into another text
	 * 
	 * @param text
	 * @return
	 */
	public String resolveName(String text);
	
	/**
	 * Load the icon at the passed file name or id
	 *
	 * @param file_name
	 * @return
	 */
	public Bitmap loadIcon(String file_name);
}
