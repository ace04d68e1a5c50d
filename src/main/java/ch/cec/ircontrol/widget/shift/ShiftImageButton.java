/*
 * An image button that shows a press in one of three ways, chosen on each touch event. When both
 * shift flags are on, Android M and newer shift the image through a Shifter that re-pads the view
 * on each drawable-state rebuild; older versions instead move the RelativeLayout margins by 2
 * pixels on down and back on up. Otherwise, if both a normal and a pressed bitmap are known, the
 * image is swapped on down and restored on up. Failing that, down and up are reported to the
 * optional listener widget. setImageResource turns both flags on, and setSilverStyle recolors a
 * layered background from one base color.
 */
package ch.cec.ircontrol.widget.shift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.util.ReflectionUtils;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.widget.Widget;

/**
 * Ein Button, der auf Klick reagiert und eine Shift-Bewegung macht (Versatz bei Klick)
 */
public class ShiftImageButton extends ImageButton implements Shiftable {


    /**
     * Copy of the Shifter's press-shift flag, so onTouchEvent can test it without asking the
     * Shifter.
     */
    private boolean pressed = false; // ist ueberhaupt ein Shift aktiviert?
    /**
     * Copy of the Shifter's release-shift flag; only both flags together select the shift branch
     * in onTouchEvent.
     */
    private boolean fullShift = false; // ist ueberhaupt ein Shift aktiviert?

    private Widget listener;  // der Listener in diesem Widget, der auf Click reagiert, nullsafe

    /**
     * The image last set through setImageBitmap, shown again on touch up.
     */
    private Bitmap normalBitmap;
    /**
     * Set by setShiftBitmap and shown on touch down when the shift branch does not apply.
     */
    private Bitmap pressedBitmap;


    private Shifter shifter;

    public ShiftImageButton(Context context) {
        super(context);
    }

    public ShiftImageButton(Widget listener, Context context) {
        super(context);
        this.listener = listener;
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


    /**
     * Also drops both bitmaps, which turns off the image swap until new ones are set.
     */
    public void clear() {
        setOnClickListener(null);
        setOnLongClickListener(null);
        listener = null;
        normalBitmap = null;
        pressedBitmap = null;
    }

    @Override
    public void setPressShift(boolean doShift) {
        getShifter().setPressShift(doShift);
        this.pressed = doShift;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace);
        // Below Android M the drawable-state path is skipped and the margin move in onTouchEvent
        // is used instead, so the two never run together.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            getShifter().applyShift(this, drawableState);
        return drawableState;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With both flags on and Android M or newer, this branch does nothing: the Shifter does
        // the work, and the bitmap swap and listener are skipped.
        if (fullShift && pressed) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Assumes a RelativeLayout parent, since other layout params would throw
                    // ClassCastException; the 2 pixels are not scaled.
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
            }
        } else if ((normalBitmap != null) && (pressedBitmap != null)) {
            // Shift via Bitmap-Tausch
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Calling super leaves normalBitmap as it is; the override below would replace it
                // with the pressed image.
                super.setImageBitmap(pressedBitmap);
            } else if (MotionEvent.ACTION_UP == event.getAction()) {
                super.setImageBitmap(normalBitmap);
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
        // The superclass still gets every event, so click handling is the same in every branch.
        return super.onTouchEvent(event);
    }


    @Override
    public void setFullShift(boolean doShift) {
        getShifter().setReleaseShift(doShift);
        this.fullShift = doShift;
    }


    @Override
    public void setImageBitmap(Bitmap bm) {
        // Each image set this way becomes the one restored after a press.
        super.setImageBitmap(bm);
        this.normalBitmap = bm;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Images set from a resource get a transparent background, zero padding and both shift
        // flags; with both flags on, the bitmap swap is bypassed.
        setScaleType(ScaleType.FIT_CENTER);
        // setup per Default: kein Padding
        setBackgroundColor(0);
        // Calling super skips storePadding, so the Shifter keeps its earlier base padding instead
        // of this zero.
        super.setPadding(0, 0, 0, 0);
        setFullShift(true);
        setPressShift(true);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // das ist notwendig, da die Shift-Anpassung mittels Padding geschieht und Android immer sofort darauf reagiert
        // (also vor der Berechnung des State). Somit muessen wir uns das Padding merken und uebe ein
        // neues setPadding() jeweils die korrekte Groesse verwenden.
        getShifter().storePadding(this, left, top, right, bottom);
        super.setPadding(left, top, right, bottom);
    }


    /**
     * Takes effect only while normalBitmap is also set and the two shift flags are not both on.
     */
    public void setShiftBitmap(Bitmap bm) {
        this.pressedBitmap = bm;
    }

    public void setSilverStyle(int color) {
        if (color == 0)
            color = Color.parseColor("#444444");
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
            Integer stateCount = ReflectionUtils.invokeMethod(
                    l, "getStateCount", new Class[]{}, new Object[]{}, Integer.class);
            // The state count and each state's drawable come by reflection; a null count skips the
            // loop and leaves the colors unchanged.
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
            // are opaque. A channel of 68 gives 47 and 95.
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
