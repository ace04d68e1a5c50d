/*
 * Setup-screen control that edits a device list widget through a form and shows it as a grey
 * "Device List" placeholder in the editor. attach adds rows for a Bluesound system, a Hue bridge
 * and three colour fields, each with a lookup button that opens a picker dialog. reset copies the
 * model's values into those fields, and commit writes them back and rebuilds the widget layout.
 * While either gateway field holds text, the other is disabled, and isValid requires at least one
 * of them. attach must run, with zero extra height, before reset, commit or isValid, because the
 * edit fields are created only there.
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
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.setup.dialogs.ColorDialog;
import ch.cec.ircontrol.setup.dialogs.ListSelectDialog;
import ch.cec.ircontrol.widget.DeviceListWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

public class DeviceListSetupControl extends ScreenControl {

    /**
     * The edit fields are assigned in attach only when the form has no extra height; otherwise
     * they stay null.
     */
    private EditText bluesoundSystemEdit;
    /**
     * Assigned by addCaptionLabel from initGc; setEnabled greys it, so it needs initGc to have run
     * first.
     */
    private TextView titleLabel;
    private EditText hueBridgeEdit;
    private EditText titleBgColorEdit;
    private EditText titleColorEdit;
    private EditText highlightBgColorEdit;

    public DeviceListSetupControl(final Context c, final ScreenLayout gc, final Loader buildCtx) {
        super(c, gc, buildCtx);
    }

    /**
     * Adds a caption to this view with a 10-unit top and left margin converted to device units;
     * every call creates a new TextView and points titleLabel at it.
     */
    private void addCaptionLabel() {
        titleLabel = new TextView(getContext());
        titleLabel.setText("Device List");
        titleLabel.setTextColor(Color.BLACK);
        final RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLp.setMargins(toDeviceUnits(10), toDeviceUnits(10), 0, 0);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenControl.LABEL_TEXT_SIZE));
        titleLabel.setLayoutParams(buttonLp);
        addView(titleLabel);
    }

    @Override
    public ScreenControl createControl(final Context c, final ScreenLayout gc, final Loader buildCtx) {
        return new DeviceListSetupControl(c, gc, buildCtx);
    }

    @Override
    public void attach(FormBuilder b) {
        // The gateway and colour rows are added only when the form has no extra height;
        // super.attach below runs in both cases.
        if (b.getExtraHeight() == 0) {
            b.addSimpleLabel("Bluesound system");
            bluesoundSystemEdit = b.addTextEdit("");
            final ImageButton bluesoundSystemButton = b.addLupeInline();
            b.nextRow();
            // This watcher reads hueBridgeEdit, which is assigned further down in this method;
            // text changes, including those from reset, only happen after attach returns, so the
            // field is set by then.
            bluesoundSystemEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Any text disables the Hue field, e.g. one typed character; clearing the
                    // field to length 0 enables it again.
                    hueBridgeEdit.setEnabled(bluesoundSystemEdit.length() > 0 ? false : true);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            bluesoundSystemButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(final View view) {
                    final Activity a = IRControlApplication.getCurrentActivity();
                    final ListSelectDialog sd = new ListSelectDialog(a, "Select Bluesound System") {
                        @Override
                        public void onOkClicked() {
                            // Calls the dialog's own OK handling first, then casts the choice; the
                            // list holds only Bluesound gateways, so the cast to BaseGateway2
                            // holds and their id is written into the field.
                            super.onOkClicked();
                            final BaseGateway2 i = (BaseGateway2) getSelectedValue();
                            bluesoundSystemEdit.setText(i.getId());
                        }
                    };
                    // Items are added after show, from the device store's Bluesound gateways.
                    sd.show();
                    sd.addItems(DeviceStore.getInstance().getGatewaysOfType(BluesoundSystem.class));

                }
            });

            b.addSimpleLabel("Philips Hue Bridge");
            hueBridgeEdit = b.addTextEdit("");
            final ImageButton hueBridgeButton = b.addLupeInline();
            b.nextRow();

            hueBridgeEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Mirror of the Bluesound watcher: Hue text disables the Bluesound field, so
                    // at most one source stays editable once either has text.
                    bluesoundSystemEdit.setEnabled(hueBridgeEdit.getText().length() > 0 ? false : true);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            hueBridgeButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(final View view) {
                    final Activity a = IRControlApplication.getCurrentActivity();
                    final ListSelectDialog sd = new ListSelectDialog(a, "Select Hue Gateway") {
                        @Override
                        public void onOkClicked() {
                            super.onOkClicked();
                            final BaseGateway2 i = (BaseGateway2) getSelectedValue();
                            // The selected gateway's id, not its display text, is stored in the
                            // field.
                            hueBridgeEdit.setText(i.getId());
                        }
                    };
                    sd.show();
                    sd.addItems(DeviceStore.getInstance().getGatewaysOfType(HueGateway.class));
                }
            });

            b.addSimpleLabel("Title BG Color");
            // The colour fields are plain text inputs; the lookup button beside each is only a
            // helper for picking a value.
            titleBgColorEdit = b.addEditText(FormBuilder.InputKind.text);

            final ImageButton titleBgButton = b.addLupeInline();
            titleBgButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(final View view) {
                    // The colour dialog is sized 400 by 120 in layout scale and seeded with the
                    // field's current text, so an existing colour is shown as the start value.
                    final ColorDialog e = new ColorDialog(getActivity(), ScreenLayout.applyScale(400), ScreenLayout.applyScale(120)) {
                        @Override
                        public void onOkClicked() {
                            // On OK the chosen colour replaces the field text; commit later copies
                            // it into the model as typed.
                            titleBgColorEdit.setText(getSelectedColor());
                        }
                    };
                    e.show(titleBgColorEdit.getText().toString());
                }
            });
            b.nextRow();

            b.addSimpleLabel("Title Color");
            titleColorEdit = b.addEditText(FormBuilder.InputKind.text);

            final ImageButton titleFgButton = b.addLupeInline();
            titleFgButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(final View view) {
                    final ColorDialog e = new ColorDialog(getActivity(), ScreenLayout.applyScale(400), ScreenLayout.applyScale(120)) {
                        @Override
                        public void onOkClicked() {
                            titleColorEdit.setText(getSelectedColor());
                        }
                    };
                    e.show(titleColorEdit.getText().toString());
                }
            });
            b.nextRow();

            b.addSimpleLabel("Highlight BG Color");
            highlightBgColorEdit = b.addEditText(FormBuilder.InputKind.text);

            final ImageButton rowBgButton = b.addLupeInline();
            rowBgButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(final View view) {
                    final ColorDialog e = new ColorDialog(getActivity(), ScreenLayout.applyScale(400), ScreenLayout.applyScale(120)) {
                        @Override
                        public void onOkClicked() {
                            highlightBgColorEdit.setText(getSelectedColor());
                        }
                    };
                    e.show(highlightBgColorEdit.getText().toString());
                }
            });
            b.nextRow();
        }
        // Adds the base class's rows after this control's rows, whatever the extra height.
        super.attach(b);

    }

    @Override
    public void initGc(ScreenLayout gc, Loader buildCtx) {
        // Casts the bound widget, so a widget of another type fails here with ClassCastException.
        final DeviceListWidget m = (DeviceListWidget) getWidget();
        if (isAddMode() && !isDeleteMode()) {
            getWidget().setBounds(0, 0, scaleToDevice(ScreenControl.DEFAULT_WIDTH), scaleToDevice(ScreenControl.DEFAULT_HEIGHT));
        }
        setBackgroundColor(Color.parseColor("#c0c0c0"));
        m.showPlaceholder(gc, buildCtx, this);
        m.setNoPadding(true);
        addCaptionLabel();
    }

    @Override
    public void bindWidget(ScreenLayout gc, Loader buildCtx, Widget model) {
        // setWidget runs before initGc because initGc reads the widget back through getWidget.
        super.bindWidget(gc, buildCtx, model);
        setWidget(model);
        initGc(gc, buildCtx);
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    @Override
    public boolean isValid() {
        // Invalid when both gateway fields are empty, e.g. Bluesound "" and Hue ""; with Bluesound
        // "x" and Hue "" the decision passes to the base check.
        if (bluesoundSystemEdit.length() == 0 && hueBridgeEdit.length() == 0) {
            return false;
        }
        return super.isValid();
    }

    @Override
    public void reset() {
        super.reset();
        // A null system or Hue gateway is shown as an empty field; the colour values are passed to
        // setText without a null check.
        if (getModel().getSystem() != null) {
            bluesoundSystemEdit.setText(getModel().getSystem());
        } else {
            bluesoundSystemEdit.setText("");
        }
        hueBridgeEdit.setText(getModel().getHueGateway() != null ? getModel().getHueGateway() : "");
        titleBgColorEdit.setText(getModel().getTitleBgColor());
        titleColorEdit.setText(getModel().getTitleColor());
        highlightBgColorEdit.setText(getModel().getHighlightColor());
    }

    @Override
    public void commit() {
        // Empty fields are stored as empty strings, not null; buildLayout then rebuilds the widget
        // so it shows the new gateway and colours.
        super.commit();
        getModel().setSystem(bluesoundSystemEdit.getText().toString());
        getModel().setHueGateway(hueBridgeEdit.getText().toString());
        getModel().setTitleBgColor(titleBgColorEdit.getText().toString());
        getModel().setTitleColor(titleColorEdit.getText().toString());
        getModel().setHighlightColor(highlightBgColorEdit.getText().toString());
        getWidget().buildLayout();
    }

    @Override
    public String getControlTypeText() {
        return "Device List";
    }

    @Override
    public int getEnableState() {
        // Bitwise union of the base class's flags; a flag left out of this list stays off for this
        // control.
        return FLAG_ID_X | FLAG_Y | FLAG_RIGHT | FLAG_BOTTOM | FLAG_SIZE | FLAG_DIMENSIONS | FLAG_H_ALIGN | FLAG_V_ALIGN | FLAG_COLORS | FLAG_COLOR | FLAG_VISIBLE;
    }

    @Override
    public DeviceListWidget getModel() {
        return (DeviceListWidget) getWidget();
    }

    @Override
    public void setEnabled(boolean b) {
        // Greys the caption when disabled; titleLabel must already exist from initGc.
        super.setEnabled(b);
        titleLabel.setTextColor(b ? Color.BLACK : Color.GRAY);
    }

    @Override
    public Widget createWidget() {
        final DeviceListWidget control = new DeviceListWidget();
        setWidget(control);
        return control;
    }
}
