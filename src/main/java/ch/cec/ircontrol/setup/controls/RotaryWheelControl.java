package ch.cec.ircontrol.setup.controls;

import android.content.Context;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.widget.RotaryWheel;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

/**
 * Editor control for a RotaryWheel; unlike the other controls it exposes no model object.
 */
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
        // The four-argument init is used here, while replaceWidget uses the three-argument form.
        getWidget().init(gc, buildCtx, this, true);
    }


    @Override
    public void replaceWidget(ScreenLayout gc, Loader buildCtx, Widget widget) {
        super.replaceWidget(gc, buildCtx, widget);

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
        return ENABLE_X | ENABLE_Y | ENABLE_WIDTH | ENABLE_HEIGHT | ENABLE_IMAGE | ENABLE_TEXT | ENABLE_TEXT_SIZE
                | ENABLE_TEXT_COLOR | ENABLE_FONT | ENABLE_ALIGNMENT | ENABLE_STYLE | ENABLE_ACTION
                | ENABLE_VISIBILITY | ENABLE_REPEAT;
    }


    @Override
    public Object getModel() {
        // Always null, so callers get no model for this control.
        return null;
    }


    @Override
    public RotaryWheel getWidget() {
        return (RotaryWheel) super.getWidget();
    }


    @Override
    public Widget createWidget() {
        Widget widget = new RotaryWheel();
        setWidget(widget);
        // New wheels start at 100 by 200 scaled units, not the shared default size.
        widget.setBounds(0, 0, scaleToDevice(100), scaleToDevice(200));
        return widget;
    }

}
