/*
 * Editor control for a page menu widget. createWidget makes a PageMenuWidget with no padding at
 * the default size scaled to the device and adds the caption. initGc and bindWidget instead run
 * init on the widget with this control, add the caption and paint the control light gray;
 * bindWidget also applies the layout of the widget it is given. commit rebuilds the widget's
 * layout after the base commit. The control is never draggable.
 */
package ch.cec.ircontrol.setup;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.browse.Loader;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.controls.ScreenControl;
import ch.cec.ircontrol.widget.PageMenuWidget;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

public class PageMenuControl extends ScreenControl {
    /**
     * Points to the most recently added caption label only.
     */
    private TextView menuLabel;
    
    public PageMenuControl(Context context, ScreenLayout layout,
            Loader loader) {
        super(context, layout, loader);
    }
    
    /**
     * Each call adds another label view; it runs from setupWidget, initGc and
     * bindWidget.
     */
    private void addCaptionLabel() {
        menuLabel = new TextView(getContext());
        menuLabel.setText("Page Menu");
        menuLabel.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams layoutParams  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Offset 10 units from the top-left corner, converted to device pixels.
        layoutParams.setMargins(toDeviceUnits(10), toDeviceUnits(10), 0, 0);
        menuLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(DEFAULT_MARGIN));
        menuLabel.setLayoutParams(layoutParams);
        addView(menuLabel);
    }

    @Override
    public ScreenControl createControl(Context context,
            ScreenLayout layout, Loader loader) {
        // Returns a fresh control built from the passed context, layout and loader.
        return new PageMenuControl(context, layout, loader);
    }

    /**
     * Needs setWidget to have run first, as in createWidget, because getWidget reads the stored
     * widget.
     */
    private void setupWidget() {
        getWidget().setNoPadding(true);
        getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH), scaleToDevice(DEFAULT_HEIGHT));
        addCaptionLabel();
    }

    @Override
    public void attach(FormBuilder formBuilder) {
        super.attach(formBuilder);
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public void initGc(ScreenLayout layout, Loader loader) {
        getWidget().setNoPadding(true);
        // Bounds are reset only in add mode, so a widget being edited keeps its position and size.
        if (isAddMode()) {

            getWidget().setBounds(0, 0, scaleToDevice(DEFAULT_WIDTH), scaleToDevice(DEFAULT_HEIGHT));
        }
        getWidget().init(layout, loader, this);
        setBackgroundColor(Color.parseColor("#c0c0c0"));
        addCaptionLabel();
    }

    @Override
    public void bindWidget(ScreenLayout layout, Loader loader,
            Widget widget) {
        super.bindWidget(layout, loader, widget);
        // The widget must be set before init, which reads it through getWidget().
        setWidget(widget);
        getWidget().init(layout, loader, this);
        addCaptionLabel();
        applyLayout(widget);
        setBackgroundColor(Color.parseColor("#c0c0c0"));
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void commit() {
        super.commit();
        // Runs after super.commit, so the rebuilt layout follows whatever the base commit stored.
        getWidget().buildLayout();
    }

    @Override
    public PageMenuWidget getWidget() {
        // Throws ClassCastException if a widget of another type was stored.
        return (PageMenuWidget)super.getWidget();
    }

    @Override
    public String getControlTypeText() {
        return "Page Menu";
    }

    @Override
    public Object getModel() {
        return null;
    }

    @Override
    public int getEnableState() {
        // Nine flags are ORed into one mask; any flag not listed is off.
        return FLAG_ID_X | FLAG_Y | FLAG_RIGHT | FLAG_BOTTOM | FLAG_WIDTH | FLAG_HEIGHT | FLAG_H_ALIGN | FLAG_V_ALIGN | FLAG_VISIBLE;
    }

    @Override
    public Widget createWidget() {
        PageMenuWidget widget = new PageMenuWidget();
        setWidget(widget);
        setupWidget();
        return widget;
    }

}
