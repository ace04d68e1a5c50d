/*
 * Variant of MyStromAction2 that also carries a Sink of parameters. doExecute looks the device up
 * as a Device2 and hands it the command together with those parameters, and copyTo and clone carry
 * the parameters into copies.
 */
package ch.cec.ircontrol.action;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.device.Device2;

public class MyStromAction extends MyStromAction2 {

	private Sink parameters;

	public MyStromAction() {
		super();
	}
	
    public MyStromAction(String device, String command, Sink parameters) {
    	super(device, command);
    	this.parameters = parameters;
	}

	/**
	 * Only the Sink reference is copied, so the original and the copy share the same parameters
	 * object.
	 */
	public void copyTo(Action target) {
        super.copyTo(target);
        if (target instanceof MyStromAction) {
            MyStromAction myStromAction = (MyStromAction) target;
            myStromAction.parameters = parameters;
        }
    }


	@Override
	public Action clone() {
		MyStromAction newAction = new MyStromAction();
		copyTo(newAction);
		return newAction;
	}

	@Override
    public void doExecute() {
	    
		Log.log("Execute MyStromAction " + getCommand(), LogCategory.ACTION);
		Device2 control = DeviceStore.getInstance().getControl(getDevice(), Device2.class);
		if (control!=null) {
			Object[] execParams = new Object[] {getCommand(), parameters};
			control.execute(this, execParams);
		} else {
		    // A missing control is only reported once the store is initialized, so lookups made
		    // earlier fail without a log entry.
		    if (DeviceStore.getInstance().isInitialized()) {
		        Log.logWithoutThrowable("Invalid device configuration in MyStromAction " 
		                        + getDevice() + "/" + getCommand(), LogCategory.CONFIGURATION);
		    }
		}
	}

	@Override
    public boolean isBlocking() {
        return super.isBlocking();
    }
}
