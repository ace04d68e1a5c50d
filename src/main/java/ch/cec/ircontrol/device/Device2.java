/*
 * Base type for controllable devices. A device is read from a Device XML node, keeps its commands
 * in a map keyed by each command's getKey, and may carry a DeviceDirectory of numbered entries and
 * keypad actions. Subclasses supply command parsing, cloning, editors and execution. This class
 * handles identity, the command map, XML output and the dirty and enabled flags. toXml writes back
 * the same id, name, gateway, commands and directory elements that the node constructor reads, and
 * buildMacro turns a number into a key sequence from the directory's actions.
 */
package ch.cec.ircontrol.device;

import java.util.HashMap;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.EditItemProvider;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.util.Marker;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

public abstract class Device2 implements EditItemProvider, Marker, TargetDescriptor, PropertyProvider {
	private String id;
	private String name;
	private String gateway;
	private DeviceDirectory directory;
	/**
	 * Keyed by Command.getKey. If a stored command's key changes, it stays under its old key until
	 * rehashCommands runs.
	 */
	private HashMap<String, Command> commands = new HashMap<String,Command>();
	private boolean enabled = true;
	/**
	 * Set by markDirty, clearCommands and removeCommand, and reset only by clearDirty. addCommand
	 * leaves it unchanged.
	 */
	private boolean dirty = false;
	protected EditMode setup;

	@Override
	public abstract String getTypeName();
	
	public abstract Command createCommand();
	
	public Device2(){
		
	}
	
	/**
	 * Reads the id, an optional gateway and name, each command child and an optional directory
	 * child.
	 */
	public Device2(final Node node){
		try {
			id = XmlUtils.getChildText(node,"id");
			if(XmlUtils.isParsableAs(node, "gateway", String.class)) {
				gateway = XmlUtils.getChildText(node,"gateway");
			}
			if(XmlUtils.isParsableAs(node, "name", String.class)) {
				name = XmlUtils.getChildText(node,"name");
			}
			Node commands_node = XmlUtils.findChild(node,"commands");
			if(commands_node!=null) {
				Node[] commandsn = XmlUtils.getChildNodesByName(commands_node,null);
				for(Node cn:commandsn) {
					// Children of the commands element with any other name are skipped.
					if(cn.getNodeName().equals("command")) {
						// parseCommand is the subclass override and runs while this constructor is
						// still executing, so subclass fields declared with initializers are not
						// yet set at this point.
						Command c = parseCommand(cn);
						// A null result skips that child.
						if(c!=null) {
							// Commands are keyed by getKey, so a duplicate id keeps the last
							// command read.
							this.commands.put(c.getKey(), c);
						}
					}
				}
			}
			Node directory_node = XmlUtils.findChild(node,"directory");
			if(directory_node!=null) directory = new DeviceDirectory(directory_node);
		} catch(Exception e) {
			// Any exception during parsing disables the device, and fields read before the
			// exception stay set.
			setEnabled(false);
		}
	}

	public boolean isDirty(){
		return dirty;
	}
	
	public abstract boolean isSendable();
	
	public boolean supportsLearning() {
		return false;
	}

	public abstract boolean isInitialized();
	
	public boolean isReadOnly() {
		return false;
	}
	
	public boolean isCommandCapable() {
		return true;
	}
	
	public boolean isGatewayLinked() {
		return false;
	}
	
	public boolean isEnabled(){
		return enabled;
	}
	
	/**
	 * Rebuilds the map from the stored commands under their current keys. If two commands now
	 * share a key, only one survives, and which one depends on HashMap iteration order.
	 */
	public void rehashCommands() {
		Command[] c = commands.values().toArray(new Command[commands.size()]);
		HashMap<String, Command> n =  new HashMap<String, Command>();
		for(Command cd : c) {
			n.put(cd.getKey(), cd);
		}
		commands.clear();
		commands = n;
	}
	
	public void clearCommands(){
		commands.clear();
		markDirty();
	}
	
	public void markDirty(){
		dirty=true;
	}
	
	public abstract void reset();

	/** Connects the device to its gateway once both are loaded. */
	public void start() {
		// All start-up work is the subclass's reset.
		reset();
	}
	
	public abstract boolean isSupported();
	

	
	public void onLoaded(){
		
	}

	public abstract Command parseCommand(Node cn);

