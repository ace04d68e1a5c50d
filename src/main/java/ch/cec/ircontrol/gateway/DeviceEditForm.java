/*
 * Edit form item for a BaseGateway2's name and ID, built through a FormBuilder. setEditState must
 * come before attach, because attach reads the mode to decide whether the ID can be edited. reset
 * then copies the gateway's values into the fields, isValid checks them, and commit writes them
 * back. An optional warning row is built by addWarningViews and switched on and off by showWarning
 * and hideWarning.
 */
package ch.cec.ircontrol.gateway;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.EditMode;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

public class DeviceEditForm implements EditItem {


	/**
	 * Null until setEditState is called; attach and isValid treat null like any mode other than
	 * create, so the ID field is disabled and the ID is not checked for uniqueness.
	 */
	protected EditMode editState;
	private BaseGateway2 device;
	private EditText nameField;
	private EditText idField;
	/**
	 * Both warning views stay null in create mode, or until addWarningViews runs; until then
	 * showWarning and hideWarning do nothing.
	 */
	private ImageView warningIcon;
	private TextView warningText;

	public DeviceEditForm(BaseGateway2 device) {
		this.device = device;
	}

	@Override
	public void attach(FormBuilder formBuilder) {
		
		formBuilder.addSimpleLabel("Name");
		this.nameField = formBuilder.addEditText(FormBuilder.InputKind.text);
		formBuilder.nextRow();

		formBuilder.addSimpleLabel("ID");
		this.idField = formBuilder.addEditText(FormBuilder.InputKind.id);
		// The ID can be typed only when creating; in every other mode, including a null mode, the
		// field is disabled.
		if (editState != EditMode.create) {
			this.idField.setEnabled(false);
		} else {
			formBuilder.setFocusStyle(this.idField, true);
		}
		formBuilder.nextRow();

	}

	public void showWarning(String message) {
		if (this.warningIcon != null && this.warningText != null) {
			this.warningIcon.setVisibility(View.VISIBLE);
			this.warningText.setVisibility(View.VISIBLE);
			this.warningText.setText(message);
		}
	}

	@Override
	public boolean isValid() {
		if (this.nameField.getText().length() == 0) {
			return false;
		}
		if (this.editState != EditMode.create) {
			return true;
		}
		if (this.idField.length() > 0) {
			if (SetupDataManager.getInstance().getGateway(this.idField.getText().toString(), BaseGateway2.class) != null) {
				return false;
			}
			if (getDevice().isSecured()
					&& SetupDataManager.getInstance().getControl(this.idField.getText().toString(), Device2.class) != null) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void reset() {
		// Falls back to uniqueName when the stored name is empty, so a new gateway starts with a
		// filled-in name and passes the name check in isValid.
		if (StringUtils.isEmpty(this.device.getName())) {
			this.nameField.setText(this.device.uniqueName());
		} else {
			this.nameField.setText(this.device.getName());
		}
		this.idField.setText(this.device.getId());
	}

	public void addWarningViews(FormBuilder formBuilder) {
		// No warning row is built in create mode, so the warning views stay null there.
		if (EditMode.create.equals(getEditState())) {
			return;
		}
		formBuilder.addVerticalSpace(ScreenLayout.applyScale(10));
		this.warningIcon = new ImageView(formBuilder.getContainer().getContext());
		this.warningIcon.setBackgroundResource(R.drawable.warning);
		RelativeLayout.LayoutParams layoutParams = formBuilder.nextLayoutParams(0, 0);
		layoutParams.width = ScreenLayout.applyScale(45);
		layoutParams.height = ScreenLayout.applyScale(45);
		this.warningIcon.setLayoutParams(layoutParams);
		formBuilder.getContainer().addView(this.warningIcon);
		// INVISIBLE rather than GONE keeps the row's space reserved, so showing a warning later
		// does not shift the layout.
		this.warningIcon.setVisibility(View.INVISIBLE);

		this.warningText = formBuilder.addSimpleLabel("");
		RelativeLayout.LayoutParams layoutParams2 = formBuilder.nextLayoutParams(0, 0);
		layoutParams2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Shifts the label so it starts past the icon's 45 scaled units; the extra top margin of
		// 10 is added unscaled.
		layoutParams2.leftMargin = ScreenLayout.applyScale(70);
		layoutParams2.topMargin += 10;
		this.warningText.setLayoutParams(layoutParams2);
		this.warningText.setVisibility(View.INVISIBLE);
		formBuilder.nextRow();
	}

	@Override
	public void commit() {
		this.device.setName(this.nameField.getText().toString());
		this.device.setId(this.idField.getText().toString());
	}

	public void hideWarning() {
		if (this.warningIcon != null && this.warningText != null) {
			this.warningIcon.setVisibility(View.INVISIBLE);
			this.warningText.setVisibility(View.INVISIBLE);
		}
	}

	public BaseGateway2 getDevice() {
		return this.device;
	}

	public TextView getWarningText() {
		return this.warningText;
	}

	@Override
	public EditMode getEditState() {
		return this.editState;
	}

	@Override
	public Object getModel() {
		return this.device;
	}

	@Override
	public void setEditState(EditMode editMode) {
		this.editState = editMode;
	}
}
