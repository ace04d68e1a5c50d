/*
 * Lists the kinds of action, each pairing a display label with the Action subclass that implements
 * it. toString returns the label, so wherever a constant is shown as text the user sees, for
 * example, "Page Action" for PAGE.
 */
package ch.cec.ircontrol.action;

import ch.cec.ircontrol.chromecast.ChromecastAction;
import ch.cec.ircontrol.fritzbox.CommandRequest;
import ch.cec.ircontrol.hue.HueLightAction;
import ch.cec.ircontrol.openhab.OpenhabAction;

public enum ActionType {

	IR("Infrared Action", IrAction.class),
	RC("Radio Control Action", RadioControlAction.class),
	PAGE("Page Action", PageAction.class),
	OPENHAB("openHAB Action", OpenhabAction.class),
	GENERIC("Generic Device Action", GenericDeviceAction.class),
	MACRO("Macro Action", MacroAction.class),
	COMMAND("Command Action", CommandAction.class),
	HUELIGHT("Philips Hue Action", HueLightAction.class),
	HTTP("HTTP Action", HttpAction.class),
	FRITZ("FRITZ!Action", CommandRequest.class),
	CHROMECAST("Chromecast Action", ChromecastAction.class),
	BLUESOUND("Bluesound Action", BluesoundAction.class),
	COLORACTION("Color Action", ColorAction.class),
	MYSTROM("MyStrom Action", MyStromAction2.class),
	CTXMENU("Context Menu Action", ContextMenuAction.class),
	REFLECTION("Reflection Action", ReflectionAction.class),
		/**
		 * The lone semicolon closes the constant list so the field and constructor can follow.
		 */
		;
    String label;

    ActionType(String label, Class<? extends Action> p) {
		this.label = label;
	}

	public String toString() {
		return label;
	}
}
