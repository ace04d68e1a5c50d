/*
 * Power choice for a Hue request. toString returns the label, so not_set prints as empty text.
 */
package ch.cec.ircontrol.hue;

public enum PowerState {
	not_set(""), on("On"), off("Off");

	String label;

	PowerState(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}

}
