/*
 * Removes every queued song after the current one on the resolved device, but only while its
 * status reports the LocalMusic service.
 */
package ch.cec.ircontrol.f.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.api.request.BluesoundRequest;
import ch.cec.ircontrol.api.request.DeleteRequest;
import ch.cec.ircontrol.api.request.PlaylistRequest;
import ch.cec.ircontrol.gateway.BluesoundDevice;

public class EnqueueLocalSongs extends ActionBase {

	public EnqueueLocalSongs(BluesoundSystem context, BluesoundAction action) {
		super(context, action);
	}

	public void execute() {

		BluesoundDevice gateway = this.getDevice();
		
		if (gateway == null) {
			return;
		}
		
		// The status supplies the service, the current song index and the playlist id ("pid") that
		// the fetched playlist is compared with before any deletion.
		BluesoundRequest status = getSystem().fetchStatus(gateway, true);

		if ("LocalMusic".equals(status.getValue("service"))) {
			String state = status.getValue("state");
			boolean wasPlaying = "play".equals(state);

			int songPos = Integer.parseInt(status.getValue("song"));

			PlaylistRequest plRequest = new PlaylistRequest();
			gateway.sendCommand(plRequest);

			// Remove all songs queued after the current one
			if (plRequest.getAttribute("id").equals(status.getValue("pid"))) {

				// Deletes from the highest index down to songPos+1, so no index is shifted before
				// it is used; e.g. length 10 and song 3 delete 9, 8, ... 4.
				int end = Integer.parseInt(plRequest.getAttribute("length")) - 1;
				while (end > songPos) {
					gateway.sendCommand(new DeleteRequest(end));
					end--;
				}

			}
		}
	}

}
