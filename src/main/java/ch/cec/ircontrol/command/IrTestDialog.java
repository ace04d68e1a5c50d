/*
 * Setup dialog that sends a trial IR code through the gateway passed to setGateway. fillContent
 * builds the form: a read-only IP field, a protocol combo filled from the setup templates, number
 * fields for device, subdevice and function with an increment button, an extras field, and a Send
 * button. sendTestCommand runs on the ThreadPool. It parses the fields, picks the target and
 * command class that match the gateway type, and hands both to the gateway's processCommand.
 * setGateway may be called before or after the form is built.
 */
package ch.cec.ircontrol.command;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.trial.R;

import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.broadlink.BroadlinkIrTarget;
import ch.cec.ircontrol.broadlink.SendIrPacket;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.device.IrTarget;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.CommandProcessor;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.irblaster.IRBlasterCommand;
import ch.cec.ircontrol.irblaster.IRBlasterDevice;
import ch.cec.ircontrol.irblaster.IRBlasterGateway;
import ch.cec.ircontrol.irdroid.IRDroidSignal;
import ch.cec.ircontrol.irdroid.IrDroidTarget;
import ch.cec.ircontrol.irdroid.IrDroidUsbGateway;
import ch.cec.ircontrol.itach.GcItachTarget;
import ch.cec.ircontrol.itach.IrSequenceCommand;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.shift.ShiftButton;

public class IrTestDialog extends SetupDialog {

  private EditText deviceField;
  private EditText subdeviceField;
  private EditText functionField;
  private EditText extraField;
  private CommandProcessor gateway;
  private EditText ipField;
  private ComboBox protocolSpinner;
  public IrTestDialog(Activity context) {
    // Width and height are scaled, with the smaller pair chosen on large screens.
    super(context, ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 500 : 700), 
        ScreenLayout.scaleValue(ScreenLayout.isLargeScreen() ? 450 : 650));
  }
 
 
  private void sendTestCommand() {
	  ThreadPool.execute(new NoOpTask() {
		@Override
		public void run() {
		    // An empty field becomes -1. Device and function must be at least 0 to send, while
		    // subdevice may stay -1 and is passed on as is.
		    int device = -1;
		    if (deviceField.getText().length() > 0) 
		     device = Integer.parseInt(deviceField.getText().toString());
		    
		    int subdevice = -1;
		    if (subdeviceField.getText().length() > 0) 
		     subdevice = Integer.parseInt(subdeviceField.getText().toString());
		    
		    int function = -1;
		    if (functionField.getText().length() > 0) 
		     function = Integer.parseInt(functionField.getText().toString());
		  
		   // The cast relies on the combo holding the ProtocolDefinition templates set in
		   // fillContent.
		   ProtocolDefinition templ=(ProtocolDefinition) protocolSpinner.getSelectedItem(); 
		    	 
		    if (templ!=null && device>=0 && function>=0 ) {
		      
		      UdpDevice remBase=null;
		      IrCommand cmd=null; 
		      // Each branch pairs a target type with its own command class and sets the selected
		      // protocol name on the target. A null gateway fails every instanceof test and
		      // reaches the return below.
		      if (gateway instanceof IRTransGateway) { 
		      IrTarget rem=new IrTarget();
		     	remBase=rem;
		    	rem.setProtocol(templ.getProtocolName());
		   
		    	cmd=new IrCommand(device, subdevice, function,false);
		    	// Extras are set only when the field has text; otherwise the command keeps null
		    	// extras.
		    	if ( (extraField.getText().length()>0))
		    		cmd.setExtras(extraField.getText().toString());
		      }
		      else if (gateway instanceof BroadlinkGateway) {
		       
				BroadlinkIrTarget rem=new BroadlinkIrTarget();
		       	remBase=rem;
		      	rem.setProtocol(templ.getProtocolName());
		     	 
		      	cmd=new SendIrPacket(device, subdevice, function,false);
		      	cmd.setRemote(rem);
		      	if ( (extraField.getText().length()>0))
		      	cmd.setExtras(extraField.getText().toString());
		      }
		      else if (gateway instanceof IrDroidUsbGateway) {
				IrDroidTarget rem=new IrDroidTarget();
		       	remBase=rem;
		      	rem.setProtocol(templ.getProtocolName());
		     	 
		      	cmd=new IRDroidSignal(device, subdevice, function,false);
		      	cmd.setRemote(rem);
		      	if ( (extraField.getText().length()>0))
		      	cmd.setExtras(extraField.getText().toString());
		      }
		      else if (gateway instanceof IRBlasterGateway) {
					IRBlasterDevice rem=new IRBlasterDevice();
			       	remBase=rem;
			      	rem.setProtocol(templ.getProtocolName());
			     	 
			      	cmd=new IRBlasterCommand(device, subdevice, function,false);
			      	cmd.setRemote(rem);
			      	if ( (extraField.getText().length()>0))
			      	cmd.setExtras(extraField.getText().toString());
			 }
		      else if (gateway instanceof ItachGateway) {
						GcItachTarget rem=new GcItachTarget();
				       	remBase=rem;
				      	rem.setProtocol(templ.getProtocolName());
				     	 
				      	cmd=new IrSequenceCommand(device, subdevice, function, false);
				      	cmd.setRemote(rem);
				      	if ( (extraField.getText().length()>0))
				      	cmd.setExtras(extraField.getText().toString());
			   }
		      else return; // cannot send with other gateways
		      gateway.processCommand(remBase, cmd);
		 
		    }
		}  
	  }, "Send IR Test Command");
  }

  
  @Override
