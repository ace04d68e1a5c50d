/*
 * Builds the property form for a power-switch widget: an optional set of three bitmaps plus the id
 * of the device the switch controls, all kept in a PowerSwitch. attach stores the form builder and
 * adds the rows, and the Set Bitmaps checkbox enables or clears the three bitmap fields through
 * updateBitmapFields. reset copies widget values into the fields and reapplies the checkbox state.
 * isValid requires all three bitmaps when the box is ticked. commit writes the fields back, runs
 * the superclass commit and rebuilds the layout.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.CheckBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.dialogs.DeviceSelectDialog;
import ch.cec.ircontrol.setup.dialogs.PictureSelectDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.PowerSwitch;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

/**
 * Power switch form
 */
public class PowerSwitchEditor extends ScreenControl {

	private CheckBox bitmapsToggle;

	private EditText bitmapOnField;

	private EditText bitmapOffField;

	private EditText bitmapWaitField;

	private EditText deviceIdField;

	/**
	 * Builder saved by attach so that reset can restyle the bitmap fields; reset therefore needs
	 * attach to have run.
	 */
	private FormBuilder controlPanel;

	public PowerSwitchEditor(Context context, ScreenLayout screenLayout,
			Loader loader) {
		super(context, screenLayout, loader);
	}

	/**
	 * Enables and styles the three bitmap fields to match the checkbox; unticking also empties
	 * them, so a later commit stores empty bitmap paths.
	 */
	private void updateBitmapFields(final FormBuilder formBuilder) {
		bitmapOnField.setEnabled(bitmapsToggle.isChecked());
		bitmapOffField.setEnabled(bitmapsToggle.isChecked());
		bitmapWaitField.setEnabled(bitmapsToggle.isChecked());
		formBuilder.setFocusStyle(bitmapOnField, bitmapsToggle.isChecked());
		formBuilder.setFocusStyle(bitmapOffField, bitmapsToggle.isChecked());
		formBuilder.setFocusStyle(bitmapWaitField, bitmapsToggle.isChecked());
		if (!bitmapsToggle.isChecked()) {
			bitmapOnField.setText("");
			bitmapOffField.setText("");
			bitmapWaitField.setText("");
		}
	}

	private void initWidget() {
		// A new switch is 80 units per side, scaled by applyScale.
		getWidget().setWidth(ScreenLayout.applyScale(80));
		getWidget().setHeight(ScreenLayout.applyScale(80));
		getWidget().setBgColor("transparent");
		getWidget().setButton(true);
		getWidget().setNoPadding(true);
	}

	@Override
	public PowerSwitchEditor createControl(Context context,
			ScreenLayout screenLayout, Loader loader) {
		return new PowerSwitchEditor(context, screenLayout, loader);
	}

