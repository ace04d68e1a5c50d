/*
 * Implemented by editors that accept a listener for their validity changes.
 */
package ch.cec.ircontrol.setup.activity;

public interface ValidityListenerAware {
	public void setValidityListener(ValidityListener listener);
}