	/**
	 * Creates an empty directory on first use. The number is a position in the directory's
	 * name-sorted view.
	 */
	public DirectoryEntry findEntry(int number) {
		if(directory==null) directory = new DeviceDirectory();
		return directory.getByNameIndex(number);
	}

	public DirectoryEntry findEntryById(Integer descriptorId) {
		if(directory==null) directory = new DeviceDirectory();
		return directory.getEntryById(descriptorId);
	}

	public abstract TargetEditor createEditor();

	@Override
	public EditItem getEditItem() {
		return createEditor();
	}
	
	public boolean isPlatformSupported() {
		return true;
	}
	
	public Object getProperty(DynamicProperty property) {
		// Only the "initialized" path is answered, as the string "true" or "false". Any other path
		// yields an empty string.
		if("initialized".equals(property.getPath())) {
			return isInitialized()?"true":"false";
		}
		return "";
	}
	
	public abstract void execute(Action a, Object[] parameters);

	/**
	 * Points the command at this device if it isn't already, then replaces any stored command with
	 * the same key. The dirty flag is not set here.
	 */
	public void addCommand(Command command) {
		if(command.getRemote()!=this){
			command.setRemote(this);
		}
		commands.put(command.getKey(), command);		
	}
	
	public abstract String getType();
	
	/**
	 * Copies the id, name, gateway, clones of all commands and a clone of the directory into the
	 * target. The enabled flag, dirty flag and edit mode are not copied. The target's commands are
	 * cleared first, but its directory is kept when this device has none.
	 */
	public void copyTo(Device2 device){
		device.id=this.id;
		device.name=this.name;
		device.gateway=this.gateway;
		device.commands.clear();
		
		for(Command command:this.commands.values()){
			Command clone = command.clone();
			device.commands.put(clone.getKey(),clone);
		}
		
		if(this.directory!=null)
			device.directory = this.directory.clone();
	}
	
	@Override
	public abstract Device2 clone(); 

	public void setEditMode(EditMode editMode){
		this.setup = editMode;
	}

	public Command getCommand(String id) {
		// Returns a clone rather than the stored instance, or null when no command has that key.
		Command tmp = commands.get(id);
		if(tmp != null){
			return tmp.clone();
		}
		return null;
	}
	
	public void setGateway(String gateway) {
		this.gateway = gateway;
	}
	
	public DirectoryEntry getEntry(int number) {
		if(directory==null) directory = new DeviceDirectory();
		return directory.getByOrder(number);
	}
	
	/**
	 * Builds a sequence of actions to activate a number: the numerical actions,
	 * separated by the double key and framed by the prefix and suffix actions
	 * where such exist.
	 */
	public Macro buildMacro(Integer number) {
		// Reads the directory field directly, without the lazy creation used elsewhere, so a
		// directory must already be set. The macro id is the device id, a dot and the number.
		Macro m = new Macro(id+"."+number);
		Action a = null;
		// Splits the number into digits. For 347, unit is 7, ten is (340 % 100) / 10 = 4 and
		// hundred is 347 - 40 - 7 = 300, whose key is getNumbered(300 / 100); this gives p3, p4
		// and p7 between the ten prefix and suffix.
		int unit = number % 10;
		int ten = ((number-unit) % 100) / 10;
		int hundred = number -ten*10-unit;
		// Numbers with a hundreds part and numbers from 10 to 99 use the ten prefix and suffix,
		// while 0 to 9 use the one prefix and suffix. A double key always goes between digits, and
		// also after a prefix or before a suffix that exists.
		if(hundred>0){
			m.addAction(directory.getPrefixTen());
			if(directory.getPrefixTen()!=null) m.addAction(directory.getDoubleKey());
			m.addAction(directory.getNumbered(hundred / 100));
			m.addAction(directory.getDoubleKey());
			m.addAction(directory.getNumbered(ten));
			m.addAction(directory.getDoubleKey());
			m.addAction(directory.getNumbered(unit));
			if(directory.getSuffixTen()!=null) m.addAction(directory.getDoubleKey());
			a = directory.getSuffixTen();			
		}else if(ten>0){
			m.addAction(directory.getPrefixTen());
			if(directory.getPrefixTen()!=null) m.addAction(directory.getDoubleKey());
			m.addAction(directory.getNumbered(ten));
			m.addAction(directory.getDoubleKey());
			m.addAction(directory.getNumbered(unit));
			if(directory.getSuffixTen()!=null) m.addAction(directory.getDoubleKey());
			a = directory.getSuffixTen();		
		}else{
			m.addAction(directory.getPrefixOne());
			if(directory.getPrefixOne()!=null) m.addAction(directory.getDoubleKey());
			m.addAction(directory.getNumbered(unit));
			if(directory.getSuffixOne()!=null) m.addAction(directory.getDoubleKey());
			a = directory.getSuffixOne();
		}	
		// Adds the suffix picked by the branch as the last action.
		m.addAction(a);
		return m;
	}

