/*
 * Shows a titled, centred text message in a setup dialog whose size depends on the screen class,
 * with the OK button hidden. The constructor keeps the title and message, and the `fillContent`
 * override applies them when the content area is filled. The static `show` helper builds one
 * dialog for the application's current activity and opens it.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.widget.ScreenLayout;

/**
 * Generic information dialog
 *
 */
public class ClientInfoDialog extends SetupDialog {

    private String message;
    private String title;

    public ClientInfoDialog(Activity activity, String title, String message) {
        // Large screens get 450 by 320 units and others 600 by 440, each passed through
        // `ScreenLayout.applyScale` before reaching `SetupDialog`.
        super(activity,
                ScreenLayout.applyScale(
                        ScreenLayout.isLargeScreen()
                                ? 450
                                : 600
                ),
                ScreenLayout.applyScale(
                        ScreenLayout.isLargeScreen()
                                ? 320
                                : 440
                ));
        this.message = message;
        this.title = title;
    }

    /**
     * Convenience method that makes it easy to show the dialog from anywhere
     *
     * @param title   - the dialog title
     * @param message - the message shown in the dialog
     */
    public static void show(String title, String message) {
        Activity activity = IRControlApplication.getCurrentActivity();
        ClientInfoDialog dialog = new ClientInfoDialog(activity, title, message);
        dialog.show();
    }

    @Override
    public void fillContent(RelativeLayout content, Object object) {
        this.setTitle(title);
        // `INVISIBLE` rather than `GONE`, so the OK button still keeps its place in the layout.
        getOk().setVisibility(View.INVISIBLE);
        TextView messageView = new TextView(content.getContext());
        messageView.setText(message);
        messageView.setTextColor(NamedColors.defaultColor);
        // Size is 20 on large screens and 30 otherwise, converted by `ScreenLayout.textSize` and
        // applied as raw pixels.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is 70 scaled units on large screens and 140 otherwise, keeping the text
        // clear of the title; the sides get 13.
        layoutParams.setMargins(ScreenLayout.applyScale(13), ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 70 : 140), ScreenLayout.applyScale(13), 0);
        messageView.setLayoutParams(layoutParams);
        messageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        content.addView(messageView);
    }
}