public void fillContent(RelativeLayout base, Object extra) {
   
    View button=getOk();
    // The OK button is hidden because this dialog only sends and has nothing to confirm.
    button.setVisibility(View.INVISIBLE);
	    // Uses three columns: label, field, and an inline button.
	    FormBuilder b = new FormBuilder(base, 3);
	    b.setDarkTheme();
	    
	    
	    if (ScreenLayout.isLargeScreen()) {
	      b.setColumnWidths(new int[] {ScreenLayout.scaleValue(150), ScreenLayout.scaleValue(200),
	          ScreenLayout.scaleValue(80)});
	      b.setTextSize(ScreenLayout.textSize(20));
	    } else {
	      b.setColumnWidths(new int[] {ScreenLayout.scaleValue(200), ScreenLayout.scaleValue(300),
	          ScreenLayout.scaleValue(120)});
	      b.setTextSize(ScreenLayout.textSize(30));
	    }
	    b.setCurrentY(ScreenLayout.scaleValue(20));
	    b.addSimpleLabel("IP");
	    ipField = b.addEditText(InputKind.text);
	    ipField.setEnabled(false);
	    b.nextRow();
	    // The else binds to the inner if, so "-" appears only for a non-null gateway that is not a
	    // GatewayDevice; a null gateway leaves the field empty.
	    if (gateway!=null)
	    if(gateway instanceof GatewayDevice)
	    ipField.setText(((GatewayDevice)gateway).getIp());
	    else ipField.setText("-");
	    b.addSimpleLabel("Protocol");
	    protocolSpinner = b.addComboBoxInline();
	    protocolSpinner.setInput(SetupDataManager.getInstance().getTemplates());
	   
	    b.nextRow();
	    // Each selection replaces the extras text with the protocol's default, discarding typed
	    // input. The field is enabled only when that default is non-empty.
	    protocolSpinner.addSelectionListener(new ComboBox.SelectionListener() {
			
			@Override
			public void onSelectionChanged(Object caption, int selectedIndex) {
				ProtocolDefinition p=(ProtocolDefinition)caption;
				if (p!=null) {
				extraField.setEnabled(!StringUtils.isEmpty(p.getDefaultExtras()));
				extraField.setText(p.getDefaultExtras());
				}
				}
		});
	
	    b.addSimpleLabel("Device");
	    deviceField = b.addEditText(InputKind.number);
	    b.nextRow();
	    
	    b.addSimpleLabel("Subdevice");
	    subdeviceField = b.addEditText(InputKind.number);
	    b.nextRow();
	    b.addSimpleLabel("Function");
	    functionField = b.addEditText(InputKind.number);
	    ImageButton add = b.addLupeInline();
	    add.setImageResource(R.drawable.add);
	    // The plus button increments the function and sends at once, e.g. 12 becomes 13 and is
	    // sent; an empty field does nothing.
	    add.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				String text = functionField.getText().toString();
				boolean notNull = text != null;
			    // Integer.parseInt throws on text that is not a valid int, such as a value beyond
			    // int range.
			    if (notNull & text.length() > 0) {
			        int i = Integer.parseInt(text) + 1;
			        text = Integer.toString(i);
			        functionField.setText(text);
			        sendTestCommand();
			    }
			}
		});
	    b.nextRow();
	    
      b.addSimpleLabel("Extra");
      extraField = b.addEditText(InputKind.text);
      b.nextRow();
	    // The Send button is placed by hand below the last row, using the builder's current Y.
	    ShiftButton sendButton = new ShiftButton( b.getContainer().getContext());
	    sendButton.setLabel("Send", ScreenLayout.isLargeScreen()?20:30);
	    
	    sendButton.setBackgroundResource(R.drawable.setupbutton);
	    sendButton.setSilverStyle(0);
		 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				 ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()?120:180), 
	    		    ScreenLayout.scaleValue(ScreenLayout.isLargeScreen()?60:90));    
		    lp.setMargins(ScreenLayout.scaleValue(13), b.getCurrentY(), 0, 0);
		    sendButton.setLayoutParams(lp);
		    b.getContainer().addView(sendButton);
	    // The click is throttled, so rapid taps do not queue many sends.
	    sendButton.setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				sendTestCommand();
			}
		});
    	
  }


/**
 * Updates the IP only if the form already exists; otherwise fillContent shows it later from the
 * stored gateway.
 */
public void setGateway(CommandProcessor learnNode) {
	this.gateway=learnNode;
	if (ipField!=null&&gateway instanceof GatewayDevice)
	ipField.setText(((GatewayDevice)gateway).getIp());
	}
 
}
