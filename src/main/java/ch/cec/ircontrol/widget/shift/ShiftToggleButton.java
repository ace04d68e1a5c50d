/*
 * A toggle button with the same press shift as the plain text button. A Shifter re-pads the view
 * on each drawable-state rebuild, adding to the base padding recorded by setPadding. With
 * setMoveShift(true), the touch handler instead moves the RelativeLayout margins by 2 pixels on
 * down and back on up. When the margins are not moved, down and up go to the listener widget if
 * one is set. setLabel fixes one caption for both checked states, setEnabled greys the button out,
 * and setSilverStyle recolors a layered background from one base color.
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
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.ReflectionUtils;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.ScreenLayout;
import ch.cec.ircontrol.widget.Widget;

/**
 * Ein Button, der auf Klick reagiert und eine Shift-Bewegung macht (Versatz bei Klick)
 */
public class ShiftToggleButton extends ToggleButton implements Shiftable {


    /**
     * When true, touch down and up move the margins; when false the listener is told instead.
     */
    private boolean moveShift; // Shift mittels Positionsverschiebung
    private Widget listener;  // der Listener in diesem Widget, der auf Click reagiert, nullsafe


    /**
     * Holds the base padding and the shift flags; it is reached only through getShifter.
     */
    private Shifter shifter;

    public ShiftToggleButton(Context context) {
        super(context);
    }

    /**
     * Creates the Shifter on first use and keeps it, so stored padding and flags share one
     * instance.
     */
    private Shifter getShifter() {
        if (shifter == null)
            shifter = new Shifter();
        return shifter;
    }

    public void setLabel(String label, int fontsize) {
        super.setText(label);
        // Setting the on and off texts to the label keeps the caption the same whether the button
        // is checked or not, instead of showing the toggle's own on and off texts.
        setTextOn(label);
        setTextOff(label);
        // Labelled toggles get both the pressed shift and the released counter-shift.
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
        // Rebuilt by the framework when the pressed state changes; applyShift re-pads the view,
        // and its setPadding call does not overwrite the stored base.
        final int[] drawableState = super.onCreateDrawableState(extraSpace);
        getShifter().applyShift(this, drawableState);
        return drawableState;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (moveShift) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Assumes a RelativeLayout parent, since other layout params would throw
                // ClassCastException; each up removes the 2 pixels one down added.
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
            // Without a margin move, the touch is only reported, and only when a listener is set.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (listener != null)
                    listener.setTouched(true);
            } else if (MotionEvent.ACTION_UP == event.getAction()) {
                if (listener != null)
                    listener.setTouched(false);
            }
        }
        // The superclass still gets the event, so toggling and clicks work in both branches.
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);

        // "Ausgrauen" des Buttons: das erste Compound-Drawable wird transparenter dargestellt
        Drawable[] drawables = getCompoundDrawables();
        // Only the first compound drawable is dimmed, to alpha 100 of 255 while disabled; an empty
        // slot is skipped.
        if ((drawables.length > 0) && (drawables[0] != null))
            drawables[0].setAlpha(b ? 255 : 100);

        setTextColor(b ? NamedColors.defaultColor : Color.GRAY);
    }

    @Override
    public void setFullShift(boolean doShift) {
        getShifter().setReleaseShift(doShift);
    }


    /**
     * Chooses the margin move in onTouchEvent; the padding shift from the Shifter keeps running
     * regardless.
     */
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
        if (color == 0)
            color = Color.parseColor("#444444");
        // A zero color, which is also fully transparent black, is treated as unset and replaced by
        // a fixed default.
        setTextColor(NamedColors.defaultColor);
        setBackgroundResource(R.drawable.setupbutton);
        Drawable d = getBackground();
        // Mutating keeps the recoloring below from changing other views that use the same
        // background resource.
        d.mutate();

        // ---- Start setzen der Hintergrundfarbe
        GradientDrawable pressed = null;
        GradientDrawable normal = null;

        // zuerst die Struktur auseinanderzubauen ...
        if (d instanceof StateListDrawable) {
            StateListDrawable l = (StateListDrawable) d;
            // Fetched by reflection; a null count skips the loop and leaves the colors unchanged.
            Integer stateCount = ReflectionUtils.invokeMethod(
                    l, "getStateCount", new Class[]{}, new Object[]{}, Integer.class);
            if (stateCount != null) for (int i = 0; i < stateCount; i++) {
                Drawable state = ReflectionUtils.invokeMethod(
                        l, "getStateDrawable",
                        new Class[]{int.class}, new Object[]{i},
                        Drawable.class);
                if (state instanceof LayerDrawable) {
                    LayerDrawable ld = (LayerDrawable) state;
                    // Layers must be GradientDrawables for these ids or the cast throws; if
                    // several states hold one, the last found is used.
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
            // Dark is each channel times 0.7, truncated; bright is times 1.4, capped at 255; both
            // are opaque. A channel of 200 gives 140 and 255.
            int darkRGB = Color.argb(255, (int) (Color.red(color) * 0.7f),
                    (int) (Color.green(color) * 0.7f),
                    (int) (Color.blue(color) * 0.7f));
            int brightRGB = Color.argb(255, Math.min((int) (Color.red(color) * 1.4f), 255),
                    Math.min((int) (Color.green(color) * 1.4f), 255),
                    Math.min((int) (Color.blue(color) * 1.4f), 255));
            pressed.setColor(brightRGB);
            pressed.mutate();
            normal.setColors(new int[]{darkRGB, color});
            normal.mutate();
        }
        // ---- Ende setzen der Hintergrundfarbe
    }
}
