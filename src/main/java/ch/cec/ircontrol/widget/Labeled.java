/*
 * Lets a widget expose one text label through a setter and a getter.
 */
package ch.cec.ircontrol.widget;

/**
 * Widgets that implement this interface has a special property label.
 * This property can contain a text.
 */
public interface Labeled {
	
	void setLabel(String label);
	String getLabel();

}
