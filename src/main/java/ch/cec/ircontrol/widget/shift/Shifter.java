/*
 * Moves a view's content while pressed by re-padding it. applyShift, given each fresh drawable
 * state, adds the scaled shift to the top and left padding when the pressed state is present;
 * otherwise, if releaseShift is set, it adds the shift to the bottom and right. storePadding keeps
 * the base padding that the shift is added to.
 */
package ch.cec.ircontrol.widget.shift;

import android.view.View;

import ch.cec.ircontrol.widget.ScreenLayout;

/*
    Shift per Padding: immer wenn ein pressed-State erkannt wird, wird das Padding
    oben/links um den Shift-Betrag vergroessert, sonst (falls releaseShift) unten/rechts.
 */
public class Shifter {
    private int shiftAmount = 2;
    private boolean pressShift = false;
    private boolean releaseShift = true;
    private int paddingLeft,paddingRight,paddingTop,paddingBottom;
    private boolean applying = false;


    protected void applyShift(View v, int[] drawableState) {
        if (!pressShift)
            return; // no shift

        try {
            // The view's setPadding override calls storePadding; this flag turns that call into a
            // no-op, so shifted values never replace the base.
            applying = true;
            boolean found = false;
            for (int i : drawableState)
                if (i == android.R.attr.state_pressed) {
                    found = true;
                    break;
                }

            // With base 4 on every side and scaled shift s, pressed gives 4+s, 4+s, 4, 4 and
            // released gives 4, 4, 4+s, 4+s: the content moves s right and down while total
            // padding stays 8+s.
            if (found) {
                v.setPadding(paddingLeft+ ScreenLayout.applyScale(shiftAmount),
                        paddingTop+ ScreenLayout.applyScale(shiftAmount),
                        paddingRight, paddingBottom);
            } else {
                if (releaseShift)
                    v.setPadding(paddingLeft, paddingTop,
                            paddingRight + ScreenLayout.applyScale(shiftAmount),
                            paddingBottom+ ScreenLayout.applyScale(shiftAmount));
                else
                    v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
        } finally {
            // Reset in finally, so a failing setPadding does not leave storePadding blocked.
            applying = false;
        }
    }


    public void setPressShift(boolean doShift) {
        this.pressShift = doShift;
    }

    public void setReleaseShift(boolean doShift) {
        this.releaseShift = doShift;
    }

    public void storePadding(View v, int left, int top, int right, int bottom) {
        if (!applying) {
                this.paddingLeft = left;
                this.paddingTop = top;
                this.paddingRight = right;
                this.paddingBottom = bottom;
        }
    }
}
