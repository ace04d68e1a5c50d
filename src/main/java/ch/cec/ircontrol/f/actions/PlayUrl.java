/*
 * Sends a "Play" request whose url parameter is the "url" attribute, or else the "input"
 * attribute, after the device's resolveSource has mapped it.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.GenericRequest;

public class PlayUrl extends ActionBase {

	public PlayUrl(BluesoundSystem context, BluesoundAction action) {
		super(context, action);
	}

	public void execute() {

		GenericRequest request = new GenericRequest("Play");
		// url wins when both attributes are set; with neither, Play is sent without a url
		// parameter.
		if (this.getParams().getAttribute("url") != null) {
			String url = this.getParams().getAttribute("url");
			request.addParam("url", this.getDevice().resolveSource(url));
		} else if (this.getParams().getAttribute("input") != null) {
			String input = this.getParams().getAttribute("input");
			request.addParam("url", this.getDevice().resolveSource(input));
		}
		this.getDevice().sendCommand(request);
		request.getValue("result");
	}

}
