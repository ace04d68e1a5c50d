/*
 * Base class for gateways that send device commands, holding the id and name that are read from
 * and written to XML, a connected flag, and an optional worker thread. Commands come in through
 * enqueueCommand. It either runs a command directly or queues it and wakes the worker. The worker
 * loop takes queued commands oldest first and hands each to the subclass's executeCommand,
 * checking again every five seconds when there is nothing to do. The queue and the idle and
 * workerRunning flags are shared between callers and the worker, and startWorkerThread must run
 * before any queued command is executed.
 */
package ch.cec.ircontrol.gateway;

import java.util.LinkedList;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.TargetDescriptor;
import ch.cec.ircontrol.editor.EditItemProvider;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.util.Marker;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

public abstract class BaseGateway2  implements Marker, EditItemProvider, TargetDescriptor, PropertyProvider {

	private ThreadPool.TaskThread worker;
	private String gatewayId;
	protected EditMode editMode;
	private String gatewayName;
	/**
	 * New commands go to the front and the worker takes from the back, so they run in arrival
	 * order. enqueueCommand, takeNextCommand and the worker's empty check lock on this list.
	 */
	private final LinkedList<QueuedCommand> commandQueue = new LinkedList<QueuedCommand>();

	/**
	 * Null until a connection state is first set, so the first setConnected always fires an event;
	 * isConnected reads null as false.
	 */
	private Boolean connected = null;

	private boolean visibleInList = true;
	/**
	 * Loop condition for the worker; clearing it ends the loop after its current command or sleep.
	 */
	private boolean workerRunning = true;
	private boolean refreshPending = false;
	/**
	 * Set true when the worker finds the queue empty; each enqueue sets it back to false.
	 */
	private boolean idle = true;
	
	public BaseGateway2()
	{
		
	}
		
	protected BaseGateway2(String id) {
		gatewayId = id;
	}
	
	/**
	 * A missing or unreadable id element leaves the id null, which makes isValid return false; the
	 * name is taken only when the name element passes the String parse check.
	 */
	public BaseGateway2(Node node) {
		try {
			gatewayId = XmlUtils.getChildText(node, "id");
		} catch (Exception e) {
			
		}
		if (XmlUtils.isParsableAs(node, "name", String.class)) {
			gatewayName = XmlUtils.getChildText(node, "name");
		}
	}

	private synchronized boolean hasQueuedCommands() {
		return commandQueue.size() > 0;
	}

	/**
	 * While a command is waiting and allowed, the loop runs commands back to back without
	 * sleeping. Otherwise it marks itself idle if the queue is empty and sleeps five seconds,
	 * unless enqueueCommand interrupts it to wake it early.
	 */
	private void startWorker() {
		Runnable loop = new Runnable() {
			@Override
			public void run() {
				while (workerRunning)
				{
					try {
						if (hasQueuedCommands() && isCommandAllowed()) {
							QueuedCommand qc = takeNextCommand();
							if (qc != null ) {
								try {
									executeCommand(qc.getTarget(), qc.getCommand());
								} catch (Throwable t) {
									Log.logThrowable("Error while processing command on Gateway " + getId(), LogCategory.GATEWAYCOMM, t);
								}
								continue;
							}
							idle = true;
						} else {
							synchronized (commandQueue) {
								if (commandQueue.isEmpty()) {
									idle = true;
								}
							}
						}
						Thread.sleep(5000);
					} catch (InterruptedException ex) {
						// just ignore
					}
				}
				// Clearing the reference lets startWorkerThread start a new worker later.
				worker = null;
			}


		};
		worker = ThreadPool.newNamedTaskThread("Gateway " + getId() + " Worker" );
		worker.execute(loop);
	}
	
	public void registerIfOnline() {
		if (NetworkManager.getInstance().isNetworkAvailable()) {
			DeviceStore.getInstance().refreshControlsFor(this);
		}
	}

	public boolean isConnected() {
		return connected != null? connected : false;
	}

	public abstract boolean isActivated();
	
	public boolean isRefreshPending() {
		return refreshPending;
	}

	public boolean isPersistent() {
		return false;
	}

	public boolean isReady() {
		return isActivated();
	}

	public boolean isRegistered() {
		BaseGateway2 g = DeviceStore.getInstance().findGateway(getId());
		return g != null && g == this;
	}

	/**
	 * Subclasses can return false to hold queued commands; the worker then rechecks every five
	 * seconds.
	 */
	protected boolean isCommandAllowed() {
		return true;
	}

