package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.browse.Sink;

/**
 * Resource whose type name is the name given at construction and whose id is stored apart from the
 * base id; power, level, level reads and events are ignored.
 */
public class HueStateDevice extends HueResource {

	private String typeName;
	private String id;


	public HueStateDevice(String name) {
		typeName = name;		
		
		// Registers the "setstate" command so execute can find it by that id.
		HueLightActionWrapper setState = new HueLightActionWrapper(this);
		setState.setId("setstate");
		addCommand(setState);

	}

	@Override
	public HueStateDevice clone() {
		HueStateDevice clone = new HueStateDevice(typeName);
		// copyTo carries typeName and id, because the constructor sets only the name.
		copyTo(clone);
		return clone;
	}

	@Override
	public String getTypeName() {
		return typeName;
	}

	@Override
	public String getId() {
		return id;
	}
	

	@Override
	public void setLevel(float value) {

	}


	@Override
	public void copyTo(Device2 newDevice) {
		super.copyTo(newDevice);
		// The cast throws ClassCastException when the target is not a HueStateDevice.
		HueStateDevice hue = (HueStateDevice) newDevice;
		hue.typeName = typeName;
		hue.id = id;

	}

	@Override
	public void readLevelFromEvent(Event event, Sink caller) {

	}

	@Override
	public boolean isPowered() {

		return false;
	}

	@Override
	public void setPower(boolean powered) {

	}

	@Override
	public void readLevel(Sink sink) {

	}


	@Override
	public void setLevelUnregistered(float value) {

	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getType() {
		return "HUE";
	}

}
