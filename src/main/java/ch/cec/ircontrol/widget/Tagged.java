/*
 * Lets a widget carry one string tag that callers can set and read.
 */
package ch.cec.ircontrol.widget;

/**
 * Widgets that implement this interface has a special property tag.
 * This property can contain a string object.
 */
public interface Tagged {

	void setTag(String tag);
	String getTag();
}
