/*
 * Receives HTTP calls from myStrom buttons on a local WebServer and turns each one into a macro
 * run on the matching MyStromButton gateways. start creates and starts the server only once per
 * instance. Every request then goes to dispatchButtonAction, which parses the action and looks the
 * buttons up in the DeviceStore.
 */
package ch.cec.ircontrol.mystrom;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.gateway.BaseGateway2;

public class ButtonEventServer {

	/** The port the myStrom buttons call; a setting (tests point it at a free loopback port). */
	public static int port = 8080;

	private WebServer server;

	/**
	 * The action has the form "&lt;mac without colons&gt;-&lt;type of press&gt;".
	 */
	private void dispatchButtonAction(String ip, String action) {
		// Only actions with exactly one dash and a 12-character first part are used. For example,
		// "ABCDEFGHIJKL-long" gives MAC "ab:cd:ef:gh:ij:kl" and press type "long"; any other
		// action is ignored without error.
		String[] parts = action.split("[-]");
		if (parts.length == 2) {
			if (parts[0].length() == 12) {
				String mac = parts[0].substring(0, 2) + ":" +
						parts[0].substring(2, 4) + ":" +
						parts[0].substring(4, 6) + ":" +
						parts[0].substring(6, 8) + ":" +
						parts[0].substring(8, 10) + ":" +
						parts[0].substring(10, 12);
				mac = mac.toLowerCase();
				String typeOfPress = parts[1];
				BaseGateway2[] buttons = DeviceStore.getInstance().getGatewaysOfType(MyStromButton.class);
				for (BaseGateway2 button : buttons) {
					MyStromButton realButton = (MyStromButton)button;
					// A button matches by sender IP or by MAC. The MAC comparison is
					// case-sensitive, so a stored MAC must be lowercase with colons. Every
					// matching button triggers its macro.
					if ((ip != null && ip.equals(realButton.getIp())) || mac.equals(realButton.getMac())) {
						realButton.triggerMacro(typeOfPress);
					}
				}
			}
		}
	}
	
	public synchronized void start() {
		if (server == null) {
			server = new WebServer(port) {
				@Override
				public void onRequest(String ip, String action) {
					super.onRequest(ip, action);
					dispatchButtonAction(ip, action);
				}
			};
			server.start();
		}
	}
}
