/*
 * Turns a playback command name into a body-less ctrl-int GET path for the gateway's session,
 * using a fixed table of names.
 */
package ch.cec.ircontrol.appletv;

import java.util.HashMap;

public class PlaybackCommandRequest extends DaapMessage {

	private String command;

	/**
	 * Keys are the app's command names and values are the path segment sent; for example,
	 * fastforward becomes ctrl-int/1/beginff?&session-id=<id>. An unknown command puts the text
	 * null into the path.
	 */
	private static HashMap<String, String> commandNames = new HashMap<String, String>();
	static {
		commandNames.put("play", "play");
		commandNames.put("pause", "pause");
		commandNames.put("fastreverse", "beginrew");
		commandNames.put("fastforward", "beginff");
		commandNames.put("skipreverse", "previtem");
		commandNames.put("skipforward", "nextitem");
		commandNames.put("playresume", "playresume");
		commandNames.put("playstatusupdate", "playstatusupdate");
	}

	public PlaybackCommandRequest(AppleTvGateway gateway, String command) {
		super(gateway);
		this.command = command;
	}

	@Override
	public String getBody() {
		return null;
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.GET;
	}

	@Override
	public String getPath() {
		// Only playstatusupdate gets revision-number=0 appended.
		if ("playstatusupdate".equals(command)) {
			return "ctrl-int/1/" + PlaybackCommandRequest.commandNames.get(command) + "?&session-id=" + this.getGateway().getSessionId()
					+ "&revision-number=0";
		}
		return "ctrl-int/1/" + PlaybackCommandRequest.commandNames.get(command) + "?&session-id=" + this.getGateway().getSessionId();
	}

	@Override
	public boolean equals(Object that) {
		if (that instanceof PlaybackCommandRequest) {
			PlaybackCommandRequest thatMessage = (PlaybackCommandRequest) that;
			// Equality ignores the command: both requests need equal cast and title text, and this
			// request's values must be non-null.
			return this.resolveText("cast") != null && this.resolveText("cast").equals(thatMessage.resolveText("cast")) && this.resolveText("title") != null
					&& this.resolveText("title").equals(thatMessage.resolveText("title"));
		}
		return false;
	}

	@Override
	public String getError() {
		return null;
	}

}
