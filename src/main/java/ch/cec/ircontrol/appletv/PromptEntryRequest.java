package ch.cec.ircontrol.appletv;

/**
 * Sends a prompt entry to the gateway, with the command carried in the cmbe tag of the body.
 */
public class PromptEntryRequest extends DaapMessage {

	private String command;

	public PromptEntryRequest(AppleTvGateway gateway, String command) {
		super(gateway);
		this.command = command;
	}

	@Override
	public String getBody() {
		// Each call appends the tags again, so calling it twice repeats them in the body.
		this.appendTag("cmcc", "0");
		this.appendTag("cmbe", command);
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