	public boolean isVisibleInList() {
		return visibleInList;
	}
	
	public boolean isIdle() {
		return idle;
	}
	
	public abstract boolean usesWorkerThread();
	
	/**
	 * Removes the oldest command, or returns null on an empty queue. Example: enqueueing A and
	 * then B gives the list [B, A], and this returns A first.
	 */
	protected QueuedCommand takeNextCommand() {
		synchronized (commandQueue) {
			QueuedCommand result = null;
			if (commandQueue.size() > 0) {
				result = commandQueue.removeLast();
			}
			return result;
		}
	}

	public void requestRefresh() {
		refreshPending = true;
	}

	/**
	 * A gateway without a worker, or one whose worker reference is still set, starts nothing here.
	 */
	public synchronized void startWorkerThread() {
		if (usesWorkerThread() && worker == null) {
			Log.log("Start Gateway Worker Thread " + getId(), LogCategory.GATEWAYCOMM);
			workerRunning = true;
			startWorker();
		} 
		
	}
	
	/**
	 * Ends the loop, drops waiting commands and forgets the thread reference; the old loop exits
	 * the next time it checks workerRunning.
	 */
	public void stopWorkerThread() {
		workerRunning = false;
		commandQueue.clear();
		worker = null;
	}
	
    
    public Object getProperty(DynamicProperty p) {
    	return "";
    }

    /**
     * The value of a dynamic property of this gateway; gateways override this or getProperty.
     */
    public Object resolveProperty(DynamicProperty p) {
    	return getProperty(p);
    }

    /**
     * Sends a status request (a widget polling a light's state) through this gateway and fills in
     * its answer or error: the gateways that answer status requests do so in sendStatusRequest.
     */
    public void handle(StatusSource request) {
    	sendStatusRequest(request);
    }
    
	public abstract void executeCommand(Device2 dev, Command cmd);
	
	public void sendStatusRequest(StatusSource ss) {}

	/**
	 * Writes the stored gateways, this one included, to the gateway file.
	 */
	public void save() {
		SetupDataManager.getInstance().saveGateways();
	}

	public void setEditMode(EditMode editMode) {
		this.editMode = editMode;
	}


	public void setConnected(boolean b) {
		setConnectedState(b, false);
	}
	
	/**
	 * Fires a connected event only when the state changes, unless startIfNotAvailable forces it.
	 * Example: calling setConnected(true) twice fires one event. Going true while not ready runs
	 * start on a pool thread, so the caller does not wait for it.
	 */
	protected void setConnectedState(boolean b, boolean startIfNotAvailable) {	
		if (connected != null && b == connected && ! startIfNotAvailable) {
			return;
		}
		connected = b;
		EventBus.fire(new Event(gatewayId, "connected", connected));
		if (b && !isReady()) {
			ThreadPool.execute(new NoOpTask()  {

				@Override
				public void run() {
					BaseGateway2.this.start();
				}}, "Gateway initializer");
		}
	}

	/**
	 * Without a worker the command runs on the caller's thread while the queue lock is held.
	 * Otherwise it is queued and a running worker is woken. With no worker, one is started only
	 * when the gateway is not ready and the loop flag is off; in any other case the command just
	 * waits in the queue.
	 */
	public void enqueueCommand(Device2 dev, Command cmd) {

		synchronized (commandQueue) {
			if (!this.usesWorkerThread()) {
				Log.logError(this.getId() + " does not have any worker thread. Command " + cmd.getKey() + " will be executed directly", LogCategory.GATEWAYCOMM);
				this.executeCommand(dev, cmd);
				return;
			}
			idle = false;
			commandQueue.addFirst(new QueuedCommand(dev, cmd));
			if (worker != null) {
				worker.interrupt();
			} else if (usesWorkerThread() && !isReady() && !workerRunning) {
				Log.logError("Error while processing command. Gateway " + gatewayId + " has no Worker Thread. Gateway is not activated yet", LogCategory.GATEWAYCOMM);
				startWorkerThread();
			} else {
				Log.logWithoutThrowable("Error while processing command. Gateway " + gatewayId + " has no Worker Thread", LogCategory.GATEWAYCOMM);
			}

		}
	}
	
	public void setVisibleInList(boolean b) {
		visibleInList = b;
	}

	/**
	 * Exposes the single boolean connected property, which matches the event fired by
	 * setConnectedState.
	 */
	public Property[] getProperties() {
		Property[] r = new Property[1];
		Property p = new Property(Property.PropertyOwner.Device, getTypeName(),getId(), getName(), Property.PropertyType.Boolean, "connected");
		p.addAllowedValue("true");
		p.addAllowedValue("false");
		r[0] = p;
		return r;
	}
	
