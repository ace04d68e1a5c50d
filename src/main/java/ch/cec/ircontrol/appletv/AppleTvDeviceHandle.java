/*
 * An editor bound to an Apple TV device; createTarget returns null, so it never builds a new
 * target.
 */
package ch.cec.ircontrol.appletv;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;

public class AppleTvDeviceHandle extends TargetEditor {

	public AppleTvDeviceHandle(AppleTvDevice device) {
		super(device);
	}

	@Override
	public Device2 createTarget() {
		return null;
	}

}
