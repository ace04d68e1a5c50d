/*
 * ScrollView whose scrolling can be switched off: while disabled it never intercepts touches, so
 * child views receive drags. applyScrollLock walks up from any view to its nearest enclosing
 * LockableScrollView and sets the flag, true enabling scroll.
 */
package ch.cec.ircontrol.editor;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {

    private boolean scrollEnabled = true;

    public LockableScrollView(Context context) {
        super(context);
    }

    public static void applyScrollLock(View view, boolean mode) {
        ViewParent parent = view.getParent();
        // Stops at the first LockableScrollView or when getParent returns null, since null fails
        // instanceof; with none found nothing changes.
        while (parent instanceof ViewParent && !(parent instanceof LockableScrollView)) {
            parent = parent.getParent();

        }
        if (parent instanceof LockableScrollView) {
            ((LockableScrollView) parent).setEnableScroll(mode);

        }

    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    public void setEnableScroll(boolean enableScroll) {

        this.scrollEnabled = enableScroll;
    }
}
