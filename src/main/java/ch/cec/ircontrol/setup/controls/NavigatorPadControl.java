/*
 * Editor-side control for a navigator pad widget: it creates or binds the NavigatorPad model,
 * turns its padding off, paints a grey background and adds a black caption label. Both initGc and
 * bindWidget initialise the model through init and then add the caption, and commit rebuilds the
 * model's layout after the base class has applied the common form values. getModel only casts the
 * current widget, so a NavigatorPad must be set before any model call runs.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.widget.NavigatorPad;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

public class NavigatorPadControl extends ScreenControl {

    private TextView label;


    public NavigatorPadControl(Context context, ScreenLayout gc, Loader buildCtx) {
        super(context, gc, buildCtx);
    }


    private void addCaptionLabel() {
        label = new TextView(getContext());
        label.setText("Navigator Pad");
        label.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Margins go through toDeviceUnits and the text size through ScreenLayout.textSize, so the
        // caption scales with the device; the text size uses DEFAULT_MARGIN as its base value.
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
        return new NavigatorPadControl(context, gc, buildCtx);
    }


    @Override
    public void attach(FormBuilder form) {
        form.getExtraHeight();

        super.attach(form);
    }


    @Override
    public void initGc(ScreenLayout gc, Loader buildCtx) {

        getWidget().setNoPadding(true);
        // Only a newly added control gets the default bounds; an existing one keeps the bounds it
        // already has.
        if (isAddMode()) {
            getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH), scaleToDevice(DEFAULT_HEIGHT));
        }
        getModel().init(gc, buildCtx, this);

        setBackgroundColor(Color.parseColor("#c0c0c0"));
        addCaptionLabel();
    }


    @Override
    public void bindWidget(ScreenLayout gc, Loader buildCtx, Widget widget) {
        super.bindWidget(gc, buildCtx, widget);

        // Only a NavigatorPad is adopted; for any other widget type just the base binding runs,
        // and no caption or background is added.
        if (widget instanceof NavigatorPad) {
            setWidget(widget);
            getModel().init(gc, buildCtx, this);

            setBackgroundColor(Color.parseColor("#c0c0c0"));
            addCaptionLabel();
        }
    }


    @Override
    public void reset() {
        super.reset();

        NavigatorPad m = (NavigatorPad) getWidget();
    }


    @Override
    public void commit() {
        super.commit();

        NavigatorPad m = (NavigatorPad) getWidget();
        // The model's layout is rebuilt after the base class has applied the common fields, so the
        // committed values reach the layout.
        getModel().buildLayout();
    }


    @Override
    public String getControlTypeText() {
        return "Navigator Pad";
    }


    @Override
    public int getEnableState() {
        // the common form has no font, repeat, action, image or text fields; the border is a style
        return FLAG_ID_X | FLAG_Y | FLAG_SIZE | FLAG_DIMENSIONS | FLAG_COLORS | FLAG_COLOR | FLAG_STYLE | FLAG_VISIBLE;
    }


    @Override
    public NavigatorPad getModel() {
        // This is a plain cast of the current widget, so it throws ClassCastException if a
        // different widget type is set.
        return (NavigatorPad) getWidget();
    }


    @Override
    public Widget createWidget() {
        // The widget is registered with setWidget before configureWidget runs, because
        // configureWidget reads it back through getWidget.
        NavigatorPad m = new NavigatorPad();
        setWidget(m);
        configureWidget();
        return m;
    }


    /**
     * Greys the caption when disabled; label is only set after initGc or bindWidget, so this
     * must not run before them.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        label.setTextColor(enabled ? Color.BLACK : Color.GRAY);
    }

}
