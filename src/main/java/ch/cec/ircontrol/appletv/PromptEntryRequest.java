package ch.cec.ircontrol.appletv;

/**
 * Sends a prompt entry to the gateway, with the prompt id carried in the cmbe tag of the body.
 */
public class PromptEntryRequest extends DaapMessage {

	private String promptId;

	public PromptEntryRequest(AppleTvGateway gateway, String promptId) {
		super(gateway);
		this.promptId = promptId;
	}

	@Override
	public String getBody() {
		// Each call appends the tags again, so calling it twice repeats them in the body.
		this.appendTag("cmcc", "0");
		this.appendTag("cmbe", promptId);
		return new String(this.toBytes());
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.POST;
	}

	@Override
	public String getPath() {
		return "ctrl-int/1/controlpromptentry?prompt-id=" + this.getGateway().nextPromptId() + "&session-id=" + this.getGateway().getSessionId();
	}

	@Override
	public String getError() {
		return null;
	}

}
