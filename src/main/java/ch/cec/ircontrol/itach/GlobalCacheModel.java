/*
 * Each constant pairs its enum name, which is the stored form, with the label a device reports,
 * and toString returns the label so displays show it.
 */
package ch.cec.ircontrol.itach;

/**
 * Global Caché device models, labelled as the AMX beacon's "Model" header names them; the XML
 * stores name().
 */
public enum GlobalCacheModel {
	IP2IR("iTachIP2IR"), WF2IR("iTachWF2IR"), IP2SL("iTachIP2SL"), WF2SL("iTachWF2SL"), IP2CC("iTachIP2CC"), WF2CC("iTachWF2CC"),
	FLEX_ETHERNET("iTachFlexEthernet"), FLEX_WIFI("iTachFlexWiFi"), GC100_06("GC-100-06"), GC100_12("GC-100-12");

	private final String label;

	GlobalCacheModel(String label) {
		this.label = label;
	}

	/**
	 * Finds the model by its label or by its name (as stored in the XML); throws for an unknown one.
	 */
	public static GlobalCacheModel fromLabel(String label) {
		for (GlobalCacheModel model : values()) {
			// Accepting either form lets one lookup serve both reported labels and stored names,
			// e.g. "iTachWF2IR" and "WF2IR" both give WF2IR; matching is exact and case-sensitive.
			if (model.label.equals(label) || model.name().equals(label)) {
				return model;
			}
		}
		throw new IllegalArgumentException("Unknown Global Caché model " + label);
	}

	@Override
	public String toString() {
		return label;
	}
}
