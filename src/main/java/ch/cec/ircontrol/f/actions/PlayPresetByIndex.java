/*
 * Plays the radio preset at the zero-based position given by the "no" attribute. It looks the
 * preset up under the radio browse node whose key is "presets" and sends its URL and preset id in
 * a "Play" request.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.GenericRequest;
import ch.cec.ircontrol.browse.MenuNode;
import ch.cec.ircontrol.util.StringUtils;

public class PlayPresetByIndex extends ActionBase {

	public PlayPresetByIndex(BluesoundSystem context, BluesoundAction action) {
		super(context, action);
	}

	public void execute() {
		String no = this.getParams().getAttribute("no");
		if (StringUtils.isNumeric(no)) {
			for (MenuNode n : getSystem().getRadioBrowse().getChildren()) {
				if ("presets".equals(n.getAttribute("key"))) {
					n.getKind();
					MenuNode[] presets = n.getChildren();
					// Positions out of range send nothing; e.g. with three presets, no = 0, 1 or 2
					// plays and no = 3 is ignored.
					if (presets.length > Integer.parseInt(no)) {
						MenuNode preset = presets[Integer.parseInt(no)];
						String url = preset.getAttribute("URL");
						String preset_id = preset.getAttribute("preset_id");
						
						GenericRequest request = new GenericRequest("Play");
						request.addParam("preset_id",preset_id);
						request.addParam("url",url);
						this.getDevice().sendCommand(request);
						// Returning here means that only one Play request is sent.
						return;
					}
				}
			}
		}
	}

}
