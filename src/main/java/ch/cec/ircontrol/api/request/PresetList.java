/*
 * Requests the presets and builds one Preset for each preset element under presets, reading url,
 * name, image and a numeric id from its attributes. The inherited parse runs first. Presets are
 * appended in document order, and getPresets copies them into a new array.
 */
package ch.cec.ircontrol.api.request;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;

public class PresetList extends BluesoundRequest {
	
	public class Preset {
		
		private String url, name, image;
		private int id; 

		public Preset(Node presetNode) {
			url = XmlUtils.getAttribute(presetNode, "url");
			name = XmlUtils.getAttribute(presetNode, "name");
			// The id falls back to 0 through the default argument passed to getIntAttribute.
			id = XmlUtils.getIntAttribute(presetNode, "id", 0);
			image = XmlUtils.getAttribute(presetNode, "image");
			
		}

		public int getId() {
			return id;
		}
		
		/**
		 * Lets callers replace the image after parsing; the other fields stay as read from the
		 * node.
		 */
		public void setImage(String img) {
			image = img;
		}
		public String getImage() {
			return image;
		}

		public String getName() {
			return name;
		}

		public String getUrl() {
			return url;
		}
	}
	
	private ArrayList<Preset> presets = new ArrayList<Preset>();

	public PresetList() {
		super("Presets");
	}
	
	@Override
	protected Document parseDocument(InputStream inStream) {
		Document doc = super.parseDocument(inStream);
		
		try {
			Node presetsNode = XmlUtils.findChild(doc, "presets");
			
			Node[] presetNodes = XmlUtils.getChildNodesByName(presetsNode, "preset");
			for (Node presetNode : presetNodes) {
				if (presetNode != null) {
					Preset preset = new Preset(presetNode);
					presets.add(preset);
				}
			}
		} catch (Exception e) {
			Log.logThrowable("Error while Loading Playlist: " + e.toString(), LogCategory.GATEWAYCOMM, e);
		}
		
		return doc;
	}

	public Preset[] getPresets() {
		return presets.toArray(new Preset[presets.size()]);
	}
}
