/*
 * A text button that visibly shifts while pressed, in one of two ways. By default a Shifter reacts
 * to each drawable-state rebuild and moves the label by re-padding the view. setPadding passes the
 * base padding to that Shifter, so the shift is added on top of it and does not pile up. With
 * setMoveShift(true), the touch handler instead moves the button's RelativeLayout margins by 2
 * pixels on down and back on up; otherwise down and up are only reported to the optional listener
 * widget. setSilverStyle loads a layered background and recolors its normal and pressed layers
 * from one base color.
 */
package ch.cec.ircontrol.widget.shift;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.ReflectionUtils;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

/**
 * Ein Button, der auf Klick reagiert und eine Shift-Bewegung macht (Versatz bei Klick)
 */
public class ShiftButton extends Button implements Shiftable {


    /**
     * When true, touch down and up move the margins; when false the listener gets setTouched calls
     * instead, so one event never does both.
     */
    private boolean moveShift; // Shift mittels Positionsverschiebung
    private Widget listener;  // der Listener in diesem Widget, der auf Click reagiert, nullsafe
    /**
     * Holds the base padding and the two shift flags; it is reached only through getShifter.
     */
    private Shifter shifter;


    public ShiftButton(Context context) {
        super(context);
    }

    public ShiftButton(Widget listener, Context context) {
        super(context);
        this.listener = listener;
    }

    /**
     * Creates the Shifter on first use and keeps it, so padding stored by setPadding and flags set
     * later share one instance.
     */
    private Shifter getShifter() {
        if (shifter == null)
            shifter = new Shifter();
        return shifter;
    }

    /**
     * Removes the click and long-click handlers and the listener; later touches still shift but
     * notify no widget.
     */
    public void clear() {
        setOnClickListener(null);
        setOnLongClickListener(null);
        listener = null;
    }


    public void setLabel(String label, int fontsize) {
        super.setText(label);
        // Labelled buttons get both the pressed shift and the released counter-shift, so the text
        // moves by the full shift amount between states.
        setPressShift(true);
        setFullShift(true);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontsize)); // in Android-Devices ist das I.d.r. Pixel
        setTransformationMethod(null); // damit der Inhalt beibehalten wird (kein Uppercase)
    }

    @Override
    public void setPressShift(boolean doShift) {
        getShifter().setPressShift(doShift);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The framework rebuilds this array when the pressed state changes; applyShift reads it
        // and re-pads the view, and its own setPadding call re-enters the override below without
        // overwriting the stored base.
        final int[] drawableState = super.onCreateDrawableState(extraSpace);
        getShifter().applyShift(this, drawableState);
        return drawableState;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (moveShift) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Assumes the parent is a RelativeLayout, since other layout params would throw
                // ClassCastException here; the 2 pixels are not scaled, unlike the Shifter amount.
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) getLayoutParams();
                layout.leftMargin = layout.leftMargin + 2;
                layout.topMargin = layout.topMargin + 2;
                setLayoutParams(layout);
            } else if (MotionEvent.ACTION_UP == event.getAction()) {
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) getLayoutParams();
                layout.leftMargin = layout.leftMargin - 2;
                layout.topMargin = layout.topMargin - 2;
                setLayoutParams(layout);
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (listener != null)
                    listener.setTouched(true);
            } else if (MotionEvent.ACTION_UP == event.getAction()) {
                if (listener != null)
                    listener.setTouched(false);
            }
        }
        // The superclass still gets every event, so clicks fire in both branches.
        return super.onTouchEvent(event);
    }


    @Override
    public void setFullShift(boolean doShift) {
        getShifter().setReleaseShift(doShift);
    }


    public void setMoveShift(boolean doShift) {
        moveShift = doShift;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // das ist notwendig, da die Shift-Anpassung mittels Padding geschieht und Android immer sofort darauf reagiert
        // (also vor der Berechnung des State). Somit muessen wir uns das Padding merken und uebe ein
        // neues setPadding() jeweils die korrekte Groesse verwenden.
        getShifter().storePadding(this, left, top, right, bottom);
        super.setPadding(left, top, right, bottom);
    }


    public void setSilverStyle(int color) {
        // A zero color, which is also fully transparent black, is treated as unset and replaced by
        // a fixed default.
        if (color == 0)
            color = Color.parseColor("#444444");
        setTextColor(NamedColors.defaultColor);
        setBackgroundResource(R.drawable.setupbutton);
        Drawable d = getBackground();
        // Mutating gives this background its own state apart from the shared resource, so the
        // recoloring below does not change other views using the same drawable.
        d.mutate();

        // ---- Start setzen der Hintergrundfarbe
        GradientDrawable pressed = null;
        GradientDrawable normal = null;

        // zuerst die Struktur auseinanderzubauen ...
        if (d instanceof StateListDrawable) {
            StateListDrawable l = (StateListDrawable) d;
            // The state count and each state's drawable are fetched by reflection; if the count
            // comes back null the loop is skipped and no color changes.
            Integer stateCount = ReflectionUtils.invokeMethod(
                    l, "getStateCount", new Class[]{}, new Object[]{}, Integer.class);
            if (stateCount != null) for (int i = 0; i < stateCount; i++) {
                Drawable state = ReflectionUtils.invokeMethod(
                        l, "getStateDrawable",
                        new Class[]{int.class}, new Object[]{i},
                        Drawable.class);
                if (state instanceof LayerDrawable) {
                    LayerDrawable ld = (LayerDrawable) state;
                    // The layers are cast to GradientDrawable, so the resource must use gradient
                    // shapes for these ids; if several states hold such a layer, the last one
                    // found is used.
                    GradientDrawable pressedOrNull = (GradientDrawable) ld.findDrawableByLayerId(R.id.pressed);
                    if (pressedOrNull != null)
                        pressed = pressedOrNull;
                    GradientDrawable normalOrNull = (GradientDrawable) ld.findDrawableByLayerId(R.id.normal);
                    if (normalOrNull != null)
                        normal = normalOrNull;
                }
            }
        }
        // ... und dann zusammenbasteln
        if ((normal != null) && (pressed != null)) {
            // Runs only when both layers were found: the dark tone multiplies each channel by 0.7
            // and truncates, the bright one multiplies by 1.4 and caps at 255, and alpha is forced
            // opaque. A channel of 68 gives 47 and 95; a channel of 200 gives 140 and 255.
            int darkRGB = Color.argb(255, (int) (Color.red(color) * 0.7f),
                    (int) (Color.green(color) * 0.7f),
                    (int) (Color.blue(color) * 0.7f));
            int brightRGB = Color.argb(255, Math.min((int) (Color.red(color) * 1.4f), 255),
                    Math.min((int) (Color.green(color) * 1.4f), 255),
                    Math.min((int) (Color.blue(color) * 1.4f), 255));
            pressed.setColor(brightRGB);
            pressed.mutate();
            // The normal layer becomes a gradient from the dark tone to the base color, while the
            // pressed layer gets a flat bright fill.
            normal.setColors(new int[]{darkRGB, color});
            normal.mutate();
        }
        // ---- Ende setzen der Hintergrundfarbe
    }


}
