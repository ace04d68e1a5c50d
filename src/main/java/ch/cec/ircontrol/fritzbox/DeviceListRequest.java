/*
 * GET request for the device list, with the session id placed in the query string. Once the reply
 * document is set, getDevices turns each device element under devicelist into a DeviceInfo.
 */
package ch.cec.ircontrol.fritzbox;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ch.cec.ircontrol.util.XmlUtils;

public class DeviceListRequest extends FritzRequest{

	private String sessionId;
	
	public DeviceListRequest(String sessionId){
		this.sessionId = sessionId;
	}
	
	
	@Override
	public void setDocument(Document document) {
		super.setDocument(document);
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.GET;
	}

	@Override
	public String getPath() {
		return "/webservices/homeautoswitch.lua?switchcmd=getdevicelistinfos&sid=" + sessionId;
	}


	@Override
	public boolean isValid() {
		// Valid only after a reply document has been set.
		return getDocument() != null;
	}
	
	public DeviceInfo[] getDevices(){
		ArrayList<DeviceInfo> res = new ArrayList<DeviceInfo>();
		Node node = XmlUtils.findChild(getDocument(), "devicelist");
		// Without a devicelist element, the result is an empty array, not null.
		if (node != null){
			Node[] children = XmlUtils.getChildNodesByName(node, "device");
			for (Node deviceNode : children){
				DeviceInfo device = new DeviceInfo(deviceNode);
				res.add(device);
			}
		}
		return res.toArray(new DeviceInfo[res.size()]);
	}

}
