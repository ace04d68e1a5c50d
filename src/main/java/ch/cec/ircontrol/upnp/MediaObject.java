/*
 * Base for ContentDirectory objects, holding the id attribute of the parsed DIDL-Lite element.
 */
package ch.cec.ircontrol.upnp;

import static ch.cec.ircontrol.util.XmlUtils.getAttribute;

import org.w3c.dom.Node;

public abstract class MediaObject {

	private String id;

	public MediaObject() {}
	
	public MediaObject(Node object) {
		
		id = getAttribute(object, "id");
		
	}
	
	public String getId() {
		return id;
	}
	
}
