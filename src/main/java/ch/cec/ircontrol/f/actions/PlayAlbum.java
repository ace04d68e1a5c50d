/*
 * Sends an AddAlbum request for the "album" and "artist" attributes to the resolved device.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.AddAlbum;

public class PlayAlbum extends ActionBase {

	public PlayAlbum(BluesoundSystem context, BluesoundAction action) {
		super(context, action);
	}

	public void execute() {
		AddAlbum request = new AddAlbum(this.getParams().getAttribute("album"), this.getParams().getAttribute("artist"));
		// Without this attribute the request carries no play parameter at all.
		if (this.getParams().getAttribute("play") != null) {
			request.addParam("play", this.getParams().getAttribute("play"));
		}
		this.getDevice().sendCommand(request);
		request.getValue("result");
	}

}
