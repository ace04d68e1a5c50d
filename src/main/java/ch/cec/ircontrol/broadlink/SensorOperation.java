/*
 * DataOperation subclass that adds nothing; it sends and parses exactly like DataOperation.
 */
package ch.cec.ircontrol.broadlink;

public class SensorOperation extends DataOperation {

	public SensorOperation(BroadlinkGateway gw) {
		super(gw);
	}

}
