/*
 * A click listener that passes a click to onThrottledClick at most once every 500 ms per listener
 * instance, and logs anything the handler throws instead of letting it propagate.
 */
package ch.cec.ircontrol.editor;

import android.view.View;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

import java.util.Date;

public abstract class ThrottledClickListener implements View.OnClickListener {

    private long lastClickTime;

    @Override
    public final void onClick(View v) {
        long now = new Date().getTime();
        // A click at t passes and one at t+400 is dropped, without resetting the timer, so a click
        // at t+600 passes.
        if (lastClickTime == 0 || now > lastClickTime + 500) { // every 500 ms only
            lastClickTime = now;
            try {
                onThrottledClick(v);
            } catch (Throwable e) {
                Log.logThrowable("Error while process button click", LogCategory.OTHER, e);
            }
        }
    }

    public abstract void onThrottledClick(View v);

}