	/**
	 * Subclasses can add their own fields here; the name element is written only when a name is
	 * set.
	 */
	public String toXmlFields(String indent) {
		// Id and name are written with XML escaping.
		String buf = indent + "<id>" + XmlUtils.escapeXml(gatewayId) + "</id>\r\n";
		if (!StringUtils.isEmpty(gatewayName)) {
			buf += indent + "<name>" + XmlUtils.escapeXml(getName()) + "</name>\r\n";	
		}
		return buf;
	}
	
	/**
	 * Wraps the fields in a Gateway element whose type attribute is getTypeId, with the fields
	 * indented one tab deeper.
	 */
	public String toXml(String indent) {
		String retVal = indent + "<Gateway type=\"" + getTypeId() + "\">\r\n";
		retVal += toXmlFields(indent + "\t");
		retVal += indent + "</Gateway>\r\n";
		return retVal;
	}

	public DynamicProperty[] getDynamicProperties() {
		return new DynamicProperty[] {};
	}

	public abstract String getTypeName();

	private class QueuedCommand {
		private Device2 target;
		private Command command;

		public QueuedCommand(Device2 target, Command command) {
			this.target = target;
			this.command = command;
		}
		public Command getCommand() {
			return command;
		}
		public Device2 getTarget() {
			return target;
		}
	}

	public void setId(String s) {
		this.gatewayId = s;
	}
	
	/**
	 * Gateways are equal when their ids match, whatever their class.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof  BaseGateway2) {
			return ((BaseGateway2)obj).getId().equals(getId());
		} else {
			return false;
		}
		
	}

	public void setName(String name) {
		this.gatewayName = name;
	}

	public String getId() {
		return gatewayId;
	}

	public String getName() {
		return gatewayName;
	}

	public boolean needsRestart() {
		return false;
	}
	
	public boolean isEditable() {
		return false;
	}

	public void clearRefreshPending() {
		refreshPending = false;		
	}

	/**
	 * Sets the flag without firing a connected event or starting the gateway, unlike setConnected.
	 */
	public void markConnected() {
		connected = true;		
	}

	/**
	 * Only clears the loop flag; the queue and the thread reference stay until the loop exits.
	 */
	public void stopWorkerLoop() {
		workerRunning = false;
	}

	public boolean isConfigured() {
		return true;
	}

	/** A gateway read without an id cannot be registered. */
	public boolean isValid() {
		return !StringUtils.isEmpty(gatewayId);
	}

	/** Gateways that learn codes from their devices override this. */
	public boolean supportsLearning() {
		return false;
	}

	/**
	 * Without a set name, builds one from the type name that no stored gateway uses yet: for type
	 * name T it tries T, then T - 2, T - 3 and so on.
	 */
	public String uniqueName() {
		
		if (StringUtils.isEmpty(gatewayName)) {
			String base = getTypeName();
			
			String result = base; //note : getTypeName returns the same name for each gateway of one type → that's why this while loop excists! → to generate an user-readable and usually unique name.
			int i = 1;
			while(DeviceStore.getInstance().findGatewayByName(result) != null) {
				result = getTypeName() + " - " + (++i);				
			}
		
			return result;
		}
		else
			return gatewayName;
	}
	
	public abstract String getAddress();

	public EditMode getEditMode() {
		return editMode;
	}

	public abstract int getIconResource();

	public String getSummary() {
		return null;
	}

	/**
	 * Returns the stored gateway with this id only when it is of the same class as this one.
	 */
	public BaseGateway2 findRegistered() {
		BaseGateway2 g = DeviceStore.getInstance().findGateway(getId());
		if (g != null && g.getClass().equals(getClass()) && g.getId().equals(getId())) {
			return g;
		} else {
			return null;
		}
	}

	public abstract String getTypeId();

	@Override
	public String toString() {
		String name = getName();
		if (!StringUtils.isEmpty(name)) {
			return name;
		} else {
			return gatewayId;
		}
	}
	
	public String getDescription() {
		return "";
	}
	
	public boolean isAvailable() {
		return false;
	}
	
	public boolean isSecured() {
		return false;
	}
	
	protected boolean isQueueNonEmpty() {
		return commandQueue.size() > 0;
	}

	public boolean hasWarning() {
		return false;
	}
	
	public abstract void start();


}
