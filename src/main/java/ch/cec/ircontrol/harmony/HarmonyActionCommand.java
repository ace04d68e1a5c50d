/*
 * Sends one Harmony hub holdAction message for a single button action, in the press, hold or
 * release phase chosen at construction. send fills the matching XML template with a new message
 * id, the token and the escaped action, logs the result and hands it to the hub through
 * sendAndAwait. matches accepts only an empty iq element as the reply.
 */
package ch.cec.ircontrol.harmony;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

public class HarmonyActionCommand extends HubRequest {
	/**
	 * The three templates differ only in their status value, and send replaces each %%…%%
	 * placeholder in them.
	 */
	private String pressTemplate = "<iq type=\"get\" id=\"%%messageid%%\" from=\"%%token%%\"><oa xmlns=\"connect.logitech.com\" mime=\"vnd.logitech.harmony/vnd.logitech.harmony.engine?holdAction\">action=%%action%%:status=press</oa></iq>";
	private String releaseTemplate = "<iq type=\"get\" id=\"%%messageid%%\" from=\"%%token%%\"><oa xmlns=\"connect.logitech.com\" mime=\"vnd.logitech.harmony/vnd.logitech.harmony.engine?holdAction\">action=%%action%%:status=release</oa></iq>";
	private String holdTemplate = "<iq type=\"get\" id=\"%%messageid%%\" from=\"%%token%%\"><oa xmlns=\"connect.logitech.com\" mime=\"vnd.logitech.harmony/vnd.logitech.harmony.engine?holdAction\">action=%%action%%:status=hold</oa></iq>";

	enum ActionState {
		press, hold, release
	}
	private String token;
	private String action;
	private ActionState state;

	public HarmonyActionCommand(HarmonyGateway gateway, String token,
			String action, ActionState state) {
		super(gateway);
		this.token = token;
		// Colons are doubled because the payload itself separates the action from the status with
		// a colon, so a:b is sent as action=a::b:status=press.
		this.action = action.replace(":", "::");
		this.state = state;
	}

	@Override
	public boolean matches(String response) {
		// Only the exact text <iq/> counts as a reply, and any other hub message is not matched.
		return "<iq/>".equals(response);
	}

	public void send() {
		String messageId = nextId();
		String sequence;
		if (state.equals(ActionState.press)) {
			sequence = pressTemplate.replaceAll("%%token%%", token);
			sequence = sequence.replaceAll("%%messageid%%", messageId);
			sequence = sequence.replaceAll("%%action%%", action);
			Log.log("Send Harmony press Sequence " + sequence
					+ " to Gateway " + this.getHub().getId(), LogCategory.GATEWAYCOMM);
		} else if (state.equals(ActionState.release)) {
			sequence = releaseTemplate.replaceAll("%%token%%", token);
			sequence = sequence.replaceAll("%%messageid%%", messageId);
			sequence = sequence.replaceAll("%%action%%", action);
			Log.log("Send Harmony release Sequence " + sequence
					+ " to Gateway " + this.getHub().getId(), LogCategory.GATEWAYCOMM);
		} else if (state.equals(ActionState.hold)) {
			sequence = holdTemplate.replaceAll("%%token%%", token);
			sequence = sequence.replaceAll("%%messageid%%", messageId);
			sequence = sequence.replaceAll("%%action%%", action);
			Log.log("Send Harmony hold Sequence " + sequence
					+ " to Gateway " + this.getHub().getId(), LogCategory.GATEWAYCOMM);
		} else {
			return;
		}
		this.getHub().sendAndAwait(this, sequence);
	}

}
