/*
 * Command bound to a Device2 that names an openHAB item, the command to send and an optional value
 * type, each stored as an XML child element. Its flag methods report properties of a parent
 * OpenhabAction linked through setAction.
 */
package ch.cec.ircontrol.openhab;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.util.XmlUtils;

public class ItemCommand extends Command {

	private Device2 device;
  private OpenhabAction parentAction;
  private String itemName;
  private String command;
  private String type;

	public ItemCommand( Device2 remote ) {
		super( remote );
		this.device = remote;
	}

	public ItemCommand( Device2 remote, Node node ) {
		super( remote, node );
		this.itemName = XmlUtils.getChildText(node, "itemName");
		this.command = XmlUtils.getChildText(node, "command");
	    // The type is read only when the node has a parsable type child, and stays null otherwise.
	    if( XmlUtils.isParsableAs( node, "type", String.class ) ) {
          this.type = XmlUtils.getChildText(node, "type");
        }
		this.device = remote;
	}

	@Override
  public EditItem getEditItem() {
    // no editor
    return null;
  }
	
	@Override
	public String idXml( String indent ) {
		String xml = super.idXml(indent);			
		xml += indent + "<itemName>" + this.itemName + "</itemName>\r\n";
		xml += indent + "<command>" + this.command + "</command>\r\n";
		// The type element is written only when non-empty, so a null or empty type loads back as
		// null.
		if( this.type != null && this.type.length()!=0 )
		  xml += indent + "<type>" + this.type + "</type>\r\n";
		return xml;
	}
	
	@Override
	public void copyTo( Command cmd ) {
		super.copyTo( cmd );
		// Only these three fields are copied, and only into an ItemCommand target. The device and
		// parent action are not carried over here.
		if( cmd instanceof ItemCommand) {
			ItemCommand newCmd = (ItemCommand)cmd;
			newCmd.itemName = this.itemName;
			newCmd.command = this.command;
			newCmd.type = this.type;
		}
	}
	
	public void setAction( OpenhabAction action ) {
	  this.parentAction = action;
	}
	
	@Override
	public Action toModel() {
	  // Throws when device is null. The command id comes from getKey(), not from the command
	  // field.
	  return new OpenhabAction( device.getId(), getKey() );
	}
	
	@Override
	public ItemCommand clone() {
		// The clone gets its device through getRemote and its fields through copyTo, and its
		// parent action stays unset.
		ItemCommand clone = new ItemCommand( this.getRemote() );
		copyTo( clone );
		return clone;
	}

  public void setCommand( String command ) {
    this.command = command;
  }
  

  public void setItemName( String itemName ) {
    this.itemName = itemName;
  }
  
  
  public void setType( String type ) {
    this.type = type;
  }
  
  
  public OpenhabAction getAction() {
    return parentAction;
  }
  
  
  public String getCommand() {
    return command;
  }
  

  public String getItemName() {
    return itemName;
  }
  
  
  public String getType() {
    return type;
  }
  
  
  /**
   * isParentActive, isVisible and isLocked return false when no parent action is linked. Otherwise
   * they ask the parent whether it is complex, timed or consumes its trigger.
   */
  public boolean isParentActive() {
    return parentAction != null && parentAction.isComplex();
  }

  
  public boolean isEnabled() {
    return this.parentAction.isRepeating();
  }
  
  
  public boolean isVisible() {
    return parentAction != null && parentAction.isTimed();
  }
  
  public boolean isLocked() {
    return parentAction != null && parentAction.consumeTrigger();
  }
}
