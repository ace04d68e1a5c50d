/*
 * Models a myStrom button as a gateway holding up to three macro ids, one each for single, double
 * and long press. The ids are read from and written to XML fields and edited in
 * MyStromButtonPanel. triggerMacro looks them up when ButtonEventServer reports a press from this
 * button. start also starts a ButtonEventServer so that presses can arrive.
 */
package ch.cec.ircontrol.mystrom;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.gateway.BaseGateway;
import ch.cec.ircontrol.gateway.StatusSource;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.SocketBroker;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class MyStromButton extends BaseGateway {

	private String doubleMacro;
	private String longMacro;
	private String pressedMacro;

    public MyStromButton() {
        super();
    }

    public MyStromButton(Node node) {
    	super(node);
    	
    	// Each macro is set only when XmlUtils.isParsableAs accepts its child element; otherwise
    	// that macro stays null.
    	if (XmlUtils.isParsableAs(node, "macropressed", String.class)) {
            setPressedMacro(XmlUtils.getChildText(node, "macropressed"));
    	}    	
    	if (XmlUtils.isParsableAs(node, "macrodouble", String.class)) {
            setDoubleMacro(XmlUtils.getChildText(node, "macrodouble"));
    	}    	
    	if (XmlUtils.isParsableAs(node, "macrolong", String.class)) {
            setLongMacro(XmlUtils.getChildText(node, "macrolong"));
    	}    	
    }
    
	@Override
	public String getTypeId() {
		return "MyStromButton";
	}

	@Override
	public String getTypeName() {
		return "MyStrom Button";
	}

	@Override
	public String getDescription() {
		if (hasWarning()) {
			return "SocketBroker could not connect to port 7980";
		}
		return super.getDescription();
	}

	@Override
	public boolean hasWarning() {
		// The warning depends first on whether SocketBroker yields a broker for port 7980; when it
		// does, the base gateway decides.
		if(SocketBroker.getOrCreateBroker(7980) == null)
			return true;
		else
			return super.hasWarning();
	}

	@Override
	public int getIconResource() {
		return R.drawable.metalic_power;
	}

	public String getDoubleMacro() {
		return doubleMacro;
	}

	public String getLongMacro() {
		return longMacro;
	}

	public String getPressedMacro() {
		return pressedMacro;
	}

	public void setDoubleMacro(String doubleMacro) {
		this.doubleMacro = doubleMacro;
	}

	public void setLongMacro(String longMacro) {
		this.longMacro = longMacro;
	}

	public void setPressedMacro(String pressedMacro) {
		this.pressedMacro = pressedMacro;
	}

	@Override
	public boolean isActivated() {
		return super.isActivated();
	}

	@Override
	public boolean usesWorkerThread() {
		return false;
	}
	
	@Override
	public EditItem getEditItem() {
		return new MyStromButtonPanel(this);
	}

	@Override
	public void executeCommand(Device2 destination, Command command) {
		
	}

	@Override
	public String toXmlFields(String indent) {
		String result = "";
		
		result += super.toXmlFields(indent);
		// Null and empty macro ids are not written, so a field cleared in the panel (stored as "")
		// is read back as null.
		if (getPressedMacro() != null && getPressedMacro().length() > 0) {
			result += indent + "<macropressed>" + getPressedMacro() + "</macropressed>\r\n";
		}
		if (getDoubleMacro() != null && getDoubleMacro().length() > 0) {
			result += indent + "<macrodouble>" + getDoubleMacro() + "</macrodouble>\r\n";
		}
		if (getLongMacro() != null && getLongMacro().length() > 0) {
			result += indent + "<macrolong>" + getLongMacro() + "</macrolong>\r\n";
		}
		return result;
	}

	public void triggerMacro(String typeOfPress) {
		String macro = null;
		// Maps single to pressed, double to double and long to long; for example, "double" runs
		// doubleMacro. "touch" returns at once. A known type whose macro is unset still calls
		// runMacro with null.
		if ("single".equals(typeOfPress)) {
			macro = pressedMacro;
		}
		else if ("double".equals(typeOfPress)) {
			macro = doubleMacro;
		}
		else if ("long".equals(typeOfPress)) {
			macro = longMacro;
		}
		else {
			// "touch" and any other press type trigger no macro
			return;
		}
		runMacro(macro);
	}
	
	private void runMacro(String macroId) {
		final DeviceStore store = DeviceStore.getInstance();
		// Nothing runs when no macro has this id. A found macro runs on the thread pool with a
		// null String argument; the cast selects the String overload of execute.
		final Macro macro = store.getMacro(macroId);
		if (macro != null) {
			ThreadPool.execute(new NoOpTask() {
				@Override
				public void run() {
					macro.execute((String)null);
				}
	        }, "MyStromButton Macro Executor");
		}
	}

	@Override
	public void sendStatusRequest(StatusSource source) {
		// Only ApiRequest sources are run; other status sources are ignored.
		if (source instanceof ApiRequest) {
			ApiRequest req = (ApiRequest)source;
			runOperation(req);
		}
	}

	@Override
	public synchronized void start() {
		super.start();
		ButtonEventServer server = new ButtonEventServer();
		server.start();
	}

}
