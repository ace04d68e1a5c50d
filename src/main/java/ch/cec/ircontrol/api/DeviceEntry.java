package ch.cec.ircontrol.api;

import ch.cec.ircontrol.harmony.json.JsonObject;

public class DeviceEntry {

	private String id;
	private String name;


	/**
	 * Reads the id and the name from a model entry
	 */
	public DeviceEntry(JsonObject node) {
		
		// Only ID and Name are kept; the other properties are read but discarded.
		this.id = node.getProperty("ID");
		node.getProperty("Brand");
		node.getProperty("Type");
		this.name = node.getProperty("Name");
		node.getProperty("Notes");
	}


	public String getId() {
		return id;
	}


	public String getName() {
		return name;
	}
}
