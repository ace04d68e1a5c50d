/*
 * Builds an AddSlave request whose slaves parameter joins the given ids with a percent-encoded
 * comma.
 */
package ch.cec.ircontrol.api.request;

public class AddSlaves extends BluesoundRequest {

	public AddSlaves(String[] slaveIds) {
		super("AddSlave");
		
		// Example: ids a and b give a%2Cb, and an empty array gives an empty string.
		String slaveIdsStr = "";
		for (String slaveId : slaveIds) {
			if (slaveIdsStr.length() > 0) {
				slaveIdsStr += "%2C";
			}
			slaveIdsStr += slaveId;
		}
		
		addParam("slaves", slaveIdsStr);
	}

	@Override
	protected String getNodeName() {
		return "addSlave"; //camel case in xml response
	}

	
}
