/*
 * Builds a RemoveSlave request with the ids joined by a percent-encoded comma; the reply is parsed
 * under SyncStatus.
 */
package ch.cec.ircontrol.api.request;

public class RemoveSlaves extends BluesoundRequest {

	public RemoveSlaves(String[] slaveIds) {
		super("RemoveSlave");
		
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
		return "SyncStatus";
	}

	
}
