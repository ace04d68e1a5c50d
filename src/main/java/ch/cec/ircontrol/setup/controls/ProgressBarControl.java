/*
 * Editor control for a progress bar widget that adds two form rows of its own, a gateway id and a
 * bar colour, each with a picker button. The gateway picker lists gateways of type TaskHolder and
 * writes the chosen id into its field. The colour picker opens a colour dialog seeded with the
 * field's current text. reset copies the widget's system name and bar colour into these fields,
 * and commit writes them back and then rebuilds the widget layout. When a drag ends, the control
 * is rebuilt at a fixed size of 250 by 20 device units.
 */
package ch.cec.ircontrol.setup.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.device.TaskHolder;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.setup.dialogs.ColorDialog;
import ch.cec.ircontrol.setup.dialogs.SensorPickerDialog;
import ch.cec.ircontrol.widget.ProgressBarWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

public class ProgressBarControl extends ScreenControl {

    private EditText gatewayInput;
    private EditText colorInput;


    public ProgressBarControl(Context context, ScreenLayout gc, Loader buildCtx) {
        super(context, gc, buildCtx);
    }


    private void addCaptionLabel() {
        TextView label = new TextView(getContext());
        label.setText("Progress Bar");
        label.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(toDeviceUnits(10), toDeviceUnits(10), 0, 0);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(DEFAULT_MARGIN));
        label.setLayoutParams(params);
        addView(label);
    }


    private void configureWidget() {
        getWidget().setNoPadding(true);
        getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH), scaleToDevice(DEFAULT_HEIGHT));
    }


    @Override
    public ScreenControl createControl(Context context, ScreenLayout gc, Loader buildCtx) {
        return new ProgressBarControl(context, gc, buildCtx);
    }


    @Override
    public void attach(FormBuilder form) {
        // The extra rows are added only when the form reports no extra height; otherwise both
        // fields stay null, and reset and commit skip them.
        if (form.getExtraHeight() == 0) {
            form.addSimpleLabel("Gateway");
            gatewayInput = form.addTextEdit("");
            form.setFocusStyle(gatewayInput, true);
            ImageButton lupe = form.addLupeInline();
            form.nextRow();

            lupe.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    // The dialog is built on the application's current activity rather than on
                    // this view's context.
                    final Activity activity = IRControlApplication.getCurrentActivity();
                    SensorPickerDialog dialog = new SensorPickerDialog(activity, "Select Device") {

                        @Override
                        public void onOkClicked() {
                            super.onOkClicked();

                            // The selected gateway's id, not its name, goes into the field, and
                            // commit later stores that text as the widget's system name.
                            BaseGateway2 src = getSelectedValue();
                            ProgressBarControl.this.gatewayInput.setText(src.getId());
                        }

                    };

                    dialog.show();
                    // The list is filled after the dialog is shown, with every gateway of type
                    // TaskHolder that the DeviceStore returns.
                    dialog.addItems(DeviceStore.getInstance().getGatewaysOfType(TaskHolder.class));
                }

            });

            form.addSimpleLabel("Bar Color");
            colorInput = form.addEditText(FormBuilder.InputKind.text);
            ImageButton colorButton = form.addLupeInline();
            colorButton.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    final Activity activity = IRControlApplication.getCurrentActivity();
                    // The dialog size of 400 by 180 goes through ScreenLayout.applyScale, so the
                    // dialog scales with the rest of the editor.
                    ColorDialog dialog = new ColorDialog(activity, ScreenLayout.applyScale(400), ScreenLayout.applyScale(180)) {

                        @Override
                        public void onOkClicked() {
                            super.onOkClicked();
                            ProgressBarControl.this.colorInput.setText(getSelectedColor());
                        }

                    };

                    // The current field text is passed in so the dialog opens on the colour
                    // already entered; on OK, the selected colour text replaces the field text.
                    dialog.show(colorInput.getText().toString());
                }

            });

            form.nextRow();
        }

        super.attach(form);
    }


    @Override
    public void initGc(ScreenLayout gc, Loader buildCtx) {

        // A new control gets padding off, default bounds, a grey background and the caption. An
        // existing control is only initialised, so it keeps its stored bounds and shows no
        // caption.
        if (isAddMode()) {
            getWidget().setNoPadding(true);
            getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH), scaleToDevice(DEFAULT_HEIGHT));

            setBackgroundColor(Color.parseColor("#c0c0c0"));
            getWidget().init(gc, buildCtx, this);

            addCaptionLabel();
        } else {
            getWidget().init(gc, buildCtx, this);
        }
    }


    @Override
    public void bindWidget(ScreenLayout gc, Loader buildCtx, Widget widget) {
        super.bindWidget(gc, buildCtx, widget);

        if (widget instanceof ProgressBarWidget) {
            setWidget(widget);
            getWidget().init(gc, buildCtx, this);

        }
    }


    /**
     * Fills the gateway and colour fields, which exist only if attach built those rows.
     */
    @Override
    public void reset() {
        super.reset();

        if (gatewayInput != null && colorInput != null) {
            gatewayInput.setText(getWidget().getSystemName());
            colorInput.setText(getWidget().getBarColor());
        }
    }


    @Override
    public void commit() {
        super.commit();
        if (gatewayInput != null && colorInput != null) {
            // The gateway text becomes the widget's system name, and the colour text is stored
            // exactly as typed.
            getWidget().setSystemName(gatewayInput.getText().length() > 0 ? gatewayInput.getText().toString() : "");
            getWidget().setBarColor(colorInput.getText().toString());
        }
        // buildLayout runs even when the extra fields were never built, so changes to the common
        // fields still reach the layout.
        getWidget().buildLayout();
    }


    @Override
    public void onDragEnd() {
        // All child views, including any caption, are removed before init runs again at the fixed
        // 250 by 20 size. The layout params are then set to match that size.
        removeAllViews();
        getWidget().setBounds(0, 0, toDeviceUnits(250), toDeviceUnits(20));
        getWidget().init(getGC(), getBuildCtx(), this);

        getLayoutParams().width = toDeviceUnits(250);
        getLayoutParams().height = toDeviceUnits(20);
    }


    @Override
    public String getControlTypeText() {
        return "Progress Bar";
    }


    @Override
    public int getEnableState() {
        // the common form has no font, repeat, action, image or text fields; the border is a style
        return FLAG_ID_X | FLAG_Y | FLAG_SIZE | FLAG_DIMENSIONS | FLAG_COLORS | FLAG_STYLE | FLAG_VISIBLE;
    }


    @Override
    public ProgressBarWidget getModel() {
        return getWidget();
    }


    @Override
    public ProgressBarWidget getWidget() {
        // This covariant override gives callers a ProgressBarWidget; the cast fails with
        // ClassCastException if another widget type was set.
        return (ProgressBarWidget) super.getWidget();
    }


    @Override
    public Widget createWidget() {
        ProgressBarWidget widget = new ProgressBarWidget();
        // The widget must be set before configureWidget, which reads it back through getWidget.
        setWidget(widget);
        configureWidget();
        return widget;
    }

}
