/*
 * Contract for objects that accept a Sink of settings.
 */
package ch.cec.ircontrol.action;

import ch.cec.ircontrol.browse.Sink;

public interface SettingsHolder {
	public void setSettings(Sink settings);
}
