/*
 * Lets a widget report whether it is a container, give its display text and save its own state
 * when it closes.
 */
package ch.cec.ircontrol.widget;

/**
 * A widget that keeps state of its own beyond the page file and saves it when it is closed.
 */
public interface Persistable {

	boolean isContainer();

	/**
	 * Called when the widget is closed; saves its state.
	 */
	void onClose();

	String getDisplayText();
}
