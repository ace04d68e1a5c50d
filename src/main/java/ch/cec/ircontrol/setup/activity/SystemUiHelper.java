/*
 * Shows or hides the navigation bar of an activity through the flags on its decor view. Hiding
 * replaces all flags with hide-navigation, layout-as-hidden and sticky immersive. Showing clears
 * only the hide bit from the current flags and does nothing when that bit is already clear.
 */
package ch.cec.ircontrol.setup.activity;

import android.app.Activity;
import android.view.View;

public class SystemUiHelper {
	public static void setNavigationVisible(final Activity context, boolean isVisible) {
            final View v = context.getWindow().getDecorView();
            int flags;
            if(isVisible) {
                flags = v.getSystemUiVisibility();
                if((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                    // XOR clears the bit here because the check above has just shown that it is
                    // set.
                    flags ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                } else{
                    return;
                }
            } else {
                flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // lay out as if the nav bar were hidden
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            v.setSystemUiVisibility(flags);
    }
}
