/*
 * Models a UPnP ContentDirectory container parsed from DIDL-Lite and lists its children by sending
 * SOAP Browse requests. browse builds one request per page of 100 from the service's Browse action
 * arguments and posts it to the control URL. It parses the SOAP response, then parses the embedded
 * DIDL-Lite text a second time to create MediaContainer and MediaItem objects. The number of pages
 * starts from childCount and grows to the server's TotalMatches.
 */
package ch.cec.ircontrol.upnp;

import static ch.cec.ircontrol.util.XmlUtils.findChild;
import static ch.cec.ircontrol.util.XmlUtils.getChildNodesByName;
import static ch.cec.ircontrol.util.XmlUtils.getChildText;
import static ch.cec.ircontrol.util.XmlUtils.getIntAttribute;
import static ch.cec.ircontrol.util.XmlUtils.getNodeText;
import static ch.cec.ircontrol.util.XmlUtils.isParsableAs;
import static ch.cec.ircontrol.util.XmlUtils.newFactoryWithoutDtd;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.net.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Class describing a MediaContainer by UPnP Service ContentDirectory
 *
 */
public class MediaContainer extends MediaObject {

	private String title;
	/**
	 * Read from the childCount attribute, defaulting to 1 when absent; browse uses it as the first
	 * guess of how many children to page through.
	 */
	private int childCount;
	private String albumArtUri;

	/**
	 * Pieces of the SOAP envelope wrapped around the action element in browse; envelopeClose ends
	 * with CRLF.
	 */
	String xmlHeader = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";
	String envelopeOpen = "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">";
	String bodyOpen = "<s:Body>";
	String bodyClose = "</s:Body>";
	String envelopeClose = "</s:Envelope>\r\n";

	public MediaContainer() {}
	
	public MediaContainer(Node container) {
		super(container);
		
		childCount = getIntAttribute(container,"childCount", 1);
		if (isParsableAs(container,"title",String.class)) {
			title = getChildText(container, "title");
		}
		if (isParsableAs(container,"description",String.class)) {
			getChildText(container, "description");
		}
		if (isParsableAs(container,"class",String.class)) {
			getChildText(container, "class");
		}
		if (isParsableAs(container,"albumArtURI",String.class)) {
			albumArtUri = getChildText(container, "albumArtURI");
		}
		if (isParsableAs(container,"icon",String.class)) {
			getChildText(container, "icon");
		}
	}
	
	public String getAlbumArtUri() {
		return albumArtUri;
	}
	
	public MediaObject[] browse(UpnpService service, String containerId) {
		ArrayList<MediaObject> result = new ArrayList<MediaObject>();
		
		int totalMatches = childCount;
		// The first page is always requested, even when totalMatches is 0; afterwards pages
		// advance by 100 until the index reaches totalMatches, so childCount 250 requests indices
		// 0, 100 and 200.
		for (int startingIndex = 0; startingIndex == 0 || startingIndex < totalMatches; startingIndex += 100) {
			
			// With no service the loop still runs through its pages but sends nothing, so the
			// result is empty.
			if (service != null) {
				
				String browseUrl = service.resolveUrl(service.getProperty("controlURL"));
				ServiceDescription.ServiceAction action = service.getAction("Browse");
				
				ArrayList<ServiceDescription.ActionArgument> args = action.getArguments();
				
				String actionXml = "<u:" + action.getName() + " xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">";
				
				for (ServiceDescription.ActionArgument aa : args) {
					// Only input arguments are written, in the order the action lists them; an
					// input argument not named here gets an empty element.
					if ("in".equals(aa.getDirection())) {
						
						actionXml += "<" + aa.getName() + ">";
						if ("ObjectID".equals(aa.getName())) {
							actionXml += containerId;
						} else if ("BrowseFlag".equals(aa.getName())) {
							actionXml += "BrowseDirectChildren";
						} else if ("Filter".equals(aa.getName())) {
							actionXml += "*";
						} else if ("StartingIndex".equals(aa.getName())) {
							actionXml += startingIndex;
						} else if ("RequestedCount".equals(aa.getName())) {
							actionXml += 100;
						}
						actionXml += "</" + aa.getName() + ">";
					}
				}
				actionXml += "</u:" + action.getName() + ">";
				
				String request = xmlHeader + envelopeOpen + bodyOpen;
				
				request += actionXml;
				
				request += bodyClose + envelopeClose;
	
				InputStream receiveStream = null;
				try {
	
					HttpRequest httpRequest = new HttpRequest(new URL(browseUrl), "");
					httpRequest.addHeader("Soapaction","\"urn:schemas-upnp-org:service:ContentDirectory:1#" + action.getName() + "\"");
					httpRequest.addHeader("Content-Type","text/xml;charset=utf-8");
					receiveStream = httpRequest.post(request);
					
					DocumentBuilderFactory factory = newFactoryWithoutDtd();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(receiveStream);
					
					//Envelope -> Body -> <action>Response -> Result -> didl:DIDL-Lite -> container
					Node envelope = findChild(doc, "Envelope");
					Node body = findChild(envelope, "Body");
					Node response = findChild(body,action.getName() + "Response");
					Node resultXml = findChild(response, "Result");
					// The Result element carries the DIDL-Lite document as text, so it is parsed
					// again as its own XML document.
					String didlXml = getNodeText(resultXml);
					
					factory = newFactoryWithoutDtd();
					builder = factory.newDocumentBuilder();
					Document didl = builder.parse(new ByteArrayInputStream(didlXml.getBytes()));
					
					Node didlLite = findChild(didl,"DIDL-Lite");
					
					// Containers are added before items, whatever their order in the DIDL-Lite.
					for (Node container : getChildNodesByName(didlLite, "container")) {
						result.add(new MediaContainer(container));
					}
					
					for (Node item : getChildNodesByName(didlLite, "item")) {
						result.add(new MediaItem(item));
					}
					
					Node totalNode = findChild(response, "TotalMatches");
					if (totalNode != null) {
						// totalMatches only grows: with childCount 1 and TotalMatches 250, the
						// loop goes on to request indices 100 and 200.
						totalMatches = Math.max(totalMatches, Integer.parseInt(getNodeText(totalNode).trim()));
					}
					
				} catch (Exception e) {
					Log.logThrowable("Error while reading UPnP Directory ", LogCategory.GATEWAYCOMM, e);
				} finally {
					
					if (receiveStream != null) {
						try {
							receiveStream.close();
						} catch (Exception e) {}
					}
				}
				
			}
			
		}
		
		return result.toArray(new MediaObject[result.size()]);
	}
	
	public String getTitle() {
		return title;
	}
}
