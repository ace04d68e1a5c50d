/*
 * Callback that tells a listener a form's new validity each time it changes.
 */
package ch.cec.ircontrol.setup.activity;

public interface ValidityListener {
	public void onValidityChanged(boolean isValid);
}
