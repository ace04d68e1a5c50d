/*
 * Queues the song named by the "file" attribute on the resolved device through AddSong, and passes
 * the "play" attribute as a parameter only when it is present.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.AddSong;

public class PlayFile extends ActionBase {

	public PlayFile(BluesoundSystem context, BluesoundAction action) {
		super(context, action);
	}

	public void execute() {
		AddSong request = new AddSong(this.getParams().getAttribute("file"));
		if (this.getParams().getAttribute("play") != null) {
			request.addParam("play", this.getParams().getAttribute("play"));
		}
		// getDevice falls back to the selected or default gateway when no device is named.
		this.getDevice().sendCommand(request);
		request.getValue("result");
	}

}
