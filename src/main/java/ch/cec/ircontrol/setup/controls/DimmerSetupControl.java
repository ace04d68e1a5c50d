/*
 * Setup-screen control that edits a VolumeSliderWidget used as a dimmer, whose source is either a
 * Bluesound system and device or a dimmer device taken from a device store. attach builds the form
 * rows and their picker dialogs, and updateEnabledStates, called by the text watchers, keeps the
 * two sources from being edited together. reset loads the widget's names and design into the form,
 * and commit writes them back, storing the design 1-based, and rebuilds the layout. In add mode
 * initGc shows a grey placeholder of default size; otherwise the widget draws itself, and
 * onDragEnd replaces the placeholder with the real widget. getModel returns null, so the widget
 * from getWidget is the object being edited.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.chromecast.ChromecastTarget;
import ch.cec.ircontrol.editor.ComboBox;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.fritzbox.ThermostatDevice;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.hue.HueResource;
import ch.cec.ircontrol.openhab.OpenHabThing;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.dialogs.DeviceSelectDialog;
import ch.cec.ircontrol.setup.dialogs.ListSelectDialog;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.VolumeSliderWidget;
import ch.cec.ircontrol.widget.Widget;

public class DimmerSetupControl extends ScreenControl {

    /**
     * The lookup buttons are kept as fields so updateEnabledStates can enable or disable the
     * dimmer lookup with its field.
     */
    private ImageButton bluesoundSystemButton;
    private ImageButton bluesoundDeviceButton;
    private ImageButton dimmerDeviceButton;
    private EditText bluesoundSystemEdit;
    private EditText bluesoundDeviceEdit;
    private EditText dimmerDeviceEdit;
    private TextView dimmerLabel;
    private ComboBox designSpinner;

    public DimmerSetupControl(final Context c, final ScreenLayout gc, final Loader buildCtx) {
        super(c, gc, buildCtx);
    }

    /**
     * Builds the "Dimmer" caption shown on the placeholder in add mode;
     * setEnabled relies on it having run, since it greys this label.
     */
    private void addCaptionLabel() {
        dimmerLabel = new TextView(getContext());
        dimmerLabel.setText("Dimmer");
        dimmerLabel.setTextColor(Color.BLACK);
        final RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLp.setMargins(toDeviceUnits(10), toDeviceUnits(10), 0, 0);
        dimmerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenControl.LABEL_TEXT_SIZE));
        dimmerLabel.setLayoutParams(buttonLp);
        addView(dimmerLabel);
    }

    /**
     * Returns the concrete type, so callers get a DimmerSetupControl without casting.
     */
    @Override
    public DimmerSetupControl createControl(final Context c, final ScreenLayout gc, final Loader buildCtx) {
        return new DimmerSetupControl(c, gc, buildCtx);
    }

    @Override
    public void attach(FormBuilder b) {
        // The rows below are added only when the form has no extra height; otherwise the edit
        // fields and buttons stay null.
        if (b.getExtraHeight() == 0) {
            b.addSimpleLabel("Bluesound System");
            bluesoundSystemEdit = b.addTextEdit("");
            bluesoundSystemButton = b.addLupeInline();
            b.nextRow();
            bluesoundSystemButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(final View view) {
                    final Activity a = IRControlApplication.getCurrentActivity();
                    ListSelectDialog sd = new ListSelectDialog(a, "Select Bluesound System", ScreenLayout.applyScale(350), ScreenLayout.applyScale(250)) {
                        @Override
                        public void onOkClicked() {
                            super.onOkClicked();
                            // The selected value is cast to BaseGateway2; the list is filled only
                            // with Bluesound gateways, so the cast holds for any row chosen.
                            final BaseGateway2 i = (BaseGateway2) getSelectedValue();
                            bluesoundSystemEdit.setText(i.getId());
                        }
                    };
                    sd.show();
                    sd.addItems(DeviceStore.getInstance().getGatewaysOfType(BluesoundSystem.class));

                }
            });

            b.addSimpleLabel("Bluesound Device");
            bluesoundDeviceEdit = b.addTextEdit("");
            bluesoundDeviceButton = b.addLupeInline();
            b.nextRow();
            bluesoundDeviceButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(final View view) {
                    final Activity a = IRControlApplication.getCurrentActivity();
                    // Finds the gateway by the id typed in the system field; if none matches, the
                    // click does nothing and no dialog opens.
                    final BluesoundSystem gw = SetupDataManager.getInstance().getGateway(bluesoundSystemEdit.getText().toString(), BluesoundSystem.class);
                    if (gw != null) {
                        ListSelectDialog sd = new ListSelectDialog(a, "Select Bluesound Device", ScreenLayout.applyScale(350), ScreenLayout.applyScale(250)) {
                            @Override
                            public void onOkClicked() {
                                super.onOkClicked();
                                final BaseGateway2 i = (BaseGateway2) getSelectedValue();
                                bluesoundDeviceEdit.setText(i.getId());
                            }
                        };
                        sd.show();

                        final String[] deviceIds = gw.getDeviceIds();
                        // One slot longer than the id list, e.g. 3 ids give 4 slots: indices 0 to
                        // 2 hold the looked-up devices and index 3 the extra entry.
                        final BluesoundDevice[] dev = new BluesoundDevice[deviceIds.length + 1];

                        for (int i = 0; i < deviceIds.length; i++) {
                            final BluesoundDevice d = SetupDataManager.getInstance().getGateway(deviceIds[i], BluesoundDevice.class);
                            dev[i] = d;
                        }
                        // The extra "WORKINGDEVICE" entry is always placed last, so the list has
                        // at least one row even when the system has no device ids.
                        final BluesoundDevice dummy = new BluesoundDevice();
                        dummy.setId("WORKINGDEVICE");
                        dev[dev.length - 1] = dummy;
                        sd.addItems(dev);
                    }
                }
            });
            // Registered here, but it calls updateEnabledStates, which touches the dimmer field
            // and button assigned below; user edits only come after attach, so both are set by
            // then.
            bluesoundSystemEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    updateEnabledStates();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            b.addSimpleLabel("Dimmer Device");
            dimmerDeviceEdit = b.addTextEdit("");
            dimmerDeviceButton = b.addLupeInline();
            b.nextRow();
            dimmerDeviceEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Typing in the dimmer field re-runs the same enable rules as the system
                    // field.
                    updateEnabledStates();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            dimmerDeviceButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(final View view) {
                    final Activity a = IRControlApplication.getCurrentActivity();
                    final DeviceSelectDialog d = new DeviceSelectDialog(a, ScreenLayout.applyScale(400), ScreenLayout.applyScale(135)) {
                        @Override
                        public void onOkClicked() {
                            // Writes the chosen device's id before the dialog's own OK handling
                            // runs, the reverse of the list dialogs above.
                            dimmerDeviceEdit.setText(getSelectedDevice().getId());
                            super.onOkClicked();
                        }
                    };
                    // The dialog uses this control's device store, is shown, and then loads
                    // devices of the four listed classes, with 4 passed on as the flags argument.
                    d.setDeviceStore(getDeviceStore());
                    d.show();
                    d.loadDevicesWithFlags(new Class[]{
                                    OpenHabThing.class,
                                    ChromecastTarget.class,
                                    HueResource.class,
                                    ThermostatDevice.class},
                            4);
                }
            });

            b.addSimpleLabel("Design");
            designSpinner = b.addComboBoxInline();
            // Design index maps to the stored style as index plus one: "light" is 1, "green" 2,
            // "dark" 3.
            designSpinner.setInput(new String[] {"light", "green", "dark"});
            b.nextRow();
        }
        super.attach(b);
        // Rebuilds the widget after every attach, whether or not the dimmer rows were added.
        getWidget().buildLayout();

    }

    @Override
    public void initGc(ScreenLayout gc, Loader buildCtx) {
        // Add mode gets the placeholder; otherwise the widget's init builds its own view into this
        // control.
        if (isAddMode()) {
            getWidget().setNoPadding(true);

            getWidget().setBounds(0, 0, scaleToDevice(ScreenControl.DEFAULT_WIDTH), scaleToDevice(ScreenControl.DEFAULT_HEIGHT));

            setBackgroundColor(Color.parseColor("#c0c0c0"));

            // The view's layout size is set to the same default width and height as the widget
            // bounds, so placeholder and widget match.
            final RelativeLayout.LayoutParams lp = getLayoutParams();
            lp.width = scaleToDevice(ScreenControl.DEFAULT_WIDTH);
            lp.height = scaleToDevice(ScreenControl.DEFAULT_HEIGHT);
            setLayoutParams(lp);

            addCaptionLabel();
        } else {
            getWidget().init(gc, buildCtx, this);
        }
    }

    @Override
    public void bindWidget(ScreenLayout gc, Loader buildCtx, Widget model) {
        super.bindWidget(gc, buildCtx, model);
        // Only a VolumeSliderWidget model is adopted and initialised; any other model leaves this
        // control's widget as it was after the base bind.
        if (model instanceof VolumeSliderWidget) {
            setWidget(model);
            getWidget().init(gc, buildCtx, this);
        }
    }

    /**
     * Same default size and zero padding as the add-mode branch of initGc; createWidget uses it so
     * a new widget starts at that size.
     */
    private void applyWidgetSize() {
        getWidget().setNoPadding(true);
        getWidget().setBounds(0, 0, scaleToDevice(ScreenControl.DEFAULT_WIDTH), scaleToDevice(ScreenControl.DEFAULT_HEIGHT));    }

    /**
     * Checks in priority order: text in the system field disables the dimmer field and button;
     * otherwise dimmer text disables the two Bluesound fields; with both empty everything is
     * enabled. E.g. system "A" and dimmer "B" both filled disables only the dimmer inputs. The two
     * Bluesound lookup buttons are not changed here.
     */
    private void updateEnabledStates() {
        if (bluesoundSystemEdit.getText().length() > 0) {
            dimmerDeviceEdit.setEnabled(false);
            dimmerDeviceButton.setEnabled(false);
        } else if (dimmerDeviceEdit.getText().length() > 0) {
            bluesoundSystemEdit.setEnabled(false);
            bluesoundDeviceEdit.setEnabled(false);
        } else {
            bluesoundDeviceEdit.setEnabled(true);
            bluesoundSystemEdit.setEnabled(true);
            dimmerDeviceEdit.setEnabled(true);
            dimmerDeviceButton.setEnabled(true);
        }
    }

    @Override
    public void reset() {
        super.reset();
        final VolumeSliderWidget control = getWidget();
        bluesoundSystemEdit.setText(control.getSystemName());
        bluesoundDeviceEdit.setText(control.getDeviceName());
        dimmerDeviceEdit.setText(control.getDimmerName());
        // Turns the 1-based stored style back into a list index, e.g. style 3 selects index 2,
        // "dark".
        designSpinner.selectItem(control.getImageStyle() -1);
    }

    @Override
    public void commit() {
        super.commit();
        // Each name is stored as its text, or as an empty string when the field is empty, so the
        // widget never gets null from this method.
        if (bluesoundSystemEdit.getText().length() > 0) {
            getWidget().setSystemName(bluesoundSystemEdit.getText().toString());
        } else {
            getWidget().setSystemName("");
        }
        if (bluesoundDeviceEdit.getText().length() > 0) {
            getWidget().setDeviceName(bluesoundDeviceEdit.getText().toString());
        } else {
            getWidget().setDeviceName("");
        }
        getWidget().setDimmerName(dimmerDeviceEdit.getText().length() > 0 ? dimmerDeviceEdit.getText().toString() : "");

        // Zero-based index of the selected design in the combo box.
        final int z = designSpinner.getSelectedNdx();

        // Stored 1-based, matching reset, which subtracts one again.
        getWidget().setImageStyle(z + 1);
        getWidget().buildLayout();
    }

    /**
     * After a drag, drops the placeholder views, caption included, gives the widget a height of
     * 350 device units and full parent width with no background colour, and initialises it into
     * this view. The background turns transparent and the layout height matches 350 units.
     */
    @Override
    public void onDragEnd() {
        removeAllViews();
        getWidget().setHeight(toDeviceUnits(350));
        getWidget().setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        getWidget().setBgColor(null);
        getWidget().init(getGC(), getBuildCtx(), this);
        setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = toDeviceUnits(350);
    }

    @Override
    public String getControlTypeText() {
        return "Dimmer";
    }

    @Override
    public int getEnableState() {
        // Fewer flags than other controls here: no size, colours or colour flag, so those settings
        // stay off for the dimmer.
        return FLAG_ID_X | FLAG_Y | FLAG_RIGHT | FLAG_BOTTOM | FLAG_DIMENSIONS | FLAG_H_ALIGN | FLAG_V_ALIGN | FLAG_VISIBLE;
    }

    @Override
    public Object getModel() {
        return null;
    }

    @Override
    public void setEnabled(boolean b) {
        // dimmerLabel is created only in the add-mode branch of initGc.
        super.setEnabled(b);
        dimmerLabel.setTextColor(b ? Color.BLACK : Color.GRAY);
    }

    @Override
    public VolumeSliderWidget getWidget() {
        // Casts the base widget; createWidget and bindWidget here only ever set a
        // VolumeSliderWidget.
        return (VolumeSliderWidget)super.getWidget();
    }

    @Override
    public Widget createWidget() {
        // setWidget must come before applyWidgetSize, which reaches the widget through getWidget.
        final VolumeSliderWidget control = new VolumeSliderWidget();
        setWidget(control);
        applyWidgetSize();
        return control;
    }
}
