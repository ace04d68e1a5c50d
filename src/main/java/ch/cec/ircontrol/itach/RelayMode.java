/*
 * Relay wiring modes with display labels for the UI.
 */
package ch.cec.ircontrol.itach;

public enum RelayMode {
	DISABLED("Disabled"),
	SPST_SPST("SPST / SPST"),
	SPDT("SPDT"),
	DPDT("DPDT");

	private String label;

	RelayMode(String label)
	{
		this.label=label;
	}

	public static RelayMode[] selectableModes()
	{
		// Only three modes are offered for selection; DPDT is left out.
		return new RelayMode[]{DISABLED, SPST_SPST, SPDT};
	}

	@Override
	public String toString() {
		return this.label;
	}
}