	@Override
	public void attach(final FormBuilder formBuilder) {

		// Stored on every call, not only when the rows are added.
		controlPanel = formBuilder;
		if (formBuilder.getExtraHeight() == 0) {
			formBuilder.addSimpleLabel("Set Bitmaps");
			bitmapsToggle = formBuilder.addCheckBoxInline();
			// Ticking or unticking immediately enables or clears the bitmap fields.
			bitmapsToggle.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					updateBitmapFields(formBuilder);
				}
			});
			formBuilder.nextRow();

			formBuilder.addSimpleLabel("Bitmap On");
			bitmapOnField = formBuilder.addEditText(FormBuilder.InputKind.text);
			ImageButton lupe = formBuilder.addLupeInline();
			formBuilder.nextRow();
			lupe.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					PictureSelectDialog dlg = new PictureSelectDialog(
							getActivity()) {

						@Override
						public void onOkClicked() {
							bitmapOnField.setText(getSelectedFile());
							super.onOkClicked();
						}
					};
					dlg.show();
				}
			});

			formBuilder.addSimpleLabel("Bitmap Off");
			bitmapOffField = formBuilder.addEditText(FormBuilder.InputKind.text);
			ImageButton lupe2 = formBuilder.addLupeInline();
			formBuilder.nextRow();
			lupe2.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					PictureSelectDialog dlg = new PictureSelectDialog(
							getActivity()) {

						@Override
						public void onOkClicked() {
							bitmapOffField.setText(getSelectedFile());
							super.onOkClicked();
						}
					};
					dlg.show();
				}
			});

			formBuilder.addSimpleLabel("Bitmap Wait");
			bitmapWaitField = formBuilder
					.addEditText(FormBuilder.InputKind.text);
			ImageButton lupe3 = formBuilder.addLupeInline();
			formBuilder.nextRow();
			lupe3.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					PictureSelectDialog dlg = new PictureSelectDialog(
							getActivity()) {

						@Override
						public void onOkClicked() {
							bitmapWaitField.setText(getSelectedFile());
							super.onOkClicked();
						}
					};
					dlg.show();
				}
			});

			formBuilder.addSimpleLabel("Power Switch Device");
			deviceIdField = formBuilder.addEditText(FormBuilder.InputKind.id);
			ImageButton lupe4 = formBuilder.addLupeInline();
			lupe4.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					// The device dialog opens on the application's current activity, sized 400 by
					// 135 scaled units.
					final Activity ctx = IRControlApplication
							.getCurrentActivity();
					DeviceSelectDialog dlg = new DeviceSelectDialog(ctx,
							ScreenLayout.applyScale(400),
							ScreenLayout.applyScale(135)) {

						@Override
						public void onOkClicked() {
							super.onOkClicked();
							// The superclass OK handling runs first, then the selected device's id
							// fills the field.
							deviceIdField.setText(getSelectedDevice().getId());
						}
					};
					dlg.setDeviceStore(getDeviceStore());
					dlg.show();
					// Loads only devices of class Device2, filtered with the flag value 8.
					dlg.loadDevicesWithFlags(new Class[] { Device2.class }, 8);
				}
			});

			formBuilder.nextRow();

		}

		super.attach(formBuilder);
	}

	@Override
	public void initGc(ScreenLayout screenLayout, Loader loader) {
		getWidget().setBounds(
				0,
				0,
				scaleToDevice(ScreenLayout.isLargeScreen() ? 120 : 200),
				scaleToDevice(ScreenLayout.isLargeScreen() ? 120 : 200));
		getWidget().setBgColor("transparent");
		getWidget().setButton(true);
		getWidget().init(screenLayout, loader, this);
		getWidget().setBulbImage(R.drawable.poweron);
	}

	@Override
	public void bindWidget(ScreenLayout screenLayout, Loader loader,
			Widget control) {
		if (control instanceof PowerSwitch) {
			setWidget(control);
			getWidget().init(screenLayout, loader, this);
		}
		super.bindWidget(screenLayout, loader, control);
	}

	@Override
	public boolean isValid() {
		// With bitmaps enabled, the on, off and wait fields must all be non-empty, so an empty
		// wait field alone fails validation before the superclass checks run.
		if (bitmapsToggle.isChecked()) {
			if (bitmapOnField.getText().length() == 0)
				return false;
			if (bitmapOffField.getText().length() == 0)
				return false;
			if (bitmapWaitField.getText().length() == 0)
				return false;
		}
		return super.isValid();
	}

	@Override
	public void reset() {
		// A widget with the button flag ticks the box; a false flag leaves the box as it was.
		if (getWidget().getButton())
			bitmapsToggle.setChecked(true);
		bitmapOnField.setText(getWidget().getBitmapOn());
		bitmapOffField.setText(getWidget().getBitmapOff());
		bitmapWaitField.setText(getWidget().getBitmapOut());
		deviceIdField.setText(getWidget().getPowerDevice());
		// Runs after the fields are filled, so an unticked box disables and clears the loaded
		// bitmap paths.
		updateBitmapFields(controlPanel);
		super.reset();
	}

	@Override
	public void commit() {
		// The checkbox state is stored as the widget's button flag, which reset reads back to tick
		// the box.
		getWidget().setButton(bitmapsToggle.isChecked());
		getWidget().setBitmapOn(bitmapOnField.getText().toString());
		getWidget().setBitmapOff(bitmapOffField.getText().toString());
		getWidget().setBitmapOut(bitmapWaitField.getText().toString());
		getWidget().setPowerDevice(deviceIdField.getText().toString());
		super.commit();
		getWidget().buildLayout();
	}

	@Override
	public String getControlTypeText() {
		return "Power Switch";
	}

	@Override
	public FitMode[] getDimensionTypes() {
		return FitMode.values();
	}

	@Override
	public int getEnableState() {
		return FLAG_ID_X | FLAG_Y | FLAG_RIGHT | FLAG_BOTTOM | FLAG_SIZE
				| FLAG_DIMENSIONS
				| FLAG_PADDING | FLAG_H_ALIGN
				| FLAG_V_ALIGN | FLAG_STYLE | FLAG_COLORS | FLAG_VISIBLE | FLAG_ENABLED | FLAG_ROTATION;
	}

	@Override
	public Object getModel() {
		return getWidget();
	}

	@Override
	public PowerSwitch getWidget() {
		return (PowerSwitch) super.getWidget();
	}

	@Override
	public Widget createWidget() {
		PowerSwitch control = new PowerSwitch();
		setWidget(control);
		// initWidget gives a new switch an 80-unit size, a transparent background and the
		// button flag.
		initWidget();
		return control;
	}
}
