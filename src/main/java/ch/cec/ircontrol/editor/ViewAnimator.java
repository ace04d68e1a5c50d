/*
 * Static helpers that fade a view in or out with an AlphaAnimation lasting the given number of
 * milliseconds. Fade-in makes the view visible first. The fade-out variants post a runnable with
 * postOnAnimation that either hides the view or removes it from its parent.
 */
package ch.cec.ircontrol.editor;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;

public class ViewAnimator {

    public static void fadeIn(View view, int time) {
        ViewAnimator.fadeIn(view, time, 0);
    }

    public static void fadeIn(View view, int time, int delay) {
        // The view is made visible first; otherwise a hidden or gone view would not show the fade
        // at all.
        view.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(time);
        // The delay is in milliseconds and holds the view fully transparent before the fade
        // starts; the two-argument form passes 0.
        anim.setStartOffset(delay);
        view.setAnimation(anim);
        view.animate();
    }

    public static void fadeOut(View view, int time) {
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(time);
        view.setAnimation(anim);
        view.animate();
        view.postOnAnimation(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    public static void fadeOutAndRemove(View view, int time) {
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(time);
        view.setAnimation(anim);
        view.animate();
        view.postOnAnimation(new Runnable() {
            @Override
            public void run() {
                ViewParent parent = view.getParent();
                // Removal happens only when the parent is a ViewGroup; a detached view is left as
                // it is.
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
            }
        });
    }
}
