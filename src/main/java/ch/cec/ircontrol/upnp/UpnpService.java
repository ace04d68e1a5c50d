/*
 * Holds one service entry from a device description, keyed by child element name, and loads its
 * SCPD in the background. getAction also loads it on demand, and the synchronized null check
 * builds the ServiceDescription only once.
 */
package ch.cec.ircontrol.upnp;

import static ch.cec.ircontrol.util.XmlUtils.getChildNodesByName;
import static ch.cec.ircontrol.util.XmlUtils.getNodeText;

import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.HashMap;

import org.w3c.dom.Node;

public class UpnpService {

	private UpnpDevice device;
	private HashMap<String,String> properties;
	private ServiceDescription description;
	
	public UpnpService(UpnpDevice device, Node serviceNode) {
		
		properties = new HashMap<String,String>();
		
		this.device = device;
		
		for (Node node : getChildNodesByName(serviceNode,null)) {
			if (node != null) {
				properties.put(node.getNodeName(), getNodeText(node));
			}
		}
		ThreadPool.executeWithPriority(new NoOpTask() {@Override public void run() {loadDescription();}}, 
				"Read UPnP SCPD", ThreadPool.PRIORITY_MIN);
		
	}

	private synchronized void loadDescription() {
		if (description != null) {
			return;
		}
		// SCPDURL is relative to the device, so "/scpd.xml" becomes baseUrl + "/scpd.xml".
		String url = resolveUrl(getProperty("SCPDURL"));
		description = new ServiceDescription(url);
	}
	
	public String resolveUrl(String possibleRelative) {
		// A missing leading slash is added, so "ctl" and "/ctl" both resolve to baseUrl + "/ctl".
		String relativePath = possibleRelative.startsWith("/") ? possibleRelative : "/" + possibleRelative;
		return device.getBaseUrl() + relativePath;
	}
	
	public String getProperty(String name) {
		return properties.get(name);
	}
	
	public String getServiceType() {
		return getProperty("serviceType");
	}
	
	public ServiceDescription.ServiceAction getAction(String actionName) {
		// Waits for a background load still in progress, since both run synchronized on this
		// service.
		loadDescription();
		return description.getAction(actionName);
	}
}
