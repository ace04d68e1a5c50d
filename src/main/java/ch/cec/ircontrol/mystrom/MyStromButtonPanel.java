/*
 * Edits the three macro ids of a MyStromButton. attach builds one row per press type, each with a
 * text field and a button from addLupeInline that opens the macro picker for that field. reset
 * copies the button's ids into the fields and shows the gateway warning if there is one. commit
 * copies the field texts back. attach must run before reset or commit, since both use the fields
 * it creates.
 */
package ch.cec.ircontrol.mystrom;

import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.GatewayEditor;

public class MyStromButtonPanel extends GatewayEditor {

	private MyStromButton button;
	private EditText pressedField;
	private EditText doubleField;
	private EditText longField;
	private ImageButton pressedButton;
	private ImageButton doubleButton;
	private ImageButton longButton;

	public MyStromButtonPanel(GatewayDevice origin) {
		super(origin);
		this.button = (MyStromButton)origin;
    }
	
	private void bindMacroPicker(final EditText macroField, ImageButton macroButton) {
		// The listener keeps its own field, so each picker writes only into the row it was opened
		// from.
		macroButton.setOnClickListener(new MacroPickerClickListener(this, macroField));
	}

	@Override
	public void attach(FormBuilder builder) {
		super.attach(builder);
	    builder.addSimpleLabel("Pressed");
	    pressedField = builder.addEditText(InputKind.id);
		pressedButton = builder.addLupeInline();		
		bindMacroPicker(pressedField, pressedButton);
	    builder.nextRow();

	    builder.addSimpleLabel("Double pressed");
	    doubleField = builder.addEditText(InputKind.id);
		doubleButton = builder.addLupeInline();		
		bindMacroPicker(doubleField, doubleButton);
	    builder.nextRow();

	    builder.addSimpleLabel("Long Pressed");
	    longField = builder.addEditText(InputKind.id);
		longButton = builder.addLupeInline();		
		bindMacroPicker(longField, longButton);
	    builder.nextRow();

	    addWarningViews(builder);
	}

	@Override
	public void reset() {
		super.reset();
		// A null macro leaves the field's current text in place rather than clearing it.
		if (button.getPressedMacro() != null) {
			pressedField.setText(button.getPressedMacro());
		}
		if (button.getDoubleMacro() != null) {
			doubleField.setText(button.getDoubleMacro());
		}
		if (button.getLongMacro() != null) {
			longField.setText(button.getLongMacro());
		}
	    if(button.hasWarning()) {
			showWarning(button.getDescription());
	    }
	}

	@Override
	public void commit() {
		super.commit();
		// All three are written every time, so an empty field stores an empty string, which
		// toXmlFields then leaves out.
		button.setPressedMacro(pressedField.getText().toString());
		button.setDoubleMacro(doubleField.getText().toString());
		button.setLongMacro(longField.getText().toString());
	}
}
