/*
 * Form editor for an OpenhabAction: it resolves the action's device, lets the user pick or type a
 * command key for that device, and enables a value field only when the resolved ItemCommand has a
 * type. selectedItemCommand is the shared state. The lookup dialog, the text watcher and create
 * mode set it, and attach, the watcher and isValid read its type. attach must run before reset,
 * commit or isValid, because they use textValue, which attach creates. commit writes the device
 * id, command and value back into the action.
 */
package ch.cec.ircontrol.openhab;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.DeviceSelection;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.dialogs.CommandSelectDialog;
import ch.cec.ircontrol.trial.R;

public class ItemCommandEditor extends ActionEditor implements DeviceSelection {

  private OpenhabAction action;
  private Device2 device;
  private EditText textCommand;
  private ImageButton selectCommand;
  private ItemCommand selectedItemCommand;
  private EditText textValue;
  
  
  public ItemCommandEditor( OpenhabAction action ) {
    super(action);
    this.action = action;
    // The device is looked up by the id stored in the action and is null when the store has no
    // match.
    this.device = getDeviceStore().getControlById(action.getDevice());
  }

  
  @Override
  public String getLabel( int inx ) {
    // Label 0 is the device name, which is null without a device; the list row then shows an
    // invalid-target warning. Label 1 is the stored command.
    if( inx == 0 ) {
      return getDeviceName();
    }
    if( inx == 1 ) {
      return action.getCommand();
    }
    return super.getLabel(inx);
  }
  
    
	@Override
	public void attach( final FormBuilder builder ) {
	  
	  // Command
	  builder.addSimpleLabel( "Command" );
	  // Outside create mode the command is an editable field with a lookup button, and in create
	  // mode it is shown read-only.
	  if( !EditMode.create.equals(getEditState())) {
	    textCommand = builder.addEditText( FormBuilder.InputKind.id);
	    builder.setFocusStyle( textCommand, true );
	    selectCommand = builder.addLupeInline();
	    builder.nextRow();

      // add listener
      selectCommand.setOnClickListener( new ThrottledClickListener() {
        @Override
        public void onThrottledClick( View view ) {
          final Activity activity = IRControlApplication.getCurrentActivity();
          final CommandSelectDialog dialog = new CommandSelectDialog( activity ) {
            @Override
            public void onOkClicked() {
              // after selection the textfield is updated
              super.onOkClicked();
              // setText fires the text watcher, which may resolve its own command. The next line
              // then overwrites selectedItemCommand, so the dialog's choice wins.
              textCommand.setText( this.getSelectedCommand().getKey() );
              selectedItemCommand = (ItemCommand)this.getSelectedCommand();
            }
          };
          dialog.setDeviceStore( getDeviceStore() );
          if( device != null ) {
            dialog.setDevice( device );
          }
          dialog.show();
          // Commands are loaded only when a device is set, like the guarded setDevice
          // above.
          if( device != null ) {
            dialog.loadCommands(device.getId());
          }
        }
      });
	    
      // Änderungen im Textfeld
      textCommand.addTextChangedListener( new TextWatcher() {
        
        @Override
        public void onTextChanged( CharSequence s, int start, int before, int count ) {
        }
        
        @Override
        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
        }
        
        @Override
        public void afterTextChanged( Editable s ) {
          // The watcher uses textValue, which is assigned further down in attach, so it relies on
          // text changes coming after attach has returned.
          String newCommand = textCommand.getText().toString();
          // The command is looked up again only when nothing is selected or the selection's
          // command differs from the text. Without a device the old selection stays. The cast
          // requires the device to return ItemCommand instances.
          if( selectedItemCommand == null || !selectedItemCommand.getCommand().equals(newCommand) ) {
            if( device != null ) {
              selectedItemCommand = (ItemCommand)device.getCommand( newCommand );
            }
          }
          // A typed command needs a value, so the field is enabled. Otherwise it is disabled and
          // emptied, so commit stores no stale value.
          if( selectedItemCommand != null && selectedItemCommand.getType() != null ) {
            textValue.setEnabled(true);
            builder.setFocusStyle( textValue, true );
          }
          else {
            textValue.setEnabled(false);
            builder.setFocusStyle( textValue, false );
            textValue.setText( "" );
          }
        }
      });
    }
    else {
      // create mode: show only the name of the command
      builder.addTextEdit( action.getCommand() ).setEnabled(false);
      builder.nextRow();
      String existingCommand = action.getCommand();
      // In create mode the command is resolved once from the stored command, with the same rule as
      // the watcher.
      if( selectedItemCommand == null || !selectedItemCommand.getCommand().equals(existingCommand) ) {
        if( device != null ) {
          selectedItemCommand = (ItemCommand)device.getCommand( existingCommand );
        }
      }
    }
	  
	  // Value
	  builder.addSimpleLabel( "Value" );
	  // The value field starts disabled, and the check below then applies the same typed-command
	  // rule as the watcher.
	  textValue = builder.addEditText( FormBuilder.InputKind.text );
	  textValue.setEnabled(false);
	  builder.nextRow();
	  if( selectedItemCommand != null && selectedItemCommand.getType() != null ) {
	    textValue.setEnabled(true);
	    builder.setFocusStyle( textValue, true );
	  }
	  else {
	    textValue.setEnabled(false);
	    builder.setFocusStyle( textValue, false );
	    textValue.setText( "" );
	  }
	  
	  super.attach( builder );
	}
  
  
  @Override
  public Device2 getDevice() {
    return device;
  }
  
  
  @Override
  public void setDevice( Device2 device ) {
    this.device = device;
  }
  
  
  @Override
  public void setCommandText( String text ) {
    if( textCommand != null ) {
      textCommand.setText(text);
    }
  }
  
  
  @Override
  public Class<? extends Device2>[] getDeviceTypes() {
    return new Class[] { OpenHabThing.class };
  }
  
  
  @Override
  public int getIconResource() {
    return R.drawable.applications_system;
  }
  
  
  public String getDeviceName() {
    if( device != null ) {
      return device.getName();
    }
    return null;
  }
  
  
  @Override
  public boolean isValid() {
    if( selectedItemCommand == null ) {
      return false;
    }
    // A typed command also needs a non-empty value. Otherwise the superclass decides.
    if( selectedItemCommand.getType() != null && textValue.getText().length() == 0 ) {
      return false;
    }
    return super.isValid();
  }
  
  
  @Override
  public void reset() {
    super.reset();
    if( textCommand != null ) {
      // Only non-empty stored values overwrite the fields, and empty ones leave the current text
      // as it is.
      if( action.getCommand() != null && action.getCommand().length() > 0 ) {
        textCommand.setText( action.getCommand() );
      }
      
    }
    if( action.getValue() != null && action.getValue().length() > 0 ) {
      textValue.setText( action.getValue() );
    }
  }
  
  
  @Override
  public void commit() {
    super.commit();
    if( device != null ) {
      action.setDevice( device.getId() );
    }
    // Empty fields do not clear the action, which keeps its earlier command and value. The device
    // id is written only when a device is set.
    if( textCommand != null && textCommand.getText() != null && textCommand.getText().length() > 0 ) {
      action.setCommand(textCommand.getText().toString());
    }
    if( textValue.getText() != null && textValue.getText().length() > 0 ) {
      action.setValue((textValue.getText().toString()));
    }
  }
  
  
}
