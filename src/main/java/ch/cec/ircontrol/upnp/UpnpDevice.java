/*
 * Represents a device found by SSDP: the constructor parses the response headers, derives the base
 * URL from the location header and checks that its host matches the responding IP. It then
 * downloads the device description and fills description fields, services and icons. As a
 * MediaContainer it can browse its own root through the ContentDirectory service, and
 * browseContainer pages other containers through the same service. Services resolve their relative
 * URLs against baseUrl.
 */
package ch.cec.ircontrol.upnp;

import static ch.cec.ircontrol.util.XmlUtils.findChild;
import static ch.cec.ircontrol.util.XmlUtils.getChildNodesByName;
import static ch.cec.ircontrol.util.XmlUtils.getChildText;
import static ch.cec.ircontrol.util.XmlUtils.getNodeText;
import static ch.cec.ircontrol.util.XmlUtils.isParsableAs;
import static ch.cec.ircontrol.util.XmlUtils.newBuilderWithoutExternalEntities;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.net.HttpRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UpnpDevice extends MediaContainer {

	private ArrayList<DeviceIcon> icons;
	private ArrayList<UpnpService> services;
	/**
	 * Text of each direct child of the description's device element, keyed by element name.
	 */
	private HashMap<String,String> descriptionFields;
	/**
	 * Response headers keyed by lowercased name with trimmed values.
	 */
	private HashMap<String,String> headers;
	private String hostName;
	private String ip;
	private String baseUrl;
	
	private class DeviceIcon {
		
		private String height;
		private String url;
		private String mimeType;
		
		public DeviceIcon(Node icon) {
			
			if (isParsableAs(icon, "mimetype",String.class)) {
				mimeType = getChildText(icon, "mimetype");
			}
			if (isParsableAs(icon, "width",String.class)) {
				getChildText(icon, "width");
			}
			if (isParsableAs(icon, "height",String.class)) {
				height = getChildText(icon, "height");
			}
			if (isParsableAs(icon, "depth",String.class)) {
				getChildText(icon, "depth");
			}
			if (isParsableAs(icon, "url",String.class)) {
				url = getChildText(icon, "url");
			}
			
		}
		
		public String getHeight() {
			return height;
		}

		public String getMimeType() {
			return mimeType;
		}
		
		public String getUrl() {
			return url;
		}
	}
	
	public UpnpDevice(String ip, String headerText, String hostName) {
		
		icons = new ArrayList<DeviceIcon>();
		descriptionFields = new HashMap<String,String>();
		services = new ArrayList<UpnpService>();
		headers = new HashMap<String, String>();
		
		this.ip = ip;
		this.hostName = hostName;
		
		try {
			BufferedReader reader = new BufferedReader(
					new StringReader(headerText));
			String line;
			
			while ((line = reader.readLine()) != null) {
				int colPosition = line.indexOf(':');
				
				if (colPosition >= 0) {
					headers.put(
							line.substring(0, colPosition).toLowerCase(), 
							line.substring(colPosition + 1).trim());
				}
			}
		} catch (Exception e) {
			Log.logWithoutThrowable("Error while process UPnP Device definition for " + ip, LogCategory.NETWORK);
		}
		
		String deviceUrl = headers.get("location");
		if (deviceUrl != null) {
			int posSlash = deviceUrl.indexOf("/", deviceUrl.indexOf("//") + 2);
			
			if (posSlash >= 0) {
				baseUrl = deviceUrl.substring(0, posSlash);
			} else {
				baseUrl = deviceUrl;
			}
			
			int posStartIp = baseUrl.indexOf("//") + 2;
			// The host ends at the port colon; when the URL has no port, indexOf returns -1 and
			// the IP check is skipped.
			int posEndIp = baseUrl.indexOf(":",posStartIp + 1);
			
			if (posStartIp >= 0 && posEndIp > posStartIp && 
					!baseUrl.substring(posStartIp, posEndIp).equals(getIp())) {
				Log.logWithoutThrowable("IP of UPnP Device does not match to baseUrl " + baseUrl, LogCategory.NETWORK);
				// A mismatch ends the constructor, leaving no description fields, services or
				// icons.
				return;
			}
			
			InputStream descriptionStream = null;
			try {
				//Read Description XML
				descriptionStream = new HttpRequest(new URL(deviceUrl), "").open();
			} catch (Exception e) {
				Log.logWithoutThrowable("Error while execute HTTP GET " + deviceUrl, LogCategory.NETWORK);
			}
				
			if (descriptionStream != null) {
				try {
					DocumentBuilder builder = newBuilderWithoutExternalEntities();
					Document doc = builder.parse(descriptionStream);
					

					Node root = findChild(doc,"root");
					Node deviceNode = findChild(root, "device");
					
					// Later children with the same element name overwrite earlier ones.
					for (Node node : getChildNodesByName(deviceNode,null)) {
						if (node != null) {
							descriptionFields.put(node.getNodeName(), getNodeText(node));
						}
					}
					
					if (isParsableAs(deviceNode,"serviceList", String.class)) {
						for (Node service : getChildNodesByName(findChild(deviceNode,"serviceList"), "service")) {
							// Each service keeps a reference to this device and resolves its URLs
							// against baseUrl.
							services.add(new UpnpService(this, service));
						}
					}
					
					if (isParsableAs(deviceNode,"iconList", String.class)) {
						for (Node icon : getChildNodesByName(findChild(deviceNode,"iconList"), "icon")) {
							icons.add(new DeviceIcon(icon));
						}
					}
				} catch (Exception e) {
					Log.logThrowable("Error while parsing UPnP Infos for " + ip, LogCategory.NETWORK,e);
				} finally {
					try { descriptionStream.close(); } catch (Exception e) {}
				}
			}
		}
	}
	
	public MediaObject[] browseContainer(MediaContainer container) {
		// The given container's own childCount seeds its paging.
		return container.browse(findService("urn:schemas-upnp-org:service:ContentDirectory:1"), container.getId());
	}
	
	public MediaObject[] browseChildren(String mediaId) {
		// This device was built with the no-argument MediaContainer constructor, so childCount is
		// 0 and only the first page is fetched unless the response reports TotalMatches.
		return super.browse(findService("urn:schemas-upnp-org:service:ContentDirectory:1"), mediaId); 
	}
	
	/**
	 * Keys are stored lowercased, so name must be lowercase, for example "location".
	 */
	public String getHeader(String name) {
		return headers.get(name);
	}
	
	/**
	 * Returns the first service whose serviceType equals type exactly, or null when none does.
	 */
	public UpnpService findService(String type) {
		for (UpnpService s : services) {
			if (type.equals(s.getServiceType())) {
				return s;
			}
		}
		
		return null;
	}
	
	public boolean hasService(String type) {
		for (UpnpService s : services) {
			if (type.equals(s.getServiceType())) {
				return true;
			}
		}
		
		return false;
	}
	
	public String[] getHeaderNames() {
		return headers.keySet().toArray(new String[headers.size()]);
	}
	
	public String getHostName() {
		return hostName;
	}
	
	public String getDescriptionField(String name) {
		return descriptionFields.get(name);
	}
	
	public String[] getDescriptionNames() {
		return descriptionFields.keySet().toArray(new String[descriptionFields.size()]);
	}
	
	public UpnpService[] getServices() {
		return services.toArray(new UpnpService[services.size()]);
	}
	
	/**
	 * Case-insensitive substring search over friendlyName, modelURL and manufacturer; missing
	 * fields never match.
	 */
	public boolean matches(String searchText) {
		if (getDescriptionField("friendlyName") != null && 
				getDescriptionField("friendlyName").toLowerCase().contains(searchText.toLowerCase())) {
			return true;
		}
		
		if (getDescriptionField("modelURL") != null && 
				getDescriptionField("modelURL").toLowerCase().contains(searchText.toLowerCase())) {
			return true;
		}
		
		if (getDescriptionField("manufacturer") != null && 
				getDescriptionField("manufacturer").toLowerCase().contains(searchText.toLowerCase())) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two devices are equal when both IP and baseUrl match.
		if (obj instanceof UpnpDevice) {
			UpnpDevice dev = (UpnpDevice) obj;
			if (dev.getIp().equals(this.getIp()) && dev.getBaseUrl().equals(this.getBaseUrl())) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Picks the tallest icon, preferring image/png among equal heights: for 48 jpeg, 120 png, 120
	 * jpeg the 120 png wins because the later jpeg only ties. Heights must parse as integers.
	 */
	public String getIconUrl() {
		if (icons != null && !icons.isEmpty()) {
			DeviceIcon found = null;
			for (DeviceIcon i : icons) {
				if (found == null || Integer.parseInt(i.getHeight()) > Integer.parseInt(found.getHeight()) || 
						Integer.parseInt(i.getHeight()) == Integer.parseInt(found.getHeight()) &&
						i.getMimeType().equals("image/png")) {
					found = i;
				}
			}
			// Joins baseUrl and the icon path with exactly one slash, so "icon.png" and
			// "/icon.png" both give baseUrl + "/icon.png".
			return baseUrl + (found.getUrl().startsWith("/") ? 
					found.getUrl() : "/" + found.getUrl());
		}
		
		return null;
	}

	public String getIp() {
		return ip;
	}

	public String getBaseUrl() {
		return baseUrl;
	}
	
}
