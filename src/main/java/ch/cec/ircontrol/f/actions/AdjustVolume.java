/*
 * Adds a signed step from the "volume" attribute to the current volume and writes the result,
 * clamped to 0..100, either to the whole system or to the named device.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.util.StringUtils;

public class AdjustVolume extends ActionBase {

	public AdjustVolume(BluesoundSystem context, BluesoundAction params) {
		super(context, params);
	}

	public void execute() {

		BluesoundDevice gateway = this.getDevice();
		
		if (gateway == null) {
			return;
		}
		
		String volumeStr = this.getParams().getAttribute("volume");
		if (!StringUtils.isEmpty(volumeStr) && StringUtils.isNumeric(volumeStr)) {
			
			// The current volume is read from the system context, or from the resolved gateway when
			// a device is named.
			int curVolume = this.getParams().getAttribute("device") == null
					? this.getSystem().getVolume(getSystem())
					: this.getSystem().getVolume(gateway);
			
			// Example: a current volume of 95 and a step of 10 give 105, which the check below
			// stores as 100.
			int newVolume = curVolume + Integer.parseInt(volumeStr);
			
			if (newVolume < 0) {
				newVolume = 0;
			} else if (newVolume > 100){
				newVolume = 100;
			}

			// This uses the same device test as the read above, so the new value goes back to
			// where the old one came from.
			if (this.getParams().getAttribute("device") == null) {
				this.getSystem().setVolume(newVolume);
			} else {
				this.getSystem().setVolumeOf(gateway,newVolume);
			}
			
		}
	}

}
