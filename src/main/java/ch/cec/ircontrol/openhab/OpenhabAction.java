/*
 * IrAction for openHAB that adds an optional value and a dynamic flag. The value is read from XML
 * and written back escaped. The flag is only set by setDynamic and copied between instances, and
 * nothing in this class writes it to XML.
 */
package ch.cec.ircontrol.openhab;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.util.XmlUtils;

public class OpenhabAction extends IrAction  {

  private String value;
  private boolean dynamic;

  
  public OpenhabAction() {
	super();
  }


  public OpenhabAction( String device, String command ) {
	super( device, command );
  }
  
  
  public OpenhabAction( Node node ) {
    super( node );
    if( XmlUtils.isParsableAs( node, "value", String.class ) ) {
      value = XmlUtils.getChildText(node, "value");
    }
  }
  
  
  @Override
  public ItemCommandEditor createEditor() {
    return new ItemCommandEditor( this );
  }
  
  
  @Override
  public void copyTo( Action action ) {
    // The target must be an OpenhabAction, or the casts below throw ClassCastException.
    super.copyTo(action);
    ((OpenhabAction)action).value = value;
    ((OpenhabAction)action).dynamic = dynamic;
  }

  /** Marks a value sent while it still changes (a dimmer slider being dragged). */
  public void setDynamic() {
    this.dynamic = true;
  }
  
  
  @Override
  public String contentXml( String indent ) {
    String xml = super.contentXml(indent);
    // Line breaks are added only when indented. A null or empty value writes no element, so it
    // loads back as null.
    String nl = indent.length() > 0 ? "\r\n" : "";
    if( value != null && value.length() > 0 ) {
      xml += indent + "<value>" + XmlUtils.escapeXml(this.value) + "</value>" + nl;
    }
    return xml;
  }


  @Override
  public IrAction clone() {
    // The clone takes device and command through the constructor, and copyTo then adds value and
    // dynamic.
    OpenhabAction clone = new OpenhabAction(this.getDevice(), this.getCommand());
    copyTo( clone );
    return clone;
  }
  
  
  public void setValue( String value ) {
    this.value = value;
  }
  
  
  @Override
  public String getTypeName() {
  	return "OpenHAB";
  }

  
  @Override
  public String getDisplayName() {
	return "openHAB Action";
  }


  public String getValue() {
	return value;
  }
  
}
