/*
 * Editor for HTTP targets that creates a new HttpTarget from the typed id and the gateway passed
 * to setGateway.
 */
package ch.cec.ircontrol.device;

public class HttpTargetEditor extends TargetEditor {

	public HttpTargetEditor(HttpTarget target) {
		super(target);
	}
	
	@Override
	public Device2 createTarget() {
		Device2 target = new HttpTarget();
		target.setId(getIdText());
		target.setGateway(getGateway().getId());
		return target;
	}
	
}
