/*
 * Moves playback of the resolved device by a relative number of seconds. It sends the new absolute
 * position as the seek parameter of a "Play" request and records that position on the device.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.GenericRequest;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.util.StringUtils;

public class SeekAction extends ActionBase {

	public SeekAction(BluesoundSystem context, BluesoundAction action) {
		super(context, action);
	}

	public void execute() {

		BluesoundDevice device = this.getDevice();

		int elapsed = device.getElapsedSecs();
		
		String secsToSkip = this.getParams().getAttribute("secs");
		
		if (StringUtils.isNumeric(secsToSkip)) {
			elapsed = elapsed + Integer.parseInt(secsToSkip);
		} else {
			return;
		}
		// The position is clamped at 0, but nothing here bounds it against the track length.
		if (elapsed < 0) {
			elapsed = 0;
		}

		GenericRequest request = new GenericRequest("Play");
		request.addParam("seek", Integer.toString(elapsed));
		device.sendCommand(request);

		device.setElapsedSeconds(elapsed);
	}

}
