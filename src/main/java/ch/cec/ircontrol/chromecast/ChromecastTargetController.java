/*
 * Edits a ChromecastTarget; createTarget returns a new ChromecastTarget with the edited target's
 * state copied into it through copyTo.
 */
package ch.cec.ircontrol.chromecast;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;

public class ChromecastTargetController extends TargetEditor {

	public ChromecastTargetController(Device2 target) {
		super(target);
	}
	
	

	@Override
	public Device2 createTarget() {
		ChromecastTarget result = new ChromecastTarget();
		getTarget().copyTo(result);
		return result;
	}
	
	
	
	

}