	public void removeCommand(Command command) {
		this.commands.remove(command.getKey());		
		markDirty();
	}

	public void setEnabled(boolean enabled) {
		this.enabled=enabled;		
	}

	@Override
	public Property[] getProperties() {
		return new Property[0];
	}

	public int getPropertyCount() {
		return 0;
	}

	/**
	 * Each command writes its own element one tab deeper, in HashMap iteration order rather than
	 * input order.
	 */
	public String commandsToXml(String indent){
		String xml = indent + "<commands>\r\n";
		for(Command c:this.commands.values()){
			xml += c.toXml(indent + "\t");
		}
		return xml + indent + "</commands>\r\n";
	}
	
	/**
	 * toXml calls this only when a directory exists, since the field is read here without a null
	 * check.
	 */
	public String directoryToXml(String indent){
		String xml = indent + "<directory>\r\n";
		xml += directory.toXml(indent + "\t");
		return xml + indent + "</directory>\r\n";
	}
	
	@Override
	public DynamicProperty[] getDynamicProperties(){
		return new DynamicProperty[]{new DynamicProperty(DynamicProperty.Source.Device, getId(), "initialized")};
	}
	
	/**
	 * The name element is omitted when the name is empty, while the gateway element is always
	 * written.
	 */
	public String identityToXml(String indent){
		String xml = indent + "<id>" + XmlUtils.escapeXml(id) + "</id>\r\n";
		if(!StringUtils.isEmpty(name))xml += indent + "<name>" + XmlUtils.escapeXml(name) + "</name>\r\n";
		return xml + indent + "<gateway>" + XmlUtils.escapeXml(gateway) + "</gateway>\r\n";
	}
	
	@Override
	public boolean equals(Object o) {
		// Two devices are equal when both type and id match.
		if(o instanceof Device2) {
			Device2 other = (Device2) o;
			if(!getType().equals(other.getType())) return false;
			if(!getId().equals(other.getId())) return false;
			return true;
		}
		// Any non-device object compares unequal, since Object.equals is identity.
		return super.equals(o);
	}
	
	public String toXml(String indent){
		String xml = indent + "<Device type=\"" + getType() + "\">\r\n";
		xml += identityToXml(indent + "\t");
		xml += commandsToXml(indent + "\t");
		if(directory!=null)
			xml += directoryToXml(indent + "\t");
		return xml + indent + "</Device>\r\n";
	}

	public abstract boolean isOnline();

	@Override
	public String getName() {
		// A gateway-linked device shows its gateway's name, or the gateway id when that name is
		// empty. If no gateway matches or the device is not linked, the stored name is used,
		// falling back to the id.
		if(isGatewayLinked()) {
			BaseGateway2 g = DeviceStore.getInstance().findGateway(getGateway());
			if(g!=null) {
				if(!StringUtils.isEmpty(g.getName())) return g.getName();
				else return g.getId();
			}
		}
		if(StringUtils.isEmpty(name)) return getId();
		else return name;
	}

	@Override
	public String toString() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isStandalone() {
		return false;
	}

	public void clearDirty() {
		dirty = false;
	}

	/**
	 * Returns a new array in HashMap iteration order.
	 */
	public Command[] getCommands() {
		return commands.values().toArray(new Command[commands.size()]);
	}

	public DeviceDirectory getDirectory() {
		if(directory == null){
			directory = new DeviceDirectory();
		}
		return directory;
	}

	/**
	 * Unlike the other directory accessors, this does not create a directory.
	 */
	public int getDirectoryEntryCount() {
		if(directory==null) return 0;
		return directory.getEntryCount();
	}

	public EditMode getEditMode() {
		return setup;
	}

	public String getGateway() {
		return gateway;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getStoredName() {
		return name;
	}

	public String getDisplayType() {
		return getTypeName();
	}
}
