/*
 * Editor control for a rotary wheel widget; it adds no form rows of its own. A new wheel gets
 * bounds of 100 by 200 scaled to the device. initGc places the wheel with addToLayoutDetailed and
 * a true flag, while bindWidget adopts an existing RotaryWheel and initialises it through init.
 */
package ch.cec.ircontrol.setup.controls;

import android.content.Context;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.widget.RotaryWheel;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

public class RotaryWheelControl extends ScreenControl {

    public RotaryWheelControl(Context context, ScreenLayout gc, Loader buildCtx) {
        super(context, gc, buildCtx);
    }


    @Override
    public ScreenControl createControl(Context context, ScreenLayout gc, Loader buildCtx) {
        return new RotaryWheelControl(context, gc, buildCtx);
    }


    @Override
    public void initGc(ScreenLayout gc, Loader buildCtx) {
        // The four-argument addToLayoutDetailed is used here, while bindWidget uses the three-argument init.
        getWidget().addToLayoutDetailed(gc, buildCtx, this, true);
    }


    @Override
    public void bindWidget(ScreenLayout gc, Loader buildCtx, Widget widget) {
        super.bindWidget(gc, buildCtx, widget);

        // Any other widget type gets only the base binding and is not set as this control's
        // widget.
        if (widget instanceof RotaryWheel) {
            setWidget(widget);
            getWidget().init(gc, buildCtx, this);
        }
    }


    @Override
    public String getControlTypeText() {
        return "Rotary Wheel";
    }


    @Override
    public int getEnableState() {
        // the common form has no font, repeat, action, image or text fields; the border is a style
        return FLAG_ID_X | FLAG_Y | FLAG_SIZE | FLAG_DIMENSIONS | FLAG_COLOR | FLAG_H_ALIGN | FLAG_V_ALIGN | FLAG_STYLE | FLAG_VISIBLE;
    }


    @Override
    public Object getModel() {
        return null;
    }


    @Override
    public RotaryWheel getWidget() {
        // This is a plain cast of the base widget, so it throws ClassCastException if a widget
        // other than a RotaryWheel is set.
        return (RotaryWheel) super.getWidget();
    }


    @Override
    public Widget createWidget() {
        Widget widget = new RotaryWheel();
        setWidget(widget);
        // The 100 by 200 size goes through scaleToDevice; unlike the navigator pad and progress
        // bar controls, padding is left unchanged here.
        widget.setBounds(0, 0, scaleToDevice(100), scaleToDevice(200));
        return widget;
    }

}
