package ch.cec.ircontrol.widget.shift;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.widget.CompositeWidget;
import ch.cec.ircontrol.widget.Widget;

/**
 * Ein Layout, der als einziges "Child" eingebunden ist, nimmt bei Click ein paar Pixel auf.
 */
public class ShiftLayout extends RelativeLayout implements Shiftable {


    /**
     * True by default, so touches on this layout never reach views behind it.
     */
    private boolean touchblock = true; // bei on klicken wird das Event NICHT weitergereicht

    private boolean pressed = false; // ist ueberhaupt ein Shift aktiviert?
    private boolean fullShift = false; // ist ueberhaupt ein Shift aktiviert?

    private Widget listener;
    private CompositeWidget button;
    /**
     * Created eagerly, so setPadding and onCreateDrawableState can use the field directly.
     */
    private Shifter shifter = new Shifter();


    /**
     * A composite button is both the listener and the target for clearTouch on added children.
     */
    public ShiftLayout(CompositeWidget button, Context context) {
        super(context);
        this.button = button;
        this.listener = button;
    }

    public ShiftLayout(Widget listener, Context context) {
        super(context);
        this.listener = listener;
    }


    public void clear() {
        button = null;
        listener = null;
    }

    @Override
    public void setPressShift(boolean doShift) {
        // Below API 23 the shifter stays off, so the margin shift in onTouchEvent is used instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            this.shifter.setPressShift(doShift);
        this.pressed = doShift;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace);
        this.shifter.applyShift(this, drawableState);
        return drawableState;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Non-short-circuit & gives the same result here since both operands are plain booleans.
        if (fullShift & pressed) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) getLayoutParams();
                    layout.leftMargin = layout.leftMargin + 2;
                    layout.topMargin = layout.topMargin + 2;
                    // ToDo: evtl. Bottom- und Right-Margin berücksichtigen wenn definiert
                    // ToDo: evtl. Breite/Höhe reduzieren
                    setLayoutParams(layout);
                    // Requests a new layout pass so the moved margins take effect.
                    forceLayout();
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) getLayoutParams();
                    layout.leftMargin = layout.leftMargin - 2;
                    layout.topMargin = layout.topMargin - 2;
                    setLayoutParams(layout);
                    forceLayout();
                }
            }
        } else {
            // From API 23 this branch runs only when a shift flag is off; with both on, the
            // listener is never told about touches.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (listener != null)
                    listener.setTouched(true);
            } else if (MotionEvent.ACTION_UP == event.getAction()) {
                if (listener != null)
                    listener.setTouched(false);
            }
        }
        // The super call is skipped when blocking, so the layout's own click handling does not
        // run.
        if (touchblock)
            // wenn touchblock aktivert ist, dann wird das Event immer abgefangen und kommt
            // damit nicht an Elemente, die im Hintergrund liegen
            return true;
        else
            return super.onTouchEvent(event);
    }

    /**
     * Jedem hinzugefuegten Child wird ueber den Button ein clearTouch gesendet,
     * damit das Click-Event von unserem Button ausgewertet wird.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (this.button != null)
            this.button.clearTouch(child);
    }

    @Override
    public void setFullShift(boolean doShift) {
        // Like setPressShift, only from API 23 does the shifter see this flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            shifter.setReleaseShift(doShift);
        this.fullShift = doShift;
    }


    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // das ist notwendig, da die Shift-Anpassung mittels Padding geschieht und Android immer sofort darauf reagiert
        // (also vor der Berechnung des State). Somit muessen wir uns das Padding merken und uebe ein
        // neues setPadding() jeweils die korrekte Groesse verwenden.
        shifter.storePadding(this, left, top, right, bottom);
        super.setPadding(left, top, right, bottom);
    }

    public void setTouchblock(boolean b) {
        this.touchblock = b;
    }
}
