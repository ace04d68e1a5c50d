/*
 * Editor form for a MacroAction that picks a macro id. attach builds one of two variants depending
 * on the edit state: an editable id field with a lookup button, or a disabled text showing the
 * current id. reset fills the field from the action, isValid rejects an empty field, and commit
 * writes the field back. When the disabled variant is built, valueField stays null, so reset,
 * isValid and commit skip their field steps and only the ActionEditor base behavior applies.
 */
package ch.cec.ircontrol.action;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.FormBuilder.InputKind;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.dialogs.ListSelectDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.Arrays;
import java.util.Comparator;

public class MacroRepositoryItem extends ActionEditor {

	/**
	 * Null until attach builds the editable variant, so every use checks for null first.
	 */
	private EditText valueField ;
	private MacroAction target;
	
	public MacroRepositoryItem(MacroAction target) {
		super(target);
		this.target = target;
	}

	@Override
	public String getLabel(int column) {
		// Column 0 is the fixed title, column 1 the action's macro id, and any other column gets
		// an empty string.
		switch (column) {
		case 0: return getTitle();
		case 1: return target.getMacroId();
		default: return "";
		}
	}

	@Override
	public void attach(FormBuilder form) {
		ImageButton button ;
		
		form.addSimpleLabel("Macro ID");
		// Any state other than EditMode.create gets the editable field and lookup; create shows
		// the id read-only.
		if (!EditMode.create.equals(getEditState())) {
			valueField = form.addEditText(InputKind.id);
			form.setFocusStyle(valueField, true);

			button = form.addLupeInline();
			form.nextRow();
			button.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View view) {
					Activity activity = IRControlApplication.getCurrentActivity();
					ListSelectDialog dialog = new ListSelectDialog(activity, "Select Macro", 
							ScreenLayout.applyScale(400), ScreenLayout.applyScale(135)) {
						@Override
						public void onOkClicked() {
							// Copies the chosen item's text into the field; the action itself only
							// changes on commit.
							valueField.setText(getSelectedValue().toString());
							super.onOkClicked();
						};
					};
					dialog.show();
					
					// Sorted ascending by id with String.compareTo, which is case-sensitive, so
					// "B1" comes before "a1".
					Macro[] macros = getDeviceStore().getMacros();
					Arrays.sort(macros, new Comparator<Macro> () {

						@Override
						public int compare(Macro m1, Macro m2) {
							return m1.getId().compareTo(m2.getId());
						}
						
					});
					
					dialog.addItems(macros);
				}
			});
		} else {
			form.addTextEdit(target.getMacroId()).setEnabled(false);
			form.nextRow();
		}
		super.attach(form);
	}
	
	@Override
	public boolean isValid() {
		if (valueField != null) {
			if (valueField.getText().length() == 0) {
				return false;
			}
		}
		return super.isValid();
	}
	
	@Override
	public void reset() {
		super.reset();
		if (valueField != null) {
			valueField.setText(target.getMacroId());
		}
	}

	@Override
	public void commit() {
		super.commit();
		if (valueField != null) {
			target.setId(valueField.getText().toString());
		}
	}

	@Override
	public int getIconResource() {
		return R.drawable.rec_on;
	}

	public String getTitle() {
		return "Macro Repository";
	}
	
}
