/*
 * Progress dialog shown while DependencyCheck runs. Its content is a single centered line of text.
 * After adding that line, it posts UpdateRefresh to the UI thread to show its progress indicator.
 */
package ch.cec.ircontrol.data;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

class UpdatingDialog extends SetupDialog {

    UpdatingDialog(DependencyCheckTask delegate, Activity parent, int width, int height) {
        super(parent, width, height);
    }

    @Override
    public void fillContent(RelativeLayout layout, Object context) {
        TextView text = new TextView(layout.getContext());
        text.setText("Update dependencies ...");
        text.setTextColor(NamedColors.defaultColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(20));
        // The text spans the width with 13-unit side margins and a top margin of 50 scaled units
        // on large screens, 64 otherwise. Its size of 20 is scaled by ScreenLayout.textSize and
        // applied in pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 50 : 64),
                ScreenLayout.applyScale(13), 0);
        text.setLayoutParams(params);
        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        layout.addView(text);
        // showProgress is queued on the UI thread, so it runs after fillContent returns rather
        // than inside it.
        ThreadPool.postToUiThread(new UpdateRefresh(this));
    }

}
