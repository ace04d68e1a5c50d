/*
 * Builds the form that configures a VolumeWheel and moves values between that form and the widget.
 * attach creates the input rows and their picker dialogs, reset copies the widget's settings into
 * the fields, isValid checks the numeric bounds, and commit writes the fields back and rebuilds
 * the widget's layout. Text watchers on the Bluesound system, dimmer and color light fields and on
 * both bounds call updateFieldStates after each edit, so the first filled target locks the
 * competing inputs. All of these methods use the fields that attach creates, so attach has to run
 * first.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.chromecast.ChromecastTarget;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.fritzbox.ThermostatDevice;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.BaseGateway;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.hue.HueResource;
import ch.cec.ircontrol.hue.HueStateDevice;
import ch.cec.ircontrol.mystrom.BulbDevice;
import ch.cec.ircontrol.mystrom.MyStromBulbGroup;
import ch.cec.ircontrol.openhab.OpenHabThing;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.DeviceSelectDialog;
import ch.cec.ircontrol.setup.dialogs.ListSelectDialog;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.VolumeWheel;
import ch.cec.ircontrol.widget.Widget;

public class WheelSetupControl extends ScreenControl {

	/**
	 * The form inputs are assigned only in attach, and only when the form builder reports zero
	 * extra height.
	 */
	private EditText bluesystemIdField;
	private ImageButton bluesystemSelectButton;
	private EditText deviceIdField;
	private ImageButton deviceSelectButton;
	private EditText dimmerDeviceField;
	private ImageButton dimmerSelectButton;
	private EditText colorLightDeviceField;
	private ImageButton colorLightSelectButton;
	private EditText valueFromField;
	private EditText valueToField;
	/**
	 * Index i of the design list maps to image style i + 1 on the widget, so "grey" is style 1 and
	 * "green" is style 2.
	 */
	private ComboBox designSpinner;
	private ComboBox hueSelectorModeSpinner;

	public WheelSetupControl(Context context, ScreenLayout screenLayout, Loader loader) {
		super(context, screenLayout, loader);
	}

	/**
	 * Uses the same bounds as initGc: 120 scaled units square on large screens and 200 otherwise.
	 * It also sets the widget to no padding.
	 */
	private void initSize() {
		getWidget().setPadding(0, 0, 0, 0);
		if (ScreenLayout.isLargeScreen()) {
			getWidget().setBounds(0, 0, scaleToDevice(120), scaleToDevice(120));
		} else {
			getWidget().setBounds(0, 0, scaleToDevice(200), scaleToDevice(200));
		}
		getWidget().setNoPadding(true);
	}

	/**
	 * Checks the targets in a fixed order: Bluesound system, then dimmer, then color light, then
	 * the value bounds. Only the first filled one counts, so with both a system id and a dimmer
	 * filled, the dimmer inputs get disabled. The branches only disable fields. Fields are enabled
	 * again only once every target and bound is empty. The hue selector is enabled only when a
	 * color light device decides the branch, and otherwise it is reset to its first item.
	 */
	private void updateFieldStates() {
		// The Bluesound device field stays enabled here, because a device is chosen within the
		// selected system.
		if (bluesystemIdField.getText().length() > 0) {
			colorLightDeviceField.setEnabled(false);
			colorLightSelectButton.setEnabled(false);
			dimmerDeviceField.setEnabled(false);
			dimmerSelectButton.setEnabled(false);
			valueFromField.setEnabled(false);
			valueToField.setEnabled(false);
			hueSelectorModeSpinner.setEnabled(false);
			hueSelectorModeSpinner.selectItem(0);
		} else if (dimmerDeviceField.getText().length() > 0) {
			colorLightDeviceField.setEnabled(false);
			colorLightSelectButton.setEnabled(false);
			bluesystemIdField.setEnabled(false);
			deviceIdField.setEnabled(false);
			valueFromField.setEnabled(false);
			valueToField.setEnabled(false);
			hueSelectorModeSpinner.setEnabled(false);
			hueSelectorModeSpinner.selectItem(0);
		} else if (colorLightDeviceField.getText().length() > 0) {
			deviceIdField.setEnabled(false);
			bluesystemIdField.setEnabled(false);
			dimmerDeviceField.setEnabled(false);
			dimmerSelectButton.setEnabled(false);
			valueFromField.setEnabled(false);
			valueToField.setEnabled(false);
			hueSelectorModeSpinner.setEnabled(true);
		} else {
			// With no device target set, a partly typed bound is enough to lock every device
			// input. Clearing both bounds unlocks them all again.
			if (valueFromField.getText().length() > 0 || valueToField.getText().length() > 0) {
				deviceIdField.setEnabled(false);
				bluesystemIdField.setEnabled(false);
				dimmerDeviceField.setEnabled(false);
				dimmerSelectButton.setEnabled(false);
				colorLightDeviceField.setEnabled(false);
				colorLightSelectButton.setEnabled(false);
			} else {
				deviceIdField.setEnabled(true);
				bluesystemIdField.setEnabled(true);
				dimmerDeviceField.setEnabled(true);
				dimmerSelectButton.setEnabled(true);
				colorLightDeviceField.setEnabled(true);
				colorLightSelectButton.setEnabled(true);
				valueFromField.setEnabled(true);
				valueToField.setEnabled(true);
			}
			hueSelectorModeSpinner.setEnabled(false);
			hueSelectorModeSpinner.selectItem(0);
		}
	}

	@Override
	public WheelSetupControl createControl(Context context, ScreenLayout screenLayout, Loader loader) {
		return new WheelSetupControl(context, screenLayout, loader);
	}

	@Override
	public void attach(FormBuilder fb) {
		// Whenever the extra height is not zero, only the superclass part is attached and none of
		// the fields of this class are assigned by this call.
		if (fb.getExtraHeight() == 0) {
			fb.addSimpleLabel("Bluesound System");
			bluesystemIdField = fb.addTextEdit("");
			bluesystemSelectButton = fb.addLupeInline();
			fb.nextRow();
			bluesystemSelectButton.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					// The dialog lists the gateways of type BluesoundSystem from the DeviceStore,
					// and OK writes the chosen gateway's id into the system field.
					Activity ctx = IRControlApplication.getCurrentActivity();
					ListSelectDialog sel = new ListSelectDialog(ctx, "Select Bluesound System", ScreenLayout.applyScale(350),
							ScreenLayout.applyScale(250)) {
						@Override
						public void onOkClicked() {
							super.onOkClicked();
							BaseGateway selected = (BaseGateway) getSelectedValue();
							bluesystemIdField.setText(selected.getId());
						}
					};
					sel.show();
					sel.addItems(DeviceStore.getInstance().getGatewaysOfType(BluesoundSystem.class));
				}
			});
			fb.addSimpleLabel("Bluesound Device");
			deviceIdField = fb.addTextEdit("");
			deviceSelectButton = fb.addLupeInline();
			fb.nextRow();
			deviceSelectButton.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					Activity ctx = IRControlApplication.getCurrentActivity();

					// The system is looked up by the id currently typed in the system field. If
					// nothing matches, the click does nothing.
					BluesoundSystem sys = SetupDataManager.getInstance().getGateway(bluesystemIdField.getText().toString(),
							BluesoundSystem.class);
					if (sys != null) {
						ListSelectDialog sel = new ListSelectDialog(ctx, "Select Bluesound Device", ScreenLayout.applyScale(350), ScreenLayout.applyScale(250)) {
							@Override
							public void onOkClicked() {
								super.onOkClicked();
								BaseGateway selected = (BaseGateway) getSelectedValue();
								deviceIdField.setText(selected.getId());
							}
						};
						sel.show();
						// One extra slot holds the working device entry. With three device ids,
						// slots 0 to 2 hold the stored devices and slot 3 holds the entry named
						// WORKINGDEVICE.
						BluesoundDevice[] devices = new BluesoundDevice[sys.getDeviceIds().length + 1];
						for (int i = 0; i < sys.getDeviceIds().length; i++) {
							devices[i] = SetupDataManager.getInstance().getGateway(sys.getDeviceIds()[i], BluesoundDevice.class);
						}
						// Add also 'Working Device' option
						BluesoundDevice workingDevice = new BluesoundDevice();
						workingDevice.setName("WORKINGDEVICE");
						devices[devices.length - 1] = workingDevice;
						sel.addItems(devices);

					}
				}
			});
			// Editing the system id locks or unlocks the other targets. No watcher is placed on
			// the device field, so editing it never changes the field states.
			bluesystemIdField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					updateFieldStates();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			fb.addSimpleLabel("Dimmer Device");
			dimmerDeviceField = fb.addTextEdit("");
			dimmerSelectButton = fb.addLupeInline();
			fb.nextRow();
			dimmerDeviceField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					updateFieldStates();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			dimmerSelectButton.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					Activity ctx = IRControlApplication.getCurrentActivity();
					DeviceSelectDialog sel = new DeviceSelectDialog(ctx, ScreenLayout.applyScale(400), ScreenLayout.applyScale(135)) {
						@Override
						public void onOkClicked() {
							// The field is filled with the selected device's id before
							// super.onOkClicked runs.
							Device2 dev = getSelectedDevice();
							dimmerDeviceField.setText(dev.getId());
							super.onOkClicked();
						}
					};

					// The picker draws from this control's device store and is limited to the
					// listed device classes with the given flag argument.
					sel.setDeviceStore(getDeviceStore());
					sel.show();
					sel.loadDevicesWithFlags(new Class[] { OpenHabThing.class, ChromecastTarget.class, HueResource.class, ThermostatDevice.class },
							4);
				}
			});

			fb.addSimpleLabel("Color Light Device");
			colorLightDeviceField = fb.addTextEdit("");
			colorLightSelectButton = fb.addLupeInline();
			fb.nextRow();
			colorLightDeviceField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					updateFieldStates();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			colorLightSelectButton.setOnClickListener(new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					final Activity ctx = IRControlApplication.getCurrentActivity();
					DeviceSelectDialog sel = new DeviceSelectDialog(ctx, ScreenLayout.applyScale(400), ScreenLayout.applyScale(135)) {
						@Override
						public void onOkClicked() {
							Device2 dev = getSelectedDevice();
							colorLightDeviceField.setText(dev.getId());
							super.onOkClicked();
						}
					};

					sel.setDeviceStore(getDeviceStore());
					sel.show();
					sel.loadDevicesWithFlags(new Class[] { HueResource.class, OpenHabThing.class, BulbDevice.class, MyStromBulbGroup.class },
							2);
					// add virtual devices
					BaseGateway2[] gateways = SetupDataManager.getInstance().getGateways();
					for (BaseGateway2 gw : gateways) {
						if (gw instanceof HueGateway) {
							// virtual devices for the selected and for all lights of each bridge
							HueStateDevice dev = new HueStateDevice("Selected Hue Device");
							String id = gw.getId() + "-selected";
							dev.setId(id);
							dev.setGateway(gw.getId());
							sel.addDevice(dev);
							dev = new HueStateDevice("All Lights");
							id = gw.getId() + "-all";
							dev.setId(id);
							dev.setGateway(gw.getId());
							sel.addDevice(dev);
						}
					}

				}
			});
			fb.addSimpleLabel("Hue Selector Mode");
			hueSelectorModeSpinner = fb.addComboBoxInline();
			// The combo box holds every VolumeWheel.HueSelector value, in declaration order, so
			// item 0 is the first constant that updateFieldStates falls back to.
			hueSelectorModeSpinner.setInput(VolumeWheel.HueSelector.values());
			fb.nextRow();
			fb.addSimpleLabel("Value from");
			valueFromField = fb.addEditText(FormBuilder.InputKind.signednumber);
			// The bound fields react in afterTextChanged rather than onTextChanged, but either way
			// updateFieldStates runs after each edit.
			valueFromField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					updateFieldStates();
				}
			});
			fb.nextRow();
			fb.addSimpleLabel("Value to");
			valueToField = fb.addEditText(FormBuilder.InputKind.signednumber);
			valueToField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					updateFieldStates();
				}
			});
			fb.nextRow();
			fb.addSimpleLabel("Design");
			designSpinner = fb.addComboBoxInline();
			String[] list = { "grey", "green" };
			designSpinner.setInput(list);
			fb.nextRow();
		}
		// The superclass part is attached after the rows of this class in both cases.
		super.attach(fb);
	}

	/**
	 * Sizes the widget the same way as initSize, but without setting no padding, and then
	 * initialises it with this control.
	 */
	@Override
	public void initGc(ScreenLayout screenLayout, Loader loader) {
		getWidget().setPadding(0, 0, 0, 0);
		if (ScreenLayout.isLargeScreen()) {
			getWidget().setBounds(0, 0, scaleToDevice(120), scaleToDevice(120));
		} else {
			getWidget().setBounds(0, 0, scaleToDevice(200), scaleToDevice(200));
		}
		getWidget().init(screenLayout, loader, this);
	}

	@Override
	public void bindWidget(ScreenLayout screenLayout, Loader loader, Widget widget) {
		super.bindWidget(screenLayout, loader, widget);
		// Only a VolumeWheel is adopted here, because getWidget casts to that type. Its loop is
		// stopped right after initialisation, as it is in createWidget.
		if (widget instanceof VolumeWheel) {
			setWidget(widget);
			getWidget().init(screenLayout, loader, this);
			((VolumeWheel) widget).stopLoop();
		}
	}

	/**
	 * Two blank bounds pass. A single blank bound, a non-integer or a from greater than to fails.
	 * For example, "10" and "5" fail, while "-3" and "7" or "4" and "4" go on to the superclass
	 * check.
	 */
	@Override
	public boolean isValid() {
		if (valueFromField.length() > 0) {
			if (!StringUtils.isInteger(valueFromField.getText().toString())) {
				return false;
			}
		}
		if (valueToField.length() > 0) {
			if (!StringUtils.isInteger(valueToField.getText().toString())) {
				return false;
			}
		}
		if (valueFromField.length() > 0 && valueToField.length() == 0) {
			return false;
		}
		if (valueToField.length() > 0 && valueFromField.length() == 0) {
			return false;
		}
		// Both texts are already known to be integers or blank at this point, so the inner length
		// test keeps parseInt away from empty strings.
		if (StringUtils.isInteger(valueFromField.getText().toString()) && StringUtils.isInteger(valueToField.getText().toString())) {
			if (valueFromField.length() > 0 && valueToField.length() > 0) {
				if (Integer.parseInt(valueFromField.getText().toString()) > Integer.parseInt(valueToField.getText().toString())) {
					return false;
				}
			}
		}
		return super.isValid();
	}

	@Override
	public void reset() {
		super.reset();
		// Each setText here fires the text watchers, so updateFieldStates runs several times while
		// the fields are filled in.
		bluesystemIdField.setText(getWidget().getSystemName());
		deviceIdField.setText(getWidget().getDeviceName());
		dimmerDeviceField.setText(getWidget().getDimDevice());
		colorLightDeviceField.setText(getWidget().getHueDevice());
		// A null bound clears the field.
		if (getWidget().getValueFrom() != null) {
			valueFromField.setText(Integer.toString(getWidget().getValueFrom()));
		} else {
			valueFromField.setText("");
		}
		if (getWidget().getValueTo() != null) {
			valueToField.setText(Integer.toString(getWidget().getValueTo()));
		} else {
			valueToField.setText("");
		}
		// The selector is applied after all text fields are set. Setting it earlier could be
		// undone by a watcher call that resets the hue selector to item 0 while the color light
		// field is still empty.
		if(!StringUtils.isEmpty(getWidget().getHueDevice())) {
			hueSelectorModeSpinner.setSelectedItem(getWidget().getSelector());
		}
		// Image style 1 selects index 0. The reverse of this mapping is in commit.
		designSpinner.selectItem(getWidget().getImageStyle() - 1);
	}

	@Override
	public void commit() {
		super.commit();
		// Blank fields are stored as empty strings rather than null.
		if (bluesystemIdField.getText().length() > 0) {
			getWidget().setSystemName(bluesystemIdField.getText().toString());
		} else {
			getWidget().setSystemName("");
		}
		if (deviceIdField.getText().length() > 0) {
			getWidget().setDeviceName(deviceIdField.getText().toString());
		} else {
			getWidget().setDeviceName("");
		}
		if (dimmerDeviceField.getText().length() > 0) {
			getWidget().setDimDevice(dimmerDeviceField.getText().toString());
		} else {
			getWidget().setDimDevice("");
		}
		// The hue selector is kept only together with a color light device. Without one, the
		// selector is cleared to null.
		if (colorLightDeviceField.getText().length() > 0) {
			getWidget().setHueDevice(colorLightDeviceField.getText().toString());
			getWidget().setSelector((VolumeWheel.HueSelector) hueSelectorModeSpinner.getSelectedItem());
		} else {
			getWidget().setHueDevice("");
			getWidget().setSelector(null);
		}
		// A blank or non-integer bound is stored as null, which reset then shows as an empty
		// field.
		if (StringUtils.isInteger(valueFromField.getText().toString()) && valueFromField.length() > 0) {
			getWidget().setValueFrom(Integer.parseInt(valueFromField.getText().toString()));
		} else {
			getWidget().setValueFrom(null);
		}
		if (StringUtils.isInteger(valueToField.getText().toString()) && valueToField.length() > 0) {
			getWidget().setValueTo(Integer.parseInt(valueToField.getText().toString()));
		} else {
			getWidget().setValueTo((Integer) null);
		}
		// The layout is rebuilt before the image style is set from the design index.
		getWidget().buildLayout();
		// Index 1 ("green") becomes image style 2.
		int ndx = designSpinner.getSelectedNdx();
		getWidget().setImageStyle(ndx + 1);
	}

	@Override
	public String getControlTypeText() {
		return "Wheel Control";
	}

	/**
	 * Returns the bitwise OR of ten flag constants.
	 */
	@Override
	public int getEnableState() {
		return FLAG_ID_X | FLAG_Y | FLAG_RIGHT | FLAG_BOTTOM | FLAG_WIDTH | FLAG_HEIGHT | FLAG_H_ALIGN | FLAG_V_ALIGN | FLAG_VISIBLE | FLAG_ENABLED;
	}

	/**
	 * The model is the VolumeWheel itself, with no separate data object.
	 */
	@Override
	public Object getModel() {
		return getWidget();
	}

	@Override
	public VolumeWheel getWidget() {
		return (VolumeWheel) super.getWidget();
	}

	/**
	 * The new wheel is stored first, so initSize can reach it through getWidget. Its loop is
	 * stopped before it is returned.
	 */
	@Override
	public Widget createWidget() {
		VolumeWheel widget = new VolumeWheel();
		setWidget(widget);
		initSize();
		widget.stopLoop();
		return widget;
	}

}
