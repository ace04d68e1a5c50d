/*
 * Kinds of section a setup page can hold, each with a human-readable label. toString delegates to
 * getLabel, so the label is what shows wherever a constant is turned into text.
 */
package ch.cec.ircontrol.setup;

public enum PageType {
	PAGE("Main Fragment"),
    HEADER("Header"),
	CONTEXT("Context Slider"),
	SUBPAGE1("Subpage 1"),
	SUBPAGE2("Subpage 2"),
	SUBPAGE3("Subpage 3"),
	CONTEXT1("Context Slider 1"),
	CONTEXT2("Context Slider 2"),
	CONTEXT3("Context Slider 3"),
	WIDGET("Widget"),
	NOTIFICATION("Notification"),
    BIGNOTIFICATION("Big Notification"),
	COMPOSITE("Composite"),
	VIEW("View"),
	ELEMENT("Element");

    private String label;
	PageType(String label) {
		this.label = label;
	}
	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	/**
	 * @return the label
	 */
	@Override
	public String toString() {
		// Printing PAGE therefore yields "Main Fragment", not the constant name.
		return getLabel();
	}
}
