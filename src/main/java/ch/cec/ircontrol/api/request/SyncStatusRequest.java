/*
 * Requests the sync state. After the inherited parse fills the maps from the SyncStatus element,
 * parseDocument walks that element's children. The text of master becomes master, and each slave's
 * id attribute is added to slaves in order. The id, name and isBluos of externalSource go into
 * attributes under extsource_ keys.
 */
package ch.cec.ircontrol.api.request;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;

public class SyncStatusRequest extends BluesoundRequest {

	private String master;
	private String[] slaves = new String[]{};
	
	public SyncStatusRequest() {
		super ("SyncStatus");
	}
	
	@Override
	protected Document parseDocument(InputStream inStream) {
		Document doc = super.parseDocument(inStream);
		
		try {
			Node root = XmlUtils.findChild(doc, getCommandName());
			
			ArrayList<String> slaveList = new ArrayList<String>();
			Node[] childs = XmlUtils.getChildNodesByName(root, null);
			for (Node child : childs) {
				String name = child.getNodeName();
				if ("master".equals(name)) {
					master = XmlUtils.getNodeText(child);
				} else if ("slave".equals(name)) {
					slaveList.add(XmlUtils.getAttribute(child, "id"));
				} else if ("externalSource".equals(name)) {
				    attributes.put("extsource_id", XmlUtils.getAttribute(child, "id"));
				    attributes.put("extsource_name", XmlUtils.getAttribute(child, "name"));
				    attributes.put("extsource_isBluos", XmlUtils.getAttribute(child, "isBluos"));
				}
			}
			// slaves is replaced only after the loop finishes, so a failure midway keeps the
			// previous array, which starts out empty.
			slaves = slaveList.toArray(new String[slaveList.size()]);
		} catch (Exception e) {
			Log.logThrowable("Error while processing Bluesound Request " + getCommandName(), LogCategory.GATEWAYCOMM, e);
		}
		
		return doc;
	}
	
	/**
	 * Overloads rather than overrides the base copyTo, so a call whose argument is typed
	 * BluesoundRequest copies only the maps; the slaves array is shared, not copied.
	 */
	public void copyTo (SyncStatusRequest copy) {
		super.copyTo(copy);
		copy.master = master;
		copy.slaves = slaves;
	}

	public String getMaster() {
		return master;
	}

	public String[] getSlaves() {
		return slaves;
	}
}
