/*
 * Shows one centred text message in a setup dialog sized by the caller, with the OK button hidden
 * and no title set. It lays out text the same way as `ClientInfoDialog` but with a smaller top
 * margin.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.ScreenLayout;

public class MessageDialog extends SetupDialog {

    private String message;

    public MessageDialog(Activity activity, String message, int width, int height) {
        super(activity, width, height);
        this.message = message;
    }

    @Override
    public void fillContent(RelativeLayout content, Object object) {
        // Hidden, not removed, so the button keeps its slot.
        getOk().setVisibility(View.INVISIBLE);
        TextView messageView = new TextView(content.getContext());
        messageView.setText(message);
        messageView.setTextColor(NamedColors.defaultColor);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Top margin is a fixed 35 scaled units, because no title is set here.
        layoutParams.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(35), ScreenLayout.applyScale(13), 0);
        messageView.setLayoutParams(layoutParams);
        messageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        content.addView(messageView);
    }
}
