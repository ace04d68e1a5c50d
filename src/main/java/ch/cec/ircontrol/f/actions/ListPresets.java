/*
 * Publishes each preset of the resolved device as two events keyed by the device id, one carrying
 * the name and one the image, with the preset id appended after '#'.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.PresetList.Preset;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.gateway.BluesoundDevice;

public class ListPresets extends ActionBase {

	public ListPresets(BluesoundSystem context, BluesoundAction action) {
		super(context, action);
	}

	public void execute() {
		
		BluesoundDevice gateway = this.getDevice();
		
		if (gateway != null) {
			for (Preset p : gateway.getPresets()) {
				// Example: preset id 3 yields the keys "preset_name#3" and "preset_image#3".
				EventBus.fire(new Event(gateway.getId(), "preset_name#" + p.getId(), p.getName()));
				EventBus.fire(new Event(gateway.getId(), "preset_image#" + p.getId(), p.getImage()));
			}
		}
		
	}

}
